/*
 * Drives a home tab that shows the signed-in shop's header and opens its management screens. A
 * POST carrying only the token goes to HttpUrls.SHOP_HOME_URL from initData and again on each
 * pull-to-refresh. Its success handler fills the avatar, name and mobile, stores shop_id and two
 * values on AppManager, and toggles the message badge. The finish handler then clears both the
 * loading dialog and the refresh spinner. Click handlers only launch activities with Bundle
 * extras, and the scan icon goes through a lazily built popup and an EasyPermissions camera check
 * whose request codes 1001 and 1002 let the grant callback resume the chosen scan type.
 */
package com.wt.car.merchants.ui.fragment.tab

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.qyc.library.utils.image.ImageUtil
import com.qyc.library.weight.font.BoldTextView
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProFragment
import com.wt.car.merchants.ui.act.ScanAct
import com.wt.car.merchants.ui.act.agent.GoodsListAct
import com.wt.car.merchants.ui.act.agent.PushMessageAct
import com.wt.car.merchants.ui.act.agent.StoreStockAct
import com.wt.car.merchants.ui.act.car.CarManageAct
import com.wt.car.merchants.ui.act.news.NewsManageAct
import com.wt.car.merchants.ui.act.shop.ShopServiceDetailsEditAct
import com.wt.car.merchants.ui.act.shop.ShopServiceManageAct
import com.wt.car.merchants.ui.act.store.StoreManageAct
import com.wt.car.merchants.utils.popupwindow.ScanTypePopupWindow

import java.util.HashMap

import pub.devrel.easypermissions.EasyPermissions

import org.json.JSONObject

class TabHomeFragment : ProFragment() {

    /**
     * Built on the first scan tap and reused afterwards, so its select listener is attached only
     * once.
     */
    var mScanPopup: ScanTypePopupWindow? = null
    /**
     * Set from userinfo.id by each successful home load and passed to StoreStockAct. It stays 0
     * until a load sets it, and a userinfo without an id resets it to 0.
     */
    var shop_id:Int=0

    override fun getRootLayoutResID(): Int = R.layout.tab_home

    override fun initView() {
        // Pads the title bar down by the status bar height so its content clears the status bar.
        view!!.findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        initRefreshLayout()
    }

