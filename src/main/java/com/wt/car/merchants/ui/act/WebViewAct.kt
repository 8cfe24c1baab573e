/*
 * Shows either a web page or an HTML fragment, both taken from the intent extra content, under the
 * title from the extra title. Content starting with http: is loaded through setWebViewSetting with
 * JavaScript on and no cache. Anything else is wrapped by StringUtils at font size 14 and loaded
 * as data. On back, backType 1 sends the user to the login screen when BaseActivity.mActivitys
 * holds at most one entry. onDestroy detaches and destroys the WebView.
 */
package com.wt.car.merchants.ui.act

import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.qyc.library.base.BaseActivity
import com.qyc.library.utils.log.HHLog
import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.user.UserLoginCodeAct
import com.wt.car.merchants.utils.StringUtils

class WebViewAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_webview
    }

    override fun initView() {
        title = getShowTitle()

    }

    override fun initListener() {}



    override fun onBackAction() {
        super.onBackAction()
        val tasks = BaseActivity.mActivitys!!
        HHLog.w("打开了几个Activity：" + tasks.size)
        HHLog.w("返回了：" + getBackType())
        // The check runs after the base back action, so it sees the activity list as it is at that
        // moment.
        if (tasks.size <= 1) {
            if (getBackType() == 1) {
                onIntent(UserLoginCodeAct::class.java)
            }
        }
    }

    override fun initData() {
        val content = getContent()
        // Only the plain http: prefix is checked; every other content string goes through the HTML
        // branch.
        if (content.startsWith("http:")) {
            setWebViewSetting(content)
        } else {
            val html = StringUtils.getHtmlDataSetFontSize(content, 14)
            // The base URL is used to resolve relative links and resources inside the HTML string.
            // The null history URL falls back to about:blank.
            findViewById<WebView>(R.id.webView).loadDataWithBaseURL("http://webhost.net", html, "text/html", "UTF-8", null)
        }
    }


    /**
     * 获取显示标题
     *
     * @return
     */
    private fun getShowTitle(): String {
        val bundle = intent.extras ?: return ""
        return bundle.getString("title", "")
    }

    /**
     * 显示内容
     *
     * @return
     */
    private fun getContent(): String {
        val bundle = intent.extras ?: return ""
        return bundle.getString("content", "")
    }

    /**
     * 返回类型
     *
     * @return
     */
    private fun getBackType(): Int {
        val bundle = intent.extras!!
        // Returns 0 when the key is absent, and 0 never triggers the login redirect.
        return bundle.getInt("backType",0)
    }


    private fun setWebViewSetting(urls: String) {
        findViewById<WebView>(R.id.webView).requestFocus()
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Text autosizing together with the wide viewport and overview mode makes the page fit the
        // screen width instead of its own desktop width.
        findViewById<WebView>(R.id.webView).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        // 加载出来的页面自适应分辨率
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        // Both clients are set before loadUrl, so the very first navigation already goes through
        // HelloWebViewClient.
        findViewById<WebView>(R.id.webView).webChromeClient = HelloWebChromeClient()
        findViewById<WebView>(R.id.webView).webViewClient = HelloWebViewClient()
        findViewById<WebView>(R.id.webView).loadUrl(urls)
    }




    override fun onDestroy() {
        // Held before it leaves its parent, after which findViewById no longer finds it.
        val webView = findViewById<WebView>(R.id.webView)
        if (webView != null) {
            // Passing true also removes the cached files on disk, not only those in memory.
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
            // destroy comes last because the WebView must not be used after it; super.onDestroy
            // runs only after this cleanup.
            webView.destroy()

        }
        super.onDestroy()
    }

    private class HelloWebViewClient : WebViewClient() {
        /**
         * Every link is loaded inside this same WebView instead of being handed to another app,
         * and returning true tells WebView that the load has been handled here.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }
    }

    private class HelloWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

    }

}
