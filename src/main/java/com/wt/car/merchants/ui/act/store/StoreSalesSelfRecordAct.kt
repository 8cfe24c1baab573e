/*
 * Shows a paged list of a store's self-sale records with a total count, optionally limited to one
 * chosen day. Four triggers feed one request method: the first load, pull-to-refresh, load-more
 * and a date choice. Each trigger sets mPage first, and loadRecordListAction then posts the token,
 * page, optional date and a fixed type. On success, data.result fills the total, and data.list is
 * parsed by Gson into RecordInfo rows. setRecordList then either replaces or appends those rows
 * depending on mPage, and the finish callback stops every loading indicator.
 */
package com.wt.car.merchants.ui.act.store

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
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
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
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
 * 门店自销记录（销售）
 */
class StoreSalesSelfRecordAct : ProAct() {

    /**
     * An empty value means no date filter. Only the picker assigns it, with yyyy-MM-dd text, and
     * nothing clears it, so later refreshes and pages keep the same day.
     */
    var mSortDate = "";//日期
    /**
     * This is the 1-based page sent to the server. setRecordList compares it with 1 to choose
     * between replacing and appending, so every trigger sets it before calling
     * loadRecordListAction.
     */
    var mPage = 1;//页数
    /**
     * It is assigned in initRecyclerView, and the non-null assertions in setRecordList rely on
     * initView having run before any response arrives.
     */
    var mAdapter: RecordAdapter? = null//记录列表

    override fun getLayoutId(): Int {
        return R.layout.act_store_sales_self_record
    }

