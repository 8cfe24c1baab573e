/*
 * Shows a paged list of sales customers, filtered by store and by a start and end date, and
 * reloads it after a filter change, a pull, a load-more or a returning screen. Every load goes
 * through loadCustomerListAction. It builds the request from the shared page counter mPage, the
 * chosen store id and the text of the two date views. It then passes the parsed list to
 * setCustomerList, which replaces the adapter's data on page 1 and appends to it on later pages.
 * Each filter change sets mPage back to 1 before loading. The store list is fetched on the first
 * tap of the store row and kept for later taps.
 */
package com.wt.car.merchants.ui.fragment.customer

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bigkoo.pickerview.view.TimePickerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.weight.font.MediumTextView
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.bean.BrandResp
import com.wt.car.merchants.bean.CustomerSalesInfo
import com.wt.car.merchants.bean.StoreBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProFragment
import com.wt.car.merchants.ui.act.customer.CustomerDetailsAct
import com.wt.car.merchants.ui.act.customer.CustomerSalesAddAct
import com.wt.car.merchants.ui.adapter.customer.CustomerSalesAdapter
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class CustomerSalesFragment : ProFragment() {

    var mCustomerAdapter: CustomerSalesAdapter? = null
    /**
     * Choices for the store picker, filled by loadStoreListAction; it stays empty until a fetch
     * returns at least one store.
     */
    var mStoreList: ArrayList<BrandResp>? = null
    /**
     * Page number sent with the next request; reloads set it to 1 and load-more raises it.
     */
    var mPage: Int = 1
    /**
     * -1 means no store has been picked, so no store_id is sent.
     */
    var mSelectStoreId: Int = -1

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_customer_sales
    }

    override fun initView() {
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        requireView().findViewById<RegularTextView>(R.id.btn_add).setOnClickListener {
            // The request code 8888 is the one onActivityResult checks before reloading.
            onIntentForResult(CustomerSalesAddAct::class.java, null, 8888)
        }

        requireView().findViewById<LinearLayout>(R.id.store_layout)
            .setOnClickListener {
                // An empty list means the stores have not been fetched yet; the fetch opens the
                // picker itself once it has data, so later taps reuse the kept list.
                if (mStoreList!!.size == 0) {
                    loadStoreListAction()
                } else {
                    showStoreListDialog()
                }
            }

        requireView().findViewById<MediumTextView>(R.id.text_start_time)
            .setOnClickListener {
                showDateDialog(1)
            }

        requireView().findViewById<MediumTextView>(R.id.text_end_time)
            .setOnClickListener {
                showDateDialog(2)
            }
    }

    override fun initData() {
        showLoading("")

        // The first load asks for page 1 with no store and no dates.
        mPage = 1
        loadCustomerListAction()
        // The list starts empty so that the store row's size check sends the first tap to the
        // fetch.
        mStoreList = ArrayList()
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    fun initRefreshLayout() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener {
                mPage = 1
                loadCustomerListAction()
            }

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnLoadMoreListener {
                // The page is advanced before the request is sent; the error callback gives it back.
                mPage++
                loadCustomerListAction()
            }
    }

    fun initRecyclerView() {
        val horizontalPadding = AppManager.dp2px(15f)
        val verticalPadding = AppManager.dp2px(10f)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(LinearSpacingItemDecoration(horizontalPadding, horizontalPadding, verticalPadding, verticalPadding))
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .layoutManager = LinearLayoutManager(context)
        mCustomerAdapter = CustomerSalesAdapter(requireView().findViewById(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
            mCustomerAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
            DefaultItemAnimator()

        // position indexes the adapter's data, so this is the customer of the tapped row.
        mCustomerAdapter!!.setOnItemChildClickListener { _, view, position ->
            val customerInfo: CustomerSalesInfo = mCustomerAdapter!!.data[position]
            when (view!!.id) {
                R.id.itemLayout -> {
                    val bundle = Bundle()
                    bundle.putInt("customerId", customerInfo.id)
                    // The same request code as the add screen, so a 9999 result from the details
                    // screen also reloads the list.
                    bundle.putInt("customerType", 2)
                    onIntentForResult(CustomerDetailsAct::class.java, bundle, 8888)
                }
            }
        }
    }

    fun showStoreListDialog() {
        val pvOptions: OptionsPickerView<BrandResp> = OptionsPickerBuilder(context, object :
            OnOptionsSelectListener {
            override fun onOptionsSelect(
                options1: Int,
                options2: Int,
                options3: Int,
                view: View?
            ) {
                // The guard keeps an empty list from being indexed. options1 is the row index in
                // mStoreList, so picking the third row gives 2 and uses mStoreList[2] for both the
                // filter id and the label.
                if (mStoreList!!.size > 0) {
                    mSelectStoreId = mStoreList!![options1].id
                    requireView().findViewById<MediumTextView>(R.id.text_store)
                        .text = mStoreList!![options1].title
                    mPage = 1
                    loadCustomerListAction()
                }
            }
        })
            .setTitleText("选择门店")
            .setSubmitColor(ContextCompat.getColor(requireContext(), R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(requireContext(), R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(requireContext(), R.color.line))
            .setTextColorCenter(ContextCompat.getColor(requireContext(), R.color.theme_color))
            .setContentTextSize(20)
            .build()

        // The picker shows mStoreList in its own order, which is why options1 can index it
        // directly.
        pvOptions.setPicker(mStoreList!!)
        pvOptions.show()
    }


    /**
     * key is a SimpleDateFormat pattern; a new formatter is made on each call.
     */
    fun getTime(date: Date, key: String): String {
        val format = SimpleDateFormat(key)
        return format.format(date)
    }

    /**
     * A type of 1 writes the start view; any other value writes the end view.
     */
    fun showDateDialog(type: Int) {
        //时间选择器
        val startDate = Calendar.getInstance()
        // Kotlin's indexed assignment passes year, month, day, hour, minute and then the assigned
        // 0 as seconds to Calendar.set, giving the earliest selectable moment.
        startDate[1900, 1, 1, 0, 0] = 0

        val endDate = Calendar.getInstance()

        val pvTime: TimePickerView =
            TimePickerBuilder(context, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {
                    // The date is kept only as this text, with a four-digit year and two-digit
                    // month and day, and loadCustomerListAction reads it back from the view.
                    val time = getTime(date, "yyyy-MM-dd")
                    if (type == 1) {
                        requireView().findViewById<MediumTextView>(R.id.text_start_time)
                            .text = time
                    } else {
                        requireView().findViewById<MediumTextView>(R.id.text_end_time)
                            .text = time
                    }

                    showLoading("")
                    mPage = 1
                    loadCustomerListAction()
                }
            })
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .isDialog(true)
                .setSubmitColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.theme_color
                    )
                )
                .setCancelColor(ContextCompat.getColor(requireContext(), R.color.hint_color))
                .setDividerColor(ContextCompat.getColor(requireContext(), R.color.line))
                .setTextColorCenter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.theme_color
                    )
                )
                .setDate(endDate)
                .setRangDate(startDate, Calendar.getInstance())
                .isAlphaGradient(true)
                .build()

        // The dialog exists because isDialog(true) was set; its container is stretched to full
        // width and pinned to the bottom.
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
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim) //修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM) //改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f)
            }
        }
        pvTime.show()
    }

    fun setCustomerList(customerList: List<CustomerSalesInfo>) {
        // An empty page marks the list as having no more data. On page 1 the empty list also
        // replaces the old rows through setData.
        if (customerList.size == 0) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                .finishLoadMoreWithNoMoreData()
        }
        // Page 1 means a fresh load, so the old rows are dropped; any later page is a load-more
        // and is appended.
        if (mPage == 1) {
            mCustomerAdapter!!.setData(customerList)
        } else {
            mCustomerAdapter!!.addMoreData(customerList)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list reloads only when both codes match; other results leave it as it is.
        if (requestCode == 8888 && resultCode == 9999) {
            mPage = 1
            loadCustomerListAction()
        }
    }

    /**
     * The form always carries token and page. store_id is added only after a store is picked, and
     * start_time or end_time only when the matching view has text. For example, page 2 with store
     * 5 and only a start date sends token, page, store_id and start_time.
     */
    fun loadCustomerListAction() {
        val params = HashMap<String, String>()
        params["token"] = token
        params["page"] = mPage.toString()
        if (mSelectStoreId != -1) {
            params["store_id"] = mSelectStoreId.toString()
        }

        val startTime =
            requireView().findViewById<MediumTextView>(R.id.text_start_time).text.toString()
        if (startTime.isNotEmpty()) {
            params["start_time"] = startTime
        }
        val endTime =
            requireView().findViewById<MediumTextView>(R.id.text_end_time).text.toString()
        if (endTime.isNotEmpty()) {
            params["end_time"] = endTime
        }

        onRequestAction(HttpUrls.CUSTOMER_SALES_LIST_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The rows come from the response's "data" field. A null parse result falls back
                // to an empty list, which setCustomerList treats as the end of the data.
                val customerList = Gson().fromJson<List<CustomerSalesInfo>>(
                    JSONObject(response).optString("data"),
                    object : TypeToken<List<CustomerSalesInfo?>?>() {}.type
                ) ?: ArrayList()

                setCustomerList(customerList)
            }

            override fun onRequestError(response: String) {
                // A failed load-more gives its page back, so the next pull asks for it again.
                if (mPage > 1) mPage--
            }

            // This runs after both success and error, so the loading view and whichever refresh or
            // load-more indicator was active are always closed.
            override fun onRequestFinish() {
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                    .finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                    .finishLoadMore()

            }
        })
    }

    /**
     * The stores are requested with only the token, and the picker opens only when at least one
     * store comes back.
     */
    fun loadStoreListAction() {
        val params = HashMap<String, String>()
        params["token"] = token

        onRequestAction(HttpUrls.STORE_BUY_LIST_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val list = Gson().fromJson<List<StoreBean>>(
                    JSONObject(response).optString("data"),
                    object : TypeToken<List<StoreBean?>?>() {}.type
                ) ?: ArrayList()

                if (list.size == 0) {
                    showToast("暂无门店可供选择")
                    return
                }
                // The picker is typed to BrandResp, so each StoreBean is copied into one. Its name
                // becomes the title and its id is kept for store_id. The list is cleared first, so
                // a second tap made before the first reply does not list every store twice.
                mStoreList!!.clear()
                // Each copy keeps the store's id and name in the order the server sent them, and
                // the picker indexes follow that order.
                list.forEach {
                    val brandResp = BrandResp()
                    brandResp.id = it.id
                    brandResp.title = it.name
                    mStoreList!!.add(brandResp)
                }

                // The picker opens right after filling, so the first tap on the store row shows it
                // without a second tap.
                showStoreListDialog()
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
            }
        })
    }
}
