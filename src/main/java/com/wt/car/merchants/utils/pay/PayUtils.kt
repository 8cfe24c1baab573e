/*
 * Starts a payment through Alipay or WeChat Pay, chosen by a numeric pay type. The order type is
 * kept from construction and copied into the shared PayContact.ORDER_TYPE at the start of each
 * onPayAction. Only the Alipay path receives the callback; the WeChat path gets just the activity.
 */
package com.wt.car.merchants.utils.pay

import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.pay.alipay.AliPayUtils
import com.wt.car.merchants.utils.pay.alipay.IAliPayCallback
import com.wt.car.merchants.utils.pay.wxpay.WXPayUtils
import com.wt.gx.utils.pay.PayContact

/**
 * 支付工具类
 */
class PayUtils(
    activity: ProAct,
    orderType: Int,
    callBack: IAliPayCallback
) {
    var mCurtActivity: ProAct = activity
    var mOrderType = 0// 订单类型
    var ICallback: IAliPayCallback = callBack


    init {
        mOrderType = orderType
    }


    fun onPayAction(payType: Int, orderInfo: String) {
        // Written before the type check, so the shared order type is updated even when payType is
        // neither 1 nor 2 and nothing else happens.
        PayContact.ORDER_TYPE = mOrderType
        if (payType == 1) {// 支付宝支付
            // A new AliPayUtils is built per call, so each payment gets its own background thread
            // and handler.
            AliPayUtils(
                mCurtActivity,
                ICallback
            ).onAliPayAction(orderInfo)
        } else if (payType == 2) {// 微信支付
            WXPayUtils(mCurtActivity).onWXPayAction(orderInfo)
        }
    }

}
