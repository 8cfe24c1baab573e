/*
 * Shows one customer's details: the customer id and type come from the launching intent's extras,
 * a details request fills the header fields, and two lists show cars (each with a nested list of
 * durations) and batteries. The same load runs on entry, on pull-to-refresh, after a successful
 * rename, and when an add or edit screen returns result 9999 for request 8888. The loaded userinfo
 * object is kept in mCustomerInfo, and the rename and delete requests later take their ids from
 * it. The adapters are created during view setup and dereferenced with !! when a load succeeds, so
 * that setup must come before any completed load. Deleting the customer needs confirmation in a
 * dialog and closes the screen a second after success.
 */
package com.wt.car.merchants.ui.act.customer

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.weight.font.MediumTextView
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.bean.BatteryInfo
import com.wt.car.merchants.bean.CustomerCarDurationInfo
import com.wt.car.merchants.bean.CustomerCarInfo
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.dialog.ScanDialog
import com.wt.car.merchants.utils.dialog.UserNickNameDialog
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject

//客户详情
class CustomerDetailsAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_customer_details
    }

    /**
     * Sets the toolbar title and the right-hand "删除" text, which initListener later wires to the
     * delete dialog, then builds the refresh layout and both lists.
     */
    override fun initView() {
        setTitle("客户详情")
        setRightTextView("删除")
        initRefreshLayout()
        initCarRecyclerView()
        initRecyclerView()
    }

    override fun initListener() {
        // The usage and recharge rows open the same record screen with customerId; only the "type"
        // extra differs, 2 for usage and 1 for recharge.
        findViewById<RelativeLayout>(R.id.use_layout).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                val bundle = Bundle()
                bundle.putInt("type",2)
                bundle.putInt("customerId",customerId)
                onIntent(CustomerUseRecordAct::class.java,bundle)
            }
        })
        findViewById<RelativeLayout>(R.id.recharge_layout).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                val bundle = Bundle()
                bundle.putInt("type",1)
                bundle.putInt("customerId",customerId)
                onIntent(CustomerUseRecordAct::class.java,bundle)
            }
        })
        // Adding a battery or a car uses request code 8888, and onActivityResult reloads only when
        // that code comes back with result code 9999, so an add screen must return 9999 for this
        // screen to show the new item.
        findViewById<RegularTextView>(R.id.btn_add_battery).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                val bundle = Bundle()
                bundle.putInt("customerId",customerId)
                onIntentForResult(CustomerBatteryAddAct::class.java,bundle,8888)
            }
        })
        findViewById<RegularTextView>(R.id.btn_add_car).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                val bundle = Bundle()
                bundle.putInt("customerId",customerId)
                onIntentForResult(CustomerCarAddAct::class.java,bundle,8888)
            }
        })
        // The delete confirmation reuses ScanDialog; only a click on tv_confirm calls
        // deleteCustomerAction, and any other view id falls through the when without effect. The
        // texts are set after show().
        toolbarRightText.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                val scanDialog: ScanDialog = ScanDialog(getContext(), object : ScanDialog.OnClick {
                    override fun click(view: View) {
                        when(view.id){
                            R.id.tv_confirm -> deleteCustomerAction()//立即删除
                        }
                    }
                })
                scanDialog.show()
                scanDialog.setTipsTitle("温馨提示")
                scanDialog.setTips("确定要删除该客户吗？")
                scanDialog.setCancelText("取消")
                scanDialog.setConfirmText("立即删除")
            }
        })
        findViewById<MediumTextView>(R.id.text_username).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                val nickNameDialog: UserNickNameDialog = UserNickNameDialog(getContext(), object : UserNickNameDialog.OnClick {
                    override fun click(nickName: String?) {
                        onEditCustomerInfoAction(nickName!!)
                    }
                })
                nickNameDialog.show()
                nickNameDialog.setShowTitle("修改名称")
                // The name currently on screen pre-fills the edit field; if the label is empty the
                // field is left untouched and only the hint shows.
                val edTxt = findViewById<MediumTextView>(R.id.text_username).text.toString()
                if (edTxt.isNotEmpty()) {
                    nickNameDialog.setShowEditText(edTxt)
                }
                nickNameDialog.setShowEditHint("请输入客户名称")
            }
        })
    }

    override fun initData() {
        // customerId falls back to 0 when the intent has no extras or no "customerId" key, so 0
        // means there is no customer: the screen closes before any request is made.
        if(customerId == 0){
            showToast("客户信息有误！")
            finish()
            return
        }
        showLoading("")
        loadCustomerDetailsAction()
    }

    fun initRefreshLayout(){
        // Pull-to-refresh reruns the full details load, and that request's finish callback ends
        // the refresh animation.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                loadCustomerDetailsAction()
            }
        })
    }

    /**
     * The car list sits inside the page's own scrolling, so nested scrolling and touch focus are
     * off; the spacing passes 15dp and 10dp, converted to pixels by AppManager.dp2px, each twice
     * to the decoration.
     */
    fun initCarRecyclerView(){
        findViewById<RecyclerView>(R.id.rvCar).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvCar).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.rvCar).setFocusableInTouchMode(false)

        val horizontalPadding = AppManager.dp2px(15f)
        val verticalPadding = AppManager.dp2px(10f)
        findViewById<RecyclerView>(R.id.rvCar).addItemDecoration(
            LinearSpacingItemDecoration(
                horizontalPadding,
                horizontalPadding,
                verticalPadding,
                verticalPadding
            )
        )
        findViewById<RecyclerView>(R.id.rvCar).setLayoutManager(LinearLayoutManager(getContext()))
        mCarAdapter = CarAdapter(findViewById<RecyclerView>(R.id.rvCar))
        findViewById<RecyclerView>(R.id.rvCar).setAdapter(mCarAdapter)
        findViewById<RecyclerView>(R.id.rvCar).setItemAnimator(DefaultItemAnimator())
        // CarAdapter registers only img_edit as a clickable child; the tap reopens
        // CustomerCarAddAct with the same extras an add uses plus the tapped car's id, and request
        // code 8888 makes a 9999 result reload the details.
        mCarAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                val data = mCarAdapter!!.data[position]
                when(childView!!.id) {
                    R.id.img_edit -> {
                        val bundle = Bundle()
                        bundle.putInt("customerId", customerId)
                        bundle.putInt("carId", data.id)
                        onIntentForResult(CustomerCarAddAct::class.java, bundle, 8888)
                    }
                }
            }
        })
    }

    /**
     * Same setup as the car list, with the same spacing, for the battery list and BatteryAdapter.
     */
    fun initRecyclerView(){
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.recyclerView).setFocusableInTouchMode(false)

        val horizontalPadding = AppManager.dp2px(15f)
        val verticalPadding = AppManager.dp2px(10f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            LinearSpacingItemDecoration(
                horizontalPadding,
                horizontalPadding,
                verticalPadding,
                verticalPadding
            )
        )
        findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(getContext()))
        mBatteryAdapter = BatteryAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(mBatteryAdapter)
        findViewById<RecyclerView>(R.id.recyclerView).setItemAnimator(DefaultItemAnimator())
        mBatteryAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                when (childView!!.id) {
                    R.id.itemLayout -> {

                    }
                }
            }
        })
    }

    /**
     * Stores the raw userinfo object for the later rename and delete requests, then fills the
     * header. optString yields an empty string for a missing key, so missing name, mobile or num
     * fields show as blank text.
     */
    fun setCustomerInfo(userInfo: JSONObject){
        mCustomerInfo = userInfo
        findViewById<MediumTextView>(R.id.text_username).text = userInfo.optString("really_name")
        findViewById<MediumTextView>(R.id.text_mobile).text = userInfo.optString("mobile")
        findViewById<MediumTextView>(R.id.text_num).text = userInfo.optString("num")
        // An empty use_time, including a missing key, shows "无" and hides the label; any other
        // value is shown as is with the label visible.
        val useTime = userInfo.optString("use_time")
        if(useTime != null && useTime.isNotEmpty()) {
            findViewById<MediumTextView>(R.id.text_use_time).text = useTime
            findViewById<MediumTextView>(R.id.text_use_label).visibility = View.VISIBLE
        }else{
            findViewById<MediumTextView>(R.id.text_use_time).text = "无"
            findViewById<MediumTextView>(R.id.text_use_label).visibility = View.GONE
        }
        // optInt yields 0 for a missing or non-numeric deposit, so those cases display like a zero
        // deposit: "无" with the label hidden. For example, a deposit of 500 shows "500" with the
        // label visible.
        val deposit = userInfo.optInt("deposit")
        if(deposit == 0){
            findViewById<MediumTextView>(R.id.text_recharge).text = "无"
            findViewById<MediumTextView>(R.id.text_recharge_label).visibility = View.GONE
        }else{
            findViewById<MediumTextView>(R.id.text_recharge).text = "$deposit"
            findViewById<MediumTextView>(R.id.text_recharge_label).visibility = View.VISIBLE
        }
    }

    /**
     * Both getters read the intent on every access. Without any extras both return 0; with extras
     * but no key, customerId is 0 while customerType defaults to 1.
     */
    val customerId: Int get() {
        val extras = intent.extras ?: return 0
        return extras.getInt("customerId",0)
    }
    val customerType: Int get(){
        val extras = intent.extras ?: return 0
        return extras.getInt("customerType",1)
    }
    /**
     * Set only by setCustomerInfo, so it holds the most recently loaded userinfo object.
     */
    var mCustomerInfo: JSONObject? = null
    var mCarAdapter: CarAdapter? = null
    /**
     * Each car row shows brand, price prefixed with "￥", store name and purchase time, plus an
     * inner list built from the car's up_time_array.
     */
    class CarAdapter : BGARecyclerViewAdapter<CustomerCarInfo> {
        constructor(recyclerView: RecyclerView):super(recyclerView, R.layout.item_customer_car_info)

        override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
            helper!!.setItemChildClickListener(R.id.img_edit)
        }

        override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: CustomerCarInfo) {
            helper!!.setText(R.id.text_car_name,model.brand)
            helper.setText(R.id.text_car_price,"￥"+model.price)
            helper.setText(R.id.text_car_store,model.store_name)
            helper.setText(R.id.text_buy_time,model.car_time)
            // A new layout manager and FittingAdapter are created on every bind, so a recycled row
            // gets a fresh inner list for the current car instead of keeping the previous car's
            // adapter.
            val recyclerView = helper.getView(R.id.rvDuration) as RecyclerView
            recyclerView.setHasFixedSize(true)
            recyclerView.setNestedScrollingEnabled(false)
            recyclerView.setFocusableInTouchMode(false)
            recyclerView.setLayoutManager(LinearLayoutManager(mContext))
            val adapter = FittingAdapter(recyclerView)
            recyclerView.setAdapter(adapter)
            adapter.setData(model.up_time_array)
        }

        class FittingAdapter : BGARecyclerViewAdapter<CustomerCarDurationInfo> {
            constructor(recyclerView: RecyclerView?) : super(
                recyclerView,
                R.layout.item_customer_car_fittings
            )

            override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
                helper!!.setItemChildClickListener(R.id.itemLayout)
            }

            override fun fillData(
                helper: BGAViewHolderHelper?,
                position: Int,
                model: CustomerCarDurationInfo
            ) {
                val nameTextView = helper!!.getTextView(R.id.text_name)
                nameTextView.text = model.name
                val monthTextView = helper.getTextView(R.id.text_month)
                monthTextView.text = model.month
                val durationTextView = helper.getTextView(R.id.text_up_time)
                durationTextView.text = model.up_time
                // up_time_status 1 paints name, month and time red (#E44444); any other value sets
                // dark grey (#343434). Both branches must set the colour because a recycled view
                // would otherwise keep an earlier row's red.
                if (model.up_time_status == 1) {
                    nameTextView.setTextColor(Color.parseColor("#E44444"))
                    monthTextView.setTextColor(Color.parseColor("#E44444"))
                    durationTextView.setTextColor(Color.parseColor("#E44444"))
                } else {
                    nameTextView.setTextColor(Color.parseColor("#343434"))
                    monthTextView.setTextColor(Color.parseColor("#343434"))
                    durationTextView.setTextColor(Color.parseColor("#343434"))
                }
            }
        }
    }

    var mBatteryAdapter: BatteryAdapter? = null
    /**
     * Each battery row shows only the name and purchase time; itemLayout is registered as a
     * clickable child for the activity's listener.
     */
    class BatteryAdapter : BGARecyclerViewAdapter<BatteryInfo> {
        constructor(recyclerView: RecyclerView):super(recyclerView, R.layout.item_customer_battery)

        override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
            helper!!.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: BatteryInfo) {
            helper!!.setText(R.id.text_battery_name,model.name)
            helper.setText(R.id.text_battery_time,model.buy_time)
        }
    }

    /**
     * Only the 8888/9999 pair reloads with the loading indicator; other request codes and any
     * other result, including a cancelled screen, keep the data already shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 8888 && resultCode == 9999){
            showLoading("")
            loadCustomerDetailsAction()
        }
    }

    //加载客户详情
    fun loadCustomerDetailsAction(){
        // The request sends the token, the customer id and the customer type, so the server
        // answers for the same kind of customer the screen was opened with.
        val params = HashMap<String,String>()
        params["token"] = getToken()
        params["id"] = customerId.toString()
        params["user_type"] = customerType.toString()
        onRequestAction(HttpUrls.CUSTOMER_DETAILS_URL,getRequestBody(params) ,object:IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                val data = jsonObject.optJSONObject("data") ?: return
                // This expects the response to carry a "data" object containing a "userinfo"
                // object; a reply without "data" leaves the screen as it was.
                val userInfo = data.optJSONObject("userinfo")
                setCustomerInfo(userInfo)
                // car_list and battery_list are read as JSON array strings and parsed by Gson. A
                // missing key gives an empty string, which Gson parses to null; that null becomes
                // an empty list, so the adapter is cleared rather than left holding old rows.
                val carList = Gson().fromJson<List<CustomerCarInfo>>(data.optString("car_list"),
                    object : TypeToken<List<CustomerCarInfo>>() {}.type) ?: ArrayList()
                mCarAdapter!!.setData(carList)
                val batteryList = Gson().fromJson<List<BatteryInfo>>(data.optString("battery_list"),
                    object : TypeToken<List<BatteryInfo>>() {}.type) ?: ArrayList()
                mBatteryAdapter!!.setData(batteryList)
            }

            override fun onRequestError(response: String) {

            }

            // Ends both the loading indicator and the pull-to-refresh state, and marks load-more
            // as finished with no more data.
            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            }
        })
    }

    //编辑客户信息
    fun onEditCustomerInfoAction(nickName:String){
        // Renaming posts to the same URL as adding a customer, sending the loaded record's user_id
        // and id together with the new really_name; on success it shows the server's message and
        // reloads the details.
        val params = HashMap<String,String>()
        params["token"] = getToken()
        // This also depends on mCustomerInfo, so the name can only be edited after the details
        // have loaded; before that the edit does nothing.
        if(mCustomerInfo == null) return
        params["user_id"] = mCustomerInfo!!.optString("user_id")
        params["really_name"] = nickName
        params["id"] = mCustomerInfo!!.optString("id")
        onRequestAction(HttpUrls.CUSTOMER_ADD_URL,getRequestBody(params) ,object:IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                loadCustomerDetailsAction()
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    //删除客户
    fun deleteCustomerAction(){
        // mCustomerInfo is only set after the details have loaded, so deleting requires a
        // successful load first; before that the delete does nothing.
        if(mCustomerInfo == null) return
        showLoading("")
        val params = HashMap<String,String>()
        params["token"] = getToken()
        // For customerType 1 the record's user_id field identifies the customer; for any other
        // type its id field goes into the same user_id parameter. For example, type 2 with id 57
        // sends user_id=57 and user_type=2.
        if(customerType == 1) {
            params["user_id"] = mCustomerInfo!!.optString("user_id")
        }else{
            params["user_id"] = mCustomerInfo!!.optString("id")
        }
        params["user_type"] = customerType.toString()
        onRequestAction(HttpUrls.CUSTOMER_DELETE_URL,getRequestBody(params) ,object:IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                hideLoading()
                showToast(msg)
                // finish() runs 1000 ms later through a Handler on the current thread's looper, so
                // the toast stays briefly visible while the screen is still open.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        finish()
                    }
                }, 1000)
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }
        })
    }
}
