/*
 * Shows a paged message list with two tabs, each loaded from its own endpoint. Tab clicks,
 * pull-to-refresh and load-more each set mPage and type, then call onLoadMessageListAction. That
 * method posts token, sub_type and page (plus type on the second tab) and passes the parsed list
 * to setMessageList. setMessageList replaces the adapter data on page 1, appends on later pages,
 * and hides the list when nothing is left. mPage and type are read when the request is built, so
 * they must be set before the call.
 */
package com.wt.car.merchants.ui.act.agent

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.MessageInfo
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.message.MessageDetailsAct
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.ui_store_push.*
import org.json.JSONObject

/**
 * The toolbar's right text opens ShopReleasePushAct, and tapping a row opens MessageDetailsAct
 * with that row's id.
 */
class PushMessageAct : ProAct() {

    /**
     * 消息列表适配器
     */
    var mAdapter: MessageAdapter? = null
    /**
     * 当前页码
     */
    var mPage: Int = 1

    //消息类型 1: 系统消息 2: 推送消息
    var type = 1

    override fun getLayoutId(): Int {
        return R.layout.ui_store_push
    }

    /**
     * Sets the toolbar title and right-side text, then wires refresh, load-more and the list.
     */
    override fun initView() {
        setTitle("推送消息")
        setRightTextColor(Color.parseColor("#EB0816"))
        setRightTextView("新增推送")

        initRefreshLayout()
        initRecyclerView()
    }

