package com.wt.car.merchants.ui.act.user

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.WebViewAct
import kotlinx.android.synthetic.main.act_help.*
import org.json.JSONObject

/**
 * 帮助中心：帮助列表，点击条目查看详情
 */
class HelpAct : ProAct() {

    var mAdapter: HelpAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_help
    }

    override fun initView() {
        title = "帮助中心"
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = HelpAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        mAdapter!!.setOnItemChildClickListener { _, itemView, position ->
            if (itemView.id == R.id.itemLayout) {
                onLoadHelpDetailsAction(mAdapter!!.data[position].optString("id"))
            }
        }
    }

    override fun initListener() {

    }

    override fun initData() {
        showLoading("")
        onLoadHelpListAction()
    }

    /**
     * 加载帮助列表
     */
    private fun onLoadHelpListAction() {
        val params = HashMap<String, String>()
        params["token"] = getToken()
        onRequestAction(HttpUrls.OTHER_HELP_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonArray = JSONObject(response).optJSONArray("data")
                val helpList = ArrayList<JSONObject>()
                if (jsonArray != null) {
                    for (i in 0 until jsonArray.length()) {
                        helpList.add(jsonArray.getJSONObject(i))
                    }
                }
                mAdapter!!.setData(helpList)
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * 加载帮助详情，以网页显示
     */
    private fun onLoadHelpDetailsAction(id: String) {
        showLoading("")
        val params = HashMap<String, String>()
        params["token"] = getToken()
        params["id"] = id
        onRequestAction(HttpUrls.OTHER_HELP_DETAILS_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonData = JSONObject(response).getJSONObject("data")
                val bundle = Bundle()
                bundle.putString("title", jsonData.optString("title"))
                bundle.putString("content", jsonData.optString("content"))
                onIntent(WebViewAct::class.java, bundle)
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    class HelpAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_help) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.setText(R.id.text_title, model.optString("title"))
        }
    }
}
