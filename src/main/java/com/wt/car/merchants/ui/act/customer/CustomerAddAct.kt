/*
 * Shows the screen for adding a new customer and their details. The customer id, name and mobile
 * come from the launching intent's extras. The name and mobile are copied into the form, and the
 * customer's car brands are loaded into a list that pull-to-refresh reloads. Submitting checks
 * both form fields, posts them with the id and, on code 200, opens CustomerBatteryAddAct with the
 * id and scanType.
 */
package com.wt.car.merchants.ui.act.customer

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.qyc.library.weight.font.RegularEditView
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import org.json.JSONObject

/**
 * 添加客户
 * */
class CustomerAddAct : ProAct() {

    override fun getLayoutId(): Int = R.layout.act_customer_add

    /**
     * Created in initRecyclerView. Both setData in the detail callback and the click registration
     * use it with !!, so that method must have run before a load finishes.
     */
    var mCarAdapter: CarAdapter? = null
    override fun initView() {
        setTitle("新客户")
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        // customerId is 0 both when the intent has no extras and when the key is missing, so
        // either case closes the screen before any request is sent.
        if (customerId == 0) {
            showToast("客户信息有误！")
            finish()
            return
        }

        // These prefill values fall back to "" when the extras are absent, which leaves the fields
        // blank rather than failing.
        findViewById<RegularEditView>(R.id.edit_name).setText(scanCustomerName)
        findViewById<RegularTextView>(R.id.text_mobile).text = scanCustomerMobile

        // The loading overlay shown here is hidden in the request's onRequestFinish.
        showLoading("")
        loadCustomerDetailsAction()
    }

    override fun initListener() {
        findViewById<RegularTextView>(R.id.btn_add).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Both getters trim their text, so a field holding only spaces fails this check
                // too.
                if (customerName.isEmpty()) {
                    showToast("请填写客户名字")
                    return
                }
                if (customerMobile.isEmpty()) {
                    showToast("请填写客户电话")
                    return
                }
                onSubmitCustomerAction()
            }
        })
    }

    fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(it: RefreshLayout) {
                    // A pull reloads the car list. onRequestFinish stops the refresh indicator
                    // afterwards.
                    loadCustomerDetailsAction()
                }
            })
    }

    fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        // The adapter is built around this RecyclerView, which it takes as a constructor argument.
        mCarAdapter = CarAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCarAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mCarAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, itemView: View?, position: Int) {
                when (itemView!!.id) {
                    R.id.itemLayout ->{


                    }
                    else->{}
                }
            }
        })
    }

    /**
     * 获取客户姓名
     * */
    val customerName: String
        get() {
            val editText = findViewById<RegularEditView>(R.id.edit_name)
            return editText.getText().toString().trim()
        }

    /**
     * 获取客户电话号码
     * */
    val customerMobile: String
        get() {
            val textView = findViewById<RegularTextView>(R.id.text_mobile)
            return textView.getText().toString().trim()
        }

    val customerId: Int
        get() {
            // Each extra getter checks for a null bundle first and then uses getInt or getString
            // with a default, so it never throws on a bare intent.
            val bundle = intent.extras ?: return 0
            return bundle.getInt("customerId", 0)
        }

    val scanCustomerName: String
        get() {
            val bundle = intent.extras ?: return ""
            return bundle.getString("customerName", "")
        }

    val scanCustomerMobile: String
        get() {
            val bundle = intent.extras ?: return ""
            return bundle.getString("customerMobile", "")
        }

    /**
     * 获取接收的参数
     * */
    val scanType: Int
        get() {
            // Defaults to -1 when absent. The value is not used on this screen and is forwarded
            // unchanged to CustomerBatteryAddAct.
            val bundle = intent.extras ?: return -1
            return bundle.getInt("scanType", -1)
        }

    /**
     * 加载用户信息
     * */
    fun loadCustomerDetailsAction() {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        // The detail lookup sends the customer id as "id", while the add request sends the same
        // value as "user_id".
        params["id"] = customerId.toString()
        onRequestAction(HttpUrls.CUSTOMER_DETAILS_URL, getRequestBody(params), object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String) {
                val jsonObject = JSONObject(response)
                val dataJSONObject = jsonObject.optJSONObject("data")
                val carListJSONArray = dataJSONObject?.optJSONArray("car_list")

                val carList = ArrayList<String>()
                // A missing data object or a missing or empty car_list leaves carList empty, so
                // setData clears any rows from an earlier load. optString gives "" for an entry
                // without "brand".
                if (carListJSONArray != null && carListJSONArray.length() > 0) {
                    for (index in 0 until carListJSONArray.length()) {
                        carList.add(carListJSONArray.optJSONObject(index).optString("brand"))
                    }
                }
                mCarAdapter!!.setData(carList)
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                // This runs after either callback, so the overlay and the refresh and load-more
                // indicators are cleared even when the request fails.
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            }
        })
    }

    /**
     * 添加客户
     * */
    fun onSubmitCustomerAction() {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        // The customer id goes out as "user_id" and "id" is sent as an empty string.
        params["user_id"] = customerId.toString()
        params["really_name"] = customerName
        params["mobile"] = customerMobile
        params["id"] = ""

        onRequestAction(HttpUrls.CUSTOMER_ADD_URL, getRequestBody(params), object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String) {
                hideLoading()
                val jsonObject = JSONObject(response)
                showToast(msg)
                // Only code 200 in the response body moves on. Any other code shows msg as a toast
                // and keeps the screen open for another try.
                if (jsonObject.optInt("code") == 200) {
                    val bundle = Bundle()
                    bundle.putInt("customerId", customerId)
                    // scanType travels on so the battery screen can pick where to go after its own
                    // submit.
                    bundle.putInt("scanType", scanType)
                    onIntent(CustomerBatteryAddAct::class.java, bundle)
                    finish()
                }
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            }
        })
    }


    /**
     * Binds each car brand string to one row of item_customer_car. Clicks on itemLayout are
     * registered as child clicks and reach the listener set in initRecyclerView.
     */
    class CarAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<String>(recyclerView, R.layout.item_customer_car) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: String
        ) {

            helper.setText(R.id.text_car_name, model)
            // Hides the divider only under the last row. For three brands, rows 0 and 1 show vLine
            // and row 2 hides it.
            if (position == mData!!.size - 1) {
                helper.setVisibility(R.id.vLine, View.GONE)
            } else {
                helper.setVisibility(R.id.vLine, View.VISIBLE)
            }
        }
    }

}
