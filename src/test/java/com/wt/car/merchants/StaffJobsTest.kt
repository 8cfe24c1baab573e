/*
 * StaffJobBase creates member customers through the backend API, builds the Base64 JSON text that
 * ScanAct reads from a QR code, finds shown dialogs by type and turns pickers to a labelled
 * option. StaffJobsTest signs in as staff and starts from the staff home. It follows a scan for an
 * unknown customer through adding the customer and a battery to a recharge, and a scan for a
 * customer without a battery through adding one and a recharge to a redeem. It also covers
 * unreadable codes, the camera permission, disabled features and a recharge the backend refuses.
 */
package com.wt.car.merchants

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.util.Base64
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.ui.act.ScanAct
import com.wt.car.merchants.ui.act.customer.CustomerAddAct
import com.wt.car.merchants.ui.act.customer.CustomerBatteryAddAct
import com.wt.car.merchants.ui.act.store.StoreRechargeAct
import com.wt.car.merchants.ui.act.store.StoreRechargeSelfRecordAct
import com.wt.car.merchants.ui.act.store.StoreSalesAct
import com.wt.car.merchants.ui.act.store.StoreSalesSelfRecordAct
import com.wt.car.merchants.ui.act.tab.StoreTabAct
import com.wt.car.merchants.ui.fragment.tab.Tab2Fragment2
import com.wt.car.merchants.utils.dialog.RechargeConfirmDialog
import com.wt.car.merchants.utils.dialog.ScanDialog
import com.wt.car.merchants.utils.dialog.TipsDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.random.Random

/** Helpers of the staff and customer job tests: member customers, QR codes, dialogs and the options picker. */
abstract class StaffJobBase : JobTest() {
    /** A member customer of the signed-in organisation, with a battery when [battery] (scan status 2, else 1). */
    fun member(token: String, name: String, battery: Boolean): Int {
        // A random six-digit id, e.g. 123456, also makes the mobile "13900123456".
        val id = Random.nextInt(100000, 999999)
        post("/Customer/add_customer", "token" to token, "user_id" to "$id", "really_name" to name, "mobile" to "13900$id", "id" to "")
        // Without the battery call the customer exists but has no battery, which the scan reports
        // differently.
        if (battery) post("/Store/add_battery", "token" to token, "user_id" to "$id", "name" to "B$id", "buy_time" to "2024-01-01")
        return id
    }

    /** The text of a customer's QR code as ScanAct reads it. */
    fun qr(userId: Int, name: String, mobile: String): String =
        Base64.encodeToString(JSONObject(mapOf("user_id" to userId, "really_name" to name, "mobile" to mobile)).toString().toByteArray(), Base64.NO_WRAP)

    /** The latest shown dialog of this type. */
    inline fun <reified T : Dialog> shown(): T = ShadowDialog.getShownDialogs().filterIsInstance<T>().last()

    /** Turns the showing options picker to [text] and confirms it. */
    fun pickOption(text: String) = pick(views(picker().window!!.decorView).filterIsInstance<NumberPicker>().first().displayedValues.indexOf(text))
}

/** J13, J14: the store staff's home and the scan of a customer's QR code. */
class StaffJobsTest : StaffJobBase() {
    /**
     * Tag "0" is the staff home fragment inside StoreTabAct.
     */
    private fun home(tab: StoreTabAct) = tab.supportFragmentManager.findFragmentByTag("0") as Tab2Fragment2

    /** Opens the scan screen from the staff home (1 recharge, 2 redeem). */
    private fun scan(tab: StoreTabAct, scanType: Int): ScanAct {
        // With the camera granted, the click opens ScanAct directly instead of requesting the
        // permission.
        shadowOf(tab.application).grantPermissions(Manifest.permission.CAMERA)
        click(tab, if (scanType == 1) R.id.text_recharge_scan else R.id.text_sales_scan)
        return next<ScanAct>(tab).also { assertEquals(scanType, it.getScanType()) }
    }

