/*
 * Store-side screen for redeeming a customer's member points. The customer id comes from the
 * launching Intent, and the screen loads that customer's details and battery list from the server
 * on start, on pull-to-refresh, and after a successful recharge. The confirm button checks the
 * typed amount against the displayed remaining points. If the amount is too high it offers a
 * recharge, launched with request code 8888; otherwise it asks for confirmation and then posts the
 * redemption. On success the screen returns result code 9999 to its caller and closes.
 */
package com.wt.car.merchants.ui.act.store

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.weight.font.BoldEditView
import com.qyc.library.weight.font.BoldTextView
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.BatteryInfo
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.dialog.RechargeConfirmDialog
import com.wt.car.merchants.utils.dialog.ScanDialog
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject

class StoreSalesAct : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.act_store_sales
    }

    /**
     * 适配器
     */
    var mBatteryAdapter: BatteryAdapter? = null

    /** 初始化View相关 **/
    override fun initView() {
        setTitle("核销")
        initRefreshLayout()
        initBatteryRecyclerView()
    }

    override fun initListener() {
        findViewById<RegularTextView>(R.id.btn_confirm).setOnClickListener(object : View.OnClickListener {
            // The typed amount is parsed with toIntOrNull, so empty input counts as 0. With 50
            // points remaining, typing 80 opens the recharge prompt, typing 30 goes on to
            // confirmation, and an empty field passes this check and is caught by the empty-input
            // toast below.
            override fun onClick(view: View) {
                // 剩余积分不足或输入超出剩余积分时，提示充值
                if (findViewById<BoldTextView>(R.id.text_replace_num).text.toString().toInt() <= 0 || (getEditCount().toIntOrNull() ?: 0) > findViewById<BoldTextView>(R.id.text_replace_num).text.toString().toInt()) {
                    val mDialog = ScanDialog(getContext(), object : ScanDialog.OnClick {
                        override fun click(view: View) {
                            if (view.id == R.id.tv_confirm) {
                                val bundle = Bundle()
                                bundle.putInt("customerId", getCustomerId())
                                // Request code 8888 is matched in onActivityResult, which reloads
                                // the customer data only when the recharge screen answers with
                                // 9999.
                                onIntentForResult(StoreRechargeAct::class.java, bundle, 8888)
                            }
                        }
                    })
                    mDialog.show()
                    mDialog.setTipsTitle("是否充值")
                    mDialog.setTips("您的会员积分不够，是否充值？")
                    mDialog.setConfirmText("充值")
                    mDialog.setCancelText("取消")
                    return
                }
                if (getEditCount().length == 0) {
                    showToast("请输入核销积分")
                    return
                }
                showConfirmDialog()
            }
        })
    }

    /** 初始化Data相关 **/
    override fun initData() {
        // getCustomerId yields -1 when the extras or the key are missing. Closing here keeps the
        // screen from requesting data for an unknown user.
        if (getCustomerId() == -1) {
            showToast("二维码信息有误")
            finish()
            return
        }
        showLoading("")
        getScanResultAction()
    }

    /**
     * 初始化刷新相关
     */
    fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Pull-to-refresh repeats the same load, and the spinner is stopped in that
                // request's onRequestFinish.
                getScanResultAction()
            }
        })
    }

    /**
     * 初始化列表
     */
    fun initBatteryRecyclerView() {
        findViewById<RecyclerView>(R.id.rvBattery).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvBattery).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.rvBattery).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.rvBattery).addItemDecoration(LinearSpacingItemDecoration(0, 0, 12, 0))
        findViewById<RecyclerView>(R.id.rvBattery).layoutManager = LinearLayoutManager(getContext())
        mBatteryAdapter =
                BatteryAdapter(findViewById<RecyclerView>(R.id.rvBattery))
        findViewById<RecyclerView>(R.id.rvBattery).adapter = mBatteryAdapter
        findViewById<RecyclerView>(R.id.rvBattery).itemAnimator = DefaultItemAnimator()
    }

    /** 结果反馈相关 **/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The updated points are fetched again only after a completed recharge, so the next
        // redemption is checked against the new balance.
        if (requestCode == 8888 && resultCode == 9999) {
            getScanResultAction()
        }
    }

    /** ----------------------------------------------------- 分割线 -------------------------------------------------------- **/

    /**
     * 获取输入的核销积分
     */
    fun getEditCount(): String {
        return findViewById<BoldEditView>(R.id.edit_count).text.toString()
    }

    /**
     * 获取二维码里面扫描出来的用户ID
     */
    fun getCustomerId(): Int {
        // Both a missing extras bundle and a missing "customerId" key give the same -1 sentinel
        // that initData checks.
        if (intent.extras == null) {
            return -1
        }
        return intent.extras!!.getInt("customerId", -1)
    }

    /**
     * 设置用户信息
     */
    fun setRecordResultInfo(userInfo: JSONObject) {
        findViewById<BoldTextView>(R.id.text_name).text = userInfo.optString("really_name")
        findViewById<RegularTextView>(R.id.text_mobile).text = userInfo.optString("mobile")
        // The remaining-points label is later parsed as an integer by the confirm button's check.
        findViewById<BoldTextView>(R.id.text_replace_num).text = userInfo.optString("num")
    }

    /**
     * 设置电瓶列表
     */
    fun setBatteryList(list: List<BatteryInfo>) {
        // This relies on initBatteryRecyclerView having created the adapter before any server
        // response arrives.
        mBatteryAdapter!!.setData(list)
    }

    /**
     * 确认核销弹框
     */
    fun showConfirmDialog() {
        val mDialog = RechargeConfirmDialog(getContext(), object : RechargeConfirmDialog.OnClick {
            override fun click(view: View?) {
                // Only the confirm button sends the redemption; any other click just lets the
                // dialog close.
                if (view!!.id == R.id.tv_confirm) {
                    onSalesAction()
                }
            }
        })
        mDialog.show()
        mDialog.setTipsTitle("确认信息")
        // The dialog shows the raw typed text, which is the same string later sent as "num".
        mDialog.setCount(getEditCount())
        mDialog.setTips("为用户 ${findViewById<BoldTextView>(R.id.text_name).text} 核销会员积分")
        mDialog.setConfirmText("确认核销")
        mDialog.setCancelText("暂不核销")
    }

    /**
     * 获取扫描结果
     */
    fun getScanResultAction() {
        showLoading("")
        val params = HashMap<String, String>()
        params.put("token", getToken())
        params.put("user_id", getCustomerId().toString())
        onRequestAction(HttpUrls.STORE_SCAN_RESULT_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                hideLoading()

                // The whole battery list arrives in one response, so load-more is switched off.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                // When "data" or "user_info" is absent, the handler returns early and leaves both
                // the user details and the battery list unchanged.
                var json = JSONObject(response).optJSONObject("data") ?: return
                setRecordResultInfo(json.optJSONObject("user_info") ?: return)
                // A missing "battery_info" gives an empty string, for which Gson returns null. The
                // fallback below then swaps in an empty list, so stale rows are cleared.
                var dataList = Gson().fromJson<MutableList<BatteryInfo>>(json.optString("battery_info"), object : TypeToken<MutableList<BatteryInfo>>() {

                }.type)
                if (dataList == null) {
                    dataList = ArrayList<BatteryInfo>()
                }
                setBatteryList(dataList)
            }

            // Failures show nothing extra here, and the refresh spinner is still stopped in
            // onRequestFinish.
            override fun onRequestError(errorMsg: String?) {
            }

            // This runs for both success and failure, so a pull-to-refresh never stays spinning.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        })
    }

    /**
     * 核销
     */
    fun onSalesAction() {
        showLoading("")
        val params = HashMap<String, String>()
        params.put("token", getToken())
        params.put("user_id", getCustomerId().toString())
        // The amount is sent exactly as typed. It was only compared with the remaining points, not
        // otherwise reformatted.
        params.put("num", getEditCount())
        onRequestAction(HttpUrls.STORE_SALES_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                hideLoading()
                var json = JSONObject(response)
                showToast(msg)
                // A transport-level success is not enough. The screen closes only when the body's
                // "code" is 200, while the server message is shown in every case.
                if (json.optInt("code") == 200) {
                    // Result 9999 is the same success code this screen expects back from the
                    // recharge flow.
                    setResult(9999)
                    finish()
                }
            }

            override fun onRequestError(errorMsg: String?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * Binds each BatteryInfo to a row of item_store_recharge_battery, showing the labelled
     * buy_time and the name.
     */
    class BatteryAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<BatteryInfo>(recyclerView, R.layout.item_store_recharge_battery) {
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BatteryInfo) {
            helper.setText(R.id.text_buy_time, "电瓶日期 ：${model.buy_time}")
            helper.setText(R.id.text_battery_name, model.name)
        }

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Registers itemLayout for the adapter's item-child click dispatch. No item-child
            // click listener is attached to this adapter in this screen.
            helper.setItemChildClickListener(R.id.itemLayout)
        }
    }
}
