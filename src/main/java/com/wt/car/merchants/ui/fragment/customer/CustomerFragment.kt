/*
 * Shows a customer list in a paged RecyclerView with a keyword search, a screening popup,
 * pull-to-refresh and load-more. Each path that changes what is listed (first load, refresh,
 * search, filter dismissal, return from customer details) sets mPage and calls
 * loadCustomerListAction. That method builds parameters from the search box and the two filter ids
 * and sends the request. The response is parsed into CustomerInfo objects and passed to
 * setCustomerList, which replaces or appends rows depending on the page. Views are looked up
 * through requireView(), so these methods expect the fragment's view to exist.
 */
package com.wt.car.merchants.ui.fragment.customer

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.weight.font.MediumTextView
import com.qyc.library.weight.font.RegularEditView
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.bean.BrandResp
import com.wt.car.merchants.bean.CustomerInfo
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProFragment
import com.wt.car.merchants.ui.act.ScanAct
import com.wt.car.merchants.ui.act.customer.CustomerDetailsAct
import com.wt.car.merchants.ui.adapter.customer.CustomerAdapter
import com.wt.car.merchants.utils.popupwindow.CustomerScreeningPopupWindow
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration

import java.util.HashMap

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

class CustomerFragment : ProFragment() {

    var mCustomerAdapter: CustomerAdapter? = null
    var mScreeningPopup: CustomerScreeningPopupWindow? = null

    /**
     * Page number sent to the server, starting at 1. Page 1 replaces the list and any higher page
     * appends to it. Refresh, search, a filter change and the detail-screen result all reset it to
     * 1, and load-more adds 1.
     */
    var mPage = 1

    /**
     * Filter ids picked in the screening popup. A value of -1 means no filter and keeps the
     * matching parameter out of the request. mSourceBrandId is sent as "in" and mExpireBrandId as
     * "orderby".
     */
    var mSourceBrandId = -1
    var mExpireBrandId = -1

