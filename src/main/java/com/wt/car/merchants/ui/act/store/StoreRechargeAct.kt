/*
 * Screen where a store recharges member points for the customer whose id arrives in the
 * "customerId" intent extra. On load, and again on pull-to-refresh, it fetches the customer's
 * name, mobile and count, a per-point price and a battery list from the scan-result endpoint. The
 * operator enters a point count and either types a money amount or taps one of four preset
 * amounts. focusType and mSelectItem keep typed and preset amounts mutually exclusive, and a
 * preset tap fills the count from the amount divided by the fetched price. Confirm checks the
 * inputs and opens a dialog; its confirm button posts the recharge, and a response code of 200
 * returns result 9999 and closes the screen.
 */
package com.wt.car.merchants.ui.act.store

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.weight.font.BoldEditView
import com.qyc.library.weight.font.BoldTextView
import com.qyc.library.weight.font.RegularEditView
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.BatteryInfo
import com.wt.car.merchants.bean.BrandResp
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.dialog.RechargeConfirmDialog
import com.wt.car.merchants.utils.recyclerview.GridSpacingItemDecoration
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject

class StoreRechargeAct : ProAct() {

    var mBatteryAdapter: BatteryAdapter? = null
    var mPriceAdapter: PriceAdapter? = null

    /**
     * Price per point taken from the scan-result "price" field; stays 0.0 until the first
     * successful load, and is NaN if the field is missing.
     */
    var mCountPrice = 0.0
    /**
     * Preset amount currently chosen, or null when the amount is typed; onRechargeAction falls
     * back to its id as the money value.
     */
    var mSelectItem: BrandResp? = null

    override fun getLayoutId(): Int = R.layout.act_store_recharge

    /**
     * Starts at 0, so neither text watcher acts until a field gains focus or a preset is tapped.
     */
    var focusType = 0

    override fun initView() {
        setTitle("充值")
        initRefreshLayout()
        initBatteryRecyclerView()
        initRecyclerView()
    }

