/*
 * An Android screen that adds a stock entry for a shop, using data passed in the starting intent.
 * initData reads the goods and shop ids from the intent and locks or hides fields to match. The
 * shop, type and date pickers each fill one field: shop_id, type or date_time. The "完成" toolbar
 * button checks the fields, then sends them in one request. On success it sets result 9999 and
 * closes. The shop list is fetched the first time its picker is opened and reused after that.
 */
package com.wt.car.merchants.ui.act.agent

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.weight.font.MediumEditView
import com.qyc.library.weight.font.MediumTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.BrandResp
import com.wt.car.merchants.bean.StoreBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

import org.json.JSONObject

class AddAgentStockAct : ProAct(){

    var goods_id:Int = 0
    var shop_id:Int = 0
    var userType:Int = 0
    var shop_name: String = ""
    var goods_name: String = ""
    var name: String = ""
    /**
     * Defaults to 1, the id of the "进货" option built in the type listener, so a submit without
     * picking a type sends 1.
     */
    var type:Int = 1
    var date_time:String = ""
    var num: String = ""

    var mSelectStore:BrandResp? = null
    var mSelectType:BrandResp? = null

    /**
     * An empty mStoreList means the shops have not been loaded yet; the shop chooser relies on
     * this to decide between fetching and showing the cached list.
     */
    var mStoreList: ArrayList<BrandResp>? = ArrayList<BrandResp>()
    var mTypeList: ArrayList<BrandResp>? = ArrayList<BrandResp>()

    override fun getLayoutId():Int {
        return R.layout.ui_add_stock
    }

    override fun initView() {
        setTitle("新增")
        setRightTextColor(Color.parseColor("#EB0816"))
        setRightTextView("完成")
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener(View.OnClickListener {
            // shop_id is nonzero only if the intent supplied it or the shop picker set it, so this
            // check runs before the text fields are read.
            if (shop_id == 0) {
                showToast("请选择商户")
                return@OnClickListener
            }
            name = findViewById<MediumEditView>(R.id.edit_name).text.toString()
            num = findViewById<MediumEditView>(R.id.edit_num).text.toString()
            if (name == "") {
                showToast("请输入商品名称")
                return@OnClickListener
            }
            if (num == "") {
                showToast("请输入数量")
                return@OnClickListener
            }
            onSubmitAction()
        })
        findViewById<RelativeLayout>(R.id.relative_choose_shop).setOnClickListener(View.OnClickListener {
            // Shop choice is allowed only when no goods_id came in; for existing goods the shop
            // stays as passed.
            if (goods_id == 0) {
                if (mStoreList!!.size == 0) {
                    loadStoreListAction()
                } else {
                    showStoreListDialog()
                }
            }
        })
        findViewById<RelativeLayout>(R.id.relative_choose_type).setOnClickListener(View.OnClickListener {
            // Type choice is offered only for existing goods. The list is cleared and rebuilt on
            // each tap, so it always holds exactly the two options, ids 1 and 2.
            if (goods_id != 0) {
                mTypeList!!.clear()
                var purchaseType = BrandResp()
                purchaseType.id = 1
                purchaseType.title = "进货"
                mTypeList!!.add(purchaseType)
                var saleType = BrandResp()
                saleType.id = 2
                saleType.title = "销售"
                mTypeList!!.add(saleType)
                showStockTypeDialog()
            }
        })
        findViewById<RelativeLayout>(R.id.relative_choose_date).setOnClickListener(View.OnClickListener {
            showBuyDateDialog()
        })

    }

    override fun initData() {
        goods_id = intent.getIntExtra("goods_id",0)
        // The string template turns a missing extra into the text "null"; shop_name is shown only
        // when shop_id is nonzero.
        shop_name = "${intent.getStringExtra("shop_name")}"
        goods_name = "${intent.getStringExtra("goods_name")}"
        shop_id = intent.getIntExtra("shop_id",0)
        userType = intent.getIntExtra("userType",0)

        if (shop_id != 0) {
            findViewById<MediumTextView>(R.id.text_shop).setText(shop_name)
        }
        if (goods_id != 0) {
            // For existing goods the name is filled in and made read-only, so the submitted name
            // is always goods_name.
            findViewById<MediumEditView>(R.id.edit_name).setText(goods_name)
            findViewById<MediumEditView>(R.id.edit_name).setEnabled(false)
        }
        // With userType 1 the shop chooser is hidden, so shop_id can come only from the intent; if
        // it is 0 the submit stops at the shop check.
        if (userType == 1) {
            findViewById<MediumTextView>(R.id.text1).setVisibility(View.GONE)
            findViewById<RelativeLayout>(R.id.relative_choose_shop).setVisibility(View.GONE)
        }
    }

