/*
 * Tests of the admin's member tab (Tab2Fragment) and of the recharge and redeem record screens it
 * opens. members switches to the tab, waits until fragment tag "1" exists and its store list has
 * loaded, and returns that fragment. recharge adds a member and records a recharge through direct
 * backend calls, so the screens have a known order to show. Expected figures are counted from the
 * backend's orders table when each assertion runs (type 1 for recharges, type 2 for redeems,
 * filtered by org or store "1"), so they stay correct while other tests add orders. Dates picked
 * in 2000 or 2020 are expected to have no records at all.
 */
package com.wt.car.merchants

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.wt.car.merchants.backend.Backend
import com.wt.car.merchants.ui.act.store.StoreRechargeAllRecordAct
import com.wt.car.merchants.ui.act.store.StoreRechargeModifyCountAct
import com.wt.car.merchants.ui.act.store.StoreRechargeSelfRecordAct
import com.wt.car.merchants.ui.act.store.StoreSalesAllRecordAct
import com.wt.car.merchants.ui.act.store.StoreSalesSelfRecordAct
import com.wt.car.merchants.ui.act.tab.TabAct
import com.wt.car.merchants.ui.fragment.tab.Tab2Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/** J12 member overview and the record lists. */
class AdminRecordsTest : AdminTest() {
    /**
     * Fragment "1" exists only after the tab is clicked, so the wait comes before the cast.
     */
    fun members(tab: TabAct): Tab2Fragment {
        tab.findViewById<View>(R.id.tab2_layout).performClick()
        waitFor("member tab") { tab.supportFragmentManager.findFragmentByTag("1") != null }
        val f = tab.supportFragmentManager.findFragmentByTag("1") as Tab2Fragment
        // A non-empty store list is taken as the sign that the tab's figures have been applied.
        waitFor("member figures") { f.mStoreList!!.isNotEmpty() }
        return f
    }

    /** A new member recharged with 7 points for ￥70 at the admin's own store; answers the record's id. */
    fun recharge(token: String, member: String): Int {
        post("/Customer/add_customer", "token" to token, "user_id" to member, "really_name" to "会员$member", "mobile" to member)
        // This records 7 points for ￥70, the figures that the modify screen shows later.
        post("/Battery/chongzhi", "token" to token, "user_id" to member, "num" to "7", "money" to "70")
        // This relies on the recharge being the last row appended to orders.
        return backend.table("orders").last().i("id")
    }

    @Test
    fun memberOverviewShowsFiguresBannerAndStoresByDate() {
        val f = members(home())
        val orders = backend.table("orders").filter { it.s("org") == "1" }
        assertEquals("总店会员", text(f.requireView(), R.id.text_title))
        // The recharge count is the number of type 1 orders. Of the next two figures, the first is
        // the sum of num over type 2 orders and the second is the number of type 2 orders.
        assertEquals(orders.count { it.i("type") == 1 }.toString(), text(f.requireView(), R.id.text_recharge_count))
        assertEquals(orders.filter { it.i("type") == 2 }.sumOf { it.i("num") }.toString(), text(f.requireView(), R.id.text_replace_count))
        assertEquals(orders.count { it.i("type") == 2 }.toString(), text(f.requireView(), R.id.text_use_count))
        assertEquals(1, f.mBannerList!!.size)
        assertTrue(f.mStoreList!!.map { it.name }.containsAll(listOf("车友汇总店", "南山店")))

        f.requireView().findViewById<View>(R.id.text_start).performClick()
        // pickDate takes 1-based months: (2000, 1, 1) shows as 2000.01.01.
        pickDate(2000, 1, 1)
        f.requireView().findViewById<View>(R.id.text_end).performClick()
        pickDate(2000, 1, 2)
        assertEquals("2000.01.01", text(f.requireView(), R.id.text_start))
        f.requireView().findViewById<View>(R.id.text_confirm).performClick()
        // No seeded order falls on these two days, so the count drops to "0" and the price is
        // shown with two decimals.
        waitFor("figures of the picked days") { text(f.requireView(), R.id.text_recharge_count) == "0" }
        assertEquals("0.00", text(f.requireView(), R.id.text_recharge_price))
    }

