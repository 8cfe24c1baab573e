/*
 * Screen that manages cars of one category, chosen by the "type" intent extra. A paged list from
 * SHOP_CAR_LIST_URL fills CarManageAdapter through pull-to-refresh and load-more, and mPage
 * decides whether a page replaces or extends the list. The toolbar's right text switches a delete
 * mode, kept in the adapter's isDel flag. In that mode the bottom button sends the selected ids to
 * SHOP_CAR_DEL_URL; otherwise it opens CarAddAct and reloads the list when that screen returns
 * result 9999.
 */
package com.wt.car.merchants.ui.act.car

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import com.google.gson.Gson
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.bean.CarInfo
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.adapter.car.CarManageAdapter
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject

/**
 * @Desc: 1,新车，2,二手车, 3,租车
 */

class CarManageAct : ProAct() {

    /** 车辆适配器 */
    var mCarAdapter: CarManageAdapter? = null
    /**
     * One-based page number; it is reset to 1 by refresh, a successful add and a delete, raised by
     * load-more, and lowered again when a load-more fails.
     */
    var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.act_car_manage
    }

    override fun initView() {
        // A type other than 1, 2 or 3 leaves the title unset.
        when (getType()) {
            1 -> {
                setTitle("新车管理")
            }
            2 -> {
                setTitle("二手车管理")
            }
            3 -> {
                setTitle("租车管理")
            }
        }
        setRightTextView("删除")
        setRightTextColor(Color.parseColor("#3B3838"))
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {
            // The toolbar text itself holds the mode: "删除" means normal mode, so tapping it enters
            // delete mode. Leaving delete mode clears every selection, so old checks do not
            // reappear the next time.
            if ("删除" == toolbarRightText.text.toString()) {
                setRightTextView("取消")
                findViewById<RegularTextView>(R.id.btn_add).text = "删除车辆"
                mCarAdapter!!.isDel = true
            } else {
                setRightTextView("删除")
                findViewById<RegularTextView>(R.id.btn_add).text = "新增车辆"
                mCarAdapter!!.isDel = false
                for (info: CarInfo in mCarAdapter!!.data) {
                    info.setSelect(false)
                }
            }
            mCarAdapter!!.notifyDataSetChanged()
        }
        findViewById<RegularTextView>(R.id.btn_add).setOnClickListener {
            if (mCarAdapter!!.isDel) {
                // Joins the selected ids with commas and trims the last one, e.g. ids 3 and 7 give
                // "3,7,", which becomes "3,7"; with nothing selected an empty string is passed,
                // and delCarAction answers it with a toast.
                var selectIds = ""
                for (info: CarInfo in mCarAdapter!!.data) {
                    if (info.isSelect()) {
                        selectIds += "${info.id},"
                    }
                }
                if (selectIds.isNotEmpty()) {
                    selectIds = selectIds.substring(0, selectIds.length - 1)
                }
                delCarAction(selectIds)
            } else {
                val bundle = Bundle()
                bundle.putInt("type", getType())
                // Request code 8888 is the one onActivityResult checks before reloading.
                onIntentForResult(CarAddAct::class.java, bundle, 8888)
            }
        }
    }

    override fun initData() {
        showLoading("")
        loadCarListAction()
    }


    /**
     * 初始化刷新框架
     */
    fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadCarListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is raised before the request is sent; onRequestError lowers it again if the
            // load fails.
            mPage++
            loadCarListAction()
        }
    }

    /**
     * 初始化列表
     */
    fun initRecyclerView() {
        var xSpace = AppManager.dp2px(14.5f)
        var ySpace = AppManager.dp2px(15f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            LinearSpacingItemDecoration(
                xSpace, xSpace, ySpace, ySpace
            )
        )
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mCarAdapter = CarManageAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCarAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Tapping itemLayout does nothing; tapping img_del_select flips that car's selection and
        // redraws only that position, passing the "upload-item" payload.
        mCarAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                var model = mCarAdapter!!.data[position]
                when (childView!!.id) {
                    R.id.itemLayout -> {

                    }
                    R.id.img_del_select -> {
                        model.setSelect(!model.isSelect())
                        mCarAdapter!!.notifyItemChanged(position, "upload-item")
                    }
                }
            }
        })
    }

    fun getType(): Int {
        // The launching intent must carry extras or this throws; if the key is missing, the type
        // is 0.
        return intent.extras!!.getInt("type", 0)
    }

    /**
     * 页面之间数据传递，页面回传数据.其中requestCode应该是唯一的，用于判断回传的页面
     * resultCode是返回页面的响应码
     * data中携带了跳回来的页面里的传值
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result 9999 from the 8888 request reloads the list from page 1; any other result
        // leaves it as it is.
        if (requestCode == 8888 && resultCode == 9999) {
            /** 返回提交操作 */
            mPage = 1
            loadCarListAction()  //重新刷新内容列表
        }
    }

    /**
     * 设置车辆信息
     */
    fun setCarList(carList: List<CarInfo>) {
        // An empty page marks the end of the data; on page 1 it also replaces the list with
        // nothing.
        if (carList.size == 0) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        // Page 1 replaces the adapter data, while later pages are appended.
        if (mPage == 1) {
            mCarAdapter!!.setData(carList)
        } else {
            mCarAdapter!!.addMoreData(carList)
        }
    }


    fun loadCarListAction() {
        var param = hashMapOf<String, String>()
        param.put("token", getToken())
        param.put("type", "" + getType())
        // No search keyword or ordering is sent, so the server gets empty values for both.
        param.put("keyword", "")
        param.put("orderby", "")
        param.put("page", "${mPage}")
        onRequestAction(HttpUrls.SHOP_CAR_LIST_URL,
            getRequestBody(param),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    var json = JSONObject(response)
                    var list = json.optString("data")
                    // A missing "data" field becomes an empty string, which Gson parses to null;
                    // the null check turns that into an empty list, so setCarList always gets a
                    // list.
                    var listMsgInfo: MutableList<CarInfo>? =
                        Gson().fromJson<MutableList<CarInfo>>(list, CarListTypeToken().getType())
                    if (listMsgInfo == null) {
                        listMsgInfo = ArrayList<CarInfo>()
                    }
                    setCarList(listMsgInfo)
                }

                // Both the refresh and the load-more indicators are stopped, whichever gesture
                // started the request.
                override fun onRequestFinish() {
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                }

                override fun onRequestError(response: String?) {
                    // A failed load-more gives its page back, so the next pull asks for it again.
                    if (mPage > 1) mPage--
                }
            })
    }

    /**
     * 删除车辆
     */
    fun delCarAction(ids: String) {
        // With no ids selected, the user gets a toast and no request is sent.
        if (ids.isEmpty()) {
            showToast("请选择您要删除的车辆")
            return
        }
        var param = hashMapOf<String, String>()
        param.put("token", getToken())
        param.put("id", ids)
        onRequestAction(HttpUrls.SHOP_CAR_DEL_URL,
            getRequestBody(param),
            object : IRequestCallback {
                // A successful delete leaves delete mode the same way the toolbar's cancel does,
                // then reloads page 1 so the deleted cars drop out of the list.
                override fun onRequestSuccess(msg: String, response: String) {
                    JSONObject(response)
                    showToast(msg)
                    setRightTextView("删除")
                    findViewById<RegularTextView>(R.id.btn_add).text = "新增车辆"
                    mCarAdapter!!.isDel = false
                    for (info: CarInfo in mCarAdapter!!.data) {
                        info.setSelect(false)
                    }
                    mCarAdapter!!.notifyDataSetChanged()
                    mPage = 1
                    loadCarListAction()
                }

                // On failure, delete mode and the current selection stay in place, so the user can
                // try again.
                override fun onRequestError(response: String?) {
                }

                override fun onRequestFinish() {

                }
            })
    }

}
