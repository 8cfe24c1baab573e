/*
 * Shows a paged list of one customer's score records, either recharge records or usage records,
 * chosen by the "type" extra of the launching intent. Each request reads the intent's "customerId"
 * and "type" extras and sends them with the token and the current mPage. Pull-to-refresh resets
 * mPage to 1, and load-more advances it. The "data" array of the JSON reply is parsed with Gson
 * into RecordInfo items and passed to setRecordList. The adapter gets the same type, so each row's
 * label matches the list being shown.
 */
package com.wt.car.merchants.ui.act.customer

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.act_customer_use_record.*

import org.json.JSONObject

/**
 * 客户的使用记录 / 充值记录
 */
class CustomerUseRecordAct : ProAct() {

    /**
     * Created in initRecyclerView; setRecordList dereferences it with !!, so rows must not arrive
     * before the list is set up.
     */
    var mAdapter: RecordAdapter? = null

    /**
     * One-based page sent to the server; while it is 1 a reply replaces the list, and above 1 the
     * reply is appended.
     */
    var mPage = 1

    override fun initView() {
        // Type 1 gives the recharge title; any other value, including 0 from missing extras, gives
        // the usage title.
        if (getLoadType() == 1) {
            title = "充值记录"
        } else {
            title = "使用记录"
        }
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        loadRecordListAction()
    }

    fun initRefreshLayout() {
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadRecordListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page moves forward before the request is sent, so a failed request has to step
            // it back.
            mPage++
            loadRecordListAction()
        }
    }

    fun initRecyclerView() {
        val px10 = AppManager.dp2px(10f)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(0, 0, px10, px10))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = RecordAdapter(recyclerView)
        // The adapter defaults to type 1, so without this copy a usage list would show recharge
        // labels.
        mAdapter!!.type = getLoadType()
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
    }

    /**
     * 获取跳转此页面要用到的参数数据
     */
    fun getCustomerId(): Int {
        // Missing extras give 0 rather than a null crash.
        val bundle = intent.extras ?: return 0
        return bundle.getInt("customerId", 0)
    }

    /**
     * 获取跳转此页面要用到的参数数据
     * 0：使用记录
     * 1：充值记录
     */
    fun getLoadType(): Int {
        val bundle = intent.extras ?: return 0
        return bundle.getInt("type", 0)
    }

    /**
     * 设置列表数据
     */
    fun setRecordList(list: List<RecordInfo>) {
        // An empty reply marks no more data on any page, page 1 included. For example, if page 3
        // returns [], further load-more is stopped until a refresh.
        if (list.size == 0) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
        if (mPage == 1) {
            mAdapter!!.setData(list)
        } else {
            mAdapter!!.addMoreData(list)
        }
    }

    /**
     * 获取使用记录 / 充值记录
     */
    fun loadRecordListAction() {
        val params = HashMap<String, String>()
        params["token"] = token
        // The customer id is sent under the key "user_id".
        params["user_id"] = getCustomerId().toString()
        params["page"] = mPage.toString()
        params["type"] = getLoadType().toString()
        onRequestAction(HttpUrls.CUSTOMER_USE_RECORD_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestError(response: String) {
                // A failed load-more gives its page back, so the next pull asks for it again.
                if (mPage > 1) mPage--
            }

            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                val responseData = json.optString("data")
                // When "data" is missing, optString gives an empty string and Gson returns null
                // for it, so the fallback supplies an empty list.
                val recordList: List<RecordInfo> = Gson().fromJson(
                    responseData,
                    object : TypeToken<List<RecordInfo>>() {}.type
                ) ?: ArrayList()
                setRecordList(recordList)
            }

            // Ends the loading dialog and both refresh states together, because the request does
            // not record whether a refresh or a load-more started it.
            override fun onRequestFinish() {
                hideLoading()
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.act_customer_use_record
    }

    override fun initListener() {

    }

    class RecordAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<RecordInfo>(recyclerView, R.layout.item_customer_use_record) {

        /**
         * 0：使用记录
         * 1：充值记录
         */
        var type: Int = 1

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: RecordInfo) {
            helper.setText(R.id.text_name, model.name)
            helper.setText(R.id.text_record_time, model.create_time)
            helper.setText(R.id.text_record_score, model.num.toString())
            helper.setText(R.id.text_operation_name, "操作员：${model.username}")
            // Type 1 labels the score as recharged, and every other type labels it as used.
            if (type == 1) {
                helper.setText(R.id.text_record_desc, "充值分数：")
            } else {
                helper.setText(R.id.text_record_desc, "使用分数：")
            }
        }

    }

    /**
     * Gson fills these fields by matching JSON keys to property names. Keys absent from the reply
     * keep their empty-string defaults.
     */
    class RecordInfo {
        var name = ""
        var create_time = ""
        var num = ""
        var username = ""
    }

}