    override fun initListener() {
        view!!.findViewById<ImageView>(R.id.img_scan).setOnClickListener {
            initScanTypePopupwindow()
        }
        view!!.findViewById<RelativeLayout>(R.id.store_layout).setOnClickListener {
            onIntent(StoreManageAct::class.java)
        }
        view!!.findViewById<RelativeLayout>(R.id.brand_manage_layout).setOnClickListener {
            onIntent(ShopServiceManageAct::class.java)
        }
        // The three car layouts open the same CarManageAct and differ only by the type extra: 1
        // for new, 2 for used, 3 for rental.
        view!!.findViewById<RelativeLayout>(R.id.new_car_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 1)
            onIntent(CarManageAct::class.java, bundle)
        }
        view!!.findViewById<RelativeLayout>(R.id.used_car_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 2)
            onIntent(CarManageAct::class.java, bundle)
        }

        view!!.findViewById<RelativeLayout>(R.id.rental_car_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 3)
            onIntent(CarManageAct::class.java, bundle)
        }
        // The ShopServiceDetailsEditAct types do not follow layout order: maintain is 1, driving
        // 2, insurance 3 and club 4.
        view!!.findViewById<RelativeLayout>(R.id.maintain_manage_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 1)
            onIntent(ShopServiceDetailsEditAct::class.java, bundle)
        }
        view!!.findViewById<RelativeLayout>(R.id.insurance_manage_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 3)
            onIntent(ShopServiceDetailsEditAct::class.java, bundle)
        }
        view!!.findViewById<RelativeLayout>(R.id.driving_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 2)
            onIntent(ShopServiceDetailsEditAct::class.java, bundle)
        }
        view!!.findViewById<RelativeLayout>(R.id.club_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 4)
            onIntent(ShopServiceDetailsEditAct::class.java, bundle)
        }
        view!!.findViewById<RelativeLayout>(R.id.tongcheng_layout).setOnClickListener {
            onIntent(NewsManageAct::class.java)
        }
        // Type 0 here, while TabMainFragment opens the same activity with type 1.
        view!!.findViewById<RelativeLayout>(R.id.insurance_goods_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 0)
            onIntent(GoodsListAct::class.java, bundle)
        }
        view!!.findViewById<RelativeLayout>(R.id.insurance_stock_layout).setOnClickListener {

            val bundle = Bundle()
            // shop_id is read when tapped, not when the listener is set, so it carries the value
            // from the latest finished load.
            bundle.putInt("shop_id", shop_id)
            onIntent(StoreStockAct::class.java, bundle)

        }

        view!!.findViewById<RelativeLayout>(R.id.relative_push).setOnClickListener {
            onIntent(PushMessageAct::class.java)
        }

    }

    override fun initData() {
        // The loading dialog shown here is closed in onRequestFinish. Pull-to-refresh calls
        // onLoadShopHomeAction directly and shows only the layout's spinner.
        showLoading("")
        onLoadShopHomeAction()
    }

    fun initRefreshLayout() {
        // Only pull-down is used, and load-more is turned off because the page shows one shop
        // record rather than a list.
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener {
                onLoadShopHomeAction()
            }
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        showDarkMode()
    }

    fun initScanTypePopupwindow() {
        if (mScanPopup == null) {
            mScanPopup = ScanTypePopupWindow(requireContext())
            mScanPopup!!.setSelectItemListener(object : ScanTypePopupWindow.ISelectClickListener {
                override fun onSelectItemListener(type: Int) {
                    // Type 1 and any other value both need the camera. They differ only in the
                    // scanType extra (1 or 2) and the request code (1001 or 1002), and
                    // onPermissionsGranted maps that code back to the scan type.
                    if (type == 1) {
                        if (hasPermission(Manifest.permission.CAMERA)) {
                            val bundle = Bundle()
                            bundle.putInt("scanType", 1)
                            onIntent(ScanAct::class.java, bundle)
                        } else {
                            EasyPermissions.requestPermissions(
                                this@TabHomeFragment, "请求打开相机", 1001,
                                Manifest.permission.CAMERA
                            )
                        }
                    } else {
                        if (hasPermission(Manifest.permission.CAMERA)) {
                            val bundle = Bundle()
                            bundle.putInt("scanType", 2)
                            onIntent(ScanAct::class.java, bundle)
                        } else {
                            EasyPermissions.requestPermissions(
                                this@TabHomeFragment, "请求打开相机", 1002,
                                Manifest.permission.CAMERA
                            )
                        }
                    }
                }
            })
        }
        // Shown on every tap, anchored to the scan icon, with the refresh layout passed as the
        // second view.
        mScanPopup!!.show(
            view!!.findViewById<ImageView>(R.id.img_scan),
            view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        )
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        super.onPermissionsDenied(requestCode, perms)
        // Only the two scan request codes produce the toast, and other denials are left to the
        // base class.
        if (requestCode == 1001 || requestCode == 1002) {
            showToast("无法进行扫码，请同意打开相机权限")
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        super.onPermissionsGranted(requestCode, perms)

        // Mirrors the popup branch: 1001 resumes scanType 1 and 1002 resumes scanType 2, so
        // granting the camera opens the scanner the user picked without a second tap.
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

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    private fun onLoadShopHomeAction() {
        val map = HashMap<String, String>()
        // The request body carries only the token.
        map["token"] = getToken()
        onRequestAction(HttpUrls.SHOP_HOME_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestError(response: String?) {

            }

            override fun onRequestSuccess(msg: String?, response: String?) {

                var data = JSONObject(response!!).optJSONObject("data")!!


                // A missing userinfo leaves the header, shop_id and AppManager values as they were
                // after the last load.
                var userInfo = data.optJSONObject("userinfo")
                if (userInfo != null) {
                    ImageUtil.getInstance().loadImage(context, view!!.findViewById<BGAImageView>(R.id.img_header), userInfo.optString("icon"))
                    view!!.findViewById<BoldTextView>(R.id.text_title).text = userInfo.optString("name")
                    view!!.findViewById<RegularTextView>(R.id.text_mobile).text = userInfo.optString("mobile")
                    shop_id=userInfo.optInt("id")
                    // give_num is stored as a string and is_clear as an int on the shared
                    // AppManager instance, so they hold this load's values for anything that reads
                    // them later.
                    AppManager.getInstance().give_num=userInfo.optString("give_num")
                    AppManager.getInstance().isClear=userInfo.optInt("is_clear")
                }

                // Any news_msg other than 1 hides the badge, including a missing key, which optInt
                // reads as 0. For example, 1 shows it and 2 hides it.
                if (data.optInt("news_msg") == 1) {
                    view!!.findViewById<View>(R.id.view_msg).visibility=View.VISIBLE
                } else {
                    view!!.findViewById<View>(R.id.view_msg).visibility=View.GONE
                }
            }

            override fun onRequestFinish() {
                // Ending both here covers the first load, which showed the dialog, and a
                // pull-to-refresh, which started the spinner.
                hideLoading()
                view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        })
    }
}
