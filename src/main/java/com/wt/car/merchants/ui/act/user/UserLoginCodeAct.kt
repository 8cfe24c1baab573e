/*
 * Logs a user in with a phone number and an SMS code, and sends an already logged-in user straight
 * to a tab screen chosen by role. Tapping get-code posts the phone number, and on success a
 * TimingThread ticks into onLoading once a second to run a 60-second resend countdown on that
 * button. The login button checks the phone, the code and the agreement checkbox, initialises
 * JPush, then posts the phone and code. A 200 reply is parsed into UserInfo, stored, and its
 * is_admin value picks the next screen, while onDestroy cancels requests and tears down the timer.
 */
package com.wt.car.merchants.ui.act.user

import android.graphics.Color
import android.os.Handler
import android.widget.ImageView
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson
import com.qyc.library.utils.thread.TimingThread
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

class UserLoginCodeAct : ProAct(), TimingThread.ITimingThreadListener {
    var mTiming: TimingThread? = null
    /**
     * Seconds left in the resend countdown; onLoading lowers it before showing it, so the first
     * tick reads 59S, and it goes back to 60 when it reaches zero or the screen is destroyed.
     */
    var countTime = 60
    /**
     * Agreement checkbox state, flipped by img_check and required before login is sent.
     */
    var isAgree = false

    override fun initData() {

    }

    override fun initView() {
        closeAllactivity(UserLoginCodeAct::class.java)
        // If already logged in, the form is skipped: is_admin 1 opens TabAct, 2 opens AgentTabAct
        // and any other value opens StoreTabAct, and only the 2 branch skips initSDK.
        if (isLogin()) {
            if (AppManager.getInstance().getUserInfo().is_admin == 1) {
                onIntent(TabAct::class.java)
                initSDK()
            } else if (AppManager.getInstance().getUserInfo().is_admin == 2) {
                onIntent(AgentTabAct::class.java)
            } else {
                onIntent(StoreTabAct::class.java)
                initSDK()
            }
            Handler().postDelayed({
                finish()
            }, 500)
        }
    }

    override fun initListener() {
        findViewById<RegularTextView>(R.id.text_get_code).setOnClickListener {
            if (getPhoneText().isEmpty()) {
                showToast("请输入手机号码")
                return@setOnClickListener
            }
            onGetCodeAction()
        }
        findViewById<RegularTextView>(R.id.text_forget_pwd).setOnClickListener {
            onIntent(UserLoginPwdAct::class.java)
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
                showToast("请输入手机号码")
                return@setOnClickListener
            } else if (getCodeText().isEmpty()) {
                showToast("请输入验证码")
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

    /**
     * Both getters read the field on every call and trim whitespace, so a field holding only
     * spaces counts as empty.
     */
    fun getPhoneText(): String {
        return findViewById<RegularEditView>(R.id.edit_phone).text.toString().trim()
    }

    fun getCodeText(): String {
        return findViewById<RegularEditView>(R.id.edit_code).text.toString().trim()
    }

    /**
     * TimingThread calls this on every tick, and onGetCodeAction sets the tick to 1000 ms; each
     * tick shows the remaining seconds and greys out the button so it can't be tapped. On the 60th
     * tick countTime reaches 0, so the button shows the resend label in red, becomes clickable
     * again, the counter returns to 60 and the thread stops.
     */
    override fun onLoading() {
        countTime--
        findViewById<RegularTextView>(R.id.text_get_code).text = "${countTime}S"
        findViewById<RegularTextView>(R.id.text_get_code).isClickable = false
        findViewById<RegularTextView>(R.id.text_get_code).setTextColor(Color.parseColor("#D5D4D5"))
        if (countTime == 0) {
            countTime = 60
            findViewById<RegularTextView>(R.id.text_get_code).text = "重新发送"
            findViewById<RegularTextView>(R.id.text_get_code).isClickable = true
            findViewById<RegularTextView>(R.id.text_get_code).setTextColor(Color.parseColor("#F21926"))
            mTiming!!.stopThread()
        }
    }

    /**
     * Posts only the phone number; the countdown starts only after the server reports success.
     */
    fun onGetCodeAction() {
        showLoading("")
        val param = HashMap<String, String>()
        param["mobile"] = getPhoneText()
        onRequestAction(HttpUrls.CODE_URL, getRequestBody(param), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The timer is built once, with a one-second tick and this activity as its
                // listener, and later resend requests reuse it by restarting it.
                if (mTiming == null) {
                    mTiming = TimingThread()
                    mTiming!!.setThreadDelayMillis(1000)
                    mTiming!!.setLoadListener(this@UserLoginCodeAct)
                }
                mTiming!!.startThread()
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    /**
     * Posts the phone as mobile and the code as yzm; the reply is read as JSON, whose code field
     * decides success and whose data field holds the user.
     */
    fun onLoginAction() {
        showLoading("")
        val param = HashMap<String, String>()
        param["mobile"] = getPhoneText()
        param["yzm"] = getCodeText()
        onRequestAction(HttpUrls.LOGIN_CODE_URL, getRequestBody(param), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                val obj = JSONObject(response)
                // Only code 200 logs in. Any other code just shows the server message and leaves
                // the form as it is, the resend countdown still running.
                if (obj.getInt("code") == 200) {
                    // The countdown is stopped once the login succeeds.
                    if (mTiming != null) {
                        mTiming!!.stopThread()
                    }
                    // The user is kept in AppManager for this session and saved to shared
                    // preferences with the logged-in flag set; setPushId runs for is_admin 1 and
                    // for any value other than 2.
                    val userInfo = Gson().fromJson(obj.getString("data"), UserInfo::class.java)
                    closeAllactivity(UserLoginCodeAct::class.java)
                    AppManager.getInstance().setUserInfo(userInfo)
                    SharedPreferenceHelper.saveAccountInfo(userInfo)
                    SharedPreferenceHelper.initLogin(true)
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

    override fun getLayoutId(): Int {
        return R.layout.act_user_login_code
    }

    /**
     * Cancels any in-flight request and, if a countdown was ever started, stops the timer, resets
     * the counter and clears the reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
        if (mTiming != null) {
            countTime = 60
            mTiming!!.stopThread()
            mTiming = null
        }
    }
}
