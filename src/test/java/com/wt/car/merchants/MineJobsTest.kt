/*
 * MineJobBase gives each test a user row of its own, copied from a seed account, and signs it in
 * on cleared AppManager state. It then starts the role's tab host and switches to its Mine tab.
 * MineJobsTest drives that tab for the admin and the staff: score setting, password change,
 * version check, cache clearing, logout, account cancellation, and the help and about pages. The
 * row returned is the backend's own map, so asserts on it see what requests changed.
 */
package com.wt.car.merchants

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.backend.Backend
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.WebViewAct
import com.wt.car.merchants.ui.act.tab.StoreTabAct
import com.wt.car.merchants.ui.act.tab.TabAct
import com.wt.car.merchants.ui.act.user.AboutAct
import com.wt.car.merchants.ui.act.user.HelpAct
import com.wt.car.merchants.ui.act.user.UserLoginCodeAct
import com.wt.car.merchants.utils.CommonUtil
import com.wt.car.merchants.utils.helper.SharedPreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** Base of the Mine, profile, message and payment tests: an account of their own and its Mine tab. */
abstract class MineJobBase : JobTest() {
    /** A new account copied from a seed one, so what a test changes stays its own; signed in on a fresh app. */
    fun account(seed: String): Backend.M {
        val users = backend.table("users")
        val row = Backend.M()
        row.putAll(users.first { it.s("mobile") == seed })
        // New ids start at 1000000 and go one past the table's largest, e.g. a largest id of
        // 1000004 gives 1000005 and mobile "11000005", so they never clash with seed rows.
        row["id"] = maxOf(1000000, users.maxOf { it.i("id") } + 1)
        row["mobile"] = "1" + row.s("id")
        row["username"] = row["mobile"]
        users.add(row)
        // Clears values left by an earlier test, so the give_num wait in mine only passes once
        // this run's home reply has arrived.
        AppManager.getInstance().run { userInfo = null; give_num = ""; isClear = 0 }
        signIn(row.s("mobile"))
        return row
    }

    /** The role's tab screen (TabAct for is_admin 1, else StoreTabAct) with its Mine tab shown. */
    fun mine(row: Backend.M): Pair<ProAct, View> {
        val admin = row.i("is_admin") == 1
        val host: ProAct = start(if (admin) TabAct::class.java else StoreTabAct::class.java)
        // For the admin, a non-empty give_num shows the home reply came in before switching tabs.
        if (admin) waitFor("home") { AppManager.getInstance().give_num.isNotEmpty() }
        click(host, if (admin) R.id.tab4_layout else R.id.tab5_layout)
        // Fragment tags "3" and "2" are the Mine tabs of the admin and staff hosts.
        return host to host.supportFragmentManager.findFragmentByTag(if (admin) "3" else "2")!!.requireView()
    }

    fun dialogType(id: Int, s: String) = dialog()!!.findViewById<EditText>(id).setText(s)
}