    /**
     * Each tab swaps which indicator image is visible, resets to page 1 and reloads, so switching
     * tabs replaces the list instead of appending to it.
     */
    override fun initListener() {
        findViewById<RelativeLayout>(R.id.relative_system).setOnClickListener {
            findViewById<ImageView>(R.id.image_push).visibility = View.GONE
            findViewById<ImageView>(R.id.image_system).visibility = View.VISIBLE
            mPage = 1
            type = 1
            onLoadMessageListAction()
        }

        findViewById<RelativeLayout>(R.id.relative_push).setOnClickListener {
            findViewById<ImageView>(R.id.image_push).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.image_system).visibility = View.GONE
            mPage = 1
            type = 2
            onLoadMessageListAction()
        }
    }

    /**
     * Only this first load shows the loading dialog; tab switches and pulls rely on the refresh
     * layout's own indicators.
     */
    override fun initData() {
        showLoading("")
        mPage = 1
        // Clears the JPush app badge count when the screen opens.
        JPushInterface.setBadgeNumber(this, 0)
        onLoadMessageListAction()
    }

    fun initRefreshLayout() {
        toolbarRightText.setOnClickListener {
            onIntent(ShopReleasePushAct::class.java)
        }

        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadMessageListAction()
        }
        // Load-more moves to the next page before the request. For example, page 2 becomes 3, and
        // the error callbacks step it back to 2 if the call fails.
        smartRefreshLayout.setOnLoadMoreListener {
            mPage++
            onLoadMessageListAction()
        }
    }

    private fun initRecyclerView() {
        // The dimension values are read in pixels and truncated to Int for the item decoration.
        val spacing10 = resources.getDimension(R.dimen.qb_px_20).toInt()
        val spacing15 = resources.getDimension(R.dimen.qb_px_30).toInt()
        recyclerView.addItemDecoration(
            LinearSpacingItemDecoration(
                spacing10,
                spacing10,
                spacing15,
                spacing15
            )
        )
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = MessageAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Only the itemLayout child is registered in MessageAdapter, so that is the only id this
        // when branch handles. The position indexes the adapter's current data.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val info = mAdapter!!.data[position]
            when (view.id) {
                R.id.itemLayout -> {
                    val bundle = Bundle()
                    bundle.putInt("msgId", info.id)
                    onIntent(MessageDetailsAct::class.java, bundle)
                }
            }
        }
    }

    /**
     * Binds each MessageInfo's create_time, title and content to item_message, with the whole row
     * as a clickable child.
     */
    class MessageAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<MessageInfo>(recyclerView, R.layout.item_message) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: MessageInfo) {
            helper.setText(R.id.tv_create_time, model.create_time)
            helper.setText(R.id.tv_title, model.title)
            helper.setText(R.id.tv_content, model.content)
        }
    }

    /**
     * 设置消息列表
     */
    fun setMessageList(msgList: List<MessageInfo>) {
        // An empty page from any request, including page 1, marks the layout as having no more
        // data.
        if (msgList.isEmpty()) {
            smartRefreshLayout.finishLoadMoreWithNoMoreData() // 将不会再次触发加载更多事件
        }
        // Page 1 replaces the data (a refresh or tab switch), and any later page appends. For
        // example, mPage 3 with 10 items grows a 20-item list to 30.
        if (mPage == 1) {
            mAdapter!!.setData(msgList)
        } else {
            mAdapter!!.addMoreData(msgList)
        }

        // If the adapter holds nothing after the update, the list is cleared and hidden. Otherwise
        // it is shown again, which undoes an earlier hide.
        if (mAdapter!!.data.size == 0) {
            mAdapter!!.clear()
            recyclerView.visibility = View.GONE
        } else {
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * 加载消息列表
     */
    private fun onLoadMessageListAction() {
        val params = HashMap<String, String>()
        params["token"] = getToken()
        // sub_type is always "2". Only the extra "type" parameter and the URL differ between the
        // tabs.
        params["sub_type"] = "2"
        params["page"] = mPage.toString()

        // type 2 posts to OTHER_MESSAGE_LIST_URL with type=2, and any other value posts to
        // PUSH_LIST_URL without a type field.
        if (type == 2) {
            params["type"] = "2"
            onRequestAction(HttpUrls.OTHER_MESSAGE_LIST_URL, getRequestBody(params),
                object : IRequestCallback {
                    override fun onRequestSuccess(msg: String?, response: String?) {
                        // The "data" field is read as a string and parsed by Gson as a list of
                        // MessageInfo. If Gson returns null, an empty list is used, which then
                        // counts as no more data.
                        val jsonObject = JSONObject(response!!)
                        val data = jsonObject.optString("data")
                        val list = Gson().fromJson<MutableList<MessageInfo>?>(
                            data,
                            object : TypeToken<MutableList<MessageInfo>>() {}.type
                        )
                        setMessageList(list ?: arrayListOf())
                    }

                    // This runs after success or error alike, so the loading dialog and both
                    // refresh and load-more indicators are closed either way.
                    override fun onRequestFinish() {
                        hideLoading()
                        smartRefreshLayout.finishRefresh()
                        smartRefreshLayout.finishLoadMore()
                    }

                    override fun onRequestError(response: String?) {
                        // A failed load-more gives its page back, so the next pull asks for it again.
                        if (mPage > 1) mPage--
                    }
                })

        } else {
            // The handling matches the other tab's callback, apart from the endpoint called.
            onRequestAction(HttpUrls.PUSH_LIST_URL, getRequestBody(params),
                object : IRequestCallback {
                    override fun onRequestSuccess(msg: String?, response: String?) {
                        val jsonObject = JSONObject(response!!)
                        val data = jsonObject.optString("data")
                        val list = Gson().fromJson<MutableList<MessageInfo>?>(
                            data,
                            object : TypeToken<MutableList<MessageInfo>>() {}.type
                        )
                        setMessageList(list ?: arrayListOf())
                    }

                    override fun onRequestFinish() {
                        hideLoading()
                        smartRefreshLayout.finishRefresh()
                        smartRefreshLayout.finishLoadMore()
                    }

                    override fun onRequestError(response: String?) {
                        // A failed load-more gives its page back, so the next pull asks for it again.
                        if (mPage > 1) mPage--
                    }
                })
        }
    }
}