    @Test
    fun storeHomeOpensRecordsAndScans() {
        val user = signIn(STAFF)
        val tab = start(StoreTabAct::class.java)
        val view = home(tab).requireView()
        assertEquals("门店会员", view.findViewById<TextView>(R.id.text_title).text)
        // The self-recharge entry stays hidden for this staff account.
        assertEquals(View.GONE, view.findViewById<View>(R.id.text_self_recharge).visibility)
        click(tab, R.id.text_all_recharge)
        assertEquals(StoreRechargeSelfRecordAct::class.java.name, shadowOf(tab).nextStartedActivity.component!!.className)
        click(tab, R.id.text_all_sales)
        assertEquals(StoreSalesSelfRecordAct::class.java.name, shadowOf(tab).nextStartedActivity.component!!.className)

        // Without the camera the scan asks for it; the answer decides.
        click(tab, R.id.text_recharge_scan)
        // Without the camera, the scan button starts the system permission request instead of
        // ScanAct.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(tab).nextStartedActivity.action)
        // A denial shows the camera toast, while the grant with code 1002 opens ScanAct with scan
        // type 2, so the request code carries which scan was asked for.
        home(tab).onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("无法进行扫码，请同意打开相机权限", toast())
        home(tab).onRequestPermissionsResult(1002, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, next<ScanAct>(tab).getScanType())

        // A store without recharge or redeem keeps its staff out of that scan.
        AppManager.getInstance().userInfo = user.apply { is_invest = 0; is_reduce = 0 }
        click(tab, R.id.text_recharge_scan)
        assertEquals("赠送积分功能已关闭", toast())
        click(tab, R.id.text_sales_scan)
        assertEquals("核销积分功能已关闭", toast())
        assertNull(shadowOf(tab).nextStartedActivity)
    }

    @Test
    fun newCustomerScanAddsCustomerBatteryThenRecharges() {
        signIn(STAFF)
        val id = Random.nextInt(100000, 999999)
        val scan = scan(start(StoreTabAct::class.java), 1)
        // The random id is unknown to the backend, so the scan offers to create the customer.
        scan.onScanQRCodeSuccess(qr(id, "新客$id", "137$id"))
        waitFor("status") { ShadowDialog.getShownDialogs().any { it is ScanDialog } }
        assertEquals("暂无该用户信息，是否建立新用户？", shown<ScanDialog>().findViewById<TextView>(R.id.tv_tips).text)
        // Cancel starts nothing and keeps the dialog; confirm finishes the scan screen and opens
        // the add-customer screen.
        click(shown<ScanDialog>(), R.id.tv_cancel)
        assertNull(shadowOf(scan).nextStartedActivity)
        click(shown<ScanDialog>(), R.id.tv_confirm)
        assertTrue(scan.isFinishing)

        val add = next<CustomerAddAct>(scan)
        assertEquals("137$id", text(add, R.id.text_mobile))
        type(add, R.id.edit_name, " ")
        click(add, R.id.btn_add)
        assertEquals("请填写客户名字", toast())
        type(add, R.id.edit_name, "新客$id")
        click(add, R.id.btn_add)
        val battery = next<CustomerBatteryAddAct>(add)
        // The customer row exists by the time the battery screen opens.
        assertEquals("新客$id", backend.table("customers").first { it.s("user_id") == "$id" }.s("really_name"))

        click(battery, R.id.btn_add)
        assertEquals("请填写电池型号", toast())
        type(battery, R.id.edit_model, "超威 60V")
        click(battery, R.id.btn_add)
        assertEquals("请选择购买日期", toast())
        // Model is checked before date, so each toast appears in turn; the picked date shows as
        // "2024-03-05".
        click(battery, R.id.text_date)
        pickDate(2024, 3, 5)
        assertEquals("2024-03-05", text(battery, R.id.text_date))
        click(battery, R.id.btn_add)
        val recharge = next<StoreRechargeAct>(battery)
        waitFor("customer") { text(recharge, R.id.text_name) == "新客$id" }
        assertEquals("超威 60V", (recharge.mBatteryAdapter!!.data[0]).name)

        // Score is checked before amount; only with both filled does the confirm dialog appear.
        click(recharge, R.id.btn_confirm)
        assertEquals("请输入充值分数", toast())
        type(recharge, R.id.text_count, "30")
        click(recharge, R.id.btn_confirm)
        assertEquals("请选择或输入充值金额", toast())
        type(recharge, R.id.text_price, "300")
        click(recharge, R.id.btn_confirm)
        val dialog = shown<RechargeConfirmDialog>()
        assertEquals("30", dialog.findViewById<TextView>(R.id.text_count).text)
        click(dialog, R.id.tv_confirm)
        waitFor("recharge") { recharge.isFinishing }
        // The recharge screen finishes with result code 9999, and the customer's num becomes the
        // 30 points.
        assertEquals(9999, shadowOf(recharge).resultCode)
        assertEquals(30, backend.table("customers").first { it.s("user_id") == "$id" }.i("num"))
    }

