/*
 * Drives the agent's push flow in Robolectric. From the agent home the test opens the push list
 * and then a release screen. It builds the shop chooser as its own activity and feeds its result
 * back by hand. It then checks the release in the backend's messages table and in both the agent's
 * list and the store admin's lists. The chooser test compares each drawn tick with the adapter's
 * data after a trip to the background. The paging test runs one shared check over both push
 * screens and both shop lists with 21 extra rows added.
 */
package com.wt.car.merchants

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.wt.car.merchants.ui.act.agent.AgentPushMessageAct
import com.wt.car.merchants.ui.act.agent.PushMessageAct
import com.wt.car.merchants.ui.act.agent.ShopListAct
import com.wt.car.merchants.ui.act.agent.ShopListChooseAct
import com.wt.car.merchants.ui.act.tab.TabAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J21: the agent's pushes to chosen shops, and a store's push lists and own pushes. */
class AgentPushTest : AgentJobTest() {
    /** The agent pushes to a chosen shop with a photo; the shop sees it among its pushes and releases its own. */
    @Test
    fun pushes() {
        val home = agentHome()
        click(home, R.id.brand_manage_layout)
        val pushes = next<Activity>(home)
        settle()
        right(pushes)
        val release = next<Activity>(pushes)
        right(release)
        // Submitting before any shop is chosen must be refused with this toast.
        assertEquals("请选择推送对象", toast())
        click(release, R.id.relative_choose_shop)
        // Robolectric records a for-result start instead of launching it, so the chooser is built
        // here from the recorded intent.
        val request = shadowOf(release).nextStartedActivityForResult
        val choose = Robolectric.buildActivity(ShopListChooseAct::class.java, request.intent).setup().get()
        settle()
        // Confirming with no shop ticked is refused first. Ticking the named row then lets the
        // same button finish the chooser.
        click(choose, R.id.text_sure)
        assertEquals("请先选择商家", toast())
        row(choose.findViewById(R.id.recyclerView), R.id.text_name, "车友汇总店").performClick()
        click(choose, R.id.text_sure)
        // Handing the chooser's result code and intent to the release screen is what fills in the
        // shop name checked next.
        shadowOf(release).receiveResult(request.intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
        assertEquals("车友汇总店", text(release, R.id.text_push_name))
        // nanoTime makes the title unique per run, so the lookups by title below find only this
        // push.
        val title = "通知${System.nanoTime()}"
        type(release, R.id.edit_title, title)
        type(release, R.id.edit_content, "周末促销")
        addPhoto(release)
        // While the upload route fails, the first submit must end in the request-failed toast.
        // After that, no loading indicator may remain and the screen must still be open for the
        // retry below.
        failing("/themes/upload") { right(release); waitFor("upload refused") { toast() == "请求失败" } }
        assertFalse(loading() || release.isFinishing)
        right(release)
        waitFor("pushed") { release.isFinishing }
        // The stored message must carry a non-empty image list, so the photo went out with the
        // push.
        assertTrue(backend.table("messages").first { it.s("title") == title }.s("imgarr").isNotEmpty())
        // A newly opened list must show the push, with its content as the subtitle of the row
        // titled with it.
        click(home, R.id.brand_manage_layout)
        val again = next<Activity>(home)
        settle()
        assertEquals("周末促销", row(again.findViewById(R.id.recyclerView), R.id.itemTitleTextView, title).findViewById<TextView>(R.id.subTitleTextView).text)

        // The store admin then sees the push among received pushes. The home title check waits for
        // the store's data before the test navigates on.
        signIn(ADMIN)
        val tab = start(TabAct::class.java)
        waitFor("home") { text(tab, R.id.text_title) == "车友汇总店" }
        click(tab, R.id.relative_push)
        val store = next<Activity>(tab)
        settle()
        click(store, R.id.relative_push)
        settle()
        assertEquals("周末促销", row(store.findViewById(R.id.recyclerView), R.id.tv_title, title).findViewById<TextView>(R.id.tv_content).text)
        right(store)
        val own = next<Activity>(store)
        // The store's own release refuses an empty title with this toast.
        right(own)
        assertEquals("推送信息不能为空", toast())
        val mine = "门店${System.nanoTime()}"
        type(own, R.id.edit_title, mine)
        // Only a title is typed, so a store push without content must still go through.
        right(own)
        waitFor("pushed") { own.isFinishing }
        // The system tab of the same store screen lists the store's own push by its title.
        click(store, R.id.relative_system)
        settle()
        assertTrue(rows(store.findViewById(R.id.recyclerView)).any { it.findViewById<TextView>(R.id.tv_title).text == mine })
    }

    /**
     * Builds the shop chooser directly with a to_user extra and returns the controller, so a test
     * can drive its lifecycle or take the activity with get().
     */
    fun chooser() = Robolectric.buildActivity(ShopListChooseAct::class.java,
        Intent(RuntimeEnvironment.getApplication(), ShopListChooseAct::class.java).putExtra("to_user", "")).setup()

    /** A tick outlives a trip to the background, and "all" redraws every row's tick. */
    @Test
    fun shopChoice() {
        signIn(AGENT)
        val screen = chooser()
        val choose = screen.get()
        settle()
        // The adapter is read once here. Its data must still mark the ticked shop after
        // back(screen).
        val list = choose.mAdapter!!
        row(choose.findViewById(R.id.recyclerView), R.id.text_name, "车友汇总店").performClick()
        back(screen)
        settle()
        assertTrue(list.data.first { it.name == "车友汇总店" }.isSelect)
        // After image_choose, each visible row at index i must show choose_yes when data[i] is
        // selected and choose_not otherwise. This relies on rows and data sharing their order from
        // index 0.
        click(choose, R.id.image_choose)
        rows(choose.findViewById(R.id.recyclerView)).forEachIndexed { i, row ->
            val tick = shadowOf(row.findViewById<ImageView>(R.id.check).drawable).createdFromResId
            assertEquals(if (list.data[i].isSelect) R.mipmap.choose_yes else R.mipmap.choose_not, tick)
        }
    }

    /** A failed load-more gives its page back: the agent's and a store's pushes, the shops to choose from and the shop accounts. */
    @Test
    fun pageAgainAfterAFailedLoad() {
        // The same paging check runs for the agent's push screen and for the store admin's, each
        // signed in as the sender of the seeded messages.
        for ((mobile, screen) in listOf(AGENT to AgentPushMessageAct::class.java, ADMIN to PushMessageAct::class.java)) {
            val id = userId(mobile)
            signIn(mobile)
            withRows("messages", 21, { mapOf("id" to 7100000 + it, "from" to id, "to" to ",,", "title" to "页$it", "content" to "", "create_time" to "2024-01-01 10:00") }) {
                // The total counts every message from this user, seeded or already stored, so
                // earlier data can't throw the count off.
                val total = backend.table("messages").count { it.s("from") == id.toString() }
                pageAgainAfterAFailure("/message/push_list", start(screen), R.id.smartRefreshLayout, total)
            }
        }
        val agent = userId(AGENT)
        signIn(AGENT)
        withRows("stores", 21, { mapOf("id" to 7200000 + it, "name" to "铺$it", "agent" to agent, "user" to agent, "parent" to 0) }) {
            // The chooser and the shop account list both page through the same route, so both
            // expect the same count of the agent's shops.
            val shops = backend.table("stores").count { it.s("agent") == agent.toString() }
            pageAgainAfterAFailure("/agent/get_shoplist", chooser().get(), R.id.refreshLayout, shops)
            pageAgainAfterAFailure("/agent/get_shoplist", start(ShopListAct::class.java), R.id.refreshLayout, shops)
        }
    }
}
