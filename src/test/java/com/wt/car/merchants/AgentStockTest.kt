/*
 * Exercises the stock screens in Robolectric for an agent and for a store admin. It covers
 * stocking in from a list's toolbar action, reading counts from a shop's nested goods list, and
 * recording a sale from a goods' stock screen. It also corrects a record through its edit dialog.
 * Each result is read on the screen that opened the next one, after back() and settle(), so those
 * screens must reload on return. Form checks run one missing field at a time, each expecting its
 * own toast. The paging test seeds stores, goods and moves, then edits a record on the last loaded
 * page.
 */
package com.wt.car.merchants

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.agent.AgentStockAct
import com.wt.car.merchants.ui.act.agent.AgentStoreAct
import com.wt.car.merchants.ui.act.tab.TabAct
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** J20: stock per shop, stock in and out, and count changes, for the agent and for a store. */
class AgentStockTest : AgentJobTest() {
    /** The agent stocks new goods in for a chosen shop, sees them per shop, sells some, and corrects a record. */
    @Test
    fun agentStock() {
        val home = agentHome()
        click(home, R.id.used_car_layout)
        val stores = open<Activity>(home)
        settle()
        (stores.get() as ProAct).toolbarRightImg.performClick()
        // next() takes the activity started by the toolbar's add action.
        val add = next<Activity>(stores.get())
        right(add)
        // Validation goes shop, then name, then count. Each submit below fills one more field and
        // expects the next toast.
        assertEquals("请选择商户", toast())
        click(add, R.id.relative_choose_shop)
        settle()
        // pick(0) takes the first option, which the next assertion expects to be 车友汇总店.
        pick(0)
        assertEquals("车友汇总店", text(add, R.id.text_shop))
        right(add)
        assertEquals("请输入商品名称", toast())
        val name = "电池${System.nanoTime()}"
        type(add, R.id.edit_name, name)
        right(add)
        assertEquals("请输入数量", toast())
        type(add, R.id.edit_num, "5")
        right(add)
        waitFor("stocked in") { add.isFinishing }

        // Back on the store list, the new goods must show under the shop once its row is expanded
        // through relative_status.
        back(stores)
        settle()
        val shop = row(stores.get().findViewById(R.id.recyclerView), R.id.text_name, "车友汇总店")
        shop.findViewById<View>(R.id.relative_status).performClick()
        val goods = row(shop.findViewById(R.id.recyclerView), R.id.text_name, name)
        assertEquals("5", goods.findViewById<TextView>(R.id.text_number).text)
        // The search icon on a goods row opens that goods' stock screen, which must agree with the
        // list's count of 5.
        goods.findViewById<View>(R.id.image_search).performClick()
        val stock = open<Activity>(stores.get())
        settle()
        assertEquals("5", text(stock.get(), R.id.text_num))

        right(stock.get())
        val sale = next<Activity>(stock.get())
        assertEquals(name, text(sale, R.id.edit_name))
        click(sale, R.id.relative_choose_type)
        // Option 1 of the type chooser must set the sale label checked next.
        pick(1)
        assertEquals("销售", text(sale, R.id.text_type))
        // Selling 2 of 5 must show 2 sold and leave 3 in stock once the stock screen reloads.
        type(sale, R.id.edit_num, "2")
        right(sale)
        waitFor("sold") { sale.isFinishing }
        back(stock)
        settle()
        assertEquals("2", text(stock.get(), R.id.text_sales))
        assertEquals("3", text(stock.get(), R.id.text_num))

        // The first record is the sale just made, shown as a signed change.
        val record = rows(stock.get().findViewById(R.id.recyclerView)).first()
        assertEquals("- 2", record.findViewById<TextView>(R.id.text_stock).text)
        // Changing the sale from 2 to 1 through the dialog must raise stock from 3 to 4, which is
        // 5 in minus 1 sold.
        record.findViewById<View>(R.id.image_edit).performClick()
        val change = dialog()!!
        // The dialog's number field has the id edit_password.
        change.findViewById<EditText>(R.id.edit_password).setText("1")
        change.findViewById<View>(R.id.tv_confirm).performClick()
        settle()
        assertEquals("4", text(stock.get(), R.id.text_num))
    }

    /** A store's own stock list, and stock in from it for that store (no shop to choose). */
    @Test
    fun storeStock() {
        signIn(ADMIN)
        val tab = start(TabAct::class.java)
        waitFor("home") { text(tab, R.id.text_title) == "车友汇总店" }
        click(tab, R.id.insurance_stock_layout)
        val stock = open<Activity>(tab)
        settle()
        (stock.get() as ProAct).toolbarRightImg.performClick()
        val add = next<Activity>(stock.get())
        // A store's add screen hides the shop choice, so the goods go to the signed-in store.
        assertEquals(View.GONE, add.findViewById<View>(R.id.relative_choose_shop).visibility)
        val name = "头盔${System.nanoTime()}"
        type(add, R.id.edit_name, name)
        type(add, R.id.edit_num, "7")
        right(add)
        waitFor("stocked in") { add.isFinishing }
        back(stock)
        settle()
        // A store's stock list holds exactly one shop row. Its nested list has the id
        // recycle_view, not recyclerView as on the agent's screen.
        val shop = rows(stock.get().findViewById(R.id.recyclerView)).single()
        assertEquals("7", row(shop.findViewById(R.id.recycle_view), R.id.text_name, name).findViewById<TextView>(R.id.text_number).text)
    }

    /** A failed load-more gives its page back (the agent's shops, a goods' records); a record changed on page 2 is not listed twice. */
    @Test
    fun pagesAfterAFailedLoadAndAChange() {
        val agent = userId(AGENT)
        signIn(AGENT)
        // 21 stores for the agent force the agent's list past its first page.
        withRows("stores", 21, { mapOf("id" to 7300000 + it, "name" to "仓$it", "agent" to agent) }) {
            pageAgainAfterAFailure("/agent/goods_list", start(AgentStoreAct::class.java), R.id.smartRefreshLayout, backend.table("stores").count { it.s("agent") == agent.toString() })
        }
        withRows("goods", 1, { mapOf("id" to 7400000, "shop" to 1, "name" to "账本") }) {
            // One goods with 21 stock-in moves of 1 each gives a count of 21 and more than one
            // page of records.
            withRows("moves", 21, { mapOf("id" to 7400000 + it, "goods" to 7400000, "type" to 1, "name" to "进货", "num" to 1, "date_time" to "2024-01-01") }) {
                val intent = Intent(RuntimeEnvironment.getApplication(), AgentStockAct::class.java).putExtra("goods_id", 7400000)
                val stock = Robolectric.buildActivity(AgentStockAct::class.java, intent).setup().get()
                pageAgainAfterAFailure("/agent/goods_details", stock, R.id.smartRefreshLayout, 21)
                // The last loaded record comes from page 2. Changing it from 1 to 2 must move
                // stock from 21 to 22, and the reloaded list must not hold any record id twice.
                rows(stock.findViewById(R.id.recyclerView)).last().findViewById<View>(R.id.image_edit).performClick()
                dialog()!!.findViewById<EditText>(R.id.edit_password).setText("2")
                dialog()!!.findViewById<View>(R.id.tv_confirm).performClick()
                settle()
                assertEquals("22", text(stock, R.id.text_num))
                val ids = stock.mAdapter!!.data.map { it.id }
                assertEquals(ids.distinct(), ids)
            }
        }
    }
}
