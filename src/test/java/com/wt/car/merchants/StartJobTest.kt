/*
 * Drives the app's launch, agreement and sign-in screens under Robolectric against the test
 * backend, and checks which activity each step starts next. The tests share state through SPUtils
 * and SharedPreferenceHelper. A test that needs the form clears SPUtils first, and a test that
 * needs to skip the agreement dialog stores "isAgreement" first. A login by code reads the SMS
 * code the backend issued, so the get-code click must come before the wait and the typing. The
 * version test changes backend state and restores it in finally, so later tests still see the
 * default version.
 */
package com.wt.car.merchants

import android.app.Activity
import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.qyc.library.utils.SPUtils
import com.wt.car.merchants.ui.act.LauncherAct
import com.wt.car.merchants.ui.act.WebViewAct
import com.wt.car.merchants.ui.act.tab.AgentTabAct
import com.wt.car.merchants.ui.act.tab.StoreTabAct
import com.wt.car.merchants.ui.act.tab.TabAct
import com.wt.car.merchants.ui.act.user.UserLoginCodeAct
import com.wt.car.merchants.ui.act.user.UserLoginPwdAct
import com.wt.car.merchants.utils.helper.SharedPreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** J1-J6: start, agreement, logins, version check, session expiry, push registration. */
class StartJobTest : JobTest() {
    /**
     * Takes the next started intent off the shadow's queue, so a second call on the same activity
     * gives the following one or null.
     */
    private fun opened(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    /** Types the account into the code login form and logs in; the code comes from the SMS the backend sent. */
    private fun codeLogin(mobile: String): UserLoginCodeAct {
        // Dropping stored data removes any session from an earlier login, so the form shows
        // instead of being skipped, as the last assertion of codeLoginOpensEachRolesTabScreen
        // relies on.
        SPUtils.clear()
        val login = start(UserLoginCodeAct::class.java)
        type(login, R.id.edit_phone, mobile)
        // Keeps the previous code so the wait can tell a fresh SMS from one an earlier login left
        // for this mobile; without it the wait could pass at once with a stale code.
        val before = backend.code(mobile)
        click(login, R.id.text_get_code)
        waitFor("SMS code") { backend.code(mobile) != before }
        type(login, R.id.edit_code, backend.code(mobile))
        click(login, R.id.img_check)
        click(login, R.id.btn_login)
        // Login finishes asynchronously, so this waits until the session flag is stored before the
        // caller inspects started activities.
        waitFor("login") { SharedPreferenceHelper.getLogin() }
        return login
    }

    @Test
    fun firstRunShowsAgreementWhoseLinksAndAgreeWork() {
        val launcher = start(LauncherAct::class.java)
        val agreement = dialog()!!
        val body = agreement.findViewById<TextView>(R.id.tv_sub_title).text as Spanned
        // Calls onClick of the first ClickableSpan in the agreement text by hand, which is what
        // tapping that link would trigger.
        body.getSpans(0, body.length, ClickableSpan::class.java)[0].onClick(agreement.findViewById(R.id.tv_sub_title))
        val page = open<WebViewAct>(launcher)
        val web = page.get()
        assertEquals("用户协议", web.title)
        // The page is shown through loadDataWithBaseURL, so the check reads the shadow's last
        // loaded data rather than a URL.
        assertTrue(shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("同意遵守"))
        page.pause().stop().destroy()

        agreement.findViewById<View>(R.id.tv_agree).performClick()
        // Runs the main-looper work due within the next 3 seconds, which the move from the
        // launcher to the login screen needs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(UserLoginCodeAct::class.java.name, opened(launcher))
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun exitClosesAndALaterRunGoesStraightToLogin() {
        val first = start(LauncherAct::class.java)
        dialog()!!.findViewById<View>(R.id.tv_disagree).performClick()
        assertTrue(first.isFinishing)

        // Stores the agreement flag as if an earlier run had agreed, so the second launcher goes
        // on without asking.
        SPUtils.put("isAgreement", true)
        val later = start(LauncherAct::class.java)
        assertFalse(dialog()!!.isShowing)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(UserLoginCodeAct::class.java.name, opened(later))
    }

    @Test
    fun codeLoginOpensEachRolesTabScreen() {
        // Each codeLogin clears stored data first, so the three logins in a row never reuse a
        // session, and each role lands on its own tab screen.
        assertEquals(TabAct::class.java.name, opened(codeLogin(ADMIN)))
        assertEquals(AgentTabAct::class.java.name, opened(codeLogin(AGENT)))
        assertEquals(StoreTabAct::class.java.name, opened(codeLogin(STAFF)))
        // a stored session skips the form
        assertEquals(StoreTabAct::class.java.name, opened(start(UserLoginCodeAct::class.java)))
    }

    @Test
    fun codeLoginFormChecks() {
        val login = start(UserLoginCodeAct::class.java)
        click(login, R.id.text_get_code)
        assertEquals("请输入手机号码", toast())
        type(login, R.id.edit_phone, STAFF)
        click(login, R.id.text_get_code)
        waitFor("code sent") { toast() != "请输入手机号码" }
        // One second of looper time moves the countdown from 60 to 59, which gives the "59S"
        // label.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("59S", text(login, R.id.text_get_code))
        click(login, R.id.btn_login)
        assertEquals("请输入验证码", toast())
        // This code passes the form's own checks, so the refusal can only come from the backend.
        type(login, R.id.edit_code, "000000")
        click(login, R.id.btn_login)
        assertEquals("请勾选并同意法律条款及隐私政策", toast())
        click(login, R.id.img_check)
        click(login, R.id.btn_login)
        waitFor("refusal") { toast() != "请勾选并同意法律条款及隐私政策" }
        assertEquals("验证码错误", toast())
        assertFalse(SharedPreferenceHelper.getLogin())
        click(login, R.id.text_forget_pwd)
        assertEquals(UserLoginPwdAct::class.java.name, opened(login))
    }

    @Test
    fun passwordLoginChecksThePassword() {
        val login = start(UserLoginPwdAct::class.java)
        // Logs in with a username instead of a mobile number.
        type(login, R.id.edit_phone, "agent")
        type(login, R.id.edit_pwd, "wrong")
        click(login, R.id.img_check)
        click(login, R.id.btn_login)
        waitFor("refusal") { toast() != null }
        // A refused password must leave the form in place with no activity started.
        assertNull(shadowOf(login).nextStartedActivity)
        type(login, R.id.edit_pwd, "123456")
        click(login, R.id.btn_login)
        waitFor("login") { SharedPreferenceHelper.getLogin() }
        assertEquals(AgentTabAct::class.java.name, opened(login))
    }

    @Test
    fun newerVersionShowsForcedUpdateDialog() {
        signIn(ADMIN)
        // Version code 99 with force 1 makes the version check report a forced update; finally
        // puts back 0 so other tests see no update.
        backend.setVersion(99, "9.9.0", 1)
        try {
            val tabs = start(TabAct::class.java)
            waitFor("update dialog") { dialog()?.isShowing == true }
            val update = dialog()!!
            assertEquals("发现新版本", update.findViewById<TextView>(R.id.text_tip_title).text.toString())
            assertFalse(shadowOf(update).isCancelable)
            update.findViewById<View>(R.id.tv_cancel).performClick()
            assertTrue(tabs.isFinishing)
        } finally {
            backend.setVersion(0, "1.0.0", 0)
        }
    }

    @Test
    fun expiredSessionIsClearedAndLoginOpens() {
        SPUtils.put("isAgreement", true)
        val user = signIn(ADMIN)
        // Saves a token that no account holds, so the backend answers the first signed-in call
        // with its session-ended reply.
        user.token = "expired"
        SharedPreferenceHelper.saveAccountInfo(user)
        val tabs = start(TabAct::class.java)
        waitFor("session end") { !SharedPreferenceHelper.getLogin() }
        // Lets the delayed move to the login screen run after the session is cleared.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals(UserLoginCodeAct::class.java.name, opened(tabs))
        assertEquals("", SharedPreferenceHelper.getToken())
        // Reads the flag straight from the FIRST_KEY preferences to show that ending the session
        // leaves the agreement accepted.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FIRST_KEY", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("isAgreement", false))
    }

    @Test
    fun pushIdReachesTheBackendAfterLogin() {
        codeLogin(ADMIN)
        // Polls until the backend holds the same registration id that JPush reports for this
        // application.
        waitFor("push id") { backend.pushId(ADMIN) == JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication()) }
    }

    /** Each role's tab screen can be made again (as after the process ended) with tabs never opened. */
    @Test
    fun tabScreensAreMadeAgainWithUnopenedTabs() {
        for ((mobile, screen) in listOf(ADMIN to TabAct::class.java, STAFF to StoreTabAct::class.java, AGENT to AgentTabAct::class.java)) {
            signIn(mobile)
            // recreate() destroys and rebuilds the activity after setup, with none of its tabs
            // opened.
            Robolectric.buildActivity(screen).setup().recreate()
        }
    }
}
