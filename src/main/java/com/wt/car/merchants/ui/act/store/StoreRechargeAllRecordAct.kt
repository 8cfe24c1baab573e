/*
 * Shows a paged list of recharge records with a summary header, optionally filtered to one picked
 * day. The initial load, pull-to-refresh, load-more, and both picker buttons all end in
 * loadRecordListAction. Its success callback fills the header from data.result and passes the
 * parsed data.list to setRecordList. That method replaces or appends rows depending on mPage.
 * mSortDate and mPage are shared state: the picker sets or clears mSortDate and resets mPage to 1
 * before requesting, load-more advances mPage first, and the error callback steps it back.
 */
package com.wt.car.merchants.ui.act.store

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.google.gson.Gson
import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.act_store_recharge_all_record.*

import org.json.JSONObject

class StoreRechargeAllRecordAct : ProAct() {

    /**
     * Created in initRecyclerView; setRecordList dereferences it with !!, so initRecyclerView must
     * have run before any response arrives.
     */
    var mAdapter: RecordAdapter? = null
    /**
     * Picked day in yyyy-MM-dd form; while empty, the request carries no date field.
     */
    var mSortDate = ""

    /**
     * One-based page index; 1 makes setRecordList replace the adapter data, and higher values make
     * it append.
     */
    var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.act_store_recharge_all_record
    }

    override fun initView() {
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 10)

        // Default header state: text_date stays visible while no day is picked; the picker's
        // submit hides it and its cancel button restores it.
        text_select_date.text = "本月充值"
        text_date.visibility = View.VISIBLE

        initRefreshLayout()

        initRecyclerView()
    }

    override fun initListener() {
        imgBack.setOnClickListener { finish() }

        sort_layout.setOnClickListener {
            showBuyDateDialog()
        }
    }

    override fun initData() {
        showLoading("")

        loadRecordListAction()
    }

    fun initRefreshLayout() {
        refreshLayout.setOnRefreshListener {
            // Refresh keeps the current mSortDate but restarts at page 1, so the response replaces
            // the list instead of appending.
            mPage = 1
            loadRecordListAction()
        }

        refreshLayout.setOnLoadMoreListener {
            // Advanced before the request so loadRecordListAction sends the next page number.
            mPage++
            loadRecordListAction()
        }
    }

    fun initRecyclerView() {
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(context)

        mAdapter = RecordAdapter(recyclerView)
        recyclerView.adapter = mAdapter

        recyclerView.itemAnimator = DefaultItemAnimator()
    }

    /**
     * Each row shows one RecordInfo; itemLayout is registered as a clickable child view.
     */
    class RecordAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<RecordInfo>(recyclerView, R.layout.item_store_all_recharge_record) {
        override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
            helper!!.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: RecordInfo?) {
            // Assumes the adapter never holds a null model; the amount gets a yuan prefix and both
            // counts are shown as the strings received.
            helper!!.setText(R.id.text_name, model!!.name)
            helper.setText(R.id.text_money, "￥${model.money}")
            helper.setText(R.id.text_recharge_num, model.cz_num)
            helper.setText(R.id.text_replace_num, model.up_num)
        }

    }

    /**
     * key is a SimpleDateFormat pattern, applied with the device's default locale and time zone.
     */
    fun getTime(date: Date, key:String): String {
        val format = SimpleDateFormat(key)
        return format.format(date)
    }

    fun showBuyDateDialog() {
        // The picker opens on today and is limited to the range from startDate up to now, so
        // future days cannot be chosen.
        val selectedDate: Calendar = Calendar.getInstance()

        val startDate = Calendar.getInstance()
        startDate.set(1900, 1, 1, 0, 0, 0)

        //时间选择器
        val pvTime = TimePickerBuilder(context, OnTimeSelectListener { date, v ->
            mSortDate = getTime(date, "yyyy-MM-dd")
            // The header label switches to the picked day and text_date is hidden; page resets to
            // 1 so the filtered result replaces the old rows.
            text_select_date.text = mSortDate
            text_date.visibility = View.GONE

            showLoading("")
            mPage = 1
            loadRecordListAction()
        }).setType(booleanArrayOf(true, true, true, false, false, false))
            .isDialog(true)
            .setSubmitColor(ContextCompat.getColor(context!!, R.color.theme_color))
            .setCancelText("本月")
            .setCancelColor(ContextCompat.getColor(context!!, R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(context!!, R.color.line))
            .setTextColorCenter(ContextCompat.getColor(context!!, R.color.theme_color))
            .setDate(selectedDate)
            .setRangDate(startDate, Calendar.getInstance())
            .isAlphaGradient(true)
            .addOnCancelClickListener {
                // Cancel clears the day filter, restores the default header and reloads from page
                // 1, mirroring the submit path with no date.
                mSortDate = ""
                text_date.visibility = View.VISIBLE
                text_select_date.text = "本月充值"
                showLoading("")
                mPage = 1
                loadRecordListAction()
            }
            .build()

        // The picker was built with isDialog(true), so it exposes a Dialog whose window can be
        // restyled here.
        val mDialog: Dialog = pvTime.dialog
        if (mDialog != null) {
            val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            params.leftMargin = 0
            params.rightMargin = 0
            // Full-width, bottom-gravity params make the picker content span the screen instead of
            // floating centered.
            pvTime.dialogContainerLayout.layoutParams = params
            val dialogWindow: Window? = mDialog.window
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim) //修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM) //改成Bottom,底部显示
                // Dims the activity behind the sheet at 30%.
                dialogWindow.setDimAmount(0.3f)
            }
        }

        pvTime.show()
    }


    /**
     * optString yields "" for missing keys, so absent fields show as blank; text_date takes the
     * server's date even while hidden.
     */
    fun setRecordResultInfo(recordInfo: JSONObject) {
        text_date.text = recordInfo.optString("date")
        text_total.text = recordInfo.optString("money")
        text_replace_count.text = recordInfo.optString("up_num")
        text_recharge_count.text = recordInfo.optString("cz_num")
    }

    fun setRecordList(list: MutableList<RecordInfo>) {
        // An empty page, including an empty first page, makes the layout report that there is no
        // more data to load.
        if (list.size == 0) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }

        // Page 1 comes from initial load, refresh or a date change and replaces the rows; later
        // pages append.
        if (mPage == 1) {
            mAdapter!!.setData(list)
        } else {
            mAdapter!!.addMoreData(list)
        }
    }

    fun loadRecordListAction() {
        val params = HashMap<String, String>()
        params["token"] = token
        params["page"] = mPage.toString()
        // Without a picked day, the date parameter is omitted entirely rather than sent blank.
        if (mSortDate.isNotEmpty()) {
            params["date"] = mSortDate
        }
        params["type"] = "1"
        onRequestAction(
            HttpUrls.STORE_ALL_RECORD_URL,
            getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val json = JSONObject(response)
                    // A response without a data object leaves both the header and the list
                    // unchanged.
                    val dataObj = json.optJSONObject("data") ?: return

                    val resultObj = dataObj.optJSONObject("result")
                    setRecordResultInfo(resultObj)

                    // An empty or missing list makes optString return "", which Gson parses to
                    // null; the fallback turns that into an empty list, which setRecordList treats
                    // as the end of data.
                    val list: MutableList<RecordInfo> = Gson().fromJson<MutableList<RecordInfo>>(
                        dataObj.optString("list"),
                        RecordInfoListToken().type
                    ) ?: mutableListOf()

                    setRecordList(list)
                }

                override fun onRequestFinish() {
                    // Both refresh and load-more indicators are closed, whichever one triggered
                    // the request.
                    hideLoading()
                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore()
                }

                override fun onRequestError(response: String) {
                    // A failed load-more gives its page back, so the next pull asks for it again.
                    if (mPage > 1) mPage--
                }
            })
    }

    /**
     * Gson fills these by field name; a field absent from the JSON keeps its "" default.
     */
    class RecordInfo {
        var name: String = ""
        var money: String = ""
        var up_num: String = ""
        var cz_num: String = ""
    }

}
