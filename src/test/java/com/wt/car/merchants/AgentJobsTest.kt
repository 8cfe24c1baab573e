/*
 * Shared helpers for the agent screens, and tests of the agent's home, shop accounts and Mine tab.
 * AgentJobTest clears OkGo's call list before each test, because settle and the no-request checks
 * treat an empty list as all replies handled. back pauses and resumes a controller so the screen
 * reloads in onResume, and right clicks a ProAct's toolbar right text. The tests open screens with
 * open or next, then check both the rows shown and the backend's stores and users tables.
 */
package com.wt.car.merchants

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lzy.okgo.OkGo
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.wt.car.merchants.backend.Backend
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.tab.AgentTabAct
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The agent's home, coming back to a screen, its toolbar button, waiting out replies, and list rows by their text. */
abstract class AgentJobTest : JobTest() {
    /** Calls left in flight by an earlier test never get their replies handled: forget them. */
    @Before
    fun forgetCalls() = OkGo.getInstance().calls.clear()

    /** The agent's home (AgentTabAct, TabMainFragment) once SHOP_HOME_URL has answered. */
    fun agentHome(): AgentTabAct {
        // The session is stored before AgentTabAct is created, so the screen starts as the agent.
        signIn(AGENT)
        val home = start(AgentTabAct::class.java)
        // The title is set only from the home reply, so seeing it means that reply has been
        // handled.
        waitFor("agent home") { text(home, R.id.text_title) == "华南代理" }
        return home
    }

    /** Back on a screen from the one it opened: its onResume runs again. */
    fun back(screen: ActivityController<*>) {
        // Pausing and then resuming makes onResume run again, just as when a screen opened on top
        // of it has closed.
        screen.pause().resume()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The cast throws for a screen that is not a ProAct. Idling afterwards runs what the click
     * queued.
     */
    fun right(a: Activity) {
        (a as ProAct).toolbarRightText.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Runs the main looper until every request sent has had its reply handled. */
    fun settle() = waitFor("replies") { OkGo.getInstance().calls.isEmpty() }

    /**
     * first throws if no bound row shows this text.
     */
    fun row(list: RecyclerView, textId: Int, value: String): View = rows(list).first { it.findViewById<TextView>(textId).text == value }

    /** The backend's id of the account with this mobile. */
    fun userId(mobile: String): Any = backend.table("users").first { it.s("mobile") == mobile }["id"]!!
}

/** J18: the agent's home and shop accounts; the Mine tab on the agent's tab screen. */
class AgentJobsTest : AgentJobTest() {
    /** The list, an add with a photo, details, a password change and a delete (cancel keeps the shop). */
    @Test
    fun shopAccounts() {
        val home = agentHome()
        click(home, R.id.new_car_layout)
        // open keeps the controller, so back can resume the list after the add.
        val list = open<Activity>(home)
        settle()
        right(list.get())
        val add = next<Activity>(list.get())
        val name = "商家${System.nanoTime()}"
        type(add, R.id.edit_name, name)
        type(add, R.id.edit_address, "科技园1号")
        type(add, R.id.edit_mobile, "13700000000")
        type(add, R.id.edit_account, name)
        type(add, R.id.edit_password, "654321")
        addPhoto(add)
        // The counter reads 1/1 once the single allowed photo is added.
        assertEquals("门头照片（1/1）", text(add, R.id.text_img_size))
        right(add)
        waitFor("shop added") { add.isFinishing }
        // Resuming the list reloads it, so the new shop appears.
        back(list)
        waitFor("new shop listed") { rows(list.get().findViewById(R.id.recyclerView)).any { it.findViewById<TextView>(R.id.text_name).text == name } }
        assertEquals("13700000000", row(list.get().findViewById(R.id.recyclerView), R.id.text_name, name).findViewById<TextView>(R.id.text_tel).text)
        val shop = backend.table("stores").first { it.s("name") == name }
        // A non-empty icon shows that the photo was uploaded and stored.
        assertTrue(shop.s("icon").isNotEmpty())

        row(list.get().findViewById(R.id.recyclerView), R.id.text_name, name).performClick()
        val detail = next<Activity>(list.get())
        waitFor("details") { text(detail, R.id.text_name) == name }
        assertEquals(name, text(detail, R.id.text_username))
        assertEquals("13700000000", text(detail, R.id.text_mobile))

        click(detail, R.id.image_change_pwd)
        val pwd = dialog()!!
        pwd.findViewById<View>(R.id.tv_confirm).performClick()
        // An empty password is refused with this toast before any request is sent.
        assertEquals("密码不能为空", toast())
        pwd.findViewById<EditText>(R.id.edit_password).setText("111222")
        pwd.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("password changed") { toast() == "修改成功" }
        assertEquals("111222", backend.table("users").first { it.s("username") == name }.s("password"))

        click(detail, R.id.text_delete)
        dialog()!!.findViewById<View>(R.id.tv_cancel).performClick()
        // Cancel must not start any request.
        assertTrue("cancel sends nothing", OkGo.getInstance().calls.isEmpty())
        click(detail, R.id.text_delete)
        dialog()!!.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("deleted") { detail.isFinishing }
        assertFalse(backend.table("stores").any { it.s("name") == name })
    }

    /** The account is required, a refused add shows the backend's message and stays; paging past the end stops load-more. */
    @Test
    fun shopRules() {
        val home = agentHome()
        click(home, R.id.new_car_layout)
        // Only the activity is needed here, because this list is never resumed.
        val list = next<Activity>(home)
        settle()
        val refresh = list.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // autoLoadMore returns true when it starts a load. The idles around settle let the
        // load-more run to its end.
        assertTrue(refresh.autoLoadMore())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        settle()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(RefreshState.None, refresh.state)
        // Once the last page has been reached, a further load-more is not started.
        assertFalse("no more data", refresh.autoLoadMore())

        right(list)
        val add = next<Activity>(list)
        right(add)
        // The account check comes first on an empty form.
        assertEquals("请输入账号", toast())
        type(add, R.id.edit_name, "重名商家")
        // The account "agent" already exists, so the backend's refusal message is shown and the
        // form stays open.
        type(add, R.id.edit_account, "agent")
        type(add, R.id.edit_password, "123456")
        right(add)
        settle()
        assertEquals("账号已存在", toast())
        assertFalse(add.isFinishing)
    }

    /** Mine's version row asks AgentTabAct (no cast to the other tab screens). */
    @Test
    fun mineTabChecksVersion() {
        val home = agentHome()
        // The backend's version is set before Mine's version row is clicked, so the check answers
        // with the toast awaited below.
        backend.setVersion(0, "1.0.0", 0)
        click(home, R.id.tab4_layout)
        click(home, R.id.version_layout)
        waitFor("version checked") { toast() == "暂无新版本" }
    }
}
