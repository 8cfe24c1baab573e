/*
 * Collects a new sales customer's name and mobile, plus optional car-purchase and battery-purchase
 * sections, and posts them together to the add endpoint. The flow starts in initView, which
 * creates the store cache and the maintenance-row list. initListener wires the fields and the
 * submit checks, and initData sets the default radio states and, for a nonzero carId, prefills the
 * car section from the server. Picking a car buy date or a car type fetches maintenance rows into
 * the adapter. The row pickers edit those adapter objects in place, and getCarInfo reads them back
 * as numbered parts fields. The flags isBuyCar, isBuyBattery, isSelf and mCarType are shared by
 * the click handlers, the validation and the JSON builders.
 */
package com.wt.car.merchants.ui.act.customer

import android.app.Dialog
import android.os.Bundle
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

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.contrarywind.interfaces.IPickerViewData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.utils.log.HHLog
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
import com.wt.car.merchants.utils.dialog.ScanDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

/**
 * 新增销售用户
 */
class CustomerSalesAddAct : ProAct() {

    /**
     * 是否购车
     */
    var isBuyCar: Boolean = false

    /**
     * 是否购买电池
     */
    var isBuyBattery: Boolean = false

    /**
     * 是否本门店
     */
    var isSelf: Boolean = false

    /**
     * 购车类型
     */
    var mCarType: Int = 2

    /**
     * 保养期限Adapter
     */
    var mCarDurationAdapter: CustomerCarDurationAdapter?=null

    /**
     * 门店集合
     */
    var mStoreList:ArrayList<BrandResp>?=null

    /**
     * 门店对象
     */
    var mSelectStore:BrandResp?=null

    /**
     * 时间Resp
     */
    class TimeResp:IPickerViewData{
        var id:Int = 0
        var time:String = ""

        /**
         * The options picker calls this for each row's label, so the text shown is exactly the
         * option string copied into time by showUsePeriodDialog.
         */
        override fun getPickerViewText(): String {
            return time
        }

    }

    /**
     * 获取界面布局ID
     */
    override fun getLayoutId(): Int {
       return R.layout.act_customer_sales_add
    }

    /**
     * mStoreList and mCarDurationAdapter are read with !! in click handlers and network callbacks,
     * so both must exist before any of those can run.
     */
    override fun initView() {
        setTitle("新增销售客户")
        mStoreList = ArrayList()
        initRecyclerView()
    }