/** J22: Mine for the head-store admin (TabAct) and the store staff (StoreTabAct). */
class MineJobsTest : MineJobBase() {
    @Test
    fun adminSetsScoreChangesPasswordAndChecksVersion() {
        // Set before the screens start, so the version check at the end of the test reports no new
        // version.
        backend.setVersion(0, "1.0.0", 0)
        val row = account(ADMIN)
        val (_, mine) = mine(row)
        assertEquals("10", text(mine, R.id.text_score))
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.userinfo_layout).visibility)

        click(mine, R.id.score_layout)
        assertEquals("10", dialog()!!.findViewById<EditText>(R.id.edit_password).text.toString())
        // An empty score is rejected on the screen, with a toast and no request.
        dialogType(R.id.edit_password, "")
        click(dialog()!!, R.id.tv_confirm)
        assertEquals("积分数量不能为空", toast())
        dialogType(R.id.edit_password, "25")
        click(dialog()!!, R.id.tv_confirm)
        waitFor("score") { toast() == "设置成功" }
        assertEquals("25", text(mine, R.id.text_score))
        // The backend changed the shared row, so the new score shows in row itself.
        assertEquals("25", row.s("give_num"))

        click(mine, R.id.linear_change_pwd)
        dialogType(R.id.edit_pwd, "654321")
        // Mismatched passwords are caught before any request, and the stored password stays as it
        // was until the matching pair is saved.
        dialogType(R.id.edit_pwd_again, "654320")
        click(dialog()!!, R.id.btn_save)
        assertEquals("两次输入的密码不一致！", toast())
        dialogType(R.id.edit_pwd_again, "654321")
        click(dialog()!!, R.id.btn_save)
        waitFor("password") { toast() == "操作成功" }
        assertEquals("654321", row.s("password"))

        click(mine, R.id.version_layout)
        waitFor("version") { toast() == "暂无新版本" }
    }

    @Test
    fun adminCancelsAccount() {
        val row = account(ADMIN)
        val (host, mine) = mine(row)
        click(mine, R.id.logout_layout)
        // On this dialog tv_confirm leaves the account in place; tv_cancel is the button that
        // deletes it and logs out, as the asserts show.
        click(dialog()!!, R.id.tv_confirm)
        assertTrue(backend.table("users").contains(row))
        click(mine, R.id.logout_layout)
        click(dialog()!!, R.id.tv_cancel)
        waitFor("cancel") { !SharedPreferenceHelper.getLogin() }
        assertFalse(backend.table("users").contains(row))
        assertEquals(UserLoginCodeAct::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun staffClearsCacheChecksVersionAndLogsOut() {
        backend.setVersion(0, "1.0.0", 0)
        val row = account(STAFF)
        val cached = File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "mine-cache.bin")
        // 2048 bytes in the cache directory make the cache size show in KB.
        cached.writeBytes(ByteArray(2048))
        val (host, mine) = mine(row)
        assertEquals(row.s("name"), text(mine, R.id.text_store_name))
        for (id in listOf(R.id.userinfo_layout, R.id.linear_score, R.id.logout_layout))
            assertEquals(View.GONE, mine.findViewById<View>(id).visibility)
        assertTrue(text(mine, R.id.text_cache), text(mine, R.id.text_cache).endsWith("KB"))

        click(mine, R.id.text_cache)
        click(dialog()!!, R.id.tv_confirm)
        // The clearing finishes on a delay, so the clock is moved on one second before the toast
        // and the file are checked.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertEquals("清除完成", toast())
        assertFalse(cached.exists())
        assertEquals("0B", text(mine, R.id.text_cache))

        click(mine, R.id.version_layout)
        waitFor("version") { toast() == "暂无新版本" }

        click(mine, R.id.btn_login_out)
        // As with cancellation, tv_confirm keeps the session and tv_cancel logs out and opens the
        // code-login screen.
        click(dialog()!!, R.id.tv_confirm)
        assertTrue(SharedPreferenceHelper.getLogin())
        click(mine, R.id.btn_login_out)
        click(dialog()!!, R.id.tv_cancel)
        assertFalse(SharedPreferenceHelper.getLogin())
        assertEquals(UserLoginCodeAct::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    /** J25: help and about, opened from Mine. */
    @Test
    fun helpAndAboutOpenFromMine() {
        val (host, mine) = mine(account(STAFF))
        click(mine, R.id.help_layout)
        val help: HelpAct = next(host)
        // The help list fills from a reply, so the first row exists only after the wait.
        waitFor("help list") { help.mAdapter!!.data.isNotEmpty() }
        val first = rows(help.findViewById(R.id.recyclerView))[0]
        assertEquals("如何给会员充值？", first.findViewById<TextView>(R.id.text_title).text.toString())
        first.performClick()
        val page: WebViewAct = next(help)
        assertEquals("如何给会员充值？", page.title)
        assertTrue(shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("扫描会员二维码"))

        click(mine, R.id.about_layout)
        val about: AboutAct = next(host)
        assertEquals("版本号：V" + CommonUtil.getVersionName(about), text(about, R.id.text_version))
    }
}
