/*
 * Shows one message's details: it reads a message id from the launching intent, posts it with the
 * token to the message-details URL, and fills the title and time views from the response. The body
 * text plus any returned image URLs become one HTML string, which loads into a WebView.
 * Pull-to-refresh repeats the same request. On destroy, the WebView is detached and torn down
 * before the activity finishes.
 */
package com.wt.car.merchants.ui.act.message

import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.StringUtils
import kotlinx.android.synthetic.main.act_message_details.*
import org.json.JSONObject

class MessageDetailsAct : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.act_message_details
    }

    override fun initView() {
        setTitle("消息通知")
        initRefreshLayout()
        initWebView()
    }

    override fun initData() {
        // A missing extras bundle or a missing "msgId" key both give 0, so no request is sent and
        // the loading dialog is never shown.
        if (getMessageId() == 0) {
            showToast("信息有误")
            return
        }
        showLoading("")
        onLoadMessageDetailsAction()
    }

    override fun initListener() {

    }

    fun initRefreshLayout() {
        // A refresh sends the same request again, with the id read again from the intent.
        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                onLoadMessageDetailsAction()
            }
        })
    }

    private fun initWebView() {
        webView.settings.javaScriptEnabled = true
        // 关闭缩放
        webView.settings.setSupportZoom(false)
        // 不显示缩放工具
        webView.settings.builtInZoomControls = false
        //扩大比例的缩放
        webView.settings.useWideViewPort = true
        //自适应屏幕
        webView.settings.loadWithOverviewMode = true
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        webView.settings.textZoom = 100
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Once the page finishes loading, the WebView is measured again with no limit on
                // width or height.
                val width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                webView.measure(width, height)
            }
        }
    }

    private fun getMessageId(): Int {
        val bundle = intent.extras ?: return 0
        return bundle.getInt("msgId", 0)
    }

    fun onLoadMessageDetailsAction() {
        val params = HashMap<String, String>()
        params["token"] = getToken()
        params["id"] = getMessageId().toString()
        onRequestAction(HttpUrls.OTHER_MESSAGE_DETAILS_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                val json = jsonObject.getJSONObject("data")
                text_title.text = json.optString("title")
                text_creat_time.text = json.optString("create_time")

                // Unlike the title and time, "content" is read with getString, which throws if the
                // key is absent.
                var content = json.getString("content")
                val jsonArray = json.optJSONArray("imgarr")
                // Each image entry adds one img tag after the text. For example, two entries add
                // two images in array order, and an absent or empty array leaves the content
                // unchanged.
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (i in 0 until jsonArray.length()) {
                        val entity = jsonArray.optJSONObject(i)
                        content += " <img src=\"" + entity.optString("imgurl") + "\"/>"
                    }
                }
                content = StringUtils.getHtmlDataSetFontSize(content, 14)
                // The base URL gives relative links in the content a host to resolve against.
                webView.loadDataWithBaseURL("http://webhost.net", content, "text/html", "UTF-8", null)
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
                refreshLayout.finishLoadMoreWithNoMoreData()
            }
        })
    }

    override fun onDestroy() {
        // The WebView is removed from its parent before it is stopped, cleared and destroyed.
        if (webView != null) {
            webView.clearCache(true)
            val parent = webView.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(webView)
            }
            webView.stopLoading()
            webView.settings.javaScriptEnabled = false
            webView.clearHistory()
            webView.clearView()
            webView.removeAllViews()
            webView.destroy()
        }
        super.onDestroy()
    }
}
