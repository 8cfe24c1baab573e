/*
 * Builds the "mine" tab page from the logged-in user's is_admin role and AppManager flags, and
 * wires each row to an activity, a dialog or a server request. The code runs in this order:
 * initView sets which rows are visible, initListener adds the click handlers, and initData fills
 * the version and score labels and shows the page. With a role of 1 or 2 the info row and password
 * change are shown, but only 1 shows the score row. The score goes from AppManager.give_num into
 * giveNum and the label. It then goes back through a dialog and onSetScoreAction, and into
 * AppManager again only on success. Both logout paths end by clearing the login flag, opening the
 * code-login screen and setting userInfo to null.
 */
package com.wt.car.merchants.ui.fragment.tab

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.qyc.library.weight.font.BoldTextView
import com.qyc.library.weight.font.MediumTextView
import com.qyc.library.weight.font.RegularTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProFragment
import com.wt.car.merchants.ui.act.message.MessageAct
import com.wt.car.merchants.ui.act.tab.AgentTabAct
import com.wt.car.merchants.ui.act.tab.StoreTabAct
import com.wt.car.merchants.ui.act.tab.TabAct
import com.wt.car.merchants.ui.act.user.AboutAct
import com.wt.car.merchants.ui.act.user.HelpAct
import com.wt.car.merchants.ui.act.user.UserInfoAct
import com.wt.car.merchants.ui.act.user.UserLoginCodeAct
import com.wt.car.merchants.utils.CommonUtil
import com.wt.car.merchants.utils.dialog.ChangeScoreDialog
import com.wt.car.merchants.utils.dialog.ScanDialog
import com.wt.car.merchants.utils.dialog.StoreResetPwdDialog
import com.wt.car.merchants.utils.helper.DataCleanHelper
import com.wt.car.merchants.utils.helper.SharedPreferenceHelper

