/*
 * Shows a store's sales records one page at a time, with pull-to-refresh, load-more and an
 * optional purchase-date filter. Each of these first sets mPage (and, for the filter, mSortDate),
 * then calls loadRecordListAction. That method posts the token, page, optional date and a fixed
 * type to HttpUrls.STORE_ALL_RECORD_URL. On success it writes the "result" count into the header
 * and passes the parsed "list" to setRecordList, which replaces or appends adapter rows depending
 * on mPage. onRequestFinish hides the loading state and closes both refresh indicators.
 */
package com.wt.car.merchants.ui.act.store

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

import org.json.JSONObject

/**
 * 门店销售记录查询
 */
class StoreSalesAllRecordAct : ProAct() {

    /**
     * 销售记录列表适配器
     */
    var mAdapter: RecordAdapter? = null

    /**
     * 当前选中的购买日期
     */
    var mSortDate = ""

    /**
     * 当前页
     */
    var mPage = 1


    /**
     * 获取当前Act的布局视图ID
     */
    override fun getLayoutId(): Int {
        return R.layout.act_store_sales_all_record
    }

    /**
     * View及数据初始化 可以是View的监听事件和RecyclerView的初始化等
     */
    override fun initView() {
        // Top padding equal to the status bar height pushes the title bar below the status bar;
        // the bottom padding is a fixed 10 px.
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 10)
        initRefreshLayout()
        initRecyclerView()
    }

    /**
     * 控件点击事件监听
     */
    override fun initListener() {
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            finish()
        }
        findViewById<LinearLayout>(R.id.sort_layout).setOnClickListener {
            showBuyDateDialog()
        }
    }

    /**
     * 逻辑代码部分 如Http请求等
     */
    override fun initData() {
        showLoading("")
        loadRecordListAction()
    }

    /**
     * 刷新控件初始化
     */
    fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Resetting to page 1 makes setRecordList replace the rows instead of appending them;
            // mSortDate is kept, so a chosen date filter survives a refresh.
            mPage = 1
            loadRecordListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is advanced before the request; onRequestError steps it back if this load
            // fails.
            mPage++
            loadRecordListAction()
        }
    }

    /**
     * 列表初始化
     */
    fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        // setRecordList dereferences mAdapter with !!, so this assignment must run before any load
        // result arrives.
        mAdapter = RecordAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
    }

    /**
     * 格式化时间
     */
    fun getTime(date: Date, key: String): String {
        // A new formatter is built on each call from the given pattern, using the default locale.
        val sdf = SimpleDateFormat(key)
        return sdf.format(date)
    }

    /**
     * 显示日期选择器
     */
    @SuppressLint("SetTextI18n")
    fun showBuyDateDialog() {
        var calendar = Calendar.getInstance()
        // Calendar months start at 0, so month 1 is February; this value is the earliest date the
        // picker allows.
        calendar.set(1900, 1, 1, 0, 0, 0)
        val currDate = Calendar.getInstance()
        // The type array enables only the year, month and day columns; the chosen date is stored
        // as yyyy-MM-dd and reloads the list from page 1.
        val pvTime = TimePickerBuilder(getContext(),
            OnTimeSelectListener { date, _ ->
                mSortDate = getTime(date, "yyyy-MM-dd")
                showLoading("")
                mPage = 1
                loadRecordListAction()
            }).setType(booleanArrayOf(true, true, true, false, false, false)).isDialog(true)
            .setSubmitColor(ContextCompat.getColor(getContext()!!, R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(getContext()!!, R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(getContext()!!, R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext()!!, R.color.theme_color))
            .setDate(currDate)
            .setRangDate(calendar, Calendar.getInstance())
            .isAlphaGradient(true).build()

        // The dialog only exists because isDialog(true) was set; let skips the layout tweaks if it
        // is null.
        val mDialog = pvTime.dialog
        mDialog?.let {
            // The picker container spans the full width and is anchored to the bottom, matching
            // the window gravity set below.
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            )
            params.leftMargin = 0
            params.rightMargin = 0
            pvTime.dialogContainerLayout.layoutParams = params
            val dialogWindow: Window? = mDialog.window
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim)//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM)//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f)
            }
        }
        pvTime.show()
    }

    /**
     * 设置统计信息
     */
    @SuppressLint("SetTextI18n")
    fun setRecordResultInfo(recordInfo: JSONObject) {
        // optString gives an empty text if "hx_num" is absent from the result object.
        findViewById<RegularTextView>(R.id.text_num).text = recordInfo.optString("hx_num")
    }

    /**
     * 填充列表数据
     */
    fun setRecordList(list: List<RecordInfo>) {
        // Only an empty page stops further load-more; a short but non-empty page still allows
        // another request.
        if (list.size == 0) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        // Page 1, whether from the first load, a refresh or a new date, replaces all rows; any
        // later page is appended.
        if (mPage == 1) {
            mAdapter!!.setData(list)
        } else {
            mAdapter!!.addMoreData(list)
        }
    }

    /**
     * 查询销售列表
     */
    fun loadRecordListAction() {
        val map = HashMap<String, String>()
        map["token"] = getToken()
        map["page"] = mPage.toString()
        // Until a date has been picked, no date key is sent.
        if (mSortDate.isNotEmpty()) {
            map["date"] = mSortDate
        }
        map["type"] = "2"
        onRequestAction(
            HttpUrls.STORE_ALL_RECORD_URL,
            getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val json = JSONObject(response)
                    // If the response has no "data" object, the list and header keep their current
                    // contents.
                    val dataObj = json.optJSONObject("data") ?: return
                    setRecordResultInfo(dataObj.optJSONObject("result"))
                    // Gson can return null for a missing or empty "list"; the fallback empty list
                    // then marks that there is no more data.
                    val packList: List<RecordInfo> = Gson().fromJson(
                        dataObj.optString("list"),
                        object : TypeToken<List<RecordInfo>>() {}.type
                    ) ?: ArrayList()
                    setRecordList(packList)
                }

                override fun onRequestFinish() {
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                }

                override fun onRequestError(response: String) {
                    // A failed load-more gives its page back, so the next pull asks for it again.
                    if (mPage > 1) mPage--
                }
            })
    }

    /**
     * 适配器
     */
    class RecordAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<RecordInfo>(recyclerView, R.layout.item_store_all_sales_record) {

        @SuppressLint("SetTextI18n")
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: RecordInfo) {
            // Each row shows the item name and its count from the same record.
            model.apply {
                helper.setText(R.id.text_proName, name)
                helper.setText(R.id.text_hx_num, hx_num)
            }

        }

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Clicks on itemLayout are registered with the adapter's child-click mechanism rather
            // than handled here.
            helper.setItemChildClickListener(R.id.itemLayout)
        }
    }

    /**
     * Gson fills these fields by name; the empty defaults stay when the server omits a field.
     */
    class RecordInfo {
        var name = ""//项目名称
        var hx_num = ""//核销数量
    }
}
