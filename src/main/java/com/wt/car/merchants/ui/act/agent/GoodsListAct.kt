/*
 * Shows a paged list of goods, 20 per page. It reloads from page 1 on every resume and on
 * pull-to-refresh, and appends the next page on load-more. The shared page field decides both
 * which page the request asks for and whether the result replaces or extends the adapter data.
 * Type 1 from the launching intent turns on editing: a "发布商品" toolbar action and item taps both
 * open ReleaseGoodsAct. Any other type opens GoodsDetailAct on tap. Both paths hand over id and
 * type in a Bundle.
 */
package com.wt.car.merchants.ui.act.agent

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.ShopBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.agent.adapter.GoodsListAdapter
import org.json.JSONObject

class GoodsListAct : ProAct() {

    override fun getLayoutId(): Int = R.layout.ui_shop_list

    override fun initView() {
        setTitle("商品信息")
        // Hides the linear_top section of this layout.
        findViewById<LinearLayout>(R.id.linear_top).visibility = View.GONE
        // Bundle.getInt returns 0 for a missing "type", so only an explicit 1 shows the publish
        // action.
        if (getType() == 1) {
            setRightTextColor(Color.parseColor("#EB0816"))
            setRightTextView("发布商品");
        }

        initRefreshLayout()
        initRecyclerView()

    }

    override fun onResume() {
        super.onResume()
        // Resetting to 1 makes the response replace the list rather than append to what was loaded
        // before leaving.
        page = 1
        loadGoodsListAction()
    }

    override fun initData() {
    }

    override fun initListener() {

        // The listener is attached whatever the type, but the right text is only set when type is
        // 1.
        toolbarRightText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                //发布商品
                val bundle = Bundle()
                // id 0 is passed for a new item, while an item tap passes goods.id.
                bundle.putInt("id", 0)
                bundle.putInt("type", getType());
                onIntentForResult(ReleaseGoodsAct::class.java, bundle, 8888)
            }
        })
    }


    fun getType(): Int {
        return intent.extras!!.getInt("type")
    }

    /**
     * 初始化刷新
     */
    fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).run {
            setOnRefreshListener {
                page = 1
                loadGoodsListAction()
            }

            setOnLoadMoreListener {
                // The page is advanced before the request is sent, so loadGoodsListAction always
                // sends the page being fetched.
                page++
                loadGoodsListAction()
            }
        }
    }

    /**
     * A 1-based page index. It is read by loadGoodsListAction and setGoodsList, and changed by
     * resume, refresh, load-more and errors.
     */
    var page = 1

    /**
     * 商品列表数据
     */
    fun loadGoodsListAction() {
        val map = HashMap<String, String>()
        map.put("token", getToken())
        map.put("sub_type", "2")
        // Asks for 20 items per page.
        map.put("num", "20")
        map.put("page", page.toString())


        onRequestAction(
            HttpUrls.GOODS_LIST_URL,
            getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {

                    // A missing "data" key yields "", which Gson turns into null. The ?: then
                    // turns that null into an empty list.
                    val json = JSONObject(response!!).optString("data")
                    val goodsList: List<ShopBean> =
                        Gson().fromJson<List<ShopBean>>(json, object : TypeToken<List<ShopBean>>() {}.type) ?: ArrayList()
                    setGoodsList(goodsList)
                }

                // Both refresh and load-more are finished here, because the callback does not
                // track which gesture started the request.
                override fun onRequestFinish() {
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                }

                override fun onRequestError(response: String?) {
                    // A failed load-more gives its page back, so the next pull asks for it again.
                    if (page > 1) page--
                }
            })
    }

    /**
     * 商品数据
     */
    fun setGoodsList(goodsList: List<ShopBean>) {
        // An empty page disables further load-more. For example, if page 3 returns nothing, the
        // footer shows that no more data is available.
        if (goodsList.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        // Page 1 replaces the data and later pages append to it. For example, after two
        // load-mores, page 3 adds its items after the first 40.
        if (page == 1) {
            mAdapter!!.setData(goodsList)
        } else {
            mAdapter!!.addMoreData(goodsList)
        }
    }

    var mAdapter: GoodsListAdapter? = null

    fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = GoodsListAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(
                group: ViewGroup,
                view: View,
                position: Int,
            ) {
                // The item is looked up before the view check, so the cast runs on every child
                // click.
                val goods = mAdapter!!.data[position] as ShopBean

                when (view.id) {
                    R.id.itemLayout -> {

                        // In type 1 the tap edits the item. Otherwise it opens the read-only
                        // detail screen.
                        if (getType() == 1) {
                            //编辑商品
                            val bundle = Bundle()
                            bundle.putInt("id", goods.id)
                            bundle.putInt("type", getType());
                            onIntentForResult(ReleaseGoodsAct::class.java, bundle, 8888)
                        } else {
                            //商品详情
                            val bundle = Bundle()
                            bundle.putInt("id", goods.id)
                            bundle.putInt("type", getType());
                            onIntentForResult(GoodsDetailAct::class.java, bundle, 8888)
                        }

                    }
                }

            }
        })
    }


    /**
     * Only calls super. The list is reloaded by onResume when either screen returns, not by
     * request code 8888.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }

}
