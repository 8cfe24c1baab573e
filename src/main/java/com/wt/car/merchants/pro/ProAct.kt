/*
 * Supplies an abstract base activity that applies the chosen app language while keeping the
 * incoming uiMode, holds screens in portrait, and reads the login session through
 * SharedPreferenceHelper. Requests take a JSON body from getRequestBody and are posted by
 * onRequestAction, which sorts each reply by its code: 201 goes to onRequestError, 210 wipes the
 * session and opens the login screen, and anything else goes to onRequestSuccess. The two upload
 * methods share uploadCallback, where only code 200 reaches the caller. Each request is tagged
 * with the activity and cancelled in onDestroy. Until the user agrees,
 * isShowServiceAgreementDialog shows the agreement, and agreeing starts push registration through
 * initSDK, initJPush and setPushId.
 */
package com.wt.car.merchants.pro

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import com.qyc.library.BaseApp
import com.qyc.library.base.BaseActivity
import com.qyc.library.base.BaseCallback
import com.qyc.library.utils.SPUtils
import com.qyc.library.utils.language.MultiLanguageService
import com.qyc.library.utils.log.HHLog
import com.qyc.library.utils.log.JsonFormat
import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.ui.act.WebViewAct
import com.wt.car.merchants.ui.act.user.UserLoginCodeAct
import com.wt.car.merchants.utils.dialog.AgreementDialog
import com.wt.car.merchants.utils.dialog.TipsDialog
import com.wt.car.merchants.utils.helper.SharedPreferenceHelper
import java.io.File
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements EasyPermissions.PermissionCallbacks with empty handlers, so a subclass overrides
 * onPermissionsGranted or onPermissionsDenied to react; results reach them only through the
 * forwarding in onRequestPermissionsResult.
 */
