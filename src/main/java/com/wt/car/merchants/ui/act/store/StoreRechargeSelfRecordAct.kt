/*
 * Shows a paged list of the store's own recharge records with a totals header, optionally filtered
 * to one day picked from a bottom date picker. Loading the screen, refresh, load-more, choosing or
 * clearing a date, and a returning edit result all call loadRecordListAction. That call reads the
 * shared mPage and mSortDate when it builds the request, so callers set them first. Its success
 * path fills the header, then replaces or appends list rows depending on mPage. Tapping the status
 * button of a record whose up_status is 0 opens the count-modify screen, and a 9999 result for
 * request 8888 reloads page one.
 */
package com.wt.car.merchants.ui.act.store

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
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
import com.google.gson.reflect.TypeToken
import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.act_store_recharge_self_record.*

import org.json.JSONObject

class StoreRechargeSelfRecordAct : ProAct() {


    override fun getLayoutId(): Int {
        return R.layout.act_store_recharge_self_record
    }

    override fun initView() {

        // Top padding equals the status bar height, so the title bar content sits below the status
        // bar.
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 10)
        // The label starts in the unfiltered state, which matches the empty initial mSortDate.
        text_select_date.text = "本月充值"
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        imgBack.setOnClickListener { finish() }
        sort_layout.setOnClickListener { showBuyDateDialog() }
    }

    override fun initData() {
        showLoading("")
        loadRecordListAction()
    }

    fun initRefreshLayout() {
        // Pull-to-refresh resets to page one, so setRecordList replaces the adapter data instead
        // of appending.
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadRecordListAction()
        }

        refreshLayout.setOnLoadMoreListener {
            // The page advances before the request is sent; onRequestError steps it back if that
            // load fails.
            mPage++
            loadRecordListAction()

        }
    }

    fun initRecyclerView() {
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(getContext())

        mAdapter = RecordAdapter(recyclerView)

        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        // Both itemLayout and btn_status report child clicks, but only a btn_status tap on a
        // record with up_status 0 does anything. Every other tap is ignored.
        mAdapter!!.setOnItemChildClickListener { _, childView, position ->

            val record = mAdapter!!.data[position]

            if (childView.id == R.id.btn_status) {
                if (null != record.up_status && record.up_status == 0) {
                    val bundle = Bundle()
                    // The whole record goes to the next screen as a Gson JSON string under
                    // "recordInfo". Request code 8888 is matched again in onActivityResult.
                    bundle.putString("recordInfo", Gson().toJson(record))
                    onIntentForResult(
                        StoreRechargeModifyCountAct::class.java,
                        bundle,
                        8888
                    )
                }
            }
        }

    }

    var mAdapter: RecordAdapter? = null
    /**
     * Empty means no date filter, and loadRecordListAction then leaves out the "date" parameter.
     */
    var mSortDate: String = ""
    fun getTime(date: Date, key: String): String {
        // A new formatter is built on each call, with key as the pattern; "yyyy-MM-dd" gives a
        // zero-padded year-month-day string.
        val format = SimpleDateFormat(key)
        return format.format(date)
    }

    fun showBuyDateDialog() {

        // This is the lower bound of the picker range; the upper bound is the current time, so
        // future days cannot be chosen.
        val startDate = Calendar.getInstance()
        startDate[Calendar.YEAR] = 1900
        startDate[Calendar.MONTH] = 1
        startDate[Calendar.DAY_OF_MONTH] = 1
        startDate[Calendar.HOUR_OF_DAY] = 0
        startDate[Calendar.MINUTE] = 0
        startDate[Calendar.SECOND] = 0

        // The picker opens on the current day each time, not on the last chosen date.
        val selectedDate = Calendar.getInstance()

        val dataAction = OnTimeSelectListener { date, _ ->

            mSortDate = getTime(date, "yyyy-MM-dd")
            text_select_date.text = mSortDate

            showLoading("")
            mPage = 1
            loadRecordListAction()
        }

        val pickerView = TimePickerBuilder(getContext(), dataAction)

            .setType(booleanArrayOf(true, true, true, false, false, false))
            .isDialog(true)
            .setSubmitColor(ContextCompat.getColor(getContext()!!, R.color.theme_color))
            .setCancelText("本月")
            .setCancelColor(ContextCompat.getColor(getContext()!!, R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(getContext()!!, R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext()!!, R.color.theme_color))
            .setDate(selectedDate)
            .setRangDate(startDate, Calendar.getInstance())
            .isAlphaGradient(true)
            .addOnCancelClickListener {
                mSortDate = ""
                text_select_date.text = "本月充值"

                showLoading("")
                mPage = 1
                loadRecordListAction()

            }
            .build()


        // The builder used isDialog(true), so the picker content lives in this dialog. Its
        // container is stretched full width and pinned to the bottom of the screen.
        val mDialog: Dialog = pickerView.dialog
        if (mDialog != null) {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            params.leftMargin = 0
            params.rightMargin = 0
            pickerView.dialogContainerLayout.layoutParams = params

            val dialogWindow = mDialog.window
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim)//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM)//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f)
            }
        }
        pickerView.show()
    }


    /**
     * The current page starts at 1. At page 1 the next result replaces the list; at higher pages
     * it is appended.
     */
    var mPage = 1

    fun setRecordResultInfo(recordInfo: JSONObject) {
        // The optString values fill the header from the "result" object; a missing key gives empty
        // text.
        text_total.text = recordInfo.optString("money")
        text_replace_count.text = recordInfo.optString("up_num")
        text_recharge_count.text = recordInfo.optString("cz_num")
    }

    fun setRecordList(list: MutableList<RecordInfo>) {


        // An empty page shuts off load-more, and that includes an empty first page or an empty
        // filtered result.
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
     * Gson fills this model, matching field names to JSON keys. An up_status of 0 allows editing,
     * 1 shows as not agreed, and any other value, null included, shows as agreed.
     */
    class RecordInfo {
        var id: Int? = 0
        var really_name: String? = ""
        var money: String? = ""
        var create_time: String? = ""
        var num: String? = ""
        var up_status: Int? = 0
    }

    class RecordAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<RecordInfo>(recyclerView, R.layout.item_store_self_recharge_record) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.btn_status)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: RecordInfo) {

            helper.setText(R.id.text_name, model.really_name)
            helper.setText(R.id.text_record_money, "￥"+model.money)
            helper.setText(R.id.text_record_time, model.create_time)
            helper.setText(R.id.text_integral, model.num)

            val btnStatus = helper.getTextView(R.id.btn_status)

            // Same up_status rule as the click handler: only 0 gets the active "modify" button, so
            // the look of the button and the click behaviour stay in step.
            if (null != model.up_status && model.up_status == 0) {
                btnStatus.text = "修改分数"
                btnStatus.setTextColor(Color.parseColor("#FFFFFF"))
                btnStatus.setBackgroundResource(R.drawable.base_circle_button_theme)
            } else if (null != model.up_status && model.up_status == 1) {
                btnStatus.text = "未同意"
                btnStatus.setTextColor(Color.parseColor("#FFFFFF"))
                btnStatus.setBackgroundResource(R.drawable.base_circle_fill_e11d29)
            } else {
                btnStatus.text = "已同意"
                btnStatus.setTextColor(Color.parseColor("#2B2F34"))
                btnStatus.setBackgroundResource(R.drawable.base_circle_fill_e6e6e6)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a 9999 result from the modify screen triggers a reload; any other result leaves the
        // list as it is.
        if (requestCode == 8888) {

            if (resultCode == 9999) {
                mPage = 1
                loadRecordListAction()
            }
        }

    }

    fun loadRecordListAction() {

        val params: MutableMap<String, String> = HashMap()
        // The token, the current page, an optional date and a fixed type "1" are all sent as the
        // request body.
        params["token"] = getToken()
        params["page"] = mPage.toString()
        if (mSortDate.isNotEmpty()) {
            params["date"] = mSortDate
        }
        params["type"] = "1"

        onRequestAction(HttpUrls.STORE_SELF_RECORD_URL, getRequestBody(params), object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val responseObj = JSONObject(response)
                // When "data" is missing, the method returns without changing the header or the
                // list.
                val dataObj = responseObj.optJSONObject("data") ?: return

                val recordResultObj = dataObj.optJSONObject("result")
                setRecordResultInfo(recordResultObj)

                // If "list" is missing, optString gives an empty string and Gson returns null. The
                // empty fallback then reaches setRecordList, which stops load-more.
                val recordList: MutableList<RecordInfo> = Gson().fromJson(
                    dataObj.optString("list"),
                    object : TypeToken<List<RecordInfo>>() {}.type
                ) ?: ArrayList()

                setRecordList(recordList)
            }

            override fun onRequestError(response: String) {
                // A failed load-more gives its page back, so the next pull asks for it again.
                if (mPage > 1) mPage--
            }

            // The loading dialog and both refresh indicators are ended here, whichever action
            // started the request.
            override fun onRequestFinish() {
                hideLoading()
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }
}
