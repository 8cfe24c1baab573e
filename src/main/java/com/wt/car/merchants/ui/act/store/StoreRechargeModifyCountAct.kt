/*
 * Lets the user change the score count of one recharge record. initData reads the record as a JSON
 * string from the "recordInfo" intent extra and stores its id. It also pre-fills the edit box and
 * shows the current count and amount. The confirm button checks the id and input, then
 * onSubmitEditAction posts the id and new count. Only a response with code 200 closes the screen
 * with result 9999.
 */
package com.wt.car.merchants.ui.act.store

import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct

import java.util.HashMap

import kotlinx.android.synthetic.main.act_store_recharge_modify_count.*

import org.json.JSONObject

class StoreRechargeModifyCountAct : ProAct() {

    /**
     * -1 means no record has been loaded; the confirm handler refuses to submit while it holds
     * this value.
     */
    var mRecordId = -1

    override fun getLayoutId(): Int {
        return R.layout.act_store_recharge_modify_count
    }

    override fun initView() {
        setTitle("修改分数")
    }

    override fun initListener() {

        btn_confirm.setOnClickListener {
            if (mRecordId == -1) {
                showToast("记录有误")
                return@setOnClickListener
            }

            // Only emptiness is checked here; the value is trimmed when the request is built.
            if (edit_count.text.toString().isEmpty()) {
                showToast("请输入充值分数")
                return@setOnClickListener
            }

            onSubmitEditAction()
        }
    }

    override fun initData() {
        val recordInfo = getRecordInfo()
        // Missing extras or a missing key both give "", which closes the screen before any view is
        // filled.
        if (recordInfo.isEmpty()) {
            showToast("记录有误")
            finish()
            return
        }

        setRecordResultInfo(JSONObject(recordInfo))

    }

    fun getRecordInfo(): String {
        val bundle = intent.extras ?: return ""

        return bundle.getString("recordInfo", "")
    }

    fun setRecordResultInfo(recordInfo: JSONObject) {
        // optInt returns 0 when the record has no id field.
        mRecordId = recordInfo.optInt("id")

        val count = recordInfo.optString("num")
        // Pre-fills the edit box with the current count, so submitting unchanged sends the same
        // value back.
        edit_count.setText(count)
        text_info.text = "修改前充值分数: ${count}分     充值金额: ￥${recordInfo.optString("money")}元"
    }

    fun onSubmitEditAction() {
        showLoading("")
        val params = HashMap<String, String>()
        params["token"] = token
        params["id"] = mRecordId.toString()
        params["up_num"] = edit_count.text.toString().trim()

        onRequestAction(
            HttpUrls.STORE_EDIT_RECHARGE_COUNT_URL,
            getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val json = JSONObject(response)

                    // The server message is shown for every successful response, whether or not
                    // the edit was accepted.
                    showToast(msg)
                    if (json.optInt("code") == 200) {
                        // Result code 9999 is passed back to the caller only when the response
                        // code is 200.
                        setResult(9999)
                        finish()
                    }
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestError(response: String) {
                }
            })
    }

}
