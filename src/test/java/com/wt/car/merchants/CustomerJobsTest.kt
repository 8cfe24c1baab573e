/*
 * Covers the customer screens for store staff and for an admin in Robolectric. This spans the
 * member and sales lists in the customer tab, a member's details with renaming, records, batteries
 * and deletion, and the forms that add sales customers and cars. Data is made through backend
 * routes with post() and member(), or written straight into backend tables. The screens' adapter
 * data is then read to see what loaded. Random digits in names let a run find only its own
 * customers. Results of for-result screens are delivered by hand with receiveResult, using the
 * request peeked before next().
 */
package com.wt.car.merchants

import android.graphics.Color
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.car.merchants.backend.Backend
import com.wt.car.merchants.ui.act.customer.CustomerBatteryAddAct
import com.wt.car.merchants.ui.act.customer.CustomerCarAddAct
import com.wt.car.merchants.ui.act.customer.CustomerDetailsAct
import com.wt.car.merchants.ui.act.customer.CustomerSalesAddAct
import com.wt.car.merchants.ui.act.customer.CustomerUseRecordAct
import com.wt.car.merchants.ui.act.tab.StoreTabAct
import com.wt.car.merchants.ui.act.tab.TabAct
import com.wt.car.merchants.ui.fragment.customer.CustomerFragment
import com.wt.car.merchants.ui.fragment.customer.CustomerSalesFragment
import com.wt.car.merchants.ui.fragment.tab.TabCustomer
import com.wt.car.merchants.utils.dialog.ScanDialog
import com.wt.car.merchants.utils.dialog.UserNickNameDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** J15-J17: the customer lists, a customer's details, and adding sales customers and cars. */
class CustomerJobsTest : StaffJobBase() {
    /** The customer tab's page: 0 sales customers, 1 member customers. */
    private fun <T> page(host: androidx.fragment.app.FragmentActivity, tabLayout: Int, index: Int): T {
        // The tab is clicked first so the lookup below finds the TabCustomer fragment. first
        // throws if none is attached, and index picks the page from its fragment list.
        click(host, tabLayout)
        val tab = host.supportFragmentManager.fragments.first { it is TabCustomer } as TabCustomer
        @Suppress("UNCHECKED_CAST")
        return tab.mFragmentList!![index] as T
    }

    /**
     * Member customers are page 1 of tab4 on the store tab screen.
     */
    private fun members(tab: StoreTabAct) = page<CustomerFragment>(tab, R.id.tab4_layout, 1)

    private fun search(list: CustomerFragment, text: String) {
        // Types the text, then fires the keyboard's search action on the same field.
        list.requireView().findViewById<EditText>(R.id.edit_search).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * Names come from adapter data, not views, so rows not yet laid out still count.
     */
    private fun names(list: CustomerFragment) = list.mCustomerAdapter!!.data.map { it.really_name }

    /** Opens a member's details from the member list, as a tap on the row does. */
    private fun details(tab: StoreTabAct, name: String): CustomerDetailsAct {
        val list = members(tab)
        // Waiting for the first load, then for an exact single match, makes row 0 this member
        // before it is tapped.
        waitFor("list") { list.mCustomerAdapter!!.data.isNotEmpty() }
        search(list, name)
        waitFor("search") { names(list) == listOf(name) }
        rows(list.requireView().findViewById(R.id.recyclerView))[0].performClick()
        val details = next<CustomerDetailsAct>(tab)
        waitFor("details") { text(details, R.id.text_username) == name }
        return details
    }

    @Test
    fun memberListSearchesPagesAndScreens() {
        val token = signIn(STAFF).token
        val prefix = "页" + Random.nextInt(1000, 9999)
        // 21 members under one random prefix make a full page of 20 and a second page of 1.
        repeat(21) { member(token, "$prefix-$it", false) }
        val list = members(start(StoreTabAct::class.java))
        waitFor("list") { list.mCustomerAdapter!!.data.isNotEmpty() }

        search(list, prefix)
        waitFor("page 1") { names(list).size == 20 && names(list).all { it.startsWith(prefix) } }
        val refresh = list.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // A failed load-more leaves page 2 to the next pull.
        failing("/customer/customer_list") { loadMore(refresh) }
        refresh.autoLoadMore()
        // The looper is advanced inside the wait so the refresh layout's delayed work runs.
        waitFor("page 2") { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); names(list).size == 21 }
        // An extra second lets the footer settle before checking that it does not yet show the end
        // of the data.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val noMore = { views(refresh).any { it is TextView && it.text == "No More Data" } }
        assertFalse(noMore())
        // Page 3 is empty. It must switch the footer to No More Data and keep 21 names, and later
        // autoLoadMore calls must return false.
        refresh.autoLoadMore()
        waitFor("empty page 3") { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); noMore() }
        assertEquals(21, names(list).size)
        assertFalse(refresh.autoLoadMore())

