/*
 * Runs a screen that adds a customer's car, or edits one when a non-zero carId extra is passed.
 * initView creates the store list and the duration list adapter, initListener wires the inputs,
 * and initData sets the default radio states and loads the stored car when editing. Choosing a
 * purchase date or switching the car type fetches duration rows for that date and type. Each row's
 * period and replacement date are then edited through pickers. Submitting validates the form and
 * posts one map that includes numbered parts fields per row. mStoreList and mCarDurationAdapter
 * are dereferenced with !! everywhere else, so initView must run before any handler.
 */
package com.wt.car.merchants.ui.act.customer

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.contrarywind.interfaces.IPickerViewData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.weight.font.MediumEditView
import com.qyc.library.weight.font.MediumTextView
import com.qyc.library.weight.font.RegularTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.BrandResp
import com.wt.car.merchants.bean.CustomerCarDurationInfo
import com.wt.car.merchants.bean.CustomerCarInfo
import com.wt.car.merchants.bean.StoreBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.adapter.customer.CustomerCarDurationAdapter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

/**
 * 客户车辆添加
 */
class CustomerCarAddAct : ProAct() {
    /**
     * Purchase channel flag: true shows the store picker row (self_store_layout) and requires a
     * chosen store; false shows the free-text shop field (other_shop_layout).
     */
    var isSelf = false
    /**
     * Besides the request value, this picks the numbering base for the parts keys in
     * onSubmitAction: 2 numbers rows from 1, any other value numbers them from 2.
     */
    var mCarType = 2            // 车辆类型：2 或 3
    /**
     * Non-null after initView; filled lazily on the first store tap and then reused for every
     * later store picker.
     */
    var mStoreList: ArrayList<BrandResp>? = null
    /**
     * Set only by the store picker callback; onSubmitAction reads its id only when isSelf is true.
     */
    var mSelectStore: BrandResp? = null
    var mCarDurationAdapter: CustomerCarDurationAdapter? = null

    /**
     * 获取页面布局id
     * @return Int
     */
    override fun getLayoutId(): Int {
        return R.layout.act_customer_car_add
    }

    /**
     * 初始化view
     */
    override fun initView() {
        setTitle("添加车辆")

        mStoreList = ArrayList()

        initRecyclerView()
    }

