/*
 * Records a battery for the customer whose id arrives in the intent extras. The user types a model
 * and picks a purchase date in a bottom picker dialog, which stores the formatted date in
 * mSelectDate. The add button requires both values and then posts them. On code 200, scanType
 * decides the next step: 1 opens StoreRechargeAct, 2 opens StoreSalesAct, and anything else sets
 * result 9999. The screen then finishes.
 */
package com.wt.car.merchants.ui.act.customer

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.qyc.library.weight.font.MediumEditView
import com.qyc.library.weight.font.MediumTextView
import com.qyc.library.weight.font.RegularTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.store.StoreRechargeAct
import com.wt.car.merchants.ui.act.store.StoreSalesAct
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

/**
 * 添加电池信息
 * */
class CustomerBatteryAddAct : ProAct() {
    /**
     * Stays empty until a date is picked, then holds "yyyy-MM-dd". Validation reads this field,
     * not the date text view.
     */
    var mSelectDate = ""
    override fun getLayoutId(): Int = R.layout.act_customer_battery_add

    override fun initView() {
        setTitle("添加电池信息")
    }

    override fun initData() {}
    override fun initListener() {
        findViewById<MediumTextView>(R.id.text_date).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                showDateDialog()
            }
        })

        findViewById<RegularTextView>(R.id.btn_add).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                if (batteryModel.isEmpty()) {
                    showToast("请填写电池型号")
                    return
                }
                if (mSelectDate.isEmpty()) {
                    showToast("请选择购买日期")
                    return
                }
                onSubmitAction()
            }
        })

    }

    /**
     * Falls back to 0 when the extras or the key are missing, and is sent to the server as
     * "user_id".
     */
    val customerId: Int
        get() {
            val bundle = intent.extras ?: return 0
            return bundle.getInt("customerId", 0)
        }

    /**
     * Falls back to -1, which matches neither 1 nor 2 and so leads to the setResult branch.
     */
    val scanType: Int
        get() {
            val bundle = intent.extras ?: return -1
            return bundle.getInt("scanType", -1)
        }

    /**
     * 获取电池型号
     * */
    val batteryModel: String
        get() {
            val editText = findViewById<MediumEditView>(R.id.edit_model)
            return editText.getText().toString().trim()
        }

    private fun getTime(date: Date, key: String): String {
        // A new SimpleDateFormat is built on every call with the default locale. For a pick of 5
        // March 2021, "yyyy-MM-dd" gives "2021-03-05".
        val format = SimpleDateFormat(key)
        return format.format(date)
    }

    fun showDateDialog() {
        //时间选择器
        val startDate = Calendar.getInstance()
        // This is Calendar.set(year, month, day, hour, minute, second). Months are 0-based, so the
        // earliest date allowed is 1 February 1900 at 00:00:00.
        startDate[1900, 1, 1, 0, 0] = 0
        // Both endDate and the initial selection are the current time, so future dates cannot be
        // chosen and today is preselected.
        val endDate = Calendar.getInstance()
        val selectedDate = Calendar.getInstance()

        val pvTime = TimePickerBuilder(getContext(), object : OnTimeSelectListener {
            override fun onTimeSelect(date: Date, v: View?) { //选中事件回调
                mSelectDate = getTime(date, "yyyy-MM-dd")
                findViewById<MediumTextView>(R.id.text_date).setText(mSelectDate)
            }
        })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .isDialog(true)
            .setSubmitColor(ContextCompat.getColor(getContext()!!, R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(getContext()!!, R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(getContext()!!, R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext()!!, R.color.theme_color))
            .setDate(selectedDate)
            .setRangDate(startDate, endDate)
            .isAlphaGradient(true)
            .build()

        // Because isDialog(true) was set, the picker lives in a dialog. Its container is stretched
        // to full width and anchored to the bottom with a slide animation and 30% dimming.
        val mDialog: Dialog = pvTime.dialog
        if (mDialog != null) {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            params.leftMargin = 0
            params.rightMargin = 0
            pvTime.dialogContainerLayout.layoutParams = params
            val dialogWindow = mDialog.window
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim)
                dialogWindow.setGravity(Gravity.BOTTOM)
                dialogWindow.setDimAmount(0.3f)
            }
        }
        pvTime.show()
    }

    /**
     * 添加电池信息
     * */
    fun onSubmitAction() {
        // The overlay is hidden both in the success callback and in onRequestFinish, so a failed
        // request also clears it.
        showLoading("")
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        params["user_id"] = customerId.toString()
        params["name"] = batteryModel
        params["buy_time"] = mSelectDate
        // "id" and "car_id" go out as empty strings, so the battery is sent without a car.
        params["id"] = ""
        params["car_id"] = ""

        onRequestAction(HttpUrls.STORE_BATTERY_ADD_URL, getRequestBody(params), object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String) {
                hideLoading()
                val jsonObject = JSONObject(response)

                showToast(msg)
                if (jsonObject.optInt("code") == 200) {
                    // For example, scanType 1 from the scan flow leads to StoreRechargeAct
                    // carrying only customerId. scanType itself is not passed on.
                    if (scanType == 1) {
                        val bundle = Bundle()
                        bundle.putInt("customerId", customerId)
                        onIntent(StoreRechargeAct::class.java, bundle)
                    } else if (scanType == 2) {
                        val bundle = Bundle()
                        bundle.putInt("customerId", customerId)
                        onIntent(StoreSalesAct::class.java, bundle)
                    } else {
                        // Returns result code 9999 with no data intent to whatever started this
                        // screen.
                        setResult(9999)
                    }
                    finish()
                }
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

}
