/*
 * Runs an Alipay payment off the main thread and delivers the outcome on the main thread.
 * onAliPayAction starts a thread that calls PayTask.payV2, wraps the returned map in a Message
 * tagged PAY_MESSAGE_CODE and posts it to handler. The handler turns the map into an AliPayResult
 * and calls aliPaySuccess or aliPayFail on the callback.
 */
package com.wt.car.merchants.utils.pay.alipay

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.alipay.sdk.app.PayTask
import com.qyc.library.utils.log.HHLog
import com.wt.car.merchants.pro.ProAct

class AliPayUtils(
    activity: ProAct,
    callBack: IAliPayCallback
) {

    /**
     * Tag the handler checks, so messages with any other what value are ignored.
     */
    var PAY_MESSAGE_CODE = 10000
    var mCurtActivity: ProAct =
        activity
    var ICallback: IAliPayCallback =
        callBack

    /**
     * 发起支付
     */
    fun onAliPayAction(orderInfo: String) {
        /**
         * 异步调用
         */
        val payRunnable = Runnable {
            val alipay = PayTask(mCurtActivity)
            // payV2 blocks until the payment screen finishes, which is why it runs on its own
            // thread; true lets the SDK show its loading view.
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.what = PAY_MESSAGE_CODE
            msg.obj = result
            handler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    //=========================================支付宝支付回调处理=======================================
    var handler: Handler =
        object : Handler(Looper.getMainLooper()) {
            // Property initializers run in declaration order during construction, so handler
            // exists before onAliPayAction can be called.
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                HHLog.w("支付宝支付结果：$msg")
                if (msg.what == PAY_MESSAGE_CODE) {
                    // Unchecked cast of the map payV2 returned.
                    val payResult = msg.obj as Map<String?, String?>
                    val payResp = AliPayResult(
                        payResult
                    )
                    val resultStatus: String = payResp.resultStatus
                    // Only status "9000" counts as success; any other value, for example "6001",
                    // goes to aliPayFail with the full result. TextUtils.equals also tolerates a
                    // null status.
                    if (TextUtils.equals(resultStatus, "9000")) {// 支付成功
                        ICallback.aliPaySuccess()
                    } else {// 其他状态码统一为支付失败
                        ICallback.aliPayFail(payResp)
                    }
                }
            }
        }
}
