package com.wt.car.merchants

import android.app.Activity
import android.widget.TextView
import com.wt.car.merchants.ui.act.agent.ShopListChooseAct
import com.wt.car.merchants.ui.act.tab.TabAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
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
        assertEquals("请选择推送对象", toast())
        click(release, R.id.relative_choose_shop)
        val request = shadowOf(release).nextStartedActivityForResult
        val choose = Robolectric.buildActivity(ShopListChooseAct::class.java, request.intent).setup().get()
        settle()
        click(choose, R.id.text_sure)
        assertEquals("请先选择商家", toast())
        row(choose.findViewById(R.id.recyclerView), R.id.text_name, "车友汇总店").performClick()
        click(choose, R.id.text_sure)
        shadowOf(release).receiveResult(request.intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
        assertEquals("车友汇总店", text(release, R.id.text_push_name))
        val title = "通知${System.nanoTime()}"
        type(release, R.id.edit_title, title)
        type(release, R.id.edit_content, "周末促销")
        addPhoto(release)
        right(release)
        waitFor("pushed") { release.isFinishing }
        assertTrue(backend.table("messages").first { it.s("title") == title }.s("imgarr").isNotEmpty())
        click(home, R.id.brand_manage_layout)
        val again = next<Activity>(home)
        settle()
        assertEquals("周末促销", row(again.findViewById(R.id.recyclerView), R.id.itemTitleTextView, title).findViewById<TextView>(R.id.subTitleTextView).text)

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
        right(own)
        assertEquals("推送信息不能为空", toast())
        val mine = "门店${System.nanoTime()}"
        type(own, R.id.edit_title, mine)
        right(own)
        waitFor("pushed") { own.isFinishing }
        click(store, R.id.relative_system)
        settle()
        assertTrue(rows(store.findViewById(R.id.recyclerView)).any { it.findViewById<TextView>(R.id.tv_title).text == mine })
    }
}
