/*
 * Shows the user's paged message notifications and opens MessageDetailsAct for the tapped message.
 * It uses the same paging scheme as the record lists: refresh resets mPage to 1, load-more
 * increments it, and each reply's "data" array is parsed with Gson into MessageInfo items.
 * setMessageList replaces or appends rows, then hides the list when the adapter holds no data at
 * all. Taps are registered on R.id.itemLayout inside the adapter. They are resolved in
 * initRecyclerView by adapter position into the message id sent as "msgId".
 */
package com.wt.car.merchants.ui.act.message

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.MessageInfo
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.act_message.*

import org.json.JSONObject

class MessageAct : ProAct() {

    var mAdapter: MessageAdapter? = null
    /**
     * One-based page number; while it is 1 a reply replaces the list rather than extending it.
     */
    var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.act_message
    }

    override fun initListener() {

    }

    override fun initView() {
        title = "消息通知"
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        // Resets the page so the first load replaces whatever the adapter holds.
        mPage = 1
        onLoadMessageListAction()
    }

    fun initRefreshLayout() {
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadMessageListAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            mPage++
            onLoadMessageListAction()
        }
    }

    private fun initRecyclerView() {
        // Dimension values come in pixels as floats and are cut to whole pixels.
        val px20 = resources.getDimension(R.dimen.qb_px_20).toInt()
        val px30 = resources.getDimension(R.dimen.qb_px_30).toInt()
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(px20, px20, px30, px30))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = MessageAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { _, itemView, position ->
            val model = mAdapter!!.data[position]
            // Only the row layout opens details; clicks on other child ids are ignored.
            if (itemView.id == R.id.itemLayout) {
                val bundle = Bundle()
                bundle.putInt("msgId", model.id)
                onIntent(MessageDetailsAct::class.java, bundle)
            }
        }
    }

    /**
     * 设置消息列表数据
     * @param msgList 消息列表数据
     */
    fun setMessageList(msgList: List<MessageInfo>) {
        // An empty reply ends load-more even on page 1, so an empty inbox also disables it.
        if (msgList.size == 0) {
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
        }
        if (mPage == 1) {
            mAdapter!!.setData(msgList)
        } else {
            mAdapter!!.addMoreData(msgList)
        }
        // The check runs on the merged adapter data, not on the reply. An empty later page keeps
        // the earlier rows visible, and only an empty first page hides the list.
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
        params["token"] = token
        // No user id is sent, unlike the record request, so the request identifies the user by
        // token alone.
        params["page"] = mPage.toString()
        onRequestAction(HttpUrls.OTHER_MESSAGE_LIST_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestError(response: String) {
                // A failed load-more gives its page back, so the next pull asks for it again.
                if (mPage > 1) mPage--
            }

            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                // A missing "data" key gives an empty string, for which Gson returns null, so the
                // list falls back to empty.
                val msgList: List<MessageInfo> = Gson().fromJson(
                    json.optString("data"),
                    object : TypeToken<List<MessageInfo>>() {}.type
                ) ?: ArrayList()
                setMessageList(msgList)
            }

            // Closes the loading dialog and both refresh animations, whichever gesture started the
            // request.
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }
        })
    }

    class MessageAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<MessageInfo>(recyclerView, R.layout.item_message) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Registering the row as a child click target is what routes row taps to the listener
            // set in initRecyclerView.
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: MessageInfo) {
            helper.setText(R.id.text_time, model.create_time)
            helper.setText(R.id.text_title, model.title)
            helper.setText(R.id.text_content, model.content)
        }

    }

}