    override fun initListener() {
        // Checks only that the strings are non-empty, not that they are numbers; a typed amount or
        // a chosen preset satisfies the second check.
        findViewById<RegularTextView>(R.id.btn_confirm).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (getEditCount().isEmpty()) {
                    showToast("请输入充值分数")
                    return
                }
                if (getEditPrice().isEmpty() && mSelectItem==null) {
                    showToast("请选择或输入充值金额")
                    return
                }
                showConfirmDialog()
            }
        })

        // Losing focus leaves focusType unchanged, so it keeps the last input that took focus.
        // ADJUST_PAN pans the window to keep the field above the keyboard instead of resizing the
        // layout.
        findViewById<BoldEditView>(R.id.text_count).onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View, focus: Boolean) {
                if (focus) {
                    focusType=1
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                }
            }
        }
        findViewById<RegularEditView>(R.id.text_price).onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View, focus: Boolean) {
                if (focus) {
                    focusType=2
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                }
            }
        }

        findViewById<BoldEditView>(R.id.text_count).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<BoldEditView>(R.id.text_count).isFocusable = true
                findViewById<BoldEditView>(R.id.text_count).isFocusableInTouchMode = true
            }
        })

        findViewById<BoldEditView>(R.id.text_count).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // focusType records the last input used: 1 for the count field, 2 for the price
                // field, 3 for a preset tap.
                when (focusType) {
                    1 -> {
                    }
                }

            }
            override fun afterTextChanged(s: Editable) {
            }
        })

        // Makes the field focusable again after setSelectPriceItem switched focus off, so a tap
        // lets the user type an amount once more.
        findViewById<RegularEditView>(R.id.text_price).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<RegularEditView>(R.id.text_price).isFocusable = true
                findViewById<RegularEditView>(R.id.text_price).isFocusableInTouchMode = true
            }
        })

        findViewById<RegularEditView>(R.id.text_price).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            // Only typing while the price field has focus (focusType 2) drops the preset choice.
            // Typed and preset amounts stay mutually exclusive.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                when (focusType) {
                    2 -> {
                        mSelectItem = null
                        // Clears every tile's flag before the repaint, so all four presets draw in
                        // the unselected style.
                        for (item in mPriceAdapter!!.data) {
                            item.isSelect = false
                        }
                        mPriceAdapter!!.notifyDataSetChanged()
                    }
                }

            }
            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    /**
     * -1 means the extras or the "customerId" key were missing; the screen closes before any
     * request is sent.
     */
    override fun initData() {
        if (getCustomerId() == -1) {
            showToast("二维码信息有误")
            finish()
            return
        }
        showLoading("")
        getScanResultAction()
    }

    fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object: OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                getScanResultAction()
            }
        })
    }

    fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        // Four columns with spacing 11 put the four preset amounts in a single row.
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(GridSpacingItemDecoration(4, 11, true))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 4)
        mPriceAdapter = PriceAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mPriceAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mPriceAdapter!!.setOnItemChildClickListener(object: BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup, childView: View, position: Int) {
                val item = mPriceAdapter!!.getItem(position)
                if (childView.id == R.id.itemLayout) {
                    // Set before setSelectPriceItem clears the price field, so the price watcher
                    // does not treat that clearing as typing and drop the selection just made.
                    focusType = 3
                    for (data in mPriceAdapter!!.data) {
                        data.isSelect = false
                        // Ids are unique amounts, so exactly one tile ends up selected and stored
                        // in mSelectItem.
                        if (data.id == item.id) {
                            mSelectItem = data
                            data.isSelect = true
                        }
                    }
                    mPriceAdapter!!.notifyDataSetChanged()
                    setSelectPriceItem()
                }
            }
        })
        // Each preset's id doubles as its amount in yuan: it is the dividend in setSelectPriceItem
        // and the "money" value sent in onRechargeAction.
        val list: MutableList<BrandResp> = ArrayList()
        var resp = BrandResp()
        resp.id = 10
        resp.title = "10元"
        resp.isSelect = false
        list.add(resp)
        resp = BrandResp()
        resp.id = 20
        resp.title = "20元"
        resp.isSelect = false
        list.add(resp)
        resp = BrandResp()
        resp.id = 50
        resp.title = "50元"
        resp.isSelect = false
        list.add(resp)
        resp = BrandResp()
        resp.id = 100
        resp.title = "100元"
        resp.isSelect = false
        list.add(resp)
        mPriceAdapter!!.data = list
    }

    fun initBatteryRecyclerView() {
        findViewById<RecyclerView>(R.id.rvBattery).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvBattery).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.rvBattery).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.rvBattery).addItemDecoration(LinearSpacingItemDecoration(0, 0, 12, 0))
        findViewById<RecyclerView>(R.id.rvBattery).layoutManager = LinearLayoutManager(context)
        mBatteryAdapter = BatteryAdapter(findViewById<RecyclerView>(R.id.rvBattery))
        findViewById<RecyclerView>(R.id.rvBattery).adapter = mBatteryAdapter
        findViewById<RecyclerView>(R.id.rvBattery).itemAnimator = DefaultItemAnimator()
    }

    /**
     * Raw text without trimming, so a string of spaces counts as non-empty input.
     */
    fun getEditCount(): String {
        return findViewById<BoldEditView>(R.id.text_count).text.toString()
    }

    fun getEditPrice(): String {
        return findViewById<RegularEditView>(R.id.text_price).text.toString()
    }

    fun getCustomerId(): Int {
        // Falls back to -1 when there are no extras or the key is absent.
        return intent.extras?.getInt("customerId", -1) ?: -1
    }

    /**
     * Needs mSelectItem to be non-null; the preset tap handler assigns it just before calling
     * here.
     */
    fun setSelectPriceItem() {
        findViewById<RecyclerView>(R.id.recyclerView).isFocusable = true
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = true

        // Taking focus off the price field stops its watcher from firing with focusType 2. Tapping
        // the field makes it focusable again.
        findViewById<RegularEditView>(R.id.text_price).isFocusable = false
        findViewById<RegularEditView>(R.id.text_price).isFocusableInTouchMode = false

        // Count is the preset amount divided by the price per point, truncated: preset 50 with
        // price 3.0 gives 16.67, shown as 16. A price still at 0.0 gives infinity, which toInt()
        // clamps to Int.MAX_VALUE. A NaN price gives 0.
        findViewById<BoldEditView>(R.id.text_count).setText(((mSelectItem!!.id*1.0)/(mCountPrice*1.0)).toInt().toString())
        // Clearing the typed amount makes the preset the only money value; the price watcher
        // ignores this change because focusType is 3.
        findViewById<RegularEditView>(R.id.text_price).setText("")
    }

    /**
     * optString yields an empty string for missing keys, so absent fields show blank.
     */
    fun setRecordResultInfo(userInfo: JSONObject) {
        findViewById<BoldTextView>(R.id.text_name).text = userInfo.optString("really_name")
        findViewById<RegularTextView>(R.id.text_mobile).text = userInfo.optString("mobile")
        findViewById<BoldTextView>(R.id.text_replace_num).text = userInfo.optString("num")
    }

    fun setBatteryList(list: List<BatteryInfo>) {
        mBatteryAdapter!!.setData(list)
    }

    /**
     * Only the tv_confirm button sends the recharge; any other click reported by the dialog does
     * nothing here.
     */
    fun showConfirmDialog() {
        val dialog = RechargeConfirmDialog(context, object: RechargeConfirmDialog.OnClick {
            override fun click(view: View?) {
                when (view!!.id) {
                    R.id.tv_confirm -> {
                        onRechargeAction()
                    }
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("确认信息")
        dialog.setCount(getEditCount())
        dialog.setTips("为用户 " + findViewById<BoldTextView>(R.id.text_name).text.toString() + " 充值会员积分")
        dialog.setConfirmText("确认充值")
        dialog.setCancelText("暂不充值")
    }

    fun getScanResultAction() {
        showLoading("")
        val params: MutableMap<String, String> = HashMap()
        params["token"] = getToken()
        params["user_id"] = getCustomerId().toString()
        onRequestAction(HttpUrls.STORE_SCAN_RESULT_URL, getRequestBody(params), object: IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                hideLoading()
                // The battery list is not paged, so load-more is closed right away.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                val responseObj = JSONObject(response)
                // A missing "data" or "user_info" object ends the handler early, leaving the
                // previous name, price and battery list on screen.
                val dataObj = responseObj.optJSONObject("data") ?: return
                val userObj = dataObj.optJSONObject("user_info") ?: return
                setRecordResultInfo(userObj)
                mCountPrice = dataObj.optDouble("price")
                // "battery_info" holds a JSON array; Gson returns null for empty input, such as
                // when the key is missing, and that case falls back to an empty list.
                val list: MutableList<BatteryInfo> = Gson().fromJson(dataObj.optString("battery_info"), object : TypeToken<List<BatteryInfo?>?>() {}.type) ?: ArrayList()
                setBatteryList(list)
            }

            override fun onRequestError(response: String) {}

            // Runs after success or error, so the pull-to-refresh spinner always stops.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        })
    }

    /**
     * Sends the count exactly as typed, with no numeric check.
     */
    fun onRechargeAction() {
        showLoading("")
        val params: MutableMap<String, String> = HashMap()
        params["token"] = getToken()
        params["user_id"] = getCustomerId().toString()
        params["num"] = getEditCount()
        // A typed amount takes priority; otherwise the chosen preset's id is sent. The confirm
        // check ensures one of the two is present.
        if (getEditPrice().isNotEmpty()) {
            params["money"] = getEditPrice()
        } else {
            params["money"] = mSelectItem!!.id.toString()
        }
        onRequestAction(HttpUrls.STORE_RECHARGE_URL, this.getRequestBody(params), object: IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                hideLoading()
                val responseObj = JSONObject(response)
                showToast(msg)
                // The toast shows the server message whatever the code. Only code 200 hands result
                // 9999 back to the launching screen and closes this one; any other code leaves the
                // form open for another try.
                if (responseObj.optInt("code") == 200) {
                    setResult(9999)
                    finish()
                }
            }

            override fun onRequestError(response: String) {}

            override fun onRequestFinish() {}
        })
    }

    class BatteryAdapter(recyclerView: RecyclerView?): BGARecyclerViewAdapter<BatteryInfo>(recyclerView, R.layout.item_store_recharge_battery) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        /**
         * Shows each battery's purchase date after a fixed label, and its name.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BatteryInfo) {
            helper.setText(R.id.text_buy_time, "电瓶日期 ：" + model.buy_time)
            helper.setText(R.id.text_battery_name, model.name)
        }
    }

    class PriceAdapter(recyclerView: RecyclerView?): BGARecyclerViewAdapter<BrandResp>(recyclerView, R.layout.item_store_recharge_price) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
            // The clickable itemLayout is itself the TextView holding the amount title.
            val itemLayout: TextView = helper.getTextView(R.id.itemLayout)
            itemLayout.text = model.title
            // isSelect picks between white text on a dark fill and grey text on a light fill.
            if (model.isSelect) {
                itemLayout.setTextColor(Color.parseColor("#FFFFFF"))
                itemLayout.setBackgroundResource(R.drawable.base_radius_fill_2e2e2e_3)
            } else {
                itemLayout.setTextColor(Color.parseColor("#4C4C50"))
                itemLayout.setBackgroundResource(R.drawable.base_radius_fill_f6f7fb_3)
            }
        }
    }
}
