/*
 * Shows a paged list of stores with pull-to-refresh and load-more, plus a toolbar toggle that
 * switches the bottom button between adding a store and deleting the selected ones. initView sets
 * up the toolbar, the refresh layout and the RecyclerView, and initData then fetches the first
 * page. Every fetch goes through loadStoreListAction, which sends mPage and passes the parsed list
 * to setStoreList to either replace or append. mPage is shared state: a refresh, a 9999 result
 * from a child screen, and a successful delete set it to 1, load-more raises it, and a failed
 * fetch past page 1 lowers it again. The adapter's isDel flag and each bean's isSelect decide what
 * the bottom button does.
 */
package com.wt.car.merchants.ui.act.store

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.bean.StoreBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.adapter.store.StoreAdapter
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject

class StoreManageAct : ProAct() {
    /**
     * Page number sent to the server. A value of 1 makes the next result replace the list instead
     * of being appended.
     */
    var mPage = 1
    /**
     * Created in initRecyclerView, which initView calls. The listeners and request callbacks use
     * !!, so they rely on it existing before any click or response.
     */
    var mAdapter: StoreAdapter? = null
    override fun getLayoutId(): Int {
        return R.layout.act_store_manage
    }

    override fun initView() {
        title = "门店管理"
        setRightTextView("删除")
        setRightTextColor(Color.parseColor("#3B3838"))
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {
            // The toggle is keyed on the visible toolbar text. Leaving delete mode also clears
            // every selection, so a later delete cannot pick up stale checks.
            if ("删除" == toolbarRightText.text.toString()) {
                setRightTextView("取消")
                findViewById<RegularTextView>(R.id.btn_add).text = "删除门店"
                mAdapter!!.isDel = true
            } else {
                setRightTextView("删除")
                findViewById<RegularTextView>(R.id.btn_add).text = "新增门店"
                mAdapter!!.isDel = false
                for (bean in mAdapter!!.data) {
                    bean.isSelect = false
                }
            }
            // A full rebind, so every row redraws for the new mode.
            mAdapter!!.notifyDataSetChanged()
        }
        findViewById<RegularTextView>(R.id.btn_add).setOnClickListener {
            if (mAdapter!!.isDel) {
                // Builds a comma-joined id list. For example, selected ids 3 and 7 give "3,7,",
                // and trimming the last character leaves "3,7". If nothing is selected the string
                // stays empty, and delStoreAction shows a toast instead of calling the server.
                var ids = ""
                for (bean in mAdapter!!.data) {
                    if (bean.isSelect) {
                        ids += bean.id.toString() + ","
                    }
                }
                if (ids.isNotEmpty()) {
                    ids = ids.substring(0, ids.length - 1)
                }
                delStoreAction(ids)
            } else {
                // Request code 8888 pairs with onActivityResult, which reloads the list when
                // result 9999 comes back.
                onIntentForResult(StoreAddAct::class.java, null, 8888)
            }
        }
    }

    override fun initData() {
        showLoading("")
        loadStoreListAction()
    }

    /**
     * 初始化下拉刷新
     */
    fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // A refresh restarts at page 1 so that setStoreList replaces the data.
            mPage = 1
            loadStoreListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // Raised before the request is sent. onRequestError lowers it again if the fetch
            // fails.
            mPage++
            loadStoreListAction()
        }
    }

    /**
     * 初始化RecyclerView
     */
    fun initRecyclerView() {
        val dp15 = AppManager.dp2px(15f)
        val dp13 = AppManager.dp2px(13.5f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(LinearSpacingItemDecoration(dp15, dp15, dp13, dp13))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = StoreAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        mAdapter!!.isDel = false
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter;
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator();
        // Tapping a row opens the details screen for that store's id. Tapping the choose image
        // flips that store's selection and rebinds only its row.
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val bean = mAdapter!!.data[position]
            if (childView.id == R.id.itemLayout) {
                val bundle = Bundle()
                bundle.putInt("storeId", bean.id)
                onIntentForResult(StoreDetailsAct::class.java, bundle, 8888)
            } else if (childView.id == R.id.chooseImg) {
                bean.isSelect = !bean.isSelect
                mAdapter!!.notifyItemChanged(position, "upload-item")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reload from the first page when an add/detail screen reports a change
        if (requestCode == 8888 && resultCode == 9999) {
            mPage = 1
            loadStoreListAction()
        }
    }

    /**
     * 设置列表数据
     */
    fun setStoreList(storeList: List<StoreBean>) {
        // An empty page tells the refresh layout that there is nothing more to load.
        if (storeList.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        // Page 1 replaces the adapter data, and later pages are appended to it.
        if (mPage == 1) {
            mAdapter!!.setData(storeList)
        } else {
            mAdapter!!.addMoreData(storeList)
        }
    }

    fun loadStoreListAction() {
        val params = HashMap<String, String>()
        params["token"] = getToken()
        params["page"] = mPage.toString()

        onRequestAction(HttpUrls.STORE_LIST_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestError(response: String) {
                // A failed load-more gives its page back, so the next pull asks for it again.
                if (mPage > 1) mPage--
            }

            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                val storeListStr = jsonObject.optString("data")
                // The "data" field is parsed as a list of StoreBean. If the field is missing,
                // optString yields an empty string, which Gson turns into null. The fallback below
                // then passes an empty list, which setStoreList treats as the end of the data.
                var dataStoreList: MutableList<StoreBean>? = Gson().fromJson(storeListStr, object : TypeToken<MutableList<StoreBean>>() {}.type)
                if (dataStoreList == null) {
                    dataStoreList = mutableListOf<StoreBean>()
                }
                setStoreList(dataStoreList)
            }

            // Hides the loading dialog and stops both the refresh and load-more indicators,
            // whichever one started the request.
            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

        })
    }

    fun delStoreAction(ids: String) {
        if (ids.isEmpty()) {
            showToast("请选择您要删除的门店")
            return
        }
        val params = HashMap<String, String>()
        params["token"] = getToken()
        params["id"] = ids
        onRequestAction(HttpUrls.STORE_DEL_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestError(response: String) {
            }

            // Leaves delete mode the same way the toolbar cancel does, then reloads from page 1 so
            // the deleted stores drop out of the list.
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                setRightTextView("删除")
                findViewById<RegularTextView>(R.id.btn_add).text = "新增门店"
                mAdapter!!.isDel = false
                for (bean in mAdapter!!.data) {
                    bean.isSelect = false
                }
                mAdapter!!.notifyDataSetChanged()
                mPage = 1
                loadStoreListAction()
            }

            override fun onRequestFinish() {
            }

        })
    }

}
