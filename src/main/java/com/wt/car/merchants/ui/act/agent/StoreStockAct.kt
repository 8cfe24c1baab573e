/*
 * Shows a paged list of stock records for one store, fetched from the agent store endpoint and
 * handed to StoreStockAdapter. onResume resets mPage to 1 and reloads, so the list is fetched
 * again whenever the screen returns to the front, including after the add screen opened from the
 * toolbar icon closes. Pull-to-refresh also restarts at page 1, while load-more asks for the next
 * page. Every response goes through setStockList, which replaces the adapter data on page 1 and
 * appends on later pages.
 */
package com.wt.car.merchants.ui.act.agent

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.AgentStockBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.agent.adapter.StoreStockAdapter
import kotlinx.android.synthetic.main.act_message.*
import org.json.JSONException
import org.json.JSONObject

class StoreStockAct : ProAct() {
    /**
     * Page number sent with each request; 1 makes the response replace the list, and any higher
     * value appends to it.
     */
    var mPage = 1
    var mAdapter: StoreStockAdapter? = null


    override fun getLayoutId(): Int {
        return R.layout.act_message
    }

    override fun initView() {
        setTitle("进销库存信息")
        setRightImagViewScaly()
        setRightImagViewDrawable(R.mipmap.stock_add)

        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun onResume() {
        super.onResume()
        showLoading("")
        mPage = 1
        onLoadStockListAction()
    }

    fun initRefreshLayout() {
        toolbarRightImg.setOnClickListener {
            // The add screen gets goods_id 0 and this screen's own shop_id; when it closes,
            // onResume reloads page 1.
            val intent = Intent(this@StoreStockAct, AddAgentStockAct::class.java)
            intent.putExtra("goods_id", 0)
            intent.putExtra("userType", 1)
            intent.putExtra("shop_id", getShopId())
            startActivity(intent)
        }

        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadStockListAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            // mPage is advanced before the request is sent; a failed load-more gives it back.
            mPage++
            onLoadStockListAction()
        }
    }

    fun getShopId(): Int {
        // Throws if the activity was started without extras; a missing shop_id key gives 0 from
        // Bundle.getInt.
        return intent.extras!!.getInt("shop_id")
    }

    private fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = StoreStockAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(
                parent: ViewGroup?,
                childView: View?,
                position: Int
            ) {
                when (childView!!.id) {

                }
            }
        })
    }

    /**
     * Runs on each successful response. Example: if page 2 returns 0 items, load-more is marked
     * finished, nothing is appended and the list stays visible; if page 1 returns 0 items, the
     * adapter is left empty and the list is hidden.
     */
    fun setStockList(stockList: List<AgentStockBean>) {
        if (stockList.isEmpty()) {
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
        }
        for (i in stockList.indices) {
            for (j in stockList[i].goods_list.indices) {
                // Stamps each goods entry's userType, the field StockAdapter forwards as the
                // userType extra when it opens AgentStockAct.
                stockList[i].goods_list[j].userType = 1

            }
        }
        // initRecyclerView must have run before the first response arrives, since mAdapter is
        // dereferenced with !!.
        if (mPage == 1) {
            mAdapter!!.data = stockList
        } else {
            mAdapter!!.addMoreData(stockList)
        }
        if (mAdapter!!.data.size == 0) {
            mAdapter!!.clear()
            recyclerView.visibility = View.GONE
        } else {
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun onLoadStockListAction() {
        val map = HashMap<String, String>()
        map["token"] = getToken()
        map["sub_type"] = "2"
        map["page"] = mPage.toString()
        onRequestAction(HttpUrls.AGENT_STORE_URL, getRequestBody(map), object : IRequestCallback {
            @Throws(JSONException::class)
            override fun onRequestSuccess(msg: String?, response: String?) {
                // optString gives the data field as raw JSON text. If Gson yields null for it, an
                // empty list stands in, so setStockList still updates paging and visibility.
                val jsonStr = JSONObject(response!!).optString("data")
                var stockList = Gson().fromJson<List<AgentStockBean?>>(
                    jsonStr,
                    object : TypeToken<List<AgentStockBean?>?>() {}.type
                )
                if (stockList == null) {
                    stockList = ArrayList()
                }
                setStockList(stockList as List<AgentStockBean>)
            }

            override fun onRequestFinish() {
                // Clears the loading dialog and stops both the refresh and the load-more
                // indicators, since this callback does not know which one started the request.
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
