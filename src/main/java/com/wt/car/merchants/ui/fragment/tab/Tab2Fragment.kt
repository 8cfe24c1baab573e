/*
 * Drives a member home tab that shows summary counters, a banner carousel and a paged list of
 * stores, all fetched from one home endpoint, plus links to recharge and sales record screens and
 * camera scanning. The initial load, pull-to-refresh, load-more and the confirm button all go
 * through onLoadStoreListAction, which posts the token, the current page and any chosen date
 * range. Its success callback fills the counters, replaces the banners and appends the returned
 * page to mStoreList through setStoreList. mPage, mStoreList, mStartTime and mEndTime are shared
 * state: refresh paths clear the list and reset the page before loading, while load-more only
 * advances the page. Whether the user is an admin (is_admin == 1) decides the title, which record
 * links appear and which record screens they open.
 */
package com.wt.car.merchants.ui.fragment.tab

import android.Manifest
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.utils.image.ImageUtil
import com.qyc.library.weight.font.BoldTextView
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.bean.BannerInfo
import com.wt.car.merchants.bean.StoreBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProFragment
import com.wt.car.merchants.ui.act.ScanAct
import com.wt.car.merchants.ui.act.store.StoreRechargeAllRecordAct
import com.wt.car.merchants.ui.act.store.StoreRechargeSelfRecordAct
import com.wt.car.merchants.ui.act.store.StoreSalesAllRecordAct
import com.wt.car.merchants.ui.act.store.StoreSalesSelfRecordAct
import com.wt.car.merchants.ui.adapter.store.StoreListAdapter
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import pub.devrel.easypermissions.EasyPermissions
import org.json.JSONObject

/**
 * Overrides the ProFragment hooks getRootLayoutResID, initView, initListener and initData; every
 * view is looked up again through requireView() at each use rather than kept in a field.
 */
class Tab2Fragment : ProFragment() {
    /**
     * Mirrors what the carousel shows; setBannerList replaces its contents after each successful
     * load.
     */
    var mBannerList : ArrayList<BannerInfo>? = null
    /**
     * Holds the store rows of every page loaded so far. It is created in initRecyclerView and
     * dereferenced with !!, so it must exist before any click, refresh or load result reaches it.
     */
    var mStoreList : ArrayList<StoreBean>? = null
    var mStoreAdapter : StoreListAdapter? = null

    /**
     * One-based page number sent as the page parameter; refresh and confirm reset it to 1, and
     * load-more increments it before requesting.
     */
    var mPage = 1

    /**
     * Date filters in yyyy-MM-dd form, set only by the date picker. While a field is empty,
     * onLoadStoreListAction leaves its parameter out, so the first load from initData sends no
     * date range even though both labels show today's date.
     */
    var mStartTime = ""
    var mEndTime = ""

    override fun getRootLayoutResID(): Int {
        return R.layout.tab_2_new
    }

    /**
     * Admins get the head-store title and two links per category, one for their own records and
     * one for all records. Other users see one link per category, labelled without 全部, which
     * initListener routes to their own records.
     */
    override fun initView() {
        setBackBtnVisible(false)

        val userInfo = AppManager.getInstance().getUserInfo()
        if (userInfo.is_admin == 1) {
            setTitle("总店会员")

            requireView().findViewById<RegularTextView>(R.id.text_self_recharge).visibility = View.VISIBLE
            requireView().findViewById<RegularTextView>(R.id.text_all_recharge).text = "查看全部充值记录"

            requireView().findViewById<RegularTextView>(R.id.text_self_sales).visibility = View.VISIBLE
            requireView().findViewById<RegularTextView>(R.id.text_all_sales).text = "查看全部核销记录"
        } else {
            setTitle("门店会员")

            requireView().findViewById<RegularTextView>(R.id.text_self_recharge).visibility = View.GONE
            requireView().findViewById<RegularTextView>(R.id.text_all_recharge).text = "查看充值记录"

            requireView().findViewById<RegularTextView>(R.id.text_self_sales).visibility = View.GONE
            requireView().findViewById<RegularTextView>(R.id.text_all_sales).text = "查看核销记录"
        }

        initRefreshLayout()

        initBanner()
        initRecyclerView()
    }

