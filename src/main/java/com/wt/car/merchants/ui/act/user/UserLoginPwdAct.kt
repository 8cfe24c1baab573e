/*
 * Logs a user in with an account and a password, using the same checks and the same post-login
 * routing as the SMS-code screen. The login button needs a non-empty trimmed account, a non-empty
 * trimmed password and a ticked agreement checkbox, then initialises JPush and posts both fields.
 * A reply with code 200 is parsed into UserInfo, stored in AppManager and shared preferences, and
 * used to open TabAct, AgentTabAct or StoreTabAct by is_admin. The code-login link switches to the
 * other screen and closes this one.
 */
package com.wt.car.merchants.ui.act.user

import android.os.Handler
import android.widget.ImageView
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson
import com.qyc.library.weight.font.RegularEditView
import com.qyc.library.weight.font.RegularTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.bean.UserInfo
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.tab.AgentTabAct
import com.wt.car.merchants.ui.act.tab.StoreTabAct
import com.wt.car.merchants.ui.act.tab.TabAct
import com.wt.car.merchants.utils.helper.SharedPreferenceHelper
import org.json.JSONObject

class UserLoginPwdAct : ProAct() {
    /**
     * Agreement checkbox state; login is refused until it is true.
     */
    var isAgree = false

    override fun getLayoutId(): Int {
        return R.layout.act_user_login_pwd
    }

    override fun initData() {

    }

    override fun initView() {

    }

    override fun initListener() {
        // Opens code login and finishes this screen, so the two login screens replace each other
        // instead of stacking.
        findViewById<RegularTextView>(R.id.text_login_code).setOnClickListener {
            onIntent(UserLoginCodeAct::class.java)
            finish()
        }
        findViewById<ImageView>(R.id.img_check).setOnClickListener {
            isAgree = !isAgree
            if (isAgree) {
                findViewById<ImageView>(R.id.img_check).setImageResource(R.mipmap.pic_check_select)
            } else {
                findViewById<ImageView>(R.id.img_check).setImageResource(R.mipmap.pic_check_normal)
            }
        }
        findViewById<RegularTextView>(R.id.text_auth).setOnClickListener {
            onLoadAuthInfoAction(1)
        }
        findViewById<RegularTextView>(R.id.btn_login).setOnClickListener {
            if (getPhoneText().isEmpty()) {
                showToast("请输入账号")
                return@setOnClickListener
            } else if (getPwdText().isEmpty()) {
                showToast("请输入密码")
                return@setOnClickListener
            } else if (!isAgree) {
                showToast("请勾选并同意法律条款及隐私政策")
                return@setOnClickListener
            }
            JPushInterface.setDebugMode(false)
            JPushInterface.init(this)
            onLoginAction()
        }
        findViewById<ImageView>(R.id.img_wx).setOnClickListener {

        }
    }

    fun getPhoneText(): String {
        return findViewById<RegularEditView>(R.id.edit_phone).text.toString().trim()
    }

    fun getPwdText(): String {
        return findViewById<RegularEditView>(R.id.edit_pwd).text.toString().trim()
    }

    fun onLoginAction() {
        showLoading("")
        val param = HashMap<String, String>()
        param["mobile"] = getPhoneText()
        param["password"] = getPwdText()
        // The account text goes under the mobile key, the same key code login uses for the phone
        // number; a reply code other than 200 only shows the server message and leaves the form as
        // it is.
        onRequestAction(HttpUrls.LOGIN_PWD_URL, getRequestBody(param), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                val obj = JSONObject(response)
                if (obj.getInt("code") == 200) {
                    val userInfo = Gson().fromJson(obj.getString("data"), UserInfo::class.java)
                    closeAllactivity(UserLoginPwdAct::class.java)
                    AppManager.getInstance().setUserInfo(userInfo)
                    SharedPreferenceHelper.saveAccountInfo(userInfo)
                    SharedPreferenceHelper.initLogin(true)
                    // Same routing as code login: is_admin 1 or any value other than 2 also calls
                    // setPushId, 2 opens AgentTabAct without it, and this screen finishes 500 ms
                    // later.
                    if (userInfo.is_admin == 1) {
                        onIntent(TabAct::class.java)
                        setPushId()
                    } else if (userInfo.is_admin == 2) {
                        onIntent(AgentTabAct::class.java)
                    } else {
                        onIntent(StoreTabAct::class.java)
                        setPushId()
                    }
                    Handler().postDelayed({
                        finish()
                    }, 500)
                }
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }

        })
    }
}