    @Test
    fun ownRechargeRecordsByDateAndChangeOfPoints() {
        // The member id always has 9 digits. For example, nanoTime 1234567890123 % 900000000 =
        // 667890123, and adding 100000000 gives 767890123.
        val id = recharge(signIn(ADMIN).token, "" + (100000000 + System.nanoTime() % 900000000))
        val tab = home()
        members(tab).requireView().findViewById<View>(R.id.text_self_recharge).performClick()
        val list = next<StoreRechargeSelfRecordAct>(tab)
        waitFor("own records") { list.mAdapter!!.data.any { it.id == id } }
        // The list starts on the current month, shown with this label.
        assertEquals("本月充值", text(list, R.id.text_select_date))

        click(list, R.id.sort_layout)
        // No record falls on this 2020 day, so the list empties.
        pickDate(2020, 1, 1)
        assertEquals("2020-01-01", text(list, R.id.text_select_date))
        waitFor("records of that day") { list.mAdapter!!.data.isEmpty() }
        click(list, R.id.sort_layout)
        // The picker's month button goes back to the current month, together with its label.
        pickerButton("本月")
        assertEquals("本月充值", text(list, R.id.text_select_date))
        waitFor("this month again") { list.mAdapter!!.data.any { it.id == id } }

        val pos = list.mAdapter!!.data.indexOfFirst { it.id == id }
        clickRow(list, R.id.recyclerView, pos, R.id.btn_status)
        val modify = next<StoreRechargeModifyCountAct>(list)
        assertEquals("修改前充值分数: 7分     充值金额: ￥70元", text(modify, R.id.text_info))
        // An empty count is refused with a toast, and no request is sent.
        modify.findViewById<EditText>(R.id.edit_count).setText("")
        click(modify, R.id.btn_confirm)
        assertEquals("请输入充值分数", toast())
        modify.findViewById<EditText>(R.id.edit_count).setText("9")
        click(modify, R.id.btn_confirm)
        waitFor("points changed") { modify.isFinishing }
        // The result is handed back so the list reloads and shows the record's new up_status.
        shadowOf(list).receiveResult(modify.intent, 9999, null)
        waitFor("record agreed") { list.mAdapter!!.data.any { it.id == id && it.up_status == 2 } }
        // The row is read at the same position, so this relies on the reload keeping the order of
        // the list.
        val row = rows(list.findViewById(R.id.recyclerView))[pos]
        assertEquals("已同意", row.findViewById<TextView>(R.id.btn_status).text.toString())
        // The integral shows the changed count of 9, not the original 7.
        assertEquals("9", row.findViewById<TextView>(R.id.text_integral).text.toString())
    }

    @Test
    fun allStoresAndRedeemRecords() {
        val (token, member) = signIn(ADMIN).token to "" + (100000000 + System.nanoTime() % 900000000)
        recharge(token, member)
        // Redeeming 1 point makes sure the own store has at least one type 2 order.
        post("/Battery/reduce", "token" to token, "user_id" to member, "num" to "1")
        val tab = home()
        val f = members(tab)
        f.requireView().findViewById<View>(R.id.text_all_recharge).performClick()
        val all = next<StoreRechargeAllRecordAct>(tab)
        waitFor("all stores") { all.mAdapter!!.data.any { it.name == "南山店" } }
        // The all-stores recharge list starts on the current month, formatted as yyyy-MM.
        assertEquals(SimpleDateFormat("yyyy-MM").format(Date()), text(all, R.id.text_date))

        // The member fragment f stays in the tab, so its links are clicked again to start each
        // record screen from tab.
        f.requireView().findViewById<View>(R.id.text_self_sales).performClick()
        val sales = next<StoreSalesSelfRecordAct>(tab)
        waitFor("own redeem records") { sales.mAdapter!!.data.isNotEmpty() }
        // The total is the sum of num over the admin store's redeem orders.
        val own = backend.table("orders").filter { it.s("store") == "1" && it.i("type") == 2 }.sumOf { it.i("num") }
        assertEquals(own.toString(), text(sales, R.id.text_num))

        f.requireView().findViewById<View>(R.id.text_all_sales).performClick()
        val allSales = next<StoreSalesAllRecordAct>(tab)
        waitFor("redeems by store") { allSales.mAdapter!!.data.any { it.name == "南山店" } }
        click(allSales, R.id.sort_layout)
        pickDate(2020, 1, 1)
        waitFor("no redeems that day") { allSales.mAdapter!!.data.all { it.hx_num == "0" } && text(allSales, R.id.text_num) == "0" }
    }

    @Test
    fun recordPagesLoadAFailedPageAgain() {
        // Minute precision is enough here, because only the month prefix, now.take(7) (yyyy-MM),
        // is used to match records.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
        // This is a lambda so that each call counts again, including the stores that withRows has
        // added. The total is the head store plus its branches.
        val stores = { backend.table("stores").count { it.s("id") == "1" || it.s("parent") == "1" } }
        withRows("stores", 20, { Backend.M().apply { put("id", 91000 + it); put("parent", 1); put("name", "记录店$it") } }) {
            // Twenty-one redeem orders dated now, plus twenty stores, push every list past one
            // page.
            withRows("orders", 21, { Backend.M().apply { put("id", 92000 + it); put("org", 1); put("store", 1); put("type", 2); put("num", 1); put("money", "0"); put("up_status", 0); put("create_time", now) } }) {
                val tab = home()
                val f = members(tab)
                f.requireView().findViewById<View>(R.id.text_all_recharge).performClick()
                val all = next<StoreRechargeAllRecordAct>(tab)
                // Both all-stores lists page through /battery/shoporder and list one row per
                // store, so they share the same expected total.
                pageAgainAfterAFailure("/battery/shoporder", all, R.id.refreshLayout, stores()) { all.mAdapter!!.data.size }
                f.requireView().findViewById<View>(R.id.text_all_sales).performClick()
                val allSales = next<StoreSalesAllRecordAct>(tab)
                pageAgainAfterAFailure("/battery/shoporder", allSales, R.id.refreshLayout, stores()) { allSales.mAdapter!!.data.size }
                f.requireView().findViewById<View>(R.id.text_self_sales).performClick()
                val sales = next<StoreSalesSelfRecordAct>(tab)
                // The own redeem list counts only the admin store's type 2 orders created this
                // month.
                pageAgainAfterAFailure("/battery/store_order", sales, R.id.refreshLayout,
                    backend.table("orders").count { it.s("store") == "1" && it.i("type") == 2 && it.s("create_time").startsWith(now.take(7)) }) { sales.mAdapter!!.data.size }
            }
        }
    }
}