    override fun initListener() {
        requireView().findViewById<RegularTextView>(R.id.text_self_recharge).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onIntent(StoreRechargeSelfRecordAct::class.java)
            }
        })

        requireView().findViewById<RegularTextView>(R.id.text_all_recharge).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The role is read again at click time rather than captured in initView, so the
                // target screen follows the user info current at that moment.
                val userInfo = AppManager.getInstance().getUserInfo()
                if (userInfo.is_admin == 1) {
                    onIntent(StoreRechargeAllRecordAct::class.java)
                } else {
                    onIntent(StoreRechargeSelfRecordAct::class.java)
                }
            }
        })

        requireView().findViewById<RegularTextView>(R.id.text_self_sales).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onIntent(StoreSalesSelfRecordAct::class.java)
            }
        })

        requireView().findViewById<RegularTextView>(R.id.text_all_sales).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val userInfo = AppManager.getInstance().getUserInfo()
                if (userInfo.is_admin == 1) {
                    onIntent(StoreSalesAllRecordAct::class.java)
                } else {
                    onIntent(StoreSalesSelfRecordAct::class.java)
                }
            }
        })

        // Recharge scan entry: it passes scanType 1 in the bundle. Without camera permission it
        // asks with request code 1001, so onPermissionsGranted can open the same flow once the
        // permission is granted.
        requireView().findViewById<RegularTextView>(R.id.text_recharge_scan).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (hasPermission(Manifest.permission.CAMERA)) {
                    val bundle = Bundle()
                    bundle.putInt("scanType", 1)
                    onIntent(ScanAct::class.java, bundle)
                } else {
                    EasyPermissions.requestPermissions(this@Tab2Fragment, "请求打开相机", 1001, Manifest.permission.CAMERA)
                }
            }
        })

        // Same as the recharge scan, but with scanType 2 and request code 1002.
        requireView().findViewById<RegularTextView>(R.id.text_sales_scan).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (hasPermission(Manifest.permission.CAMERA)) {
                    val bundle = Bundle()
                    bundle.putInt("scanType", 2)
                    onIntent(ScanAct::class.java, bundle)
                } else {
                    EasyPermissions.requestPermissions(this@Tab2Fragment, "请求打开相机", 1002, Manifest.permission.CAMERA)
                }
            }
        })

        // showDateDialog uses type 1 for the start date and type 2 for the end date.
        requireView().findViewById<RegularTextView>(R.id.text_start).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showDateDialog(1)
            }
        })

        requireView().findViewById<RegularTextView>(R.id.text_end).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showDateDialog(2)
            }
        })

        requireView().findViewById<RegularTextView>(R.id.text_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // setStoreList appends, so the old rows must be cleared before a fresh load or
                // they would show twice; the load starts again from the first page.
                mStoreList!!.clear()
                mPage = 1

                showLoading("")
                onLoadStoreListAction()
            }
        })
    }

    /**
     * Both labels start at today's date in the display format. The first load starts here, and the
     * loading indicator stays up until onRequestFinish hides it.
     */
    override fun initData() {
        val cal = Calendar.getInstance()
        val time = cal.time
        val timeStr = getTime(time, "yyyy.MM.dd")
        requireView().findViewById<RegularTextView>(R.id.text_start).text = timeStr
        requireView().findViewById<RegularTextView>(R.id.text_end).text = timeStr

        showLoading("")
        onLoadStoreListAction()
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    /**
     * Pull-to-refresh reloads page 1 into an emptied list, while load-more keeps the rows and asks
     * for the next page; onRequestFinish stops both indicators.
     */
    fun initRefreshLayout() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                mStoreList!!.clear()
                mPage = 1
                onLoadStoreListAction()
            }
        })

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                mPage ++
                onLoadStoreListAction()
            }
        })
    }

    /**
     * Pages change over 1000 ms and autoplay every 3000 ms, with the indicator points hidden. Each
     * page's image comes from the BannerInfo icon, loaded into iv_banner of the item layout passed
     * in setBannerList.
     */
    private fun initBanner() {
        mBannerList = ArrayList<BannerInfo>()

        requireView().findViewById<XBanner>(R.id.xbanner).setPageTransformer(Transformer.Default)
        requireView().findViewById<XBanner>(R.id.xbanner).setPageChangeDuration(1000)
        requireView().findViewById<XBanner>(R.id.xbanner).setAutoPalyTime(3000)
        requireView().findViewById<XBanner>(R.id.xbanner).setSlideScrollMode(1)
        requireView().findViewById<XBanner>(R.id.xbanner).setAllowUserScrollable(true)
        requireView().findViewById<XBanner>(R.id.xbanner).setAutoPlayAble(true)
        requireView().findViewById<XBanner>(R.id.xbanner).setPointsIsVisible(false)
        requireView().findViewById<XBanner>(R.id.xbanner).setPointPosition(1)
        requireView().findViewById<XBanner>(R.id.xbanner).loadImage(object : XBanner.XBannerAdapter {
            override fun loadBanner(banner: XBanner?, model: Any?, view: View, position: Int) {
                // The cast holds because setBannerList is the only place that feeds the banner,
                // and it always passes BannerInfo lists.
                val info = model as BannerInfo
                val ivBanner = view.findViewById<ImageView>(R.id.iv_banner)
                ImageUtil.getInstance().loadImage(context, ivBanner, info.icon)
            }
        })
    }

    private fun initRecyclerView() {
        mStoreList = ArrayList<StoreBean>()

        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setNestedScrollingEnabled(false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setFocusableInTouchMode(false)

        // The same dimension is used as the spacing on all four edges of each item.
        val spacing = getResources().getDimension(R.dimen.qb_px_30).toInt()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(LinearSpacingItemDecoration(spacing, spacing, spacing, spacing))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(context))
        // The adapter receives the RecyclerView itself; setStoreList later hands it the whole
        // accumulated list after every page.
        mStoreAdapter = StoreListAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mStoreAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
    }

    /**
     * Builds a new SimpleDateFormat on each call with the default locale; key is the pattern,
     * yyyy.MM.dd for labels and yyyy-MM-dd for request parameters.
     */
    fun getTime(date: Date, key: String): String {
        return SimpleDateFormat(key).format(date)
    }

    /**
     * Only the two scan request codes show the toast; every code still passes through super first.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        super.onPermissionsDenied(requestCode, perms)

        if (requestCode == 1001 || requestCode == 1002) {
            showToast("无法进行扫码，请同意打开相机权限")
        }
    }

    /**
     * Once the camera is granted, the scan screen opens with the scanType that matches the request
     * code, so the user does not have to tap the button again.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        super.onPermissionsGranted(requestCode, perms)

        if (requestCode == 1001) {
            val bundle = Bundle()
            bundle.putInt("scanType", 1)
            onIntent(ScanAct::class.java, bundle)
        } else if (requestCode == 1002) {
            val bundle = Bundle()
            bundle.putInt("scanType", 2)
            onIntent(ScanAct::class.java, bundle)
        }
    }

    fun showDateDialog(type:Int) {
        val startDate = Calendar.getInstance()
        // Kotlin's indexed set calls Calendar.set(year, month, date, hourOfDay, minute, second),
        // and months are zero-based, so the 1 in the month slot is the second month; this value is
        // the picker's lower bound.
        startDate[1900, 1, 1, 0, 0] = 0
        val selectedDate = Calendar.getInstance()
        // The picker shows only year, month and day columns, opens on the current date and caps
        // the range at the current moment, so future days cannot be chosen.
        val pvCustomTime = TimePickerBuilder(context,
            OnTimeSelectListener { date, _ ->
                val timeStr = getTime(date, "yyyy-MM-dd")
                if (type == 1) {
                    mStartTime = timeStr

                    requireView().findViewById<RegularTextView>(R.id.text_start).text = getTime(date, "yyyy.MM.dd")
                } else {
                    mEndTime = timeStr

                    requireView().findViewById<RegularTextView>(R.id.text_end).text = getTime(date, "yyyy.MM.dd")
                }
            })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .isDialog(true)
            .setSubmitColor(ContextCompat.getColor(requireContext(), R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(requireContext(), R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(requireContext(), R.color.line))
            .setTextColorCenter(ContextCompat.getColor(requireContext(), R.color.theme_color))
            .setDate(selectedDate)
            .setRangDate(startDate, Calendar.getInstance())
            .isAlphaGradient(true)
            .build()

        // The picker is built in dialog mode, so its container is re-laid out to span the full
        // width at the bottom with no side margins; dialogContainerLayout is dereferenced with !!.
        val dialog = pvCustomTime.dialog
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM)

        params.leftMargin = 0
        params.rightMargin = 0
        pvCustomTime.dialogContainerLayout!!.layoutParams = params

        // The window tweaks are skipped when the dialog has no window; a dim amount of 0.3 only
        // partly darkens the screen behind the sheet.
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim) //修改动画样式
            dialogWindow.setGravity(Gravity.BOTTOM) //改成Bottom,底部显示
            dialogWindow.setDimAmount(0.3f)
        }

        pvCustomTime.show()
    }

    /**
     * Replaces rather than appends, so each load, load-more included, resets the carousel to the
     * banners from the latest response.
     */
    fun setBannerList(bannerList: List<BannerInfo>) {
        mBannerList!!.clear()
        mBannerList!!.addAll(bannerList)

        // The carousel receives the incoming list directly and renders it with the rounded banner
        // item layout.
        requireView().findViewById<XBanner>(R.id.xbanner).setBannerData(R.layout.include_banner_radius_item, bannerList)
    }

    /**
     * Called once per successful page with that page's rows, and gives the adapter the whole
     * accumulated list each time. The list view stays hidden while no rows have been collected: a
     * first page of 0 rows hides it, a page of 10 then shows 10, and a later page of 0 still
     * leaves those 10 visible.
     */
    fun setStoreList(storeList: List<StoreBean>) {
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        mStoreList!!.addAll(storeList)
        mStoreAdapter!!.setData(mStoreList!!)

        if (mStoreList!!.size == 0) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }

    /**
     * Builds form parameters from the shared paging and filter state, so callers only need to set
     * mPage and mStoreList before calling.
     */
    private fun onLoadStoreListAction() {
        val params = HashMap<String, String>()
        params["token"] = getToken()
        params["page"] = mPage.toString()
        if (mStartTime.length > 0) {
            params["start_time"] = mStartTime
        }

        if (mEndTime.length > 0) {
            params["end_time"] = mEndTime
        }

        onRequestAction(HttpUrls.SHOP_HOME_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                // response and data are dereferenced with !!, so a body without a data object
                // throws inside the callback before any view is updated.
                val json = JSONObject(response!!)
                val data = json.optJSONObject("data")!!
                val result = data.optJSONObject("result")
                if (result != null) {
                    // optString returns an empty string for a missing key, so an absent counter
                    // blanks its label instead of failing.
                    requireView().findViewById<BoldTextView>(R.id.text_recharge_count).text = result.optString("money_num")
                    requireView().findViewById<BoldTextView>(R.id.text_recharge_price).text = result.optString("money")
                    requireView().findViewById<BoldTextView>(R.id.text_replace_count).text = result.optString("battery_money")
                    requireView().findViewById<BoldTextView>(R.id.text_use_count).text = result.optString("battery_num")
                }

                val customer = data.optJSONObject("customer")
                if (customer != null) {
                    requireView().findViewById<BoldTextView>(R.id.text_customer_num).text = customer.optString("user_num")
                    requireView().findViewById<BoldTextView>(R.id.text_replace_total).text = customer.optString("battery_num")
                }

                val bannerStr = data.optString("banner")
                // When banner is missing, optString gives an empty string and Gson parses empty
                // input to null. That is why the code falls back to an empty list, which clears
                // the carousel.
                val bannerList = Gson().fromJson<List<BannerInfo>>(bannerStr, object: TypeToken<List<BannerInfo>>(){}.type) ?: ArrayList()
                setBannerList(bannerList)

                val storeStr = data.optString("list")
                // The same fallback applies to the store list: a missing list yields an empty
                // page, which setStoreList still appends.
                val storeList = Gson().fromJson<List<StoreBean>>(storeStr, object: TypeToken<List<StoreBean>>(){}.type) ?: ArrayList()
                setStoreList(storeList)
            }

            // Hides the loading dialog and ends both the refresh and the load-more indicators, so
            // one callback serves every path that starts a load.
            override fun onRequestFinish() {
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            override fun onRequestError(response: String?) {

            }
        })
    }
}