    override fun initView() {
        requireView().findViewById<RegularTextView>(R.id.btn_add).visibility = View.GONE

        initRefreshLayout()
        initRecyclerView()
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun initListener() {

        // If camera permission is already held, this opens ScanAct with scanType 3. Otherwise it
        // asks for the permission under request code 1003, and onPermissionsGranted opens the same
        // screen once it is granted.
        requireView().findViewById<RegularTextView>(R.id.btn_add).setOnClickListener {
            if (hasPermission(Manifest.permission.CAMERA)) {
                val bundle = Bundle()
                bundle.putInt("scanType", 3)
                onIntent(ScanAct::class.java, bundle)
            } else {
                EasyPermissions.requestPermissions(
                    this@CustomerFragment,
                    "请求打开相机",
                    1003,
                    Manifest.permission.CAMERA
                )
            }
        }

        requireView().findViewById<LinearLayout>(R.id.screening_layout).setOnClickListener {
            initScreeningPopupwindow()
        }

        requireView().findViewById<RegularEditView>(R.id.edit_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            // Only clearing the field triggers a reload here, which brings back the list without a
            // keyword. Typing alone does not search; the keyboard's search action does.
            override fun afterTextChanged(editable: Editable) {
                val searchStr = editable.toString()
                if (searchStr.isEmpty()) {
                    onHideSoftInput(requireView().findViewById<RegularEditView>(R.id.edit_search))
                    initData()
                }
            }
        })
        // The search action reloads from page 1 with the current text as the keyword and returns
        // true to mark the action handled. Any other action returns false.
        requireView().findViewById<RegularEditView>(R.id.edit_search).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onHideSoftInput(requireView().findViewById<RegularEditView>(R.id.edit_search))
                initData()
                return@setOnEditorActionListener true
            }
            false
        }
    }

    /**
     * Shows the loader and restarts at page 1. hideLoading is called from the request's
     * onRequestFinish callback.
     */
    override fun initData() {
        showLoading("")

        mPage = 1
        loadCustomerListAction()
    }

    // 请求权限失败
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        super.onPermissionsDenied(requestCode, perms)
        // Only request 1003, the camera request from btn_add, is handled here. Other codes reach
        // only the superclass.
        if (requestCode == 1003) {
            showToast("无法进行扫码，请同意打开相机权限")
        }
    }

    // 请求权限成功
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        super.onPermissionsGranted(requestCode, perms)
        if (requestCode == 1003) {
            val bundle = Bundle()
            bundle.putInt("scanType", 3)
            onIntent(ScanAct::class.java, bundle)
        }
    }

    fun initRefreshLayout() {
        // Pull-to-refresh reloads page 1, while load-more asks for the page after the current one.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadCustomerListAction()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            mPage++
            loadCustomerListAction()
        }
    }

    fun initRecyclerView() {
        // The same 15 dp value, converted to pixels, is passed for all four spacing arguments of
        // the decoration.
        val margin = AppManager.dp2px(15f)
        val padding = AppManager.dp2px(15f)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            LinearSpacingItemDecoration(margin, margin, padding, padding)
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mCustomerAdapter = CustomerAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mCustomerAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // Only taps on itemLayout are acted on. They open CustomerDetailsAct with the row's
        // user_id and customerType 1 and expect a result under request code 8888.
        mCustomerAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View, position: Int) {
                val itemData = mCustomerAdapter!!.data[position]

                if (childView.id == R.id.itemLayout) {
                    val bundle = Bundle()
                    bundle.putInt("customerId", itemData.user_id)
                    bundle.putInt("customerType", 1)
                    onIntentForResult(CustomerDetailsAct::class.java, bundle, 8888)
                }
            }
        })
    }

    fun initScreeningPopupwindow() {
        // Highlights the screening label while the popup is open. onDismissListener restores the
        // black text and the down arrow.
        requireView().findViewById<MediumTextView>(R.id.text_screen).setTextColor(Color.parseColor("#EB0816"))
        requireView().findViewById<ImageView>(R.id.img_screen_label).setImageResource(R.mipmap.pic_up_black)

        // The popup and its listener are created on the first tap only and reused on later taps.
        if (mScreeningPopup == null) {
            mScreeningPopup = CustomerScreeningPopupWindow(requireContext())
            mScreeningPopup!!.setSelectItemListener(object : CustomerScreeningPopupWindow.IItemClickListener {
                override fun onDismissListener(sourceBrand: BrandResp?, expireBrand: BrandResp?) {
                    requireView().findViewById<MediumTextView>(R.id.text_screen).setTextColor(Color.parseColor("#000000"))
                    requireView().findViewById<ImageView>(R.id.img_screen_label).setImageResource(R.mipmap.pic_down_gray)

                    // Both ids are reset before the selections are read, so a null brand clears
                    // that filter. Example: source brand id 5 and no expire brand give
                    // mSourceBrandId 5 and mExpireBrandId -1, so only "in"=5 is sent.
                    mSourceBrandId = -1
                    mExpireBrandId = -1
                    sourceBrand?.let { mSourceBrandId = sourceBrand.id }
                    expireBrand?.let { mExpireBrandId = expireBrand.id }

                    // Every dismissal reloads from page 1, even when the selections did not
                    // change.
                    mPage = 1
                    loadCustomerListAction()
                }
            })
        }
        mScreeningPopup!!.show(requireView().findViewById<LinearLayout>(R.id.screening_layout), requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout))
    }

    fun setCustomerList(customerList: List<CustomerInfo>) {
        // An empty page turns off further load-more, and this also happens when page 1 itself is
        // empty.
        if (customerList.size == 0) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }

        // Page 1 replaces the adapter data and later pages are appended. Example: a refresh
        // returning 20 rows shows 20, then a load-more with mPage 2 returning 20 more shows 40.
        if (mPage == 1) {
            mCustomerAdapter!!.data = customerList
        } else {
            mCustomerAdapter!!.addMoreData(customerList)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads page 1 only when the activity started under request code 8888 returns result
        // code 9999. Any other result leaves the list as it is.
        if (requestCode == 8888 && resultCode == 9999) {
            mPage = 1
            loadCustomerListAction()
        }
    }

    fun loadCustomerListAction() {
        // Token and page are always sent. The keyword is sent only when the trimmed search text is
        // not empty, and each filter only when it is not -1. Example: page 2, text " abc " and
        // source brand 7 give token, page=2, keyword=abc and in=7.
        val paramsMap = HashMap<String, String>()
        paramsMap["token"] = getToken()
        paramsMap["page"] = mPage.toString()
        val searchStr = requireView().findViewById<RegularEditView>(R.id.edit_search).text.toString().trim()
        if (searchStr.isNotEmpty()) {
            paramsMap["keyword"] = searchStr
        }
        if (mSourceBrandId != -1) {
            paramsMap["in"] = mSourceBrandId.toString()
        }
        if (mExpireBrandId != -1) {
            paramsMap["orderby"] = mExpireBrandId.toString()
        }

        onRequestAction(HttpUrls.CUSTOMER_LIST_URL, getRequestBody(paramsMap), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The "data" field is parsed as a list of CustomerInfo. If Gson yields null, for
                // example for an empty field, an empty list is used, and that also ends load-more.
                val data = JSONObject(response).optString("data")

                val customerList = Gson().fromJson<MutableList<CustomerInfo>>(
                    data,
                    object : TypeToken<MutableList<CustomerInfo>>() {}.type
                ) ?: mutableListOf()
                setCustomerList(customerList)
            }

            override fun onRequestError(response: String) {
                // A failed load-more gives its page back, so the next pull asks for it again.
                if (mPage > 1) mPage--
            }

            // Hides the loader and ends both the refresh and the load-more animations, so it does
            // not matter which one started this request.
            override fun onRequestFinish() {
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_customer
    }

}
