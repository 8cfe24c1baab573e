/*
 * Lists the agent's stores in pages of 20 with pull-to-refresh and load-more, and shows summary
 * counts from the same response. The page field is the shared state: onResume and refresh set it
 * to 1, load-more raises it, a failed load-more lowers it, and setShopList reads it to decide
 * whether to replace or append adapter data. Tapping an item's itemLayout opens ShopDetailAct with
 * that store's id, and the toolbar's right text opens AddShopAct.
 */
package com.wt.car.merchants.ui.act.agent

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.ShopBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.agent.adapter.ShopListAdapter

import org.json.JSONObject

class ShopListAct : ProAct() {

    /**
     * A 1-based page index sent as "page"; its value when a response arrives decides whether the
     * list is replaced or extended.
     */
    var page = 1
    /**
     * Created in initRecyclerView; setShopList and the click listener dereference it with !!, so
     * it must exist before any list response is handled.
     */
    var mAdapter : ShopListAdapter ?= null

    override fun initView() {
        setTitle("商家账号")
        setRightTextColor(Color.parseColor("#EB0816"))
        setRightTextView("新增")

        initRefreshLayout()
        initRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Reset to page 1 so setShopList replaces the list instead of appending; this also
        // refreshes it after a store is deleted in ShopDetailAct.
        page = 1
        loadShopListAction()
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {
            onIntent(AddShopAct::class.java)
        }
    }

    override fun initData() {
    }

    override fun getLayoutId(): Int {
        return R.layout.ui_shop_list
    }

    //初始化SmartRefreshLayout
    fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            page = 1
            loadShopListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // Incremented before the request so setShopList sees a page above 1 and appends.
            page++
            loadShopListAction()
        }
    }

    fun loadShopListAction() {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        params["sub_type"] = 2.toString()
        // Page size: with 20 per page, the first load-more (page 2) asks for items 21 to 40.
        params["num"] = 20.toString()
        params["page"] = page.toString()

        onRequestAction(HttpUrls.SHOP_LIST_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val jsonObject = JSONObject(response!!).optJSONObject("data")!!

                val infoObject = jsonObject.optJSONObject("info")!!

                val cr_num = infoObject.optString("cr_num")
                val use_num = infoObject.optString("use_num")
                val close_num = infoObject.optString("close_num")
                findViewById<MediumTextView>(R.id.text_cr_num).text = cr_num
                findViewById<MediumTextView>(R.id.text_use_num).text = use_num
                // Compared as text, so only the exact string "0" hides the row; any other value
                // shows it with that count and the suffix label.
                if (close_num == "0") {
                    findViewById<LinearLayout>(R.id.linear_zhu).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.linear_zhu).visibility = View.VISIBLE
                    findViewById<MediumTextView>(R.id.text_zhu_num).text = close_num
                    findViewById<MediumTextView>(R.id.text1).text = " 个商家，"
                }

                // The "list" array is parsed from its string form; if Gson yields null, an empty
                // list is used, and setShopList treats that as no more data.
                val shopList =
                    Gson().fromJson<List<ShopBean>>(jsonObject.optString("list"), object : TypeToken<List<ShopBean?>?>() {}.type)

                setShopList(shopList ?: ArrayList())
            }

            override fun onRequestFinish() {
                hideLoading()
                // Both indicators are stopped because this callback cannot tell whether a refresh
                // or a load-more started the request.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            override fun onRequestError(response: String?) {
                // A failed load-more gives its page back, so the next pull asks for it again.
                if (page > 1) page--
            }
        })
    }

    fun setShopList(shopList: List<ShopBean>) {
        // An empty page marks load-more as finished even on page 1, for example when the account
        // has no stores.
        if (shopList.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        //判断上拉下拉
        if (page == 1) {    //下拉刷新或第一次调用
            mAdapter!!.setData(shopList)
        } else {    //上拉加载
            mAdapter!!.addMoreData(shopList)
        }
    }

    fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ShopListAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Only clicks on the itemLayout child are handled; position indexes the adapter's current
        // data, which holds every page loaded so far.
        mAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val shop = mAdapter!!.data[position] as ShopBean
            when (childView.id) {
                R.id.itemLayout -> {
                    val bundle = Bundle()
                    // ShopDetailAct reads this key through its storeId property.
                    bundle.putInt("storeId", shop.id)
                    onIntentForResult(ShopDetailAct::class.java, bundle, 8888)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only defers to the base class; the list is refreshed by onResume instead.
        super.onActivityResult(requestCode, resultCode, data)
    }

}
