/*
 * Shares a web page to a WeChat chat or to Moments. Both public methods pass their scene to
 * onShareAction, which registers the app id of the ProAct context. It then wraps the url, title,
 * description and optional thumbnail in a WXMediaMessage and sends it.
 */
package com.wt.car.merchants.utils.share

import android.content.Context
import android.graphics.Bitmap
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wt.car.merchants.pro.ProAct

/**
 * 微信网页分享，context 须为 ProAct（取微信 appId）
 */
class WXShare(context: Context) {

    var mContext: Context = context

    /**
     * 分享到微信好友
     */
    fun shareWXSessionAction(title: String, content: String, url: String, thumb: Bitmap?) {
        onShareAction(title, content, url, thumb, SendMessageToWX.Req.WXSceneSession)
    }

    /**
     * 分享到朋友圈
     */
    fun shareWXTimelineAction(title: String, content: String, url: String, thumb: Bitmap?) {
        onShareAction(title, content, url, thumb, SendMessageToWX.Req.WXSceneTimeline)
    }

    private fun onShareAction(title: String, content: String, url: String, thumb: Bitmap?, scene: Int) {
        // A context that is not a ProAct throws ClassCastException here.
        val appId = (mContext as ProAct).getWXAppID()
        val api = WXAPIFactory.createWXAPI(mContext, appId)
        api.registerApp(appId)
        val msg = WXMediaMessage(WXWebpageObject(url))
        msg.title = title
        msg.description = content
        if (thumb != null) {
            msg.setThumbImage(thumb)
        }
        val req = SendMessageToWX.Req()
        // The current time makes each request's transaction tag distinct.
        req.transaction = "webpage" + System.currentTimeMillis()
        req.message = msg
        req.scene = scene
        api.sendReq(req)
    }
}
