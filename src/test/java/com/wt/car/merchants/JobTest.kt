package com.wt.car.merchants

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.backend.Backend
import com.wt.car.merchants.bean.UserInfo
import com.wt.car.merchants.utils.helper.SharedPreferenceHelper
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Base of the job tests: the backend stand-in the app is pointed at, waiting for its replies on the
 * main looper, a stored session as a login leaves it, and following the screens the app opens.
 */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    companion object {
        const val ADMIN = "13800000001"
        const val STAFF = "13800000002"
        const val AGENT = "13800000003"
        val backend: Backend by lazy { Backend.start().also { System.setProperty("carshop.api", it.baseUrl()) } }
    }

    init {
        backend
    }

    /** Runs the main looper until [done] holds: replies arrive from OkHttp's threads. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        ShadowLooper.idleMainLooper()
    }

    /** Calls the backend as the app does (a JSON body), for what a test needs outside the screens. */
    fun post(path: String, vararg fields: Pair<String, Any>): JSONObject {
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(mapOf(*fields)).toString())
        val call = OkHttpClient().newCall(Request.Builder().url(backend.baseUrl() + path).post(body).build())
        return JSONObject(call.execute().body()!!.string())
    }

    /** Logs in by password and stores the session the way the login screens do. */
    fun signIn(mobile: String): UserInfo {
        val data = post("/login/login", "mobile" to mobile, "password" to "123456").getString("data")
        val user = Gson().fromJson(data, UserInfo::class.java)
        AppManager.getInstance().setUserInfo(user)
        SharedPreferenceHelper.saveAccountInfo(user)
        SharedPreferenceHelper.initLogin(true)
        return user
    }

    fun <T : Activity> start(cls: Class<T>, extras: Bundle? = null): T {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls)
        if (extras != null) intent.putExtras(extras)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The screen that [from] opened last, created and shown as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} opened nothing")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()
}
