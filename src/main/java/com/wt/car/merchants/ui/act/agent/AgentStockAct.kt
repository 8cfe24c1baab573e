/*
 * Shows stock detail and records for one goods item, using goods_id, shop_id, shop_name and
 * userType read from the launching Intent. Each onResume resets to page 1 and posts to the agent
 * store detail endpoint. A successful response fills the header views with the goods name and its
 * in, out and current counts, then replaces the adapter contents on page 1 or appends to them on
 * later pages. Pull-to-refresh and load-more move mPage. The edit icon opens ChangeStockDialog,
 * and a confirmed value goes through the num field to upLoadNum, which reloads from page 1.
 */
package com.wt.car.merchants.ui.act.agent

import android.content.Intent
import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.weight.font.MediumTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.MessageInfo
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.agent.adapter.StockDetailAdapter
import com.wt.car.merchants.utils.dialog.ChangeStockDialog

import kotlinx.android.synthetic.main.ui_stock_detail.*

import org.json.JSONObject

class AgentStockAct : ProAct() {

    /**
     * Assigned in initRecyclerView; every mAdapter!! below assumes initView has run before any
     * load result arrives.
     */
    var mAdapter: StockDetailAdapter? = null
    /**
     * 1-based page number sent as "page"; page 1 replaces the list and any higher page appends to
     * it.
     */
    var mPage = 1
    override fun getLayoutId(): Int {
        return R.layout.ui_stock_detail
    }

    override fun initView() {
        setTitle("详情")
        setRightTextColor(Color.parseColor("#EB0816"))
        setRightTextView("新增记录")
        initRefreshLayout()
        initRecyclerView()
    }

    var goods_id = 0
    var shop_name = ""
    var shop_id = 0
    var userType = 0
    var position = 0
    override fun initData() {
        goods_id = intent.getIntExtra("goods_id", 0)
        // The string template turns a missing extra into the text "null", so shop_name is never a
        // Kotlin null.
        shop_name = "${intent.getStringExtra("shop_name")}"
        shop_id = intent.getIntExtra("shop_id", 0)
        userType = intent.getIntExtra("userType", 0)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes records added in AddAgentStockAct show up when the user
        // returns.
        showLoading("")
        mPage = 1
        onLoadStockListAction()
    }

    override fun initListener() {

    }

    fun initRefreshLayout() {

        toolbarRightText.setOnClickListener {
            val intent = Intent(this, AddAgentStockAct::class.java)
            intent.putExtra("goods_id", goods_id)
            intent.putExtra("shop_id", shop_id)
            intent.putExtra("shop_name", shop_name)
            intent.putExtra("userType", userType)
            // goods_name stays empty until a detail load has succeeded, because only
            // onRequestSuccess sets it.
            intent.putExtra("goods_name", goods_name)
            startActivity(intent)
        }

        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadStockListAction()
        }

        smartRefreshLayout.setOnLoadMoreListener {
            // The page is advanced before the request, and onRequestError lowers it again if the
            // request fails.
            mPage++
            onLoadStockListAction()
        }
    }

    private fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = StockDetailAdapter(recyclerView)
        recyclerView.adapter = mAdapter

        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val item: MessageInfo = mAdapter!!.getData()[position]
            when (childView.id) {
                R.id.image_edit -> {
                    // The lambda parameter shadows the field, so the tapped index is stored
                    // through this.
                    this.position = position
                    val dialog =
                        ChangeStockDialog(context, object : ChangeStockDialog.OnClick {
                            override fun click(view: View?, data: String) {
                                when (view!!.id) {
                                    R.id.tv_confirm -> {
                                        // num is written first because upLoadNum reads the field
                                        // rather than taking the value as an argument; item is the
                                        // row captured at tap time, so its id is the one sent.
                                        num = data
                                        upLoadNum(item.getId())
                                    }
                                }
                            }

                        })
                    dialog.show()
                    // Prefills the dialog with the row's current num after it is shown.
                    dialog.setNum("${item.num}")
                }
            }
        }
    }

    fun setStockList(list: List<MessageInfo>) {
        if (list.isEmpty()) {
            // An empty page marks the end; for example, if page 3 returns [], load-more stops and
            // nothing is appended.
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
        }
        if (mPage == 1) {
            mAdapter!!.setData(list)
        } else {
            mAdapter!!.addMoreData(list)
        }
        // Counts the whole adapter, so the list is hidden only when page 1 brought nothing.
        if (mAdapter!!.getData().isEmpty()) {
            mAdapter!!.clear()
            recyclerView.visibility = View.GONE
        } else {
            recyclerView.visibility = View.VISIBLE
        }
    }

    var num = ""
    var goods_name = ""
    private fun onLoadStockListAction() {
        val params: MutableMap<String, Any?> = HashMap()
        params["token"] = token
        params["sub_type"] = "2"
        params["goods_id"] = goods_id.toString()
        params["page"] = mPage.toString()

        onRequestAction(
            HttpUrls.AGENT_STORE_DETAIL_URL, getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    // A response without a data object or a goods_info object throws at these !!
                    // calls.
                    val data = JSONObject(response!!).optJSONObject("data")!!
                    val goods_info = data.optJSONObject("goods_info")!!
                    val name = goods_info.optString("name")
                    val in_num = goods_info.optString("in_num")
                    val out_num = goods_info.optString("out_num")
                    // This local num shadows the field, so the header count never changes the
                    // value that upLoadNum sends.
                    val num = goods_info.optString("num")
                    findViewById<MediumTextView>(R.id.text_name).setText(name)
                    findViewById<MediumTextView>(R.id.text_jin).setText(in_num)
                    findViewById<MediumTextView>(R.id.text_sales).setText(out_num)
                    findViewById<MediumTextView>(R.id.text_num).setText(num)
                    goods_name = name
                    // A missing or JSON-null list makes Gson return null, so it falls back to an
                    // empty list and setStockList still runs.
                    var list = Gson().fromJson<List<MessageInfo>>(
                        data.optString("list"), object :
                            TypeToken<List<MessageInfo>?>() {}.type
                    )?: ArrayList<MessageInfo>()
                    setStockList(list)
                }

                override fun onRequestError(response: String?) {
                    // A failed load-more gives its page back, so the next pull asks for it again.
                    if (mPage > 1) mPage--
                }

                override fun onRequestFinish() {
                    hideLoading()
                    // Runs after success or error and ends both the refresh and the load-more
                    // animation, whichever one started the request.
                    smartRefreshLayout.finishRefresh()
                    smartRefreshLayout.finishLoadMore()
                }
            })
    }

    /**
     * Saves the num field for record id. On success the list is reloaded from page 1, as a
     * refresh does, so no page is appended twice.
     */
    fun upLoadNum(id: Int) {
        val params: MutableMap<String, Any?> = HashMap()
        params["token"] = token
        params["sub_type"] = "2"
        params["id"] = id.toString()
        // The dialog's text is sent unchanged as the new count.
        params["num"] = num
        onRequestAction(
            HttpUrls.AGENT_STORE_NUM_URL, getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    mPage = 1
                    onLoadStockListAction()
                }

                override fun onRequestError(response: String?) {}

                override fun onRequestFinish() {
                    hideLoading()
                    smartRefreshLayout.finishRefresh()
                    smartRefreshLayout.finishLoadMore()
                }
            })
    }
}
