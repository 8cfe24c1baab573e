/*
 * Calls PayUtils.onPayAction directly from a staff screen with order type 3. Type 1 goes to
 * Alipay, whose result comes back through aliPayFail with status "6001" and sets
 * PayContact.ORDER_TYPE to 3. Type 2 goes to the WeChat SDK, which logs a failed sendReq, and no
 * activity is started.
 */
package com.wt.car.merchants

import com.wt.car.merchants.ui.act.tab.StoreTabAct
import com.wt.car.merchants.utils.pay.PayUtils
import com.wt.car.merchants.utils.pay.alipay.AliPayResult
import com.wt.car.merchants.utils.pay.alipay.IAliPayCallback
import com.wt.gx.utils.pay.PayContact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** J26: PayUtils.onPayAction as a screen of the app calls it: Alipay answers unpaid, WeChat Pay is handed to the SDK. */
class PayJobTest : MineJobBase() {
    @Test
    fun alipayReportsUnpaidAndWechatPayGoesToTheSdk() {
        account(STAFF)
        val host = start(StoreTabAct::class.java)
        var failed: AliPayResult? = null
        val pay = PayUtils(host, 3, object : IAliPayCallback {
            // error throws, so reaching success fails the test.
            override fun aliPaySuccess() = error("paid")
            override fun aliPayFail(result: AliPayResult) {
                failed = result
            }
        })
        pay.onPayAction(1, "app_id=1&biz_content=order")
        // The Alipay result is delivered through the main looper, hence the wait.
        waitFor("Alipay result") { failed != null }
        assertEquals("6001", failed!!.resultStatus)
        assertEquals(3, PayContact.ORDER_TYPE)

        pay.onPayAction(2, """{"partnerid":"p1","prepayid":"wx1","noncestr":"n","timestamp":"1","package":"Sign=WXPay","sign":"s"}""")
        // No WeChat app here: the SDK turns the request down, and no screen opens.
        assertTrue(ShadowLog.getLogs().any { it.tag == "MicroMsg.SDK.WXApiImplV10" && it.msg.startsWith("sendReq failed") })
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
