/*
 * Gives the Robolectric job tests one harness: a Backend started once, whose base URL is published
 * as the "carshop.api" system property before any screen builds its client. Helpers drive the
 * paused main looper until replies from OkHttp threads land, and they click, type, pick dates,
 * options and photos, and follow the activities a screen starts. A test usually signs in, starts
 * or opens a screen, acts, then polls state with waitFor. The backend's tables and routes are
 * shared by every test, so withRows and failing change them under the backend's lock and put them
 * back in finally blocks.
 */
package com.wt.car.merchants

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.backend.Backend
import com.wt.car.merchants.bean.UserInfo
import com.wt.car.merchants.utils.helper.SharedPreferenceHelper
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/**
 * Base of the job tests: the backend stand-in the app is pointed at, waiting for its replies on the
 * main looper, a stored session as a login leaves it, and following the screens the app opens.
 */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    /**
     * These mobiles are seed accounts in the backend's users table; signIn and MineJobBase.account
     * look rows up by them.
     */
    companion object {
        const val ADMIN = "13800000001"
        const val STAFF = "13800000002"
        const val AGENT = "13800000003"
        /**
         * lazy runs Backend.start once per JVM, so all test classes share one server and its
         * tables; the property is set inside also, before any screen reads it.
         */
        val backend: Backend by lazy { Backend.start().also { System.setProperty("carshop.api", it.baseUrl()) } }
    }

    init {
        // Reading the lazy value in init starts the server before each test body runs, so the
        // property exists before the first activity is built.
        backend
    }

    /** Runs the main looper until [done] holds: replies arrive from OkHttp's threads. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Ten-second deadline; check throws IllegalStateException naming [what], so a stuck wait
        // fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Replies are posted to the main looper, which Robolectric only runs when idled; each
            // pass drains posted work, then sleeps 5 ms so the network threads can move on.
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        // One more idle after done holds runs whatever the reply queued behind the change, such as
        // a toast or an adapter notify.
        ShadowLooper.idleMainLooper()
    }

    /** Calls the backend as the app does (a JSON body), for what a test needs outside the screens. */
    fun post(path: String, vararg fields: Pair<String, Any>): JSONObject {
        // The pairs become a JSON object through a map, so post("/login/login", "mobile" to m)
        // sends {"mobile":m}; the OkHttp 3 create(MediaType, String) order is used.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(mapOf(*fields)).toString())
        // A new client with a synchronous execute blocks the test thread and needs no looper,
        // unlike the screens' calls.
        val call = OkHttpClient().newCall(Request.Builder().url(backend.baseUrl() + path).post(body).build())
        // The reply body must be present and must be JSON; otherwise this throws
        // (NullPointerException or JSONException).
        return JSONObject(call.execute().body()!!.string())
    }

    /** Runs [block] while the backend answers [path] (lower case, as "/store/store_list") with code 201, as a failed request. */
    @Suppress("UNCHECKED_CAST")
    fun failing(path: String, block: () -> Unit) {
        // Reads Backend's private routes map by reflection; getValue throws NoSuchElementException
        // unless [path] is exactly a key, hence the lower-case rule.
        val routes = Backend::class.java.getDeclaredField("routes").apply { isAccessible = true }.get(backend) as MutableMap<String, Any>
        val real = routes.getValue(path)
        // A dynamic Proxy implements the handler interface Backend$H, so every call on it throws,
        // and the backend answers that as a failed request.
        val handler = Class.forName("com.wt.car.merchants.backend.Backend\$H")
        synchronized(backend) { routes[path] = Proxy.newProxyInstance(handler.classLoader, arrayOf(handler)) { _, _, _ -> throw IllegalArgumentException("请求失败") } }
        // The finally puts the real handler back even when [block] throws, so later tests see the
        // route working again.
        try { block() } finally { synchronized(backend) { routes[path] = real } }
    }

    /** Pulls [layout] up for the next page and waits for the load to end; false if no load could start. */
    fun loadMore(layout: SmartRefreshLayout): Boolean = layout.autoLoadMore().also { if (it) waitIdle(layout) }

    /** Pulls [layout] down and waits for the refresh to end. */
    fun refresh(layout: SmartRefreshLayout) {
        // autoRefresh returns false when no refresh can start, for example while one is running,
        // so the check fails at once rather than waiting ten seconds.
        check(layout.autoRefresh()) { "refresh did not start" }
        waitIdle(layout)
    }

    /**
     * Each pass moves the looper clock on by 100 ms, so the layout's animations and delayed finish
     * callbacks fire, until the state is back to None.
     */
    private fun waitIdle(layout: SmartRefreshLayout) = waitFor("the refresh layout to settle") {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        layout.state == RefreshState.None
    }

    /** Runs [block] with [n] rows made by [row] (from 1 to n) in the backend's [table], then takes them out. */
    fun withRows(table: String, n: Int, row: (Int) -> Map<String, Any?>, block: () -> Unit) {
        // [row] is called with 1 through n, and each result is copied into a new Backend.M, so the
        // same instances can be removed afterwards.
        val added = (1..n).map { Backend.M().apply { putAll(row(it)) } }
        synchronized(backend) { backend.table(table).addAll(added) }
        // finally takes the rows out even when [block] fails, so the table is back to its former
        // contents for the next test.
        try { block() } finally { synchronized(backend) { backend.table(table).removeAll(added) } }
    }

    /** Page 1 of [screen]'s list shown, a load-more that fails on [route] and another: the list's [size] then comes to [total], at most two pages. */
    fun pageAgainAfterAFailure(route: String, screen: Activity, layoutId: Int, total: Int, size: () -> Int = { screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount }) {
        // Assumes a page size of 20: page 1 must fill to exactly 20 rows.
        waitFor("page 1") { size() == 20 }
        val layout = screen.findViewById<SmartRefreshLayout>(layoutId)
        // The load starts but fails inside [failing]; the next loadMore must fetch page 2, so with
        // total 21 the size ends at 21, and with total 50 it ends at 40, since only two pages
        // load.
        failing(route) { assertTrue(loadMore(layout)) }
        assertTrue(loadMore(layout))
        assertEquals(minOf(total, 40), size())
    }

    /** The loading dialog is showing. */
    fun loading() = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.base_loading_text) != null }

    /** Taps the video cover and answers the video picker (PictureSelector hands its result to the listener). */
    fun pickVideo(activity: Activity, path: String? = null) {
        // the picker takes a second open within 800 ms for a double tap and ignores it; tests pick faster than that
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
        // The click must come first: it is what registers PictureSelectionConfig.listener for this
        // screen.
        click(activity, R.id.imgVideoCover)
        // Without [path], a 64-byte file named after nanoTime is written in the cache directory,
        // so repeated picks never share a file.
        val video = path ?: File(activity.cacheDir, "video${System.nanoTime()}.mp4").apply { writeBytes(ByteArray(64)) }.path
        // Hands the picker's result straight to the listener, as PictureSelector would, with a
        // 5000 ms duration.
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { this.path = video; duration = 5000 }))
    }

    /** Logs in by password and stores the session the way the login screens do. */
    fun signIn(mobile: String): UserInfo {
        // "data" holds the user as a JSON string, which Gson maps onto UserInfo.
        val data = post("/login/login", "mobile" to mobile, "password" to "123456").getString("data")
        val user = Gson().fromJson(data, UserInfo::class.java)
        AppManager.getInstance().setUserInfo(user)
        SharedPreferenceHelper.saveAccountInfo(user)
        // initLogin(true) sets the flag that SharedPreferenceHelper.getLogin reports; the logout
        // tests check that it turns false.
        SharedPreferenceHelper.initLogin(true)
        return user
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible.
     */
    fun <T : Activity> start(cls: Class<T>): T = Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls)).setup().get()

    /**
     * The screen that [from] opens (waiting while replies arrive), created and shown as the system would;
     * its controller lets a test come back to it.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(from: Activity): ActivityController<T> {
        // peek does not consume the intent, so the wait can poll it.
        waitFor("${from.javaClass.simpleName} to open a screen") { shadowOf(from).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the intent, so a second open on the same screen gets the
        // next one it started.
        val intent = shadowOf(from).nextStartedActivity
        // The class comes from the intent's component; the cast is unchecked, so a wrong T only
        // fails where the caller uses the result.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
    }

    fun <T : Activity> next(from: Activity): T = open<T>(from).get()

    fun click(activity: Activity, id: Int) = click(activity.window.decorView, id)

    fun click(dialog: Dialog, id: Int) = click(dialog.window!!.decorView, id)

    fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        // Idling after the click runs the work the click handler posted, such as showing a dialog.
        ShadowLooper.idleMainLooper()
    }

    fun text(activity: Activity, id: Int): String = text(activity.window.decorView, id)

    fun text(root: View, id: Int): String = root.findViewById<TextView>(id).text.toString()

    /**
     * Sets the text without idling; text watchers run synchronously inside setText.
     */
    fun type(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    /**
     * Returns the latest toast's text, or null when none was shown since the last
     * ShadowToast.reset.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** [root] and every view inside it. */
    fun views(root: View): List<View> = if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /** The rows of a list after a layout pass, in order. */
    fun rows(list: RecyclerView): List<View> {
        // Measured exactly at 1080 by 20000 so the RecyclerView lays out every row that fits
        // rather than one screen's worth; childCount then counts those rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The picker showing (the time or options picker stand-in). */
    fun picker(): Dialog = ShadowDialog.getShownDialogs().last { d -> d.isShowing && views(d.window!!.decorView).any { it is DatePicker || it is NumberPicker } }

    /** Taps the button of the showing picker's bar that reads [label] ("确定" confirms). */
    fun pickerButton(label: String) {
        // The first TextView in tree order whose text equals [label]; throws
        // NoSuchElementException when there is none.
        views(picker().window!!.decorView).first { it is TextView && it.text == label }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Sets the showing time picker to the date (month 1-12) and confirms it. */
    fun pickDate(y: Int, m: Int, d: Int) {
        // DatePicker months count from 0, so pickDate(2024, 3, 5) passes month index 2.
        views(picker().window!!.decorView).filterIsInstance<DatePicker>().first().updateDate(y, m - 1, d)
        pickerButton("确定")
    }

    /** Turns the showing options picker's wheels to entries [index] and confirms them. */
    fun pick(vararg index: Int) {
        val wheels = views(picker().window!!.decorView).filterIsInstance<NumberPicker>()
        // Wheels are taken in view-tree order: index i sets wheel i, and passing more values than
        // there are wheels throws IndexOutOfBoundsException.
        index.forEachIndexed { i, v -> wheels[i].value = v }
        pickerButton("确定")
    }

    /**
     * Grants camera and both storage permissions to the application, which covers every activity
     * it hosts.
     */
    fun grantPhotos() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /** Takes the album entry of the photo dialog showing and answers the picker with a small image on disk; returns the picker's intent. */
    fun pickPhoto(screen: Activity): Intent {
        // The latest dialog must be the photo dialog; text_photo is its album entry.
        click(dialog()!!, R.id.text_photo)
        // Consumes the picker's intent; receiveResult needs that same intent to route the result
        // back.
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        val file = File(screen.cacheDir, "photo${System.nanoTime()}.png")
        // Writes an 8x8 PNG so the screen receives a real, decodable image file.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The chosen path travels under "EXTRA_SELECTED_PHOTOS" with RESULT_OK.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().putStringArrayListExtra("EXTRA_SELECTED_PHOTOS", arrayListOf(file.path)))
        return picker
    }

    /** Adds a photo to a nine-photo grid: its "+" (the last row), then [pickPhoto]. */
    fun addPhoto(screen: Activity, gridId: Int = R.id.snpl_photos) {
        // Granting first makes the grid's click go straight to the photo dialog rather than to a
        // permission request.
        grantPhotos()
        rows(screen.findViewById(gridId)).last().performClick()
        pickPhoto(screen)
    }
}