    /**
     * 提交数据
     */
    fun onSubmitAction() {
        showLoading("")
        val map = HashMap<String, Any>()
        map["token"] = getToken()
        // sub_type is sent here as the number 2, while the shop-list request sends the string "2".
        map["sub_type"] = 2
        map["shop_id"] = shop_id
        map["goods_id"] = goods_id
        map["name"] = name
        map["type"] = type
        map["date_time"] = date_time
        map["num"] = num
        onRequestAction(HttpUrls.AGENT_STORE_ADD_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                showToast(msg)
                val json = JSONObject(response!!)
                // The server message is shown either way, but only code 200 returns result 9999
                // and closes the screen; any other code leaves the form open for another try.
                if (json.optInt("code") == 200) {
                    setResult(9999)
                    finish()
                }
            }
            override fun onRequestError(response: String?) {

            }
            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 加载数据
     */
    fun loadStoreListAction() {
        val map = HashMap<String, Any>()
        map["token"] = getToken()
        // Only page 1 is requested, with num 20, so the picker shows at most what that single page
        // returns.
        map["sub_type"] = "2"
        map["num"] = "20"
        map["page"] = "1"
        onRequestAction(HttpUrls.SHOP_LIST_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val json = JSONObject(response!!)
                val dataJson = json.optJSONObject("data")
                val gson = Gson()
                // The response must contain a "data" object; if it is missing, the !! throws
                // inside the success callback.
                val jsonStr = dataJson!!.optString("list")
                var listBean: List<StoreBean>? = gson.fromJson(jsonStr, object : TypeToken<List<StoreBean>>() {

                }.type)
                // A list that Gson parses as null counts as empty. An empty result shows a toast
                // and leaves mStoreList empty, so the next tap on the chooser fetches again.
                if (listBean == null)
                    listBean = ArrayList()
                if (listBean.size == 0) {
                    showToast("暂无商户可供选择")
                    return
                }
                // Each StoreBean is copied into a BrandResp with id and title so the shop and type
                // pickers can share the same element type.
                for (t in listBean) {
                    var brand = BrandResp()
                    brand.id = t.id
                    brand.title = t.name
                    mStoreList!!.add(brand)
                }
                showStoreListDialog()
            }
            override fun onRequestError(response: String?) {

            }
            override fun onRequestFinish() {

            }
        })
    }

    fun showStoreListDialog() {
        val pvOptions =  OptionsPickerBuilder(getContext(),object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, option2: Int, options3: Int, v: View?) {
                if (mStoreList!!.size > 0) {
                    // options1 is the index of the chosen row in mStoreList, the list handed to
                    // setPicker below. The chosen id becomes shop_id, which the submit check
                    // needs.
                    mSelectStore = mStoreList!!.get(options1)
                    findViewById<MediumTextView>(R.id.text_shop).setText(mSelectStore!!.title)
                    shop_id = mSelectStore!!.id
                }
            }
        })
                .setTitleText("选择商户")
                .setSubmitColor(ContextCompat.getColor(getContext(), R.color.theme_color))
                .setCancelColor(ContextCompat.getColor(getContext(), R.color.hint_color))
                .setDividerColor(ContextCompat.getColor(getContext(), R.color.line))
                .setTextColorCenter(ContextCompat.getColor(getContext(), R.color.theme_color))
                .setContentTextSize(20)
                .build<BrandResp>()
        pvOptions.setPicker(mStoreList!!)
        pvOptions.show()
    }

    fun showStockTypeDialog() {
        val pvOptions =  OptionsPickerBuilder(getContext(),object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, option2: Int, options3: Int, v: View?) {
                if (mTypeList!!.size > 0) {
                    mSelectType = mTypeList!!.get(options1)
                    findViewById<MediumTextView>(R.id.text_type).setText(mSelectType!!.title)
                    // Stores 1 or 2 from the chosen option; onSubmitAction sends this value as
                    // "type".
                    type = mSelectType!!.id
                }
            }
        })
                .setTitleText("选择分类")
                .setSubmitColor(ContextCompat.getColor(getContext(), R.color.theme_color))
                .setCancelColor(ContextCompat.getColor(getContext(), R.color.hint_color))
                .setDividerColor(ContextCompat.getColor(getContext(), R.color.line))
                .setTextColorCenter(ContextCompat.getColor(getContext(), R.color.theme_color))
                .setContentTextSize(20)
                .build<BrandResp>()
        pvOptions.setPicker(mTypeList!!)
        pvOptions.show()
    }

    /**
     * Builds a new SimpleDateFormat on each call from the given pattern and the default locale;
     * the date picker passes "yyyy-MM-dd", giving a four-digit year, then month and day with two
     * digits each.
     */
    fun getTime(date: Date,key:String): String {
        val format = SimpleDateFormat(key)
        return format.format(date)
    }

    fun showBuyDateDialog() {
        val startDate = Calendar.getInstance()
        // Calendar months start at 0, so month 1 is the second month; this sets the earliest date
        // the wheel allows.
        startDate.set(1900, 1, 1, 0, 0, 0)
        val selectedDate = Calendar.getInstance()
        var pvTime = TimePickerBuilder(getContext(), object : OnTimeSelectListener {
            override fun onTimeSelect(date: Date?, v: View?) {//选中事件回调
                date_time = getTime(date!!,"yyyy-MM-dd")
                findViewById<MediumTextView>(R.id.text_date).setText(date_time)
            }
        })
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .isDialog(true)
                .setSubmitColor(ContextCompat.getColor(getContext()!!, R.color.theme_color))
                .setCancelColor(ContextCompat.getColor(getContext()!!, R.color.hint_color))
                .setDividerColor(ContextCompat.getColor(getContext()!!, R.color.line))
                .setTextColorCenter(ContextCompat.getColor(getContext()!!, R.color.theme_color))
                .setDate(selectedDate)
                .setRangDate(startDate, Calendar.getInstance())
                .isAlphaGradient(true)
                .build()
        val mDialog: Dialog = pvTime.getDialog()
        // In dialog mode the picker sits in its own container; these params stretch it to full
        // width and pin it to the bottom.
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)

        params.leftMargin = 0
        params.rightMargin = 0
        pvTime.getDialogContainerLayout().setLayoutParams(params)
        val dialogWindow = mDialog.window
        // The dialog window can be null, so the slide animation, bottom gravity and 0.3 dim are
        // applied only when it exists.
        if (dialogWindow != null) {
            dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim)//修改动画样式
            dialogWindow.setGravity(Gravity.BOTTOM)//改成Bottom,底部显示
            dialogWindow.setDimAmount(0.3f)
        }
        pvTime.show()

    }
}
