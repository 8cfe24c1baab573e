/*
 * Shows one store's name, address, contact, phone and icon from the store-details endpoint, and
 * offers deleting the store or resetting its password. Every request sends the token, sub_type 2
 * and the id taken from the launching intent's "storeId" extra. The details are fetched again on
 * every onResume, and each request's finish callback hides the loading indicator. The reset dialog
 * writes the entered text into the password field before it calls changePassword, which reads that
 * field.
 */
package com.wt.car.merchants.ui.act.agent

import android.view.View
import android.widget.ImageView

import com.qyc.library.utils.image.ImageUtil
import com.qyc.library.weight.font.MediumTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.dialog.ChangePwdDialog
import com.wt.car.merchants.utils.dialog.TipsDialog

import org.json.JSONObject

class ShopDetailAct : ProAct() {

    /**
     * Set by the change-password dialog callback just before changePassword sends it; it stays
     * empty until then.
     */
    var password = ""

    override fun initView() {
        setToolBarVisible(false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the fields are fetched again each time the screen comes back to
        // the foreground, not only when it first opens.
        loadShopDetailAction()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.image_back).setOnClickListener {
            finish()
        }
        findViewById<MediumTextView>(R.id.text_delete).setOnClickListener {
            val dialog = TipsDialog(context, object : TipsDialog.OnClick {
                override fun click(view: View) {
                    // Only the confirm button deletes; cancel does nothing.
                    if (view.id == R.id.tv_confirm) {
                        DeleteStore()
                    }
                }
            })
            dialog.show()
            dialog.setTips("确定要删除该商家吗？")
            dialog.setConfirmText("删除")
            dialog.setCancelText("取消")
        }
        findViewById<ImageView>(R.id.image_change_pwd).setOnClickListener {
            // Only the confirm button starts the reset; the dialog hands the entered text in as
            // password.
            ChangePwdDialog(context, object : ChangePwdDialog.OnClick {
                override fun click(view: View?, password: String) {
                    if (view!!.id == R.id.tv_confirm) {
                        // Qualified with this@ShopDetailAct because the callback parameter of the
                        // same name hides the activity field.
                        this@ShopDetailAct.password = password
                        changePassword()
                    }
                }
            }).show()
        }
    }

    override fun initData() {
    }

    override fun getLayoutId(): Int {
        return R.layout.ui_shop_detail
    }

    /**
     * Read from the launching intent on each access; the !! throws if the intent has no extras,
     * and Bundle.getInt returns 0 when the key is missing.
     */
    val storeId: Int
        get() = intent.extras!!.getInt("storeId")

    fun loadShopDetailAction() {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        params["sub_type"] = 2.toString()
        params["id"] = "$storeId"
        onRequestAction(HttpUrls.STORE_DETAILS_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                // The !! throws if the response has no data object; optString turns any absent
                // field into blank text.
                val jsonObject = JSONObject(response!!).optJSONObject("data")!!

                val mName = jsonObject.optString("name")
                val mAddress = jsonObject.optString("address")
                val mLinkman = jsonObject.optString("username")
                val mLinkPhone = jsonObject.optString("mobile")
                val mIcon = jsonObject.optString("icon")

                ImageUtil.getInstance().loadImage(this@ShopDetailAct, findViewById(R.id.image_icon), mIcon)
                findViewById<MediumTextView>(R.id.text_name).text = mName
                findViewById<MediumTextView>(R.id.text_address).text = mAddress
                findViewById<MediumTextView>(R.id.text_mobile).text = mLinkPhone
                findViewById<MediumTextView>(R.id.text_username).text = mLinkman
            }

            override fun onRequestFinish() {
                hideLoading()

            }

            override fun onRequestError(response: String?) {}
        })
    }

    fun DeleteStore() {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        params["sub_type"] = 2.toString()
        params["id"] = "$storeId"
        onRequestAction(HttpUrls.STORE_DEL_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                JSONObject(response!!).optJSONObject("data")
                // Closing returns to ShopListAct, whose onResume reloads page 1 and so drops the
                // deleted store.
                finish()
            }

            override fun onRequestFinish() {
                hideLoading()

            }

            override fun onRequestError(response: String?) {}
        })
    }

    fun changePassword() {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        params["sub_type"] = 2.toString()
        params["password"] = password
        params["id"] = "$storeId"
        onRequestAction(HttpUrls.STORE_RESET_PWD_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
               // A toast is the only feedback; the screen stays open and the detail fields are not
               // reloaded.
               showToast("修改成功")
            }

            override fun onRequestFinish() {
                hideLoading()

            }

            override fun onRequestError(response: String?) {}
        })
    }

}