    override fun initView() {
        // The title bar's top padding is set to the status bar height, with a fixed 10 px at the
        // bottom.
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 10)
        //刷新
        initRefreshLayout()
        //列表
        initRecyclerView()
    }

    override fun initListener() {
        //返回
        findViewById<ImageView>(R.id.imgBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        //排序层
        findViewById<LinearLayout>(R.id.sort_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showBuyDateDialog();
                }
            })

    }

    override fun initData() {
        // The loading dialog opened here is closed in onRequestFinish of the request that follows.
        showLoading("");
        loadRecordListAction();
    }

    /**
     * 刷新回调
     */
    fun initRefreshLayout() {
        //上下拉刷新
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(it: RefreshLayout) {
                    // Page 1 makes setRecordList replace the whole list with the fresh first page.
                    mPage = 1;
                    loadRecordListAction();
                }
            });
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(it: RefreshLayout) {
                    // Advancing the page makes the response append. If the request fails,
                    // onRequestError steps the page back.
                    mPage += 1;
                    loadRecordListAction();
                }
            });
    }

    /**
     * 初始化列表
     */
    fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.recyclerView).setFocusableInTouchMode(false)
        findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(getContext()));
        // The adapter is given the RecyclerView itself, and it is attached to that same view on
        // the next line.
        mAdapter = RecordAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(mAdapter);
        findViewById<RecyclerView>(R.id.recyclerView).setItemAnimator(DefaultItemAnimator())
    }

    /**
     * 获取日期
     */
    fun getTime(date: Date, key: String): String {
        // A new formatter is built on every call. The pattern "yyyy-MM-dd" zero-pads the fields,
        // so the 5th of March gives text ending in "-03-05".
        val format = SimpleDateFormat(key)
        return format.format(date)
    }

    /**
     *  显示日期选择层
     */
    fun showBuyDateDialog() {
        // This is the lower bound of the picker's range. The upper bound passed to setRangDate is
        // the current moment, so days after today cannot be chosen.
        val startDate = Calendar.getInstance();
        startDate.set(1900, 1, 1, 0, 0, 0);

        // The picker opens on today, not on the previously chosen mSortDate.
        val selectedDate = Calendar.getInstance();

        val pvTime =
            TimePickerBuilder(getContext(), OnTimeSelectListener { date, v -> // 选中事件回调
                mSortDate = getTime(date, "yyyy-MM-dd");
                showLoading("");
                // Resetting to page 1 makes the filtered result replace the list instead of being
                // appended after pages loaded under the old date.
                mPage = 1;
                loadRecordListAction();
            })

                .setType(booleanArrayOf(true, true, true, false, false, false))// 只显示年月日
                .isDialog(true)
                .setSubmitColor(ContextCompat.getColor(getContext()!!, R.color.theme_color))
                .setCancelColor(ContextCompat.getColor(getContext()!!, R.color.hint_color))
                .setDividerColor(ContextCompat.getColor(getContext()!!, R.color.line))
                .setTextColorCenter(ContextCompat.getColor(getContext()!!, R.color.theme_color))
                .setDate(selectedDate)
                .setRangDate(startDate, Calendar.getInstance())
                .isAlphaGradient(true)// 透明
                .build();

        val dialog: Dialog = pvTime.getDialog();

        if (dialog != null) {

            // The picker content spans the full screen width and is anchored to the bottom of its
            // container, with no side margins.
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            );

            params.leftMargin = 0;
            params.rightMargin = 0;
            pvTime.getDialogContainerLayout().setLayoutParams(params);

            val dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f);//设置灰色背景的浓度
            }
        }
        // The date selection callback fires only when the user confirms. Cancelling leaves
        // mSortDate and the list unchanged.
        pvTime.show();
    }

    /**
     * 设置总数
     */
    fun setRecordResultInfo(recordInfo: JSONObject) {
        //总数
        findViewById<RegularTextView>(R.id.text_num).setText(recordInfo.optString("hx_num"));
    }

    /**
     * 设置列表
     */
    fun setRecordList(list: List<RecordInfo>) {
        // An empty page tells the refresh layout that there is no more data. On page 1 the
        // following setData also leaves the list empty.
        if (list.size == 0) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                .finishLoadMoreWithNoMoreData();
        }
        if (mPage == 1) {
            mAdapter!!.setData(list);
        } else {
            mAdapter!!.addMoreData(list);
        }

    }

    /**
     * 数据行为
     */
    fun loadRecordListAction() {
        // The request is sent as form fields: the token, the page as text, the date only when one
        // has been chosen, and a fixed type.
        val requestMap: HashMap<String, String> = HashMap();
        requestMap["token"] = getToken()
        requestMap["page"] = mPage.toString();
        if (mSortDate.length != 0) {
            requestMap["date"] = mSortDate;
        }
        requestMap["type"] = "2";//记录类别
        //请求
        onRequestAction(
            HttpUrls.STORE_SELF_RECORD_URL,
            getRequestBody(requestMap),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // When the response has no data object, the list and total stay as they were.
                    // The spinners are still stopped by onRequestFinish.
                    val dataObj = JSONObject(response).optJSONObject("data") ?: return
                    //结果
                    val resultObj = dataObj.optJSONObject("result")
                    setRecordResultInfo(resultObj);
                    //记录列表
                    val list: List<RecordInfo> = Gson().fromJson(
                        dataObj.optString("list")
                        , object : TypeToken<List<RecordInfo>>() {}.type
                    ) ?: ArrayList();
                    // optString gives an empty string when "list" is absent, and Gson returns null
                    // for empty input. The fallback therefore passes an empty list here, which
                    // also marks no more data.
                    setRecordList(list);
                }

                // This callback cannot tell which gesture started the request, so it closes the
                // dialog and both the refresh and load-more animations.
                override fun onRequestFinish() {
                    hideLoading();
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh();
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore();
                }

                override fun onRequestError(response: String) {
                    // A failed load-more gives its page back, so the next pull asks for it again.
                    if (mPage > 1) mPage--
                }
            })

    }

    /**
     * 门店自销记录 Class
     */
    class RecordInfo {
        /**
         * Gson fills these fields by matching property names to the JSON keys, so renaming one
         * breaks parsing. The fields are nullable because Gson can write null into them.
         */
        var really_name: String? = "";//销售用户名称
        var money: String? = "";
        var create_time: String? = "";//操作时间
        var num: String? = "";//商品数量

        var up_status: Int? = 0;
    }

    /**
     * Each row is inflated from the item layout and bound through fillData.
     */
    class RecordAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<RecordInfo>(
            recyclerView,
            R.layout.item_store_self_sales_record
        ) {

        override fun setItemChildListener(
            helper: BGAViewHolderHelper,
            viewType: Int
        ) {
            // This registers each row's itemLayout as a child click target of the adapter.
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: RecordInfo
        ) {
            // Only the name, operation time and quantity are bound to the row's text views.
            helper.setText(
                R.id.text_name,
                model.really_name
            );
            helper.setText(
                R.id.text_record_time,
                model.create_time
            );
            helper.setText(
                R.id.text_self_sales_num,
                model.num
            );
        }

    }

}
