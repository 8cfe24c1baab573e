/*
 * Seeds 21 messages addressed to a fresh staff account, then pages through them from Mine with one
 * failed load in between. After that it opens the newest message and checks its details and the
 * HTML handed to the WebView.
 */
package com.wt.car.merchants

import android.webkit.WebView
import android.widget.TextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.wt.car.merchants.backend.Backend
import com.wt.car.merchants.ui.act.message.MessageAct
import com.wt.car.merchants.ui.act.message.MessageDetailsAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** J24: the messages list (MessageAct) with paging, and a message's details (MessageDetailsAct), from Mine. */
class MessageJobsTest : MineJobBase() {
    @Test
    fun messagesPageAndOpenDetails() {
        val row = account(STAFF)
        // n runs from 0 to 20, giving 21 rows with ids of account id × 100 + n. "to" wraps the id
        // in commas, and minute n makes 10:20 the newest, so the row with title suffix 20 comes
        // first.
        for (n in 0..20) backend.table("messages").add(Backend.M().apply {
            put("id", row.i("id") * 100 + n); put("from", 0); put("to", "," + row.s("id") + ",")
            put("title", "消息$n"); put("content", "内容$n"); put("imgarr", if (n == 20) "1" else ""); put("create_time", "2024-06-01 10:%02d".format(n))
        })
        val (host, mine) = mine(row)
        click(mine, R.id.message_layout)
        val list: MessageAct = next(host)
        waitFor("page 1") { list.mAdapter!!.data.size == 20 }
        assertEquals("消息20", list.mAdapter!!.data[0].title)

        val refresh = list.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        // The failed load must leave mPage and the list unchanged.
        failing("/message/my_message") { assertTrue(loadMore(refresh)) }
        // Page 2 brings the 21st row and page 3 brings none: mPage must still reach 3 while the
        // size stays 21.
        for (page in 2..3) {
            assertTrue(refresh.autoLoadMore())
            waitFor("page $page") { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); list.mPage == page && refresh.state == RefreshState.None }
        }
        assertEquals(21, list.mAdapter!!.data.size)
        assertEquals("消息0", list.mAdapter!!.data[20].title)

        val first = rows(list.findViewById(R.id.recyclerView))[0]
        assertEquals(listOf("2024-06-01 10:20", "消息20", "内容20"), listOf(R.id.text_time, R.id.text_title, R.id.text_content).map { first.findViewById<TextView>(it).text.toString() })
        first.performClick()
        val details: MessageDetailsAct = next(list)
        waitFor("details") { text(details, R.id.text_title) == "消息20" }
        assertEquals("2024-06-01 10:20", text(details, R.id.text_creat_time))
        val html = shadowOf(details.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data
        // imgarr "1" on the newest message must become an img tag pointing at the backend's
        // /files/1, with "/app" dropped from the base URL.
        assertTrue(html, html.contains("内容20") && html.contains("<img src=\"" + backend.baseUrl().removeSuffix("/app") + "/files/1\""))
    }
}