    @Test
    fun customerWithoutBatteryGetsOneThenRedeems() {
        val token = signIn(STAFF).token
        val id = member(token, "无电池", false)
        val scan = scan(start(StoreTabAct::class.java), 2)
        // The customer exists without a battery, so the status dialog offers to add one; empty
        // name and mobile are enough here.
        scan.onScanQRCodeSuccess(qr(id, "", ""))
        waitFor("status") { ShadowDialog.getShownDialogs().any { it is ScanDialog } }
        assertEquals("暂无该用户的电池信息，是否建立电池信息？", shown<ScanDialog>().findViewById<TextView>(R.id.tv_tips).text)
        click(shown<ScanDialog>(), R.id.tv_confirm)
        val battery = next<CustomerBatteryAddAct>(scan)
        type(battery, R.id.edit_model, "天能 48V")
        click(battery, R.id.text_date)
        // Confirms the picker's preset date unchanged.
        pickerButton("确定")
        click(battery, R.id.btn_add)
        val sales = next<StoreSalesAct>(battery)
        waitFor("balance") { text(sales, R.id.text_replace_num) == "0" }
        // A refresh whose customer lookup fails must settle and leave the screen usable.
        failing("/battery/sel_customer") { refresh(sales.findViewById(R.id.refreshLayout)) }

        // No points: the redeem screen offers a recharge, whose presets turn money into points (10 yuan a point).
        click(sales, R.id.btn_confirm)
        assertEquals("是否充值", shown<ScanDialog>().findViewById<TextView>(R.id.text_tip_title).text)
        click(shown<ScanDialog>(), R.id.tv_confirm)
        val started = shadowOf(sales).peekNextStartedActivityForResult()
        // The recharge is started for a result with request code 8888.
        assertEquals(8888, started.requestCode)
        val recharge = next<StoreRechargeAct>(sales)
        waitFor("price") { recharge.mCountPrice > 0 }
        rows(recharge.findViewById(R.id.recyclerView))[2].performClick()
        // The third preset gives 5 points, and the order's money is "50", 5 points at 10 each.
        assertEquals("5", text(recharge, R.id.text_count))
        click(recharge, R.id.btn_confirm)
        click(shown<RechargeConfirmDialog>(), R.id.tv_confirm)
        waitFor("recharge") { recharge.isFinishing }
        assertEquals("50", backend.table("orders").last().s("money"))
        // The two activities are built separately, so the recharge's result code is passed back by
        // hand; the redeem screen then reloads and shows the balance of 5.
        shadowOf(sales).receiveResult(started.intent, shadowOf(recharge).resultCode, null)
        waitFor("new balance") { text(sales, R.id.text_replace_num) == "5" }

        click(sales, R.id.btn_confirm)
        assertEquals("请输入核销积分", toast())
        type(sales, R.id.edit_count, "2")
        click(sales, R.id.btn_confirm)
        click(shown<RechargeConfirmDialog>(), R.id.tv_confirm)
        waitFor("redeem") { sales.isFinishing }
        // Redeeming 2 of the 5 points leaves 3.
        assertEquals(3, backend.table("customers").first { it.s("user_id") == "$id" }.i("num"))
    }

    @Test
    fun unreadableCodeAndRefusedRecharge() {
        signIn(STAFF)
        val tab = start(StoreTabAct::class.java)
        val scan = scan(tab, 1)
        // Valid Base64 that is not the customer JSON is unreadable; confirm keeps the scan screen
        // open.
        scan.onScanQRCodeSuccess(Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP))
        assertEquals("不能识别的二维码，建议重新扫码", shown<TipsDialog>().findViewById<TextView>(R.id.tv_tips).text)
        click(shown<TipsDialog>(), R.id.tv_confirm)
        assertTrue(!scan.isFinishing)
        // A plain URL is unreadable too; cancel on the tips dialog finishes the scan screen.
        scan.onScanQRCodeSuccess("https://example.com/shop?id=1")
        click(shown<TipsDialog>(), R.id.tv_cancel)
        assertTrue(scan.isFinishing)

        // Seed member 1002 has points: status 2 goes straight to recharge, where the backend refuses 0 points.
        val again = scan(tab, 1)
        again.onScanQRCodeSuccess(qr(1002, "李四", "13900000002"))
        val recharge = next<StoreRechargeAct>(again)
        waitFor("customer") { text(recharge, R.id.text_name) == "李四" }
        failing("/battery/sel_customer") { refresh(recharge.findViewById(R.id.refreshLayout)) }
        type(recharge, R.id.text_count, "0")
        type(recharge, R.id.text_price, "1")
        click(recharge, R.id.btn_confirm)
        click(shown<RechargeConfirmDialog>(), R.id.tv_confirm)
        // The backend refuses 0 points; the screen shows its message and stays open.
        waitFor("refusal") { toast() == "请输入充值次数" }
        assertTrue(!recharge.isFinishing)
    }
}