class TabMineFragment : ProFragment() {
    /**
     * Score amount shared by the score dialog, the request body in onSetScoreAction and the
     * text_score label; it stays empty until initData copies AppManager.give_num.
     */
    var giveNum = ""
    override fun initView() {
        // Top padding is the status bar height plus 14; for example a 24-pixel bar gives 38 above
        // and 18 below.
        requireView().findViewById<LinearLayout>(R.id.titlebar_layout)
            .setPadding(0, statusBarHeight + 14, 0, 18)
        requireView().findViewById<BoldTextView>(R.id.text_title).text = "我的"
        // Hidden first and shown again only when userInfo exists and is_admin is not 1, so a user
        // with is_admin 1 never sees a store name.
        requireView().findViewById<MediumTextView>(R.id.text_store_name).visibility = View.GONE
        if (AppManager.getInstance().userInfo != null && AppManager.getInstance().userInfo.is_admin != 1) {
            requireView().findViewById<MediumTextView>(R.id.text_store_name).visibility = View.VISIBLE
            requireView().findViewById<MediumTextView>(R.id.text_store_name).text =
                AppManager.getInstance().userInfo.name
        }
        // parent_layout stays hidden until initData makes it visible, so the content appears only
        // after its labels are filled.
        requireView().findViewById<LinearLayout>(R.id.parent_layout).visibility = View.GONE
        // With 2 the info row and password change show but the score row does not; with 0 or any
        // other value the info row and its divider v_info are hidden.
        val isAdmin = AppManager.getInstance().userInfo.is_admin
        if (isAdmin != 1 && isAdmin != 2) {
            requireView().findViewById<RelativeLayout>(R.id.userinfo_layout).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.v_info).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.linear_change_pwd).visibility =
                View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.userinfo_layout).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.v_info).visibility = View.VISIBLE
        }
        if (isAdmin == 1) {
            requireView().findViewById<LinearLayout>(R.id.linear_score).visibility = View.VISIBLE
        }
        // isClear alone decides the account cancellation row: 1 shows it and any other value hides
        // it.
        if (AppManager.getInstance().isClear == 1) {
            requireView().findViewById<RelativeLayout>(R.id.logout_layout).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.logout_layout).visibility = View.GONE
        }
    }

    override fun initListener() {
        // Plain navigation rows: a click only opens the matching activity through onIntent.
        requireView().findViewById<RelativeLayout>(R.id.userinfo_layout)
            .setOnClickListener { onIntent(UserInfoAct::class.java) }
        requireView().findViewById<RelativeLayout>(R.id.message_layout)
            .setOnClickListener { onIntent(MessageAct::class.java) }
        requireView().findViewById<RelativeLayout>(R.id.help_layout)
            .setOnClickListener { onIntent(HelpAct::class.java) }
        requireView().findViewById<RelativeLayout>(R.id.about_layout)
            .setOnClickListener { onIntent(AboutAct::class.java) }
        requireView().findViewById<RelativeLayout>(R.id.version_layout).setOnClickListener {
            // The host activity is cast by role: is_admin 1 means TabAct, 2 AgentTabAct, anything
            // else StoreTabAct.
            if (AppManager.getInstance().userInfo.is_admin == 1) {
                (context as TabAct).onCheckVersionAction(true)
            } else if (AppManager.getInstance().userInfo.is_admin == 2) {
                (context as AgentTabAct).onCheckVersionAction(true)
            } else {
                (context as StoreTabAct).onCheckVersionAction(true)
            }
        }
        requireView().findViewById<MediumTextView>(R.id.text_cache).setOnClickListener {
            val dialog = ScanDialog(context, object : ScanDialog.OnClick {
                override fun click(v: View) {
                    if (v.id == R.id.tv_confirm) {
                        showLoading("", false, true)
                        DataCleanHelper.clearAllCache(context)
                        // The label is not updated right after the clear call; after 1000 ms the
                        // loading view is removed and the label is read again through totalCache.
                        Handler().postDelayed({
                            showToast("清除完成")
                            hideLoading()
                            requireView().findViewById<MediumTextView>(R.id.text_cache).text =
                                totalCache
                        }, 1000)
                    }
                }
            })
            // In this dialog the action is on the confirm button, while the logout and
            // cancellation dialogs below put their action on tv_cancel and label it through
            // setCancelText.
            dialog.show()
            dialog.setTipsTitle("清除缓存")
            dialog.setTips("确定要删除所有缓存吗？\n所有文字内容及图片等信息均会被清除。")
            dialog.setCancelText("暂不清除")
            dialog.setConfirmText("立即清除缓存")
        }
        requireView().findViewById<RegularTextView>(R.id.btn_login_out).setOnClickListener {
            val dialog = ScanDialog(context, object : ScanDialog.OnClick {
                override fun click(v: View) {
                    // Logout runs only for the button with id tv_cancel. Its label comes
                    // from setCancelText below.
                    if (v.id == R.id.tv_cancel) {
                        // This logout is local only and sends no request, unlike logout_layout,
                        // which calls onLogOutAction and clears the login only when the server
                        // reports success.
                        SharedPreferenceHelper.initLogin(false)
                        onIntent(UserLoginCodeAct::class.java)
                        AppManager.getInstance().userInfo = null
                    }
                }
            })
            dialog.show()
            dialog.setTipsTitle("温馨提示")
            dialog.setTips("确定要退出登录吗？")
            dialog.setCancelText("立即退出")
            dialog.setConfirmText("暂不退出")
        }
        requireView().findViewById<RelativeLayout>(R.id.logout_layout).setOnClickListener {
            val dialog = ScanDialog(context, object : ScanDialog.OnClick {
                override fun click(v: View) {
                    if (v.id == R.id.tv_cancel) {
                        // Unlike the logout button, nothing is cleared here directly; the local
                        // state changes only inside onLogOutAction's success callback.
                        onLogOutAction()
                    }
                }
            })
            dialog.show()
            dialog.setTipsTitle("账号注销")
            dialog.setTips("注销后所有该账号对应行为和内容都将清空，不可恢复，是否注销账号？")
            dialog.setCancelText("注销")
            dialog.setConfirmText("不注销")
        }
        requireView().findViewById<RelativeLayout>(R.id.score_layout).setOnClickListener {
            val dialog = ChangeScoreDialog(context, object : ChangeScoreDialog.OnClick {
                override fun click(v: View?, num: String) {
                    if (v!!.id == R.id.tv_confirm) {
                        // giveNum is updated before the request so onSetScoreAction sends the new
                        // value. The label and AppManager.give_num change only on success.
                        giveNum = num
                        onSetScoreAction()
                    }
                }
            })
            dialog.show()
            // Pre-fills the dialog with the current giveNum, which is empty if initData has not
            // run yet.
            dialog.setNum(giveNum)
        }
        requireView().findViewById<LinearLayout>(R.id.linear_change_pwd).setOnClickListener {
            //修改门店密码
            val dialog = StoreResetPwdDialog(requireActivity(),
                object : StoreResetPwdDialog.OnClick {
                    // The dialog passes back only the entered text, and this code sends it to
                    // resetStorePassword without checks.
                    override fun click(msg: String) {
                        resetStorePassword(msg)
                    }
                })
            // The back key can close the dialog, but a touch outside it cannot.
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            dialog.setTitle("修改密码")
        }
    }

    /**
     * Nothing is done here; all setup is in initView, initListener and initData.
     */
    override fun processLogic(savedInstanceState: Bundle?) {}
    override fun initData() {
        requireView().findViewById<LinearLayout>(R.id.parent_layout).visibility = View.VISIBLE
        requireView().findViewById<MediumTextView>(R.id.text_version).text = CommonUtil.getVersionName(context)
        // Copies the stored score into giveNum so the score dialog and the label start from the
        // same value.
        giveNum = AppManager.getInstance().give_num
        requireView().findViewById<MediumTextView>(R.id.text_score).text = giveNum
    }

    override fun getRootLayoutResID(): Int = R.layout.tab_mine

    /**
     * Runs each time the tab becomes visible, so the cache label also reflects changes made while
     * the user was on other screens.
     */
    override fun onVisibleToUser() {
        super.onVisibleToUser()
        showLightMode()
        requireView().findViewById<MediumTextView>(R.id.text_cache).text = totalCache
    }

    /**
     * Computed on every read. If getTotalCacheSize throws, the error is printed and an empty
     * string is returned, which leaves the label blank.
     */
    private val totalCache: String
        get() {
            var cacheSize = ""
            try {
                cacheSize = DataCleanHelper.getTotalCacheSize(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return cacheSize
        }

    /**
     * 退出登录
     */
    private fun onLogOutAction() {
        val map: MutableMap<String, String> = HashMap()
        // Only the token is sent; the local login is cleared only in onRequestSuccess, so on error
        // the user stays logged in.
        map["token"] = token
        onRequestAction(
            HttpUrls.USER_LOGOUT_URL,
            getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    hideLoading()
                    // Same local steps and order as the btn_login_out handler: clear the login
                    // flag, open the login screen, then set userInfo to null.
                    SharedPreferenceHelper.initLogin(false)
                    onIntent(UserLoginCodeAct::class.java)
                    AppManager.getInstance().userInfo = null
                }

                override fun onRequestFinish() {}
                override fun onRequestError(response: String) {}
            })
    }

    /**
     * 设置赠送积分数
     */
    private fun onSetScoreAction() {
        val map: MutableMap<String, String> = HashMap()
        map["token"] = token
        map["give_num"] = giveNum
        // sub_type is sent as the fixed value 2, as in resetStorePassword.
        map["sub_type"] = "2"
        onRequestAction(HttpUrls.SET_SCORE_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast("设置成功")
                // The label and AppManager.give_num change together and only here, so they stay in
                // step with what the server accepted.
                requireView().findViewById<MediumTextView>(R.id.text_score).text = giveNum
                AppManager.getInstance().give_num = giveNum
            }

            // Here hideLoading is in onRequestFinish, while the logout and password requests call
            // it in onRequestSuccess.
            override fun onRequestFinish() {
                hideLoading()
            }

            // On error giveNum keeps the rejected number while the label and AppManager keep the
            // old one. The next score dialog therefore opens with the rejected number.
            override fun onRequestError(response: String) {}
        })
    }

    //修改门店密码
    fun resetStorePassword(pwd: String) {
        // Unlike onSetScoreAction, this request shows its own loading view before the call. On
        // success it hides the loading view and shows the server's message as a toast.
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["sub_type"] = "2"
        map["token"] = token
        map["password"] = pwd
        onRequestAction(HttpUrls.CHANGE_PWD_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                hideLoading()
                showToast(msg)
            }

            override fun onRequestError(response: String) {}
            override fun onRequestFinish() {}
        })
    }
}