abstract class ProAct : BaseActivity(), EasyPermissions.PermissionCallbacks {
    /*多语言适配*/
    override fun attachBaseContext(newBase: Context) {
        // The locale is set on the base context here, so resources the activity loads afterwards
        // resolve in the chosen language.
        super.attachBaseContext(MultiLanguageService.changeContextLocale(newBase))
    }
    /*保留uiMode，其余配置沿用baseContext的配置*/
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // The override is overwritten with the base context's configuration, which carries the
        // locale from attachBaseContext, and only its uiMode is put back; a null override is
        // passed on unchanged.
        var newConfig = overrideConfiguration
        if (newConfig != null) {
            val uiMode = newConfig.uiMode
            newConfig.setTo(baseContext.resources.configuration)
            newConfig.uiMode = uiMode
        }
        super.applyOverrideConfiguration(newConfig)
    }

    override fun onResume() {
        super.onResume()
        // Portrait is requested again on every resume; the check skips the assignment when it is
        // already in force.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /*
     * 是否登录状态
     */
    fun isLogin(): Boolean {
        return SharedPreferenceHelper.getLogin()
    }

    /*
     * 获取当前用户uid
     */
    fun getUId(): Int {
        return SharedPreferenceHelper.getUid()
    }

    /*
     * 获取当前登录token
     */
    override fun getToken(): String {
        // isValidaLogin and setPushId treat an empty token as logged out.
        return SharedPreferenceHelper.getToken()
    }
    /*
     * 判断是否获取过此权限
     */
    fun hasPermission(permission: String): Boolean {
        return EasyPermissions.hasPermissions(this, permission)
    }
    /*
     * 判断是否获取过此权限
     */
    fun hasPermissions(vararg permissions: String): Boolean {
        return EasyPermissions.hasPermissions(this, *permissions)
    }
    /*
     * 判断是否获取过权限组中的全部权限
     */
    fun hasPermissions(): Boolean {
        // MANAGE_EXTERNAL_STORAGE is special access, which a runtime check never reports granted:
        // it counts as held when the system says this app manages storage, or before Android 11.
        return EasyPermissions.hasPermissions(this, *permissionsGroup.filter { it != "android.permission.MANAGE_EXTERNAL_STORAGE" }.toTypedArray())
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager())
    }

    /**
     * Used only by the no-argument hasPermissions(); true only if every entry
     * is granted.
     */
    private val permissionsGroup = arrayOf(
            "android.permission.RECORD_AUDIO",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.MANAGE_EXTERNAL_STORAGE"
    )

    /*
     * 权限允许成功
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

    }
    /*
     * 权限请求失败
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //将结果转发给EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Each getter builds its own Calendar in the default time zone, so reading the minute at
     * 10:59:59 and the second a moment later can give 59 and 0.
     */
    fun getCurrentYear(): Int {
        return Calendar.getInstance().get(Calendar.YEAR)
    }

    fun getCurrentMonth(): Int {
        // Calendar.MONTH counts from zero, so January gives 0 + 1 = 1 and the result runs from 1
        // to 12.
        return Calendar.getInstance().get(Calendar.MONTH) + 1
    }

    fun getCurrentDay(): Int {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
    }

    fun getCurrentHour(): Int {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    }

    fun getCurrentMinute(): Int {
        return Calendar.getInstance().get(Calendar.MINUTE)
    }

    fun getCurrentSecond(): Int {
        return Calendar.getInstance().get(Calendar.SECOND)
    }

    /*
     * 检测是否登录
     */
    fun isValidaLogin(): Boolean {
        // The session counts as valid only with a non-empty token and a uid other than -1;
        // isLogin() is not consulted.
        if (getToken().isNotEmpty() && getUId() != -1) {
            return true
        }
        // Otherwise a TipsDialog asking the user to log in is shown and false is returned at once,
        // without waiting for a choice.
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View) {
                when (view.id) {
                    R.id.tv_confirm -> {
                        showToast("跳转到登录")
                    }
                }
            }
        })
        dialog.show()
        dialog.setTips("检测到您还未登录，是否要去登录？")
        dialog.setConfirmText("去登录")
        return false
    }

    fun stringToFormat(strValue: String): String {
        if (strValue.isEmpty()) {
            return "0.00"
        }
        // The pattern keeps at least one integer digit and exactly two decimals, e.g. "3.456"
        // becomes "3.46" and "0.5" becomes "0.50".
        val decimalFormat = DecimalFormat("#0.00")
        return decimalFormat.format(strValue.toDouble())
    }

    /**
     * 是否同意平台服务协议
     */
    fun isShowServiceAgreementDialog(callBack: AgreementDialog.OnClick): Boolean {
        // This flag lives in the "FIRST_KEY" preferences file, beside the session SPUtils keeps.
        val preferences = BaseApp.getApp().getSharedPreferences("FIRST_KEY", Context.MODE_PRIVATE)
        // The flag defaults to false, so a first run always shows the dialog.
        val isAgreement = preferences.getBoolean("isAgreement", false)
        HHLog.w("是否同意隐私政策：$isAgreement")
        // The method returns false while the dialog is still open; the caller learns the choice
        // only through callBack.
        if (isAgreement == false) {
            val dialog = AgreementDialog(getContext(), object : AgreementDialog.OnClick {
                override fun click(view: View) {
                    // The caller's callBack sees every click before the flag is stored, so on
                    // agree it runs while isAgreement is still false on disk.
                    callBack.click(view)
                    when (view.id) {
                        R.id.tv_disagree -> {

                        }
                        R.id.tv_agree -> {
                            val editor = preferences.edit()
                            editor.putBoolean("isAgreement", true)
                            // commit writes synchronously, so the flag is stored before initSDK
                            // starts push registration.
                            editor.commit()
                            initSDK()
                        }
                    }
                }
            })
            // Neither the back key nor a touch outside closes the dialog, so it ends only through
            // a button.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            // The view is looked up after show(), once the dialog's content exists.
            val textView = dialog.findViewById<TextView>(R.id.tv_sub_title)
            // Offsets 116 to 122 (end excluded) open the text with id 2 and 123 to 129 open id 1;
            // they index into mContents, so editing that text moves the links.
            val sp = SpannableString(mContents)
            sp.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Setting the colour after super overrides the link colour, so the transparent
                    // value given to the TextView below does not reach these spans.
                    ds.color = Color.parseColor("#21207D")
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    onLoadAuthInfoAction(2)
                }
            }, 116, 122, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sp.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#21207D")
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    onLoadAuthInfoAction(1)
                }
            }, 123, 129, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Without a LinkMovementMethod the TextView does not pass taps on to the
            // ClickableSpans.
            textView.setMovementMethod(LinkMovementMethod.getInstance()) //这个必须要加
            textView.setLinkTextColor(Color.parseColor("#00000000"))
            textView.setText(sp)
        }
        // This is the value read before any dialog, so true means agreement was stored earlier.
        return isAgreement
    }

    /**
     * The clickable ranges set above are fixed character offsets into this exact text.
     */
    private val mContents = "在使用前，请您务必审慎阅读、充分理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向您提供内容分析等服务，我们需要收集您的设备信息、操作日志等个人信息。您可以在“手机设置”中查看、变更、删除个人信息并管理您的授权。您可仔细阅读《用户协议》和《隐私政策》了解详细信息。\n" + "如您同意，请点击“同意”开始接受我们的服务。"

    /**
     * Called here only after agreement; it starts only JPush.
     */
    fun initSDK() {
        initJPush()
    }
    /*
     * 初始化极光推送并上报推送id
     */
    fun initJPush() {
        JPushInterface.setDebugMode(false)
        // setPushId follows init directly and sends whatever registration ID JPush reports at that
        // moment.
        JPushInterface.init(this)
        setPushId()
    }

    fun setPushId() {
        // Logged-out users send nothing; the ID is reported only with a token.
        if (getToken().isNotEmpty()) {
            showLoading("")
            val params: MutableMap<String, Any> = HashMap()
            params["token"] = getToken()
            // getRequestBody also adds sub_type "2", so this entry writes the same value again.
            params["sub_type"] = "2"
            params["push_id"] = JPushInterface.getRegistrationID(this)
            Log.d("tototot", "setPushId: " + JPushInterface.getRegistrationID(this))
            // Success and error replies are ignored; only the loading is hidden when the request
            // ends.
            onRequestAction(HttpUrls.USER_PUSH_ID_URL, getRequestBody(params), object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
        }
    }

    /*
    * 获取协议/声明
    */
    fun onLoadAuthInfoAction(type: Int) {
        showLoading("")
        val params: MutableMap<String, Any> = HashMap()
        // The id is sent as text, e.g. type 2 becomes "2"; the agreement spans pass 2 and 1.
        params["id"] = type.toString()
        onRequestAction(HttpUrls.AUTH_INFO_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // A reply lacking data, title or content throws JSONException, which
                // onRequestAction catches, so no page opens and only the loading is hidden.
                val jsonObject = JSONObject(response)
                val jsonData = jsonObject.getJSONObject("data")
                val title = jsonData.getString("title")
                val content = jsonData.getString("content")
                val bundle = Bundle()
                bundle.putString("content", content)
                bundle.putString("title", title)
                when (type) {
                    1 -> {
                        bundle.putString("title", title)
                    }
                    2 -> {
                        bundle.putString("title", title)
                    }
                }
                // WebViewAct receives the fetched title and content through the bundle.
                onIntent(WebViewAct::class.java, bundle)
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    /*
     * okgo请求RequestBody参数
     * params 参数
     */
    fun getRequestBody(params: Map<String, Any?>?): RequestBody {
        val json = JSONObject()
        // With null params the body is just {} and carries no sub_type.
        if (params == null) {
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        }
        // sub_type goes in first, so a caller's own sub_type key replaces it.
        json.put("sub_type", "2")
        val keys: Set<String> = params.keys
        for (key in keys) {
            try {
                // A null value removes the key rather than storing null, and a JSONException, such
                // as from a NaN number, drops only that key.
                json.put(key, params[key])
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // 日志中隐藏token
        val logJson = JSONObject(json.toString())
        if (logJson.has("token")) {
            logJson.put("token", "***")
        }
        HHLog.e("jsonBody>>>>>>>>>>>>>>>>$logJson")
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
    }

    /*
     * 请求
     * url 接口地址
     * body 参数
     * callback 请求回调
     */
    open fun onRequestAction(url: String?, body: RequestBody?, callback: IRequestCallback?) {
        // Tagging with this lets onCancelRequest cancel the call.
        OkGo.post<String>(url)
                .tag(this)
                .upRequestBody(body)
                .execute(object : BaseCallback() {
                    override fun onSuccess(response: Response<String>) {
                        // Formatting and logging the reply happen on a new thread, apart from the
                        // callback's thread.
                        Thread { HHLog.e(url + ">>>result：" + JsonFormat.format(response.body())) }.start()
                        // With a null callback the reply is not parsed at all, so even code 210
                        // neither clears the session nor opens the login screen.
                        if (callback != null) {
                            try {
                                val json = JSONObject(response.body())
                                // A reply without code or msg throws JSONException, caught below;
                                // the callback then gets only onRequestFinish.
                                val code = json.getInt("code")
                                val msg = json.getString("msg")
                                // Code 201 shows msg and passes it to onRequestError.
                                if (code == 201) {
                                    showToast(msg)
                                    callback.onRequestError(msg)
                                } else if (code == 210) {
                                    hideLoading()
                                    showToast(msg)
                                    SPUtils.clear()
                                    SPUtils.put("isAgreement", true)
                                    Handler().postDelayed({ onIntent(UserLoginCodeAct::class.java) }, 500)
                                } else {
                                    // Every other code, 200 or not, is handed to onRequestSuccess
                                    // with the raw body.
                                    callback.onRequestSuccess(msg, response.body())
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun onError(response: Response<String>) {
                        // The HTTP status and message are logged before the callback is told.
                        HHLog.e("$url>>>errorCode:${response.code()}，errorMessage：${response.message()}")
                        if (callback != null) {
                            // With no body a toast is shown and onRequestError gets an empty
                            // string, so a caller can undo what it began (a raised page, say).
                            if (response.body() == null) {
                                showToast(resources.getString(R.string.network_error))
                            }
                            callback.onRequestError(response.body() ?: "")
                        }
                    }

                    override fun onFinish() {
                        // Loading is hidden after every request, even with a null callback, before
                        // onRequestFinish runs.
                        hideLoading()
                        callback?.onRequestFinish()
                    }
                })
    }

    /*
     * 请求
     * filePath 文件路径
     * fileType 请求文件类型
     * callback 请求回调
     */
    open fun onRequestUploadIMGAction(filePath: String, fileType: String, callback: IRequestCallback) {
        val file = File(filePath)
        // A missing file shows a toast and hides the loading, and the callback gets no call at
        // all, not even onRequestFinish.
        if (!file.exists()) {
            showToast("文件地址有误")
            hideLoading()
            return
        }
        val list: MutableList<File> = ArrayList()
        list.add(file)
        val params = HttpParams()
        params.put("sub_type", "2")
        // fileType names the multipart field that carries the file.
        params.putFileParams(fileType, list)
        // As in onRequestAction, a reply without "code" or "msg" is caught; it ends the chain with
        // the loading hidden.
        OkGo.post<String>(HttpUrls.UPLOAD_IMG_URL)
                .params(params)
                .tag(this)
                .isMultipart(true)
                .execute(uploadCallback(callback))
    }

    /*
     * 请求
     * filePath 文件路径
     * fileType 请求文件类型
     * callback 请求回调
     */
    open fun onRequestUploadFileAction(filePath: String, fileType: String, callback: IRequestCallback) {
        HHLog.e("上传文件地址：" + filePath)
        val file = File(filePath)
        // Same missing-file handling as onRequestUploadIMGAction.
        if (!file.exists()) {
            showToast("文件地址有误")
            hideLoading()
            return
        }
        val list: MutableList<File> = ArrayList()
        list.add(file)
        val params = HttpParams()
        params.put("sub_type", "2")
        // Beyond that method, this one also sends type "file" and posts to UPLOAD_FILE_URL.
        params.put("type", "file")
        params.putFileParams(fileType, list)
        OkGo.post<String>(HttpUrls.UPLOAD_FILE_URL)
                .params(params)
                .tag(this)
                .isMultipart(true)
                .execute(uploadCallback(callback))
    }

    /*
     * 上传文件的回调，图片和文件上传共用
     */
    private fun uploadCallback(callback: IRequestCallback) = object : BaseCallback() {
        override fun onSuccess(response: Response<String>) {
            HHLog.e("上传文件：" + response.body())

            try {
                val json = JSONObject(response.body())
                val code = json.getInt("code")
                val msg = json.getString("msg")
                // Only 200 counts as success; any other code hides the loading and
                // shows msg, and the callback gets neither success nor error.
                if (code == 200) {
                    callback.onRequestSuccess(msg, response.body())
                } else {
                    hideLoading()
                    showToast(msg)
                }
            } catch (e: JSONException) {
                // A reply that cannot be parsed hides the loading, and the callback gets neither
                // success nor error.
                e.printStackTrace()
                hideLoading()
            }
        }

        override fun onError(response: Response<String>) {
            HHLog.e("上传文件>>>onError：" + response.message())
            hideLoading()
            // Without a body only a toast appears and onRequestError is not called; with one, the
            // body goes to onRequestError.
            if (response.body() == null) {
                showToast(resources.getString(R.string.network_error))
            } else {
                callback.onRequestError(response.body())
            }
        }

        override fun onFinish() {
            // Loading is not hidden here, since a successful upload may start the next
            // one; failures hide it above.
            callback.onRequestFinish()
        }
    }

    /*
     * 取消请求
     */
    open fun onCancelRequest() {
        // Cancels every OkGo request tagged with this activity, uploads included.
        OkGo.getInstance().cancelTag(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy, so requests still in flight are cancelled as the activity
        // goes.
        onCancelRequest()
    }

    /*
     * 获取微信id
     */
    fun getWXAppID(): String {
        return "YOUR_WECHAT_APP_ID"
    }
}