    /**
     * 初始化listener
     */
    override fun initListener() {
        // On focus, each of the three edit fields switches the window's soft input mode to
        // ADJUST_PAN. The window then pans to keep the focused field above the keyboard instead of
        // resizing.
        findViewById<MediumEditView>(R.id.edit_model).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            }
        }

        findViewById<MediumEditView>(R.id.text_price).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            }
        }

        findViewById<MediumEditView>(R.id.edit_shop).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            }
        }

        // The two channel rows act as a radio pair: each sets isSelf and lets onCheckBuyWay redraw
        // both icons and both layouts.
        findViewById<LinearLayout>(R.id.self_layout).setOnClickListener {
            isSelf = true
            onCheckBuyWay()
        }

        findViewById<LinearLayout>(R.id.other_layout).setOnClickListener {
            isSelf = false
            onCheckBuyWay()
        }

        // Same radio pattern for the car type; onCheckCarType also refetches durations if a date
        // is already chosen.
        findViewById<LinearLayout>(R.id.two_layout).setOnClickListener {
            mCarType = 2
            onCheckCarType()
        }

        findViewById<LinearLayout>(R.id.three_layout).setOnClickListener {
            mCarType = 3
            onCheckCarType()
        }

        findViewById<MediumTextView>(R.id.text_store).setOnClickListener {
            // An empty list means the stores are not loaded yet, so the tap fetches them and
            // loadStoreListAction opens the picker afterwards. If the server returns no stores,
            // the list stays empty and the next tap fetches again.
            if (mStoreList!!.size == 0) {
                loadStoreListAction()
            } else {
                showStoreListDialog()
            }
        }

        findViewById<MediumTextView>(R.id.text_date).setOnClickListener { showBuyDateDialog() }

        findViewById<RegularTextView>(R.id.btn_add).setOnClickListener {
            // Validation stops at the first failing field, with one toast each. A store is
            // required only on the self channel; the other-shop name is optional.
            if (getEditModel().isEmpty()) {
                showToast("请输入品牌型号")
                return@setOnClickListener
            }

            if (getEditPrice().isEmpty()) {
                showToast("请输入购买价格")
                return@setOnClickListener
            }

            if (isSelf && mSelectStore == null) {
                showToast("请选择门店")
                return@setOnClickListener
            }

            if (getBuyDate().isEmpty()) {
                showToast("请选择购买日期")
                return@setOnClickListener
            }
            onSubmitAction()
        }
    }

    /**
     * 初始化数据
     */
    override fun initData() {
        // Fields are set before calling the redraw helpers because those helpers read the fields
        // rather than taking parameters.
        isSelf = false
        onCheckBuyWay()

        mCarType = 2
        onCheckCarType()

        // A carId of 0, including a missing extra, means add mode and skips the detail request.
        if (getCarId() != 0) {
            loadCarDetailsAction()
        }
    }

    fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        // The adapter gets the RecyclerView itself and is then attached to it. Its data list is
        // what the pickers mutate and what onSubmitAction reads.
        mCarDurationAdapter = CustomerCarDurationAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCarDurationAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Child clicks are routed by view id: text_length opens the period picker and
        // text_update_time opens the date picker, both for the clicked row position.
        mCarDurationAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            when (childView.id) {
                R.id.text_length -> {
                    showUsePeriodDialog(position)
                }

                R.id.text_update_time -> {
                    showReplaceDateDialog(position)
                }
            }
        }
    }

    /**
     * 获取carId
     */
    fun getCarId(): Int {
        // getInt returns the default 0 when the key is absent, so missing extras and a missing key
        // both give 0.
        if (intent.extras == null) {
            return 0
        }
        return intent.extras!!.getInt("carId", 0)
    }

    /**
     * 获取客户Id
     */
    fun getCustomerId(): Int {
        if (intent.extras == null) {
            return 0
        }
        return intent.extras!!.getInt("customerId", 0)
    }

    /**
     * 获取车辆品牌型号
     */
    fun getEditModel(): String {
        // Unlike price and shop name, the model text is returned untrimmed and sent as typed.
        return findViewById<MediumEditView>(R.id.edit_model).text.toString()
    }

    /**
     * 获取车辆价格
     */
    fun getEditPrice(): String {
        return findViewById<MediumEditView>(R.id.text_price).text.toString().trim()
    }

    /**
     * 获取其他门店名称
     */
    fun getOtherShopName(): String {
        return findViewById<MediumEditView>(R.id.edit_shop).text.toString().trim()
    }

    /**
     * 获取购买日期
     */
    fun getBuyDate(): String {
        // The date view holds a yyyy-MM-dd string once picked. An empty string counts as "no date"
        // in btn_add validation and in onCheckCarType.
        return findViewById<MediumTextView>(R.id.text_date).text.toString()
    }

    /**
     * 选中购买渠道
     */
    fun onCheckBuyWay() {
        if (isSelf) {
            findViewById<ImageView>(R.id.img_self).isSelected = true
            findViewById<ImageView>(R.id.img_other).isSelected = false

            findViewById<LinearLayout>(R.id.self_store_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.other_shop_layout).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.img_self).isSelected = false
            findViewById<ImageView>(R.id.img_other).isSelected = true

            findViewById<LinearLayout>(R.id.self_store_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.other_shop_layout).visibility = View.VISIBLE
        }
    }

    /**
     * 切换车辆类型
     */
    fun onCheckCarType() {
        if (mCarType == 2) {
            findViewById<ImageView>(R.id.img_two).isSelected = true
            findViewById<ImageView>(R.id.img_three).isSelected = false
        } else {
            findViewById<ImageView>(R.id.img_two).isSelected = false
            findViewById<ImageView>(R.id.img_three).isSelected = true
        }
        // The duration request sends car_time, so it only runs once a date exists. Before that,
        // switching the type only changes the icons.
        if (getBuyDate().isNotEmpty()) {
            loadCarDateAction()
        }
    }

    //============================================================
    //
    //                          日期选择器
    //
    //============================================================
    /**
     * 格式化日期
     */
    fun getTime(date: Date, key: String): String {
        // A new SimpleDateFormat is built per call with the default locale; the pickers pass
        // "yyyy-MM-dd".
        val format = SimpleDateFormat(key)
        return format.format(date)
    }

    /**
     * 购买日期
     */
    fun showBuyDateDialog() {
        val startDate = Calendar.getInstance()
        // Calendar months are zero-based, so this sets the range start to 1 February 1900.
        startDate.set(1900, 1, 1, 0, 0, 0)
        val selectedDate = Calendar.getInstance()
        // On confirm, the date is written to text_date first, because loadCarDateAction reads it
        // back through getBuyDate.
        val pvTime = TimePickerBuilder(getContext()) { date, _ ->
            val dateStr = getTime(date, "yyyy-MM-dd")
            findViewById<MediumTextView>(R.id.text_date).text = dateStr
            loadCarDateAction()
        }.setType(booleanArrayOf(true, true, true, false, false, false)).isDialog(true)
            .setSubmitColor(ContextCompat.getColor(getContext()!!, R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(getContext()!!, R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(getContext()!!, R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext()!!, R.color.theme_color))
            .setDate(selectedDate)
            .setRangDate(startDate, Calendar.getInstance())
            .isAlphaGradient(true).build()
        // The picker becomes a full-width bottom sheet. The container fills the width with zero
        // side margins, and the dialog window is anchored to the bottom with the slide animation
        // and a 0.3 dim. Both steps are skipped when the dialog or its window is null.
        val mDialog = pvTime.dialog
        if (mDialog != null) {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            )
            params.leftMargin = 0
            params.rightMargin = 0
            pvTime.dialogContainerLayout.layoutParams = params
            val dialogWindow = mDialog.window
            if (dialogWindow != null) {
                //修改动画样式
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim)
                //改成Bottom,底部显示
                dialogWindow.setGravity(Gravity.BOTTOM)
                //修改遮罩暗度
                dialogWindow.setDimAmount(0.3f)
            }
        }
        pvTime.show()
    }

    /**
     * 选择门店
     */
    fun showStoreListDialog() {
        // options1 indexes mStoreList, since that same list is passed to setPicker. The size check
        // keeps an empty list from being indexed.
        val pvOptions = OptionsPickerBuilder(getContext()
        ) { options1, option2, options3, v ->
            if (mStoreList!!.size > 0) {
                mSelectStore = mStoreList!![options1]
                findViewById<MediumTextView>(R.id.text_store).text = mSelectStore!!.title
            }
        }.setTitleText("选择门店")
            .setSubmitColor(ContextCompat.getColor(getContext(), R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(getContext(), R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(getContext(), R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext(), R.color.theme_color))
            .setContentTextSize(20)
            .build<BrandResp>()
        pvOptions.setPicker(mStoreList!!)
        pvOptions.show()
    }

    /**
     * 使用期限信息
     */
    class TimeResp : IPickerViewData {
        /** ID */
        var id = 0

        /** 时间 */
        var time = ""

        /**
         * Supplies the picker label for each row, which is the raw option string; id is not used
         * by the picker.
         */
        override fun getPickerViewText(): String {
            return time
        }
    }

    /**
     * 使用期限
     */
    fun showUsePeriodDialog(position: Int) {
        // Each of the row's option strings is wrapped in a TimeResp so the picker can show it. The
        // chosen string is stored into item.month, and only that row is redrawn.
        val item = mCarDurationAdapter!!.data[position]
        val dataList = ArrayList<TimeResp>()
        for (option: String in item.option) {
            val resp = TimeResp()
            resp.time = option
            dataList.add(resp)
        }
        val pvOptions = OptionsPickerBuilder(getContext()
        ) { options1, _, _, _ ->
            item.month = dataList[options1].time
            mCarDurationAdapter!!.notifyItemChanged(position)
        }.setTitleText("使用期限")
            .setSubmitColor(ContextCompat.getColor(getContext(), R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(getContext(), R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(getContext(), R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext(), R.color.theme_color))
            .setContentTextSize(20)
            .build<TimeResp>()
        pvOptions.setPicker(dataList)
        pvOptions.show()
    }

    /**
     * 更换日期
     */
    fun showReplaceDateDialog(position: Int) {
        val startDate = Calendar.getInstance()
        // Range is 1 February 1900 to 1 February 2200 (zero-based month). Unlike the purchase
        // date, replacement dates may lie in the future.
        startDate.set(1900, 1, 1, 0, 0, 0)
        val endDate = Calendar.getInstance()
        endDate.set(2200, 1, 1, 0, 0, 0)

        val selectedDate = Calendar.getInstance()
        val pvTime = TimePickerBuilder(getContext()) { date, _ ->
            val dateStr = getTime(date, "yyyy-MM-dd")
            // The row is looked up again at confirm time, using the position captured when the
            // picker opened.
            val item = mCarDurationAdapter!!.data[position]
            item.up_time = dateStr
            mCarDurationAdapter!!.notifyItemChanged(position)
        }.setType(booleanArrayOf(true, true, true, false, false, false)).isDialog(true)
            .setSubmitColor(ContextCompat.getColor(getContext()!!, R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(getContext()!!, R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(getContext()!!, R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext()!!, R.color.theme_color))
            .setDate(selectedDate)
            .setRangDate(startDate, endDate)
            .isAlphaGradient(true).build()
        val mDialog = pvTime.dialog
        if (mDialog != null) {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            )
            params.leftMargin = 0
            params.rightMargin = 0
            pvTime.dialogContainerLayout.layoutParams = params
            val dialogWindow = mDialog.window
            if (dialogWindow != null) {
                //修改动画样式
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim)
                //改成Bottom,底部显示
                dialogWindow.setGravity(Gravity.BOTTOM)
                //修改遮罩暗度
                dialogWindow.setDimAmount(0.3f)
            }
        }
        pvTime.show()
    }

    /**
     * 获取车辆详情
     */
    fun loadCarDetailsAction() {
        // Fills the form from the response's data object. Every car loaded here appears on the
        // other-shop channel, with store_name written to both the store label and the shop field.
        showLoading("")
        val map = HashMap<String, String>()
        map["token"] = getToken()
        map["id"] = getCarId().toString()
        onRequestAction(HttpUrls.CUSTOMER_CAR_DETAILS_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val mJsonObject = JSONObject(response)
                val data = mJsonObject.optString("data")
                val info = Gson().fromJson(data, CustomerCarInfo::class.java)
                findViewById<MediumEditView>(R.id.edit_model).setText(info.brand)
                findViewById<MediumEditView>(R.id.text_price).setText(info.price)
                isSelf = false
                onCheckBuyWay()
                // car_type is set before onCheckCarType so the icons match. text_date is only
                // written afterwards, so on a first load the date check there finds it empty and
                // fetches nothing. The rows come from up_time_array instead.
                mCarType = info.car_type
                onCheckCarType()
                findViewById<MediumTextView>(R.id.text_store).text = info.store_name
                findViewById<MediumEditView>(R.id.edit_shop).setText(info.store_name)
                findViewById<MediumTextView>(R.id.text_date).text = info.car_time

                mCarDurationAdapter!!.setData(info.up_time_array)
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 获取门店列表
     */
    fun loadStoreListAction() {
        val map = HashMap<String, String>()
        map["token"] = getToken()
        onRequestAction(HttpUrls.STORE_BUY_LIST_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val mJsonObject = JSONObject(response)
                val data = mJsonObject.optString("data")
                // Gson yields null for null or empty JSON input, and the elvis turns that into an
                // empty list so the size check below can run.
                val storeList = Gson().fromJson<List<StoreBean>>(data, object : TypeToken<List<StoreBean>>() {}.type)
                    ?: ArrayList<StoreBean>()
                if (storeList.size == 0) {
                    showToast("暂无门店可供选择")
                    return
                }
                // Each StoreBean is copied into a BrandResp (id to id, name to title) so the store
                // picker can use the BrandResp type. Entries are appended, and this path only runs
                // while the list is empty.
                for (item: StoreBean in storeList) {
                    val resp = BrandResp()
                    resp.id = item.id
                    resp.title = item.name
                    mStoreList!!.add(resp)
                }
                showStoreListDialog()
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 获取车辆日期信息
     */
    fun loadCarDateAction() {
        // Sends the current purchase date and car type, then hands the returned duration rows to
        // the adapter through setData. Rows already on screen, including their picked values, are
        // replaced by this list.
        showLoading("")
        val map = HashMap<String, String>()
        map["token"] = getToken()
        map["car_time"] = getBuyDate()
        map["car_type"] = mCarType.toString()
        onRequestAction(HttpUrls.STORE_BUY_CAR_DATE_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val mJsonObject = JSONObject(response)
                val data = mJsonObject.optString("data")
                val list = Gson().fromJson<List<CustomerCarDurationInfo>>(data, object : TypeToken<List<CustomerCarDurationInfo>>() {}.type)
                    ?: ArrayList<CustomerCarDurationInfo>()
                mCarDurationAdapter!!.setData(list)
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 提交添加汽车
     */
    fun onSubmitAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["token"] = getToken()
        // user_id comes from the customerId extra and is 0 when that extra is missing.
        map["user_id"] = getCustomerId().toString()
        map["brand"] = getEditModel()
        map["price"] = getEditPrice()
        map["car_type"] = mCarType.toString()
        if (isSelf) {
            // The non-null assertion depends on the btn_add check that blocks submission on the
            // self channel until a store is chosen.
            map["store_id"] = mSelectStore!!.id.toString()
        } else {
            // A blank other-shop name leaves store_name out of the request entirely.
            if (getOtherShopName().isNotEmpty()) {
                map["store_name"] = getOtherShopName()
            }
        }
        map["car_time"] = getBuyDate()

        if (mCarDurationAdapter!!.data.size > 0) {
            // Each row adds a pair of keys numbered from its index. Example: with three rows and
            // type 2, the keys are parts1 to parts3 (_use_time and _up_time); with type 3, they
            // are parts2 to parts4.
            for (index: Int in 0..(mCarDurationAdapter!!.data.size - 1)) {
                val item = mCarDurationAdapter!!.data[index]

                if (mCarType == 2) {
                    map["parts" + (index + 1).toString() + "_use_time"] = item.month
                    map["parts" + (index + 1).toString() + "_up_time"] = item.up_time
                } else {
                    map["parts" + (index + 2).toString() + "_use_time"] = item.month
                    map["parts" + (index + 2).toString() + "_up_time"] = item.up_time
                }
            }
        }



        // id is added only in edit mode, so the same URL receives both add and edit submissions.
        if (getCarId() != 0) {
            map["id"] = getCarId().toString()
        }
        onRequestAction(HttpUrls.STORE_ADD_CAR_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The server message is shown whatever the code. Only code 200 sets result 9999
                // and closes the screen; any other code leaves the form open for another try.
                showToast(msg)
                hideLoading()
                val mJsonObject = JSONObject(response)
if (mJsonObject.optInt("code") == 200) {
    setResult(9999)
    finish()
}
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }
        })
    }
}
