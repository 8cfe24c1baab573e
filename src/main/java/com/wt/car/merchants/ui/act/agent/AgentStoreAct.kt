/*
 * Lists agent stock records page by page. While status is 0, each onResume resets to page 1 and
 * posts token, sub_type and page to the agent store endpoint. The response's "data" is parsed as a
 * list of AgentStockBean and replaces the adapter contents on page 1 or is appended on later
 * pages. Pull-to-refresh and load-more move mPage, and the toolbar image opens AddAgentStockAct.
 * Tapping a row's status area flips that row's flag locally.
 */
package com.wt.car.merchants.ui.act.agent

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.AgentStockBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.agent.adapter.AgentStoreAdapter

import kotlinx.android.synthetic.main.act_message.*

import org.json.JSONObject

class AgentStoreAct : ProAct() {

    var mAdapter: AgentStoreAdapter? = null
    /**
     * 1-based page sent as "page"; page 1 replaces the list and any higher page appends to it.
     */
    var mPage = 1
    override fun getLayoutId(): Int {
        return R.layout.act_message
    }

    override fun initData() {

    }

    override fun initView() {
        setTitle("进销库存信息")
        setRightImagViewScaly()
        setRightImagViewDrawable(R.mipmap.stock_add)
        initRefreshLayout()
        initRecyclerView()
    }

    /**
     * onResume reloads only while this is 0; the add button sets it to 0 before leaving, so
     * returning from AddAgentStockAct reloads.
     */
    var status = 0
    override fun onResume() {
        super.onResume()
        if (status == 0) {
            showLoading("")
            mPage = 1
            onLoadStockListAction()
        }
    }

    override fun initListener() {

    }

    fun initRefreshLayout() {

        toolbarRightImg.setOnClickListener {
            status = 0
            val intent = Intent(this, AddAgentStockAct::class.java)
            // Passes goods_id 0 and none of the shop or name extras that the detail screen sends.
            intent.putExtra("goods_id", 0)
            startActivity(intent)
        }

        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadStockListAction()
        }

        smartRefreshLayout.setOnLoadMoreListener {
            // Advanced before the request; onRequestError lowers it again on failure.
            mPage++
            onLoadStockListAction()
        }
    }

    private fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = AgentStoreAdapter(recyclerView)
        recyclerView.adapter = mAdapter

        mAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val item: AgentStockBean = mAdapter!!.getData()[position]
            when (childView.id) {
                R.id.relative_status -> {
                    // toggle the row's status flag and redraw only that row
                    if (item.status == 1) item.status = 0
                    else item.status = 1
                    // The payload is passed to the adapter for just this row; no request is made,
                    // so the flip exists only in the loaded list.
                    mAdapter!!.notifyItemChanged(position, "notify")
                }
            }
        }
    }

    fun setStockList(list: List<AgentStockBean>) {
        if (list.isEmpty()) {
            // An empty page stops further load-more.
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
        }
        if (mPage == 1) {
            mAdapter!!.setData(list)
        } else {
            mAdapter!!.addMoreData(list)
        }
        // Checks the whole adapter, so the list is hidden only when nothing at all has loaded.
        if (mAdapter!!.getData().isEmpty()) {
            mAdapter!!.clear()
            recyclerView.visibility = View.GONE
        } else {
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun onLoadStockListAction() {
        val params: MutableMap<String, Any?> = HashMap()
        params["token"] = token
        params["sub_type"] = "2"
        params["page"] = mPage.toString()

        onRequestAction(
            HttpUrls.AGENT_STORE_URL, getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    // If data is absent, optString yields empty text, which Gson parses to null,
                    // so the fallback empty list is used.
                    val data = JSONObject(response!!).optString("data")
                    var list = Gson().fromJson<List<AgentStockBean>>(
                        data, object :
                            TypeToken<List<AgentStockBean>?>() {}.type
                    ) ?: ArrayList<AgentStockBean>()
                    setStockList(list)
                }

                override fun onRequestError(response: String?) {
                    // A failed load-more gives its page back, so the next pull asks for it again.
                    if (mPage > 1) mPage--
                }

                override fun onRequestFinish() {
                    hideLoading()
                    // Ends both the refresh and the load-more animation after success or error,
                    // since either one may have started the request.
                    smartRefreshLayout.finishRefresh()
                    smartRefreshLayout.finishLoadMore()
                }
            })
    }
}