        // The screening popup: other stores' customers (none of these), then this store's.
        click(list.requireView(), R.id.screening_layout)
        // The screening popup is the latest popup window. Its label turning red marks it open.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertEquals(Color.parseColor("#EB0816"), list.requireView().findViewById<TextView>(R.id.text_screen).currentTextColor)
        // Row 2's filter must list none of these members. The label goes black again once the
        // popup closes.
        rows(popup.contentView.findViewById(R.id.recyclerView))[2].performClick()
        popup.dismiss()
        waitFor("other stores") { names(list).isEmpty() }
        assertEquals(Color.BLACK, list.requireView().findViewById<TextView>(R.id.text_screen).currentTextColor)
        click(list.requireView(), R.id.screening_layout)
        // Row 1's filter, with the prefix search still in place, must list 20 names.
        rows(popup.contentView.findViewById(R.id.recyclerView))[1].performClick()
        popup.dismiss()
        waitFor("this store") { names(list).size == 20 }

        // Clearing the search lists everyone again.
        list.requireView().findViewById<EditText>(R.id.edit_search).setText("")
        // Clearing the text alone, with no search action fired, must bring back names outside the
        // prefix.
        waitFor("all") { !names(list).all { it.startsWith(prefix) } }
    }

    @Test
    fun salesListFiltersByStoreAndDate() {
        val token = signIn(ADMIN).token
        val name = "销" + Random.nextInt(100000, 999999)
        // The sales customer goes in through the route for store 2, with a mobile built from the
        // name's digits so it is unique per run.
        post("/Customer/add_saleCustomer", "token" to token, "user" to mapOf("really_name" to name, "mobile" to "136${name.substring(1)}"),
            "car" to mapOf("brand" to "爱玛 A5", "price" to "2999", "car_type" to "2", "store_id" to "2", "car_time" to "2024-05-01"))
        val host = start(TabAct::class.java)
        // Sales customers are page 0 of tab3 on the admin tab screen.
        val list = page<CustomerSalesFragment>(host, R.id.tab3_layout, 0)
        waitFor("list") { list.mCustomerAdapter!!.data.any { it.really_name == name } }

        click(list.requireView(), R.id.store_layout)
        waitFor("stores") { list.mStoreList!!.isNotEmpty() }
        // Choosing 南山店 must set the store label and drop 王五 from the list.
        pickOption("南山店")
        assertEquals("南山店", list.requireView().findViewById<TextView>(R.id.text_store).text)
        waitFor("store 2") { list.mCustomerAdapter!!.data.none { it.really_name == "王五" } }
        // The row index comes from adapter data, which must match the recycler's row order for the
        // tap to open this customer.
        val row = list.mCustomerAdapter!!.data.indexOfFirst { it.really_name == name }
        rows(list.requireView().findViewById(R.id.recyclerView))[row].performClick()
        val details = next<CustomerDetailsAct>(host)
        waitFor("details") { text(details, R.id.text_username) == name }
        assertEquals("爱玛 A5", details.mCarAdapter!!.data[0].brand)

        // An end date of 2020-01-01 must empty the list.
        click(list.requireView(), R.id.text_end_time)
        pickDate(2020, 1, 1)
        assertEquals("2020-01-01", list.requireView().findViewById<TextView>(R.id.text_end_time).text)
        waitFor("none before 2020") { list.mCustomerAdapter!!.data.isEmpty() }
    }

    /** A failed load-more of the sales list or of a member's recharges leaves its page to the next pull. */
    @Test
    fun salesAndRecordsLoadAFailedPageAgain() {
        val token = signIn(STAFF).token
        val prefix = "翻" + Random.nextInt(100000, 999999)
        // 21 sales customers with mobiles 1370000100 to 1370000120 give the sales list a second
        // page.
        repeat(21) { post("/Customer/add_saleCustomer", "token" to token, "user" to mapOf("really_name" to "$prefix-$it", "mobile" to "1370000${100 + it}")) }
        val id = member(token, prefix, false)
        val cust = backend.table("customers").first { it.s("user_id") == "$id" }.s("id")
        // 21 orders of type 1 for the member's customer row, at minutes 00 to 20, fill more than
        // one page of recharge records.
        repeat(21) { n -> backend.table("orders").add(Backend.M().apply { put("cust", cust); put("type", 1); put("num", n); put("create_time", "2024-06-01 10:%02d".format(n)) }) }
        val tab = start(StoreTabAct::class.java)
        val sales = page<CustomerSalesFragment>(tab, R.id.tab4_layout, 0)
        waitFor("sales page 1") { sales.mCustomerAdapter!!.data.count { it.really_name.startsWith(prefix) } == 20 }
        val salesLayout = sales.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // The failing pull is followed by a good one, which must bring in the 21st customer.
        failing("/customer/seal_customer") { loadMore(salesLayout) }
        loadMore(salesLayout)
        assertEquals(21, sales.mCustomerAdapter!!.data.count { it.really_name.startsWith(prefix) })

        val details = details(tab, prefix)
        click(details, R.id.recharge_layout)
        val records = next<CustomerUseRecordAct>(details)
        // The count read is the adapter size, which must reach this member's 21 orders.
        pageAgainAfterAFailure("/battery/chongzhi_list", records, R.id.refreshLayout, 21) { records.mAdapter!!.data.size }
    }

    /** Until a member's details have loaded, renaming and deleting do nothing. */
    @Test
    fun detailsThatFailedToLoadTakeNoRenameOrDelete() {
        val token = signIn(STAFF).token
        val name = "败" + Random.nextInt(100000, 999999)
        val id = member(token, name, false)
        val tab = start(StoreTabAct::class.java)
        val list = members(tab)
        waitFor("list") { list.mCustomerAdapter!!.data.isNotEmpty() }
        search(list, name)
        waitFor("search") { names(list) == listOf(name) }
        rows(list.requireView().findViewById(R.id.recyclerView))[0].performClick()
        // lateinit because the screen is taken inside the failing block and used after it.
        lateinit var details: CustomerDetailsAct
        // The details request fails while the screen opens, so no member data is loaded.
        failing("/customer/customer_detail") {
            details = next(tab)
            waitFor("refused") { toast() == "请求失败" }
        }
        // Rename and delete are both tried and confirmed. The screen must stay open and the stored
        // name unchanged.
        click(details, R.id.text_username)
        shown<UserNickNameDialog>().findViewById<EditText>(R.id.edit_nick_name).setText("$name 改")
        click(shown<UserNickNameDialog>(), R.id.tv_confirm)
        details.toolbarRightText.performClick()
        click(shown<ScanDialog>(), R.id.tv_confirm)
        assertFalse(details.isFinishing)
        assertTrue(backend.table("customers").any { it.s("user_id") == "$id" && it.s("really_name") == name })
    }

    @Test
    fun detailsShowRenameAndRecords() {
        val token = signIn(STAFF).token
        val name = "详" + Random.nextInt(100000, 999999)
        // With true the member has one battery, shown as B plus the user id.
        val id = member(token, name, true)
        // 25 recharged minus 5 used leaves the 20 checked below.
        post("/Battery/chongzhi", "token" to token, "user_id" to "$id", "num" to "25", "money" to "250")
        post("/Battery/reduce", "token" to token, "user_id" to "$id", "num" to "5")
        val tab = start(StoreTabAct::class.java)
        val details = details(tab, name)
        assertEquals("20", text(details, R.id.text_num))
        assertEquals("B$id", details.mBatteryAdapter!!.data[0].name)

        click(details, R.id.text_username)
        val dialog = shown<UserNickNameDialog>()
        val edit = dialog.findViewById<EditText>(R.id.edit_nick_name)
        assertEquals(name, edit.text.toString())
        // A blank name is refused with a toast. Only the real change afterwards is saved and
        // shown.
        edit.setText(" ")
        click(dialog, R.id.tv_confirm)
        assertEquals("内容不能为空", toast())
        edit.setText("$name 改")
        click(dialog, R.id.tv_confirm)
        waitFor("renamed") { text(details, R.id.text_username) == "$name 改" }

        // Usage and recharge records use the same activity, told apart by title and data: 5 used,
        // 25 recharged.
        click(details, R.id.use_layout)
        val used = next<CustomerUseRecordAct>(details)
        assertEquals("使用记录", used.title)
        waitFor("usage") { used.mAdapter!!.data.isNotEmpty() }
        assertEquals(listOf("5"), used.mAdapter!!.data.map { it.num })
        assertEquals("使用分数：", (rows(used.findViewById(R.id.recyclerView))[0].findViewById<TextView>(R.id.text_record_desc)).text)
        click(details, R.id.recharge_layout)
        val charged = next<CustomerUseRecordAct>(details)
        assertEquals("充值记录", charged.title)
        waitFor("recharges") { charged.mAdapter!!.data.isNotEmpty() }
        assertEquals(listOf("25"), charged.mAdapter!!.data.map { it.num })
    }

    @Test
    fun detailsAddBatteryThenDelete() {
        val token = signIn(STAFF).token
        val name = "删" + Random.nextInt(100000, 999999)
        val id = member(token, name, true)
        val details = details(start(StoreTabAct::class.java), name)

        click(details, R.id.btn_add_battery)
        // The request is peeked before next() so its intent can be replayed when the result is
        // returned.
        val started = shadowOf(details).peekNextStartedActivityForResult()
        val battery = next<CustomerBatteryAddAct>(details)
        type(battery, R.id.edit_model, "星恒 锂电")
        click(battery, R.id.text_date)
        pickerButton("确定")
        click(battery, R.id.btn_add)
        waitFor("battery") { battery.isFinishing }
        // Returning the result must reload details, so the member's one battery plus the new one
        // makes 2.
        shadowOf(details).receiveResult(started.intent, shadowOf(battery).resultCode, null)
        waitFor("reload") { details.mBatteryAdapter!!.data.size == 2 }

        details.toolbarRightText.performClick()
        assertEquals("确定要删除该客户吗？", shown<ScanDialog>().findViewById<TextView>(R.id.tv_tips).text)
        click(shown<ScanDialog>(), R.id.tv_confirm)
        // The screen closes only after a delay, so the looper is advanced while waiting. The
        // customer row must then be gone from the backend.
        waitFor("closed a second after") { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); details.isFinishing }
        assertTrue(backend.table("customers").none { it.s("user_id") == "$id" })
    }

    @Test
    fun addSalesCustomerWithCarAndBattery() {
        signIn(STAFF)
        val name = "购" + Random.nextInt(100000, 999999)
        val tab = start(StoreTabAct::class.java)
        val list = page<CustomerSalesFragment>(tab, R.id.tab4_layout, 0)
        click(list.requireView(), R.id.btn_add)
        val started = shadowOf(tab).peekNextStartedActivityForResult()
        val add = next<CustomerSalesAddAct>(tab)
        // Each empty required field raises its own toast, in the order tried here. Choosing
        // buy_car_layout adds model, store and date, and self_layout makes the store required.
        click(add, R.id.btn_add)
        assertEquals("请输入客户名称", toast())
        type(add, R.id.edit_customer_name, name)
        click(add, R.id.btn_add)
        assertEquals("请输入客户电话", toast())
        type(add, R.id.edit_customer_mobile, "135${name.substring(1)}")
        click(add, R.id.buy_car_layout)
        click(add, R.id.btn_add)
        assertEquals("请输入品牌型号", toast())
        type(add, R.id.edit_model, "小牛 N1")
        type(add, R.id.text_price, "4999")
        click(add, R.id.self_layout)
        click(add, R.id.btn_add)
        assertEquals("请选择门店", toast())
        click(add, R.id.text_store)
        waitFor("stores") { add.mStoreList!!.isNotEmpty() }
        pickOption("南山店")
        click(add, R.id.btn_add)
        assertEquals("请选择购买日期", toast())

        // The buy date and car type fetch the parts' replacement dates; a row's date can be changed.
        click(add, R.id.text_date)
        pickDate(2024, 1, 10)
        // The buy date 2024-01-10 must fetch three parts, the first due 2026-01-10, two years on.
        waitFor("parts") { add.mCarDurationAdapter!!.data.size == 3 }
        assertEquals("2026-01-10", add.mCarDurationAdapter!!.data[0].up_time)
        // Switching to three_layout fetches the parts again, with 刹车片 first.
        click(add, R.id.three_layout)
        waitFor("three-wheeler parts") { add.mCarDurationAdapter!!.data[0].name == "刹车片" }
        // A row's own date and length pickers override the fetched values.
        rows(add.findViewById(R.id.recyclerView))[0].findViewById<View>(R.id.text_update_time).performClick()
        pickDate(2030, 5, 6)
        assertEquals("2030-05-06", add.mCarDurationAdapter!!.data[0].up_time)
        rows(add.findViewById(R.id.recyclerView))[0].findViewById<View>(R.id.text_length).performClick()
        pickOption("36个月")

        click(add, R.id.buy_battery_layout)
        click(add, R.id.btn_add)
        assertEquals("请填写电池型号", toast())
        type(add, R.id.edit_battery_brand, "超威 72V")
        click(add, R.id.text_battery_date)
        pickDate(2024, 2, 2)
        click(add, R.id.btn_add)
        waitFor("saved") { add.isFinishing }
        val customer = backend.table("customers").first { it.s("really_name") == name }
        val car = backend.table("cars").first { it.s("cust") == customer.s("id") }
        // The first parts row's edits are stored in the car's parts2 fields. Store 2 and car type
        // 3 come from 南山店 and three_layout.
        assertEquals(listOf("小牛 N1", "2", "3", "2030-05-06", "36个月"), listOf(car.s("brand"), car.s("store_id"), car.s("car_type"), car.s("parts2_up_time"), car.s("parts2_use_time")))
        assertEquals("超威 72V", backend.table("batteries").first { it.s("cust") == customer.s("id") }.s("name"))

        // Returning the result must make the sales list show the customer with the new car.
        shadowOf(tab).receiveResult(started.intent, shadowOf(add).resultCode, null)
        waitFor("listed") { list.mCustomerAdapter!!.data.any { it.really_name == name && it.car_list[0].brand == "小牛 N1" } }
    }

    @Test
    fun knownMobileLeadsToThatCustomer() {
        val token = signIn(STAFF).token
        val id = member(token, "老客", false)
        val tab = start(StoreTabAct::class.java)
        click(page<CustomerSalesFragment>(tab, R.id.tab4_layout, 0).requireView(), R.id.btn_add)
        val add = next<CustomerSalesAddAct>(tab)
        val mobile = add.findViewById<EditText>(R.id.edit_customer_mobile)
        mobile.requestFocus()
        // The mobile 13900 plus the user id must match the member's. Moving focus off the field
        // after typing starts the check.
        mobile.setText("13900$id")
        add.findViewById<View>(R.id.edit_customer_name).requestFocus()
        waitFor("known") { ShadowDialog.getShownDialogs().any { it is ScanDialog } }
        assertEquals("该手机号码已经是您的客户，不能重复添加！", shown<ScanDialog>().findViewById<TextView>(R.id.tv_tips).text)
        click(shown<ScanDialog>(), R.id.tv_confirm)
        // Confirming closes the form and opens that customer's details.
        assertTrue(add.isFinishing)
        val details = next<CustomerDetailsAct>(add)
        waitFor("details") { text(details, R.id.text_username) == "老客" }
    }

    @Test
    fun addCarToCustomerThenEditIt() {
        val token = signIn(STAFF).token
        val name = "车" + Random.nextInt(100000, 999999)
        member(token, name, false)
        val details = details(start(StoreTabAct::class.java), name)

        click(details, R.id.btn_add_car)
        // var, because the edit below starts a second request that is captured the same way.
        var started = shadowOf(details).peekNextStartedActivityForResult()
        val add = next<CustomerCarAddAct>(details)
        click(add, R.id.btn_add)
        assertEquals("请输入品牌型号", toast())
        type(add, R.id.edit_model, "台铃 T1")
        type(add, R.id.text_price, "2599")
        type(add, R.id.edit_shop, "路边店")
        click(add, R.id.btn_add)
        assertEquals("请选择购买日期", toast())
        click(add, R.id.text_date)
        pickDate(2023, 6, 1)
        waitFor("parts") { add.mCarDurationAdapter!!.data.size == 3 }
        // Row 1's date and length must come back in up_time_array[1] of the saved car.
        rows(add.findViewById(R.id.recyclerView))[1].findViewById<View>(R.id.text_update_time).performClick()
        pickDate(2031, 1, 2)
        rows(add.findViewById(R.id.recyclerView))[1].findViewById<View>(R.id.text_length).performClick()
        pickOption("48个月")
        click(add, R.id.btn_add)
        waitFor("added") { add.isFinishing }
        shadowOf(details).receiveResult(started.intent, shadowOf(add).resultCode, null)
        waitFor("car listed") { details.mCarAdapter!!.data.isNotEmpty() }
        val car = details.mCarAdapter!!.data[0]
        assertEquals(listOf("台铃 T1", "路边店", "2031-01-02", "48个月"), listOf(car.brand, car.store_name, car.up_time_array[1].up_time, car.up_time_array[1].month))

        // The edit opens the same form from the car row, and it must load the saved values before
        // the price is changed.
        rows(details.findViewById(R.id.rvCar))[0].findViewById<View>(R.id.img_edit).performClick()
        started = shadowOf(details).peekNextStartedActivityForResult()
        val edit = next<CustomerCarAddAct>(details)
        waitFor("car") { text(edit, R.id.edit_model) == "台铃 T1" }
        assertEquals(listOf("2599", "2023-06-01"), listOf(text(edit, R.id.text_price), text(edit, R.id.text_date)))
        type(edit, R.id.text_price, "2399")
        click(edit, R.id.btn_add)
        waitFor("edited") { edit.isFinishing }
        shadowOf(details).receiveResult(started.intent, shadowOf(edit).resultCode, null)
        // One car with the new price means the edit replaced the car instead of adding another.
        waitFor("new price") { details.mCarAdapter!!.data.size == 1 && details.mCarAdapter!!.data[0].price == "2399" }
    }
}