    /**
     * Each text field switches the window to pan mode when it gains focus, so the keyboard shifts
     * the content instead of resizing the layout. The mobile field also runs the
     * duplicate-customer check when it loses focus.
     */
    override fun initListener() {
        findViewById<MediumEditView>(R.id.edit_customer_name).setOnFocusChangeListener(object:View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if(hasFocus){
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                }
            }
        })
        findViewById<MediumEditView>(R.id.edit_customer_mobile).setOnFocusChangeListener(object:View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                HHLog.e("hasFocus>>>>>>>>>>>>>"+hasFocus)
                if(hasFocus){
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                }else{
                    // The existence check runs only when focus leaves a mobile entry of at least
                    // 11 characters; a 10-character entry returns here and sends no request.
                    if(getEditCustomerMobile().isEmpty()||getEditCustomerMobile().length<11)
                        return
                    onVerifyCustomerIsExistByMobile()
                }
            }
        })
        findViewById<MediumEditView>(R.id.edit_model).setOnFocusChangeListener(object:View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if(hasFocus){
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                }
            }
        })
        findViewById<MediumEditView>(R.id.text_price).setOnFocusChangeListener(object:View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if(hasFocus){
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                }
            }
        })
        findViewById<MediumEditView>(R.id.edit_shop).setOnFocusChangeListener(object:View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if(hasFocus){
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                }
            }
        })
        findViewById<MediumEditView>(R.id.edit_battery_brand).setOnFocusChangeListener(object:View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if(hasFocus){
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                }
            }
        })
        // The two purchase rows are independent checkboxes, so a customer may have a car, a
        // battery, both or neither.
        findViewById<LinearLayout>(R.id.buy_car_layout).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                onCheckBuyCar()
            }
        })
        findViewById<LinearLayout>(R.id.buy_battery_layout).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                onCheckBuyBattery()
            }
        })
        // The own-store and other-shop rows act as a radio pair. Each sets isSelf, then
        // onCheckBuyWay redraws both ticks and shows the matching store input.
        findViewById<LinearLayout>(R.id.self_layout).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                isSelf = true
                onCheckBuyWay()
            }
        })
        findViewById<LinearLayout>(R.id.other_layout).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                isSelf = false
                onCheckBuyWay()
            }
        })
        // mCarType is only ever set to 2 or 3 in this class. onCheckCarType shows the tick and may
        // refetch the maintenance rows for the new type.
        findViewById<LinearLayout>(R.id.two_layout).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                mCarType = 2
                onCheckCarType()
            }
        })
        findViewById<LinearLayout>(R.id.three_layout).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                mCarType = 3
                onCheckCarType()
            }
        })
        findViewById<MediumTextView>(R.id.text_store).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                // An empty cache means the stores were not fetched yet, or the last fetch returned
                // none. In that case the tap fetches them and the reply opens the picker; later
                // taps reuse the cached list with no request.
                if(mStoreList!!.size == 0){
                    loadStoreListAction()
                }else{
                    showStoreListDialog()
                }
            }
        })
        findViewById<MediumTextView>(R.id.text_date).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                showBuyDateDialog()
            }
        })
        findViewById<MediumTextView>(R.id.text_battery_date).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                showBatteryBuyDateDialog()
            }
        })
        // Validation runs in a fixed order and stops at the first failure with a single toast.
        // Name and mobile are always required. The car fields are checked only when isBuyCar is
        // set and the battery fields only when isBuyBattery is set, matching the blocks that
        // onSubmitAction sends.
        findViewById<RegularTextView>(R.id.btn_add).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                if(getEditCustomerName().isEmpty()){
                    showToast("请输入客户名称")
                    return
                }

                if(getEditCustomerMobile().isEmpty()){
                    showToast("请输入客户电话")
                    return
                }

                if(isBuyCar){
                    if(getEditModel().isEmpty()){
                        showToast("请输入品牌型号")
                        return
                    }
                    if(getEditPrice().isEmpty()){
                        showToast("请输入购买价格")
                        return
                    }
                    // A picked store is required only for an own-store purchase, and getCarInfo
                    // relies on this check when it dereferences mSelectStore. For another shop the
                    // shop name stays optional.
                    if(isSelf&&mSelectStore==null){
                        showToast("请选择门店")
                        return
                    }
                    if(getBuyDate().isEmpty()){
                        showToast("请选择购买日期")
                        return
                    }
                }
                if(isBuyBattery){
                    if(getBatteryModel().isEmpty()){
                        showToast("请填写电池型号")
                        return
                    }
                    if(getBatteryBuyDate().isEmpty()){
                        showToast("请选择购买日期")
                        return
                    }
                }

                onSubmitAction()
            }
        })
    }

    /**
     * 初始化数据
     */
    override fun initData() {

        // Applies the default radio states so exactly one tick of each pair is shown.
        // onCheckCarType also fetches maintenance rows if the date label already holds text.
        isSelf = false
        onCheckBuyWay()
        mCarType = 2
        onCheckCarType()

        // A nonzero carId from the launching intent turns the form into editing an existing car,
        // whose details prefill the car section.
        if(getCarId()!=0){
            loadCarDetailsAction()
        }
    }

    /**
     * 初始化RecyclerView
     */
    fun initRecyclerView(){
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mCarDurationAdapter = CustomerCarDurationAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCarDurationAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Row child clicks are routed by view id. The period text opens the use-period picker and
        // the time text opens the replacement-date picker, and both edit the row at position in
        // place.
        mCarDurationAdapter!!.setOnItemChildClickListener(object: BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View, position: Int) {
                when (childView.id) {
                    R.id.text_length -> {
                        showUsePeriodDialog(position)
                    }
                    R.id.text_update_time -> {
                        showReplaceDateDialog(position)
                    }
                }
            }
        })
    }

    /**
     * 获取车辆ID
     */
    fun getCarId():Int{
        // Returns 0 when the intent has no extras or no carId key, and 0 is what the rest of the
        // class treats as a new car with no id to send.
        val extras = intent.extras?:return 0
        return extras.getInt("carId",0)
    }

    /**
     * 获取客户名称
     */
    fun getEditCustomerName():String{
        // The name, mobile, model and buy-date getters return the raw text. The price, other-shop,
        // battery-model and battery-date getters trim it, so input made only of spaces counts as
        // empty in those validation checks.
        return findViewById<MediumEditView>(R.id.edit_customer_name).text.toString()
    }

    /**
     * 获取客户电话
     */
    fun getEditCustomerMobile():String{
        return findViewById<MediumEditView>(R.id.edit_customer_mobile).text.toString()
    }

    /**
     * 获取品牌型号
     */
    fun getEditModel():String{
        return findViewById<MediumEditView>(R.id.edit_model).text.toString()
    }

    /**
     * 获取购车价格
     */
    fun getEditPrice():String{
        return findViewById<MediumEditView>(R.id.text_price).text.toString().trim()
    }

    /**
     * 获取在其他门店购买
     */
    fun getOtherShopName():String{
        return findViewById<MediumEditView>(R.id.edit_shop).text.toString().trim()
    }

    /**
     * 获取购车时间
     */
    fun getBuyDate():String{
        return findViewById<MediumTextView>(R.id.text_date).text.toString()
    }

    /**
     * 获取电池品牌
     */
    fun getBatteryModel():String{
        return findViewById<MediumEditView>(R.id.edit_battery_brand).text.toString().trim()
    }

    /**
     * 获取电池购买时间
     */
    fun getBatteryBuyDate():String{
        return findViewById<MediumTextView>(R.id.text_battery_date).text.toString().trim()
    }

    /**
     * 复选框点击
     */
    fun onCheckBuyCar(){
        // Reads the flag before flipping it. When it was false, the tick is set and the car
        // section shown; otherwise both are cleared. Only then is isBuyCar inverted, so the view
        // and the flag stay in step.
        if(!isBuyCar){
            findViewById<ImageView>(R.id.img_buy_car).isSelected = true
            findViewById<LinearLayout>(R.id.car_layout).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.img_buy_car).isSelected = false
            findViewById<LinearLayout>(R.id.car_layout).visibility = View.GONE
        }
        isBuyCar = !isBuyCar
    }

    /**
     * 复选框点击
     */
    fun onCheckBuyBattery(){
        // Same toggle pattern as onCheckBuyCar, driving the battery tick, the battery section and
        // isBuyBattery.
        if(!isBuyBattery){
            findViewById<ImageView>(R.id.img_buy_battery).isSelected = true
            findViewById<LinearLayout>(R.id.battery_layout).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.img_buy_battery).isSelected = false
            findViewById<LinearLayout>(R.id.battery_layout).visibility = View.GONE
        }
        isBuyBattery = !isBuyBattery
    }

    /**
     * 是否本门店购买
     */
    fun onCheckBuyWay(){
        // Sets both ticks and both sections on every call rather than toggling, so repeated calls
        // with the same isSelf give the same screen and the two options are never ticked together.
        if(isSelf){
            findViewById<ImageView>(R.id.img_self).isSelected = true
            findViewById<ImageView>(R.id.img_other).isSelected = false
            findViewById<LinearLayout>(R.id.self_store_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.other_shop_layout).visibility = View.GONE
        }else{
            findViewById<ImageView>(R.id.img_self).isSelected = false
            findViewById<ImageView>(R.id.img_other).isSelected = true
            findViewById<LinearLayout>(R.id.self_store_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.other_shop_layout).visibility = View.VISIBLE
        }
    }

    /**
     * 购车类型选择
     */
    fun onCheckCarType(){
        // When a buy date is already chosen, a type change refetches the maintenance rows, because
        // the request sends car_type and the rows depend on it.
        if(mCarType==2){
            findViewById<ImageView>(R.id.img_two).isSelected = true
            findViewById<ImageView>(R.id.img_three).isSelected = false
        }else{
            findViewById<ImageView>(R.id.img_two).isSelected = false
            findViewById<ImageView>(R.id.img_three).isSelected = true
        }
        if(getBuyDate().isNotEmpty())
            loadCarDateAction()
    }

    /**
     * 时间格式化
     */
    fun getTime(date: Date,key:String): String { //可根据需要自行截取数据显示
        // key is a SimpleDateFormat pattern; every caller here passes yyyy-MM-dd, giving a
        // ten-character year-month-day string that is shown and sent unchanged.
        val format = SimpleDateFormat(key)
        return format.format(date)
    }

    /**
     * 购买日期
     */
    fun showBuyDateDialog(){
        val startDate = Calendar.getInstance()
        // The indexed set call fills year, month, day, hour and minute and assigns 0 to the
        // seconds. With the current time as the end of the range, no date after today can be
        // picked.
        startDate[1900, 1, 1, 0, 0] = 0

        val selectedDate = Calendar.getInstance()

        //时间选择器
        val pvTime = TimePickerBuilder(getContext(),
            OnTimeSelectListener { date: Date?, v: View? ->//选中事件回调
                val time = getTime(date!!,"yyyy-MM-dd")//这里回调过来的v,为控件本身
                // The label must be written before the reload, because loadCarDateAction reads the
                // date back through getBuyDate.
                findViewById<MediumTextView>(R.id.text_date).text = time
                loadCarDateAction()
            }) //年月日时分秒 的显示与否，不设置则默认全部显示
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .isDialog(true) //是否显示为对话框样式
            .setSubmitColor(ContextCompat.getColor(getContext(), R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(getContext(), R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(getContext(), R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext(), R.color.theme_color))
            .setDate(selectedDate)
            .setRangDate(startDate, Calendar.getInstance())
            .isAlphaGradient(true).build()


        // The dialog is customised only when the picker was built as one. Its container is
        // stretched to full width at the bottom, and the window slides in with a light dim.
        val dialog: Dialog? = pvTime.getDialog()
        if (dialog != null) {
            val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            params.leftMargin = 0
            params.rightMargin = 0
            pvTime.getDialogContainerLayout().layoutParams = params
            val window = dialog.window
            if (window != null) {
                window.setWindowAnimations(R.style.picker_view_slide_anim) //修改动画样式
                window.setGravity(Gravity.BOTTOM) //改成Bottom,底部显示
                window.setDimAmount(0.3f) //设置灰色背景的浓度
            }
        }
        pvTime.show()
    }

    /**
     * 显示门店选择器
     */
    fun showStoreListDialog(){
        val pvOptions = OptionsPickerBuilder(getContext(),
            OnOptionsSelectListener { options1: Int, options2: Int, options3: Int, v: View? ->
                //返回的分别是三个级别的选中位置
                if(mStoreList!!.size>0){
                    // options1 indexes mStoreList directly, which is valid because the same list
                    // is handed to setPicker below. The size guard skips the write if the list is
                    // empty.
                    mSelectStore = mStoreList!![options1]
                    findViewById<MediumTextView>(R.id.text_store).text = mSelectStore!!.title
                }
            })
            .setTitleText("选择门店")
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
     * 显示使用期限选择器
     */
    fun showUsePeriodDialog(position:Int){
        // Each row carries its own option strings. They are wrapped into TimeResp so the picker
        // can show them, and the list index matches the option index the picker returns.
        val resp = mCarDurationAdapter!!.data[position]
        val list = ArrayList<TimeResp>()
        for(item in resp.option){
            val entity = TimeResp()
            entity.time = item
            list.add(entity)
        }

        val pvOptions = OptionsPickerBuilder(getContext(),
            OnOptionsSelectListener { options1: Int, options2: Int, options3: Int, v: View? ->
                //返回的分别是三个级别的选中位置
                resp.month = list[options1].time
                mCarDurationAdapter!!.notifyItemChanged(position)
            })
            .setTitleText("使用期限")
            .setSubmitColor(ContextCompat.getColor(getContext(), R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(getContext(), R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(getContext(), R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext(), R.color.theme_color))
            .setContentTextSize(20)
            .build<TimeResp>()

            pvOptions.setPicker(list)
            pvOptions.show()
    }

    /**
     * 更换时间
     */
    fun showReplaceDateDialog(position:Int){
        val startDate = Calendar.getInstance()
        startDate[1900, 1, 1, 0, 0] = 0

        val endDate = Calendar.getInstance()
        // Unlike the purchase-date pickers, this range runs to the year 2200, so future
        // replacement dates can be chosen.
        endDate[2200, 1, 1, 0, 0] = 0

        val selectedDate = Calendar.getInstance()

        //时间选择器
        val pvTime = TimePickerBuilder(getContext(),
            OnTimeSelectListener { date: Date?, v: View? ->//选中事件回调
                val time = getTime(date!!,"yyyy-MM-dd")//这里回调过来的v,为控件本身
                // position is captured when the dialog opens, so the chosen date goes into the
                // tapped row's up_time, which getCarInfo sends as that row's _up_time.
                mCarDurationAdapter!!.data[position].up_time = time
                mCarDurationAdapter!!.notifyItemChanged(position)
            }) //年月日时分秒 的显示与否，不设置则默认全部显示
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .isDialog(true) //是否显示为对话框样式
            .setSubmitColor(ContextCompat.getColor(getContext(), R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(getContext(), R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(getContext(), R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext(), R.color.theme_color))
            .setDate(selectedDate)
            .setRangDate(startDate, endDate)
            .isAlphaGradient(true).build()


        val dialog: Dialog? = pvTime.getDialog()
        if (dialog != null) {
            val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            params.leftMargin = 0
            params.rightMargin = 0
            pvTime.getDialogContainerLayout().layoutParams = params
            val window = dialog.window
            if (window != null) {
                window.setWindowAnimations(R.style.picker_view_slide_anim) //修改动画样式
                window.setGravity(Gravity.BOTTOM) //改成Bottom,底部显示
                window.setDimAmount(0.3f) //设置灰色背景的浓度
            }
        }
        pvTime.show()
    }

    /**
     * 购买日期
     */
    fun showBatteryBuyDateDialog(){
        // Uses the same bounds as the car buy date, ending at now. The result only fills the
        // battery date label and triggers no request.
        val startDate = Calendar.getInstance()
        startDate[1900, 1, 1, 0, 0] = 0

        val selectedDate = Calendar.getInstance()

        //时间选择器
        val pvTime = TimePickerBuilder(getContext(),
            OnTimeSelectListener { date: Date?, v: View? ->//选中事件回调
                findViewById<MediumTextView>(R.id.text_battery_date).text = getTime(date!!,"yyyy-MM-dd")
            }) //年月日时分秒 的显示与否，不设置则默认全部显示
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .isDialog(true) //是否显示为对话框样式
            .setSubmitColor(ContextCompat.getColor(getContext(), R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(getContext(), R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(getContext(), R.color.line))
            .setTextColorCenter(ContextCompat.getColor(getContext(), R.color.theme_color))
            .setDate(selectedDate)
            .setRangDate(startDate, Calendar.getInstance())
            .isAlphaGradient(true).build()


        val dialog: Dialog? = pvTime.getDialog()
        if (dialog != null) {
            val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            params.leftMargin = 0
            params.rightMargin = 0
            pvTime.getDialogContainerLayout().layoutParams = params
            val window = dialog.window
            if (window != null) {
                window.setWindowAnimations(R.style.picker_view_slide_anim) //修改动画样式
                window.setGravity(Gravity.BOTTOM) //改成Bottom,底部显示
                window.setDimAmount(0.3f) //设置灰色背景的浓度
            }
        }
        pvTime.show()
    }

    /**
     * 请求汽车详情
     */
    fun loadCarDetailsAction(){
        showLoading("")
        val map = HashMap<String,Any>()
        map["token"] = getToken()
        map["id"] = getCarId().toString()
        onRequestAction(HttpUrls.CUSTOMER_CAR_DETAILS_URL,getRequestBody(map),object:IRequestCallback{
            /**
             * 请求成功
             */
            override fun onRequestSuccess(msg: String, response: String) {
                // The payload under data is parsed by Gson into CustomerCarInfo, and its fields
                // prefill the car section.
                val data = JSONObject(response).optString("data")
                val entity = Gson().fromJson(data,CustomerCarInfo::class.java)
                findViewById<MediumEditView>(R.id.edit_model).setText(entity.brand)
                findViewById<MediumEditView>(R.id.text_price).setText(entity.price)

                // Loaded records are shown as bought elsewhere: isSelf is forced false, and the
                // store name goes into both the store label and the other-shop field. Submitting
                // unchanged therefore sends it back as store_name.
                isSelf = false
                onCheckBuyWay()

                findViewById<MediumTextView>(R.id.text_store).text = entity.store_name
                findViewById<MediumEditView>(R.id.edit_shop).setText(entity.store_name)
                findViewById<MediumTextView>(R.id.text_date).text = entity.car_time

                // Replaces the maintenance rows with the ones saved on the car, which getCarInfo
                // later sends back as parts fields.
                mCarDurationAdapter!!.data = entity.up_time_array

                // Loaded details are a bought car, so the buy-car box is ticked and its section
                // shown; the submit then sends the car block with its id.
                if(!isBuyCar) onCheckBuyCar()
            }

            /**
             * 请求失败
             */
            override fun onRequestError(response: String) {

            }

            /**
             * 请求结束
             */
            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 请求门店列表
     */
    fun loadStoreListAction(){
        // Only the token is sent. The reply's stores are mapped into BrandResp, with the store id
        // as id and its name as title, so the options picker can list them.
        val map = HashMap<String,Any>()
        map["token"] = getToken()
        onRequestAction(HttpUrls.STORE_BUY_LIST_URL,getRequestBody(map),object:IRequestCallback{
            /**
             * 请求成功
             */
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response).optString("data")
                var list = Gson().fromJson<MutableList<StoreBean>>(data,object:TypeToken<MutableList<StoreBean>>(){}.type)
                // A null parse result is treated like an empty list. Both end in the no-store
                // toast with the cache left empty, so the next tap on the store label asks again.
                if(list==null)
                    list = ArrayList()

                if(list.size==0){
                    showToast("暂无门店可供选择")
                }else{
                    // Cleared first, so a second tap made before the first reply does not list
                    // every store twice.
                    mStoreList!!.clear()
                    for(item in list){
                        val resp = BrandResp()
                        resp.id = item.id
                        resp.title = item.name
                        mStoreList!!.add(resp)
                    }
                    showStoreListDialog()
                }
            }

            /**
             * 请求失败
             */
            override fun onRequestError(response: String) {

            }

            /**
             * 请求结束
             */
            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 查询车辆保养周期
     */
    fun loadCarDateAction(){
        // The request needs the chosen buy date and the car type, which is why both the date
        // picker and onCheckCarType fire it.
        showLoading("")
        val map = HashMap<String,Any>()
        map["token"] = getToken()
        map["car_time"] = getBuyDate()
        map["car_type"] = mCarType.toString()
        onRequestAction(HttpUrls.STORE_BUY_CAR_DATE_URL,getRequestBody(map),object:IRequestCallback{
            /**
             * 请求成功
             */
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response).optString("data")
                var list = Gson().fromJson<MutableList<CustomerCarDurationInfo>?>(data,object:
                    TypeToken<MutableList<CustomerCarDurationInfo>?>(){}.type)
                // A null result becomes an empty list, so the previous rows are cleared rather
                // than kept under a changed date or type.
                if (list==null)
                    list = ArrayList()
                mCarDurationAdapter!!.data = list
            }

            /**
             * 请求失败
             */
            override fun onRequestError(response: String) {

            }

            /**
             * 请求结束
             */
            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 提交服务表单
     */
    fun onSubmitAction(){
        // The body always holds the token and the user object. The car and battery objects are
        // added only for ticked sections, so leftover input in an unticked section is not sent.
        showLoading("")
        val map = java.util.HashMap<String,Any>()
        map["token"] = getToken()
        map.put("user",getUserInfo())
        if(isBuyCar)
            map["car"] = getCarInfo()
        if(isBuyBattery)
            map["battery"] = getBatteryInfo()

        onRequestAction(HttpUrls.CUSTOMER_SALES_ADD_URL,getRequestBody(map),object:IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                val jsonObject = JSONObject(response)
                // The server message is toasted either way. Only code 200 hands result 9999 to the
                // caller and closes the screen; any other code leaves the form open for
                // correction.
                if(jsonObject.optInt("code") == 200){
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

    /**
     * 用户存在判断
     */
    fun onVerifyCustomerIsExistByMobile(){
        showLoading("")
        val map = HashMap<String,Any>()
        map["token"] = getToken()
        // type is sent as the fixed string 2 along with the mobile. The reply's data object
        // reports status 1 when the number already belongs to a customer.
        map["type"] = "2"
        map["mobile"] = getEditCustomerMobile()
        onRequestAction(HttpUrls.CUSTOMER_VERIFY_EXIST_URL,getRequestBody(map), object:IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response).optJSONObject("data")
                if(jsonObject.optInt("status")==1){
                    val customerId = jsonObject.optInt("id")
                    val customerType = jsonObject.optInt("customer_type")
                    // Either button closes this screen, because the number cannot be added twice.
                    // Confirm first opens the details screen with the existing customer's id and
                    // customer_type.
                    val dialog = ScanDialog(getContext(), object : ScanDialog.OnClick {
                        override fun click(view: View) {
                            if (view.id == R.id.tv_confirm) {
                                val bundle = Bundle()
                                bundle.putInt("customerId", customerId)
                                bundle.putInt("customerType",customerType)
                                onIntent(CustomerDetailsAct::class.java,bundle)
                                finish()
                            }else{
                                finish()
                            }
                        }
                    })
                    dialog.show()
                    dialog.setTipsTitle("温馨提示")
                    dialog.setTips("该手机号码已经是您的客户，不能重复添加！")
                    dialog.setCancelText("取消")
                    dialog.setConfirmText("查看详情")
                }
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    /**
     * 获取用户信息
     */
    fun getUserInfo():JSONObject{
        // The user block holds the entered name under really_name and the mobile as typed.
        val json = JSONObject()
        json.put("really_name",getEditCustomerName())
        json.put("mobile",getEditCustomerMobile())
        return json
    }

    /**
     * 获取车辆信息
     */
    fun getCarInfo():JSONObject{
        // Built only when isBuyCar is set and after the submit checks have passed, so model, price
        // and buy date are non-empty here.
        val json = JSONObject()
        json.put("brand",getEditModel())
        json.put("price",getEditPrice())
        json.put("car_type",mCarType.toString())
        // For an own-store purchase, mSelectStore is non-null because validation rejects isSelf
        // without a store, and its id is sent. For another shop, store_name is sent only if one
        // was typed.
        if(isSelf){
            json.put("store_id",mSelectStore!!.id.toString())
        }else{
            if(getOtherShopName().isNotEmpty()){
                json.put("store_name",getOtherShopName())
            }
        }
        json.put("car_time",getBuyDate())

        // Each maintenance row becomes a numbered pair of fields, with _use_time from month and
        // _up_time from up_time. Numbering starts at 1 for type 2 and at 2 for type 3; for
        // example, three rows with mCarType 3 give parts2, parts3 and parts4.
        if(mCarDurationAdapter!!.data.size>0){
            for(i in 0..mCarDurationAdapter!!.data.size-1){
                val item = mCarDurationAdapter!!.data[i]
                if(mCarType==2){
                    json.put("parts"+(i+1).toString()+"_use_time",item.month)
                    json.put("parts"+(i+1).toString()+"_up_time",item.up_time)
                }else{
                    json.put("parts"+(i+2).toString()+"_use_time",item.month)
                    json.put("parts"+(i+2).toString()+"_up_time",item.up_time)
                }
            }
        }
        // The id is included only when editing a car opened with a nonzero carId, so a new car is
        // sent without one.
        if(getCarId()!=0){
            json.put("id",getCarId().toString())
        }

        return json
    }

    /**
     * The battery block holds the trimmed model and purchase date, and onSubmitAction adds it only
     * when isBuyBattery is set.
     */
    fun getBatteryInfo():JSONObject{
        val json = JSONObject()
        json.put("name",getBatteryModel())
        json.put("buy_time",getBatteryBuyDate())
        return json
    }
}
