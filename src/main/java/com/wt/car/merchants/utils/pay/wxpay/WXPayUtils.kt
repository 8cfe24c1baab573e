/*
 * Starts a WeChat payment. It parses the server's prepay JSON, registers the activity's app id
 * with a fresh WeChat API instance, and sends a PayReq built from the JSON fields.
 */
package com.wt.car.merchants.utils.pay.wxpay

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wt.car.merchants.pro.ProAct
import org.json.JSONObject

/**
 * 微信支付
 */
class WXPayUtils(activity: ProAct) {

    var mCurtActivity: ProAct = activity

    /**
     * 发起支付
     * orderInfo 服务端返回的微信预支付订单json
     */
    fun onWXPayAction(orderInfo: String) {
        // Malformed JSON throws JSONException here, and a missing field becomes "" through
        // optString.
        val json = JSONObject(orderInfo)
        val appId = mCurtActivity.getWXAppID()
        val api = WXAPIFactory.createWXAPI(mCurtActivity, appId)
        // Registration happens on the same api instance before sendReq uses it.
        api.registerApp(appId)
        val req = PayReq()
        req.appId = appId
        req.partnerId = json.optString("partnerid")
        req.prepayId = json.optString("prepayid")
        req.nonceStr = json.optString("noncestr")
        req.timeStamp = json.optString("timestamp")
        req.packageValue = json.optString("package")
        req.sign = json.optString("sign")
        api.sendReq(req)
    }

    companion object {
        /**
         * 是否安装了微信
         */
        @JvmStatic
        fun isWxAppInstalled(context: Context): Boolean {
            // Needs no app id, so it can run before any registration.
            return WXAPIFactory.createWXAPI(context, null).isWXAppInstalled
        }
    }
}
