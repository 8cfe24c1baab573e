/*
 * Shows a paged, pull-to-refresh list of push messages. A toolbar action opens ReleasePushAct, and
 * tapping a row opens MessageDetailsAct. initView sets up the toolbar, refresh layout and list,
 * then initData loads page 1. The first load, refresh and load-more all share mPage and
 * onLoadMessageListAction: the page is set before each request, and setMessageList reads it
 * afterwards to decide whether to replace or append the rows.
 */
package com.wt.car.merchants.ui.act.agent

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.MessageInfo
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.message.MessageDetailsAct
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.act_message.*
import org.json.JSONObject

class AgentPushMessageAct : ProAct() {
    /**
     * Binds each MessageInfo to an item_message row. Only itemLayout is registered for child
     * clicks, which is the one id the listener in initRecyclerView handles.
     */
    class MessageAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<MessageInfo>(recyclerView, R.layout.item_message) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: MessageInfo) {
            helper.setText(R.id.timeTextView, model.create_time)
            helper.setText(R.id.itemTitleTextView, model.title)
            helper.setText(R.id.subTitleTextView, model.content)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_message
    }

    var mAdapter: MessageAdapter? = null
    /**
     * Page number of the latest request; 1 means the reply replaces the list instead of extending
     * it.
     */
    var mPage = 1
    override fun initView() {
        setTitle("推送消息")
        setRightTextColor(Color.parseColor("#EB0816"))
        setRightTextView("新增推送")
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        // Resetting to 1 makes setMessageList replace any rows already shown.
        mPage = 1
        onLoadMessageListAction()
    }

    override fun initListener() {}

    fun initRefreshLayout() {
        // The right toolbar text, labelled by initView, opens the screen for releasing a new push.
        toolbarRightText.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onIntent(ReleasePushAct::class.java)
            }
        })
        smartRefreshLayout.setOnRefreshListener {
            // A refresh starts again from the first page, so its reply replaces the current rows.
            mPage = 1
            onLoadMessageListAction()
        }
        // Each load-more asks for the page after the last one loaded.
        smartRefreshLayout.setOnLoadMoreListener {
            mPage++
            onLoadMessageListAction()
        }
    }

    private fun initRecyclerView() {
        val space = resources.getDimension(R.dimen.qb_px_20).toInt()
        val marginTB = resources.getDimension(R.dimen.qb_px_30).toInt()
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(space, space, marginTB, marginTB))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = MessageAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // The tapped row's item supplies the id that MessageDetailsAct receives in the bundle as
        // msgId.
        mAdapter!!.setOnItemChildClickListener(BGAOnItemChildClickListener { _, childView, position ->
            val info = mAdapter!!.data[position]
            when (childView.id) {
                R.id.itemLayout -> {
                    val bundle = Bundle()
                    bundle.putInt("msgId", info.id)
                    onIntent(MessageDetailsAct::class.java, bundle)
                }
            }
        })
    }

    fun setMessageList(list: List<MessageInfo>) {
        // An empty page is taken as the end of the list and stops further load-more, even when it
        // is the reply to a refresh.
        if (list.isEmpty()) {
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
        }
        // Page 1 replaces the rows and any later page appends them. For example, after two
        // load-mores mPage is 3, so page 3's items are added to the end.
        if (mPage == 1) {
            mAdapter!!.setData(list)
        } else {
            mAdapter!!.addMoreData(list)
        }
        // The list is hidden only when no rows are left at all, for example when page 1 comes back
        // empty.
        if (mAdapter!!.data.size == 0) {
            mAdapter!!.clear()
            recyclerView.visibility = View.GONE
        } else {
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun onLoadMessageListAction() {
        val params = HashMap<String, String?>()
        params["token"] = token
        params["sub_type"] = "2"
        params["page"] = mPage.toString() + ""
        onRequestAction(HttpUrls.PUSH_LIST_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                // Only the data field is parsed. A null result from Gson becomes an empty list, so
                // setMessageList still runs and can mark the end.
                val dataArray = JSONObject(response!!).optString("data")
                var list: List<MessageInfo>? = Gson().fromJson<List<MessageInfo>>(dataArray,
                        object : TypeToken<List<MessageInfo?>?>() {}.type)
                if (list == null) {
                    list = ArrayList()
                }
                setMessageList(list)
            }

            override fun onRequestError(response: String?) {
                // A failed load-more gives its page back, so the next pull asks for it again.
                if (mPage > 1) mPage--
            }
            // Stops the spinners for both refresh and load-more, because this callback cannot tell
            // which one started the request.
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }
        })
    }
}
