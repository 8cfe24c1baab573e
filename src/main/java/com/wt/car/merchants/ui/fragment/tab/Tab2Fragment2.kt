/*
 * Builds the store membership tab. It sets the labels and visibility of its text views from the
 * user's is_admin flag, then routes each tap to a record screen or to the scanner. Record taps
 * open the "all" screens for admins (is_admin == 1) and the "self" screens for everyone else. Each
 * scan tap first checks per-user flags, then the camera permission. With the permission held it
 * opens ScanAct at once; without it, it asks through EasyPermissions, and the grant callback below
 * opens ScanAct with the scanType the tap would have used.
 */
package com.wt.car.merchants.ui.fragment.tab

import android.Manifest
import android.os.Bundle
import android.view.View

import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.pro.ProFragment
import com.wt.car.merchants.ui.act.ScanAct
import com.wt.car.merchants.ui.act.store.StoreRechargeAllRecordAct
import com.wt.car.merchants.ui.act.store.StoreRechargeSelfRecordAct
import com.wt.car.merchants.ui.act.store.StoreSalesAllRecordAct
import com.wt.car.merchants.ui.act.store.StoreSalesSelfRecordAct

import kotlinx.android.synthetic.main.tab_2.*

import pub.devrel.easypermissions.EasyPermissions

class Tab2Fragment2 : ProFragment() {

    override fun getRootLayoutResID() = R.layout.tab_2

    override fun initView() {
        setBackBtnVisible(false)
        // Only is_admin == 1 shows the "self" record entries; any other value hides them and
        // relabels the "all" entries, which then lead to the self screens in initListener.
        if (AppManager.getInstance().userInfo.is_admin == 1) {
            setTitle("总店会员")
            //总店管理员
            text_self_recharge.visibility = View.VISIBLE
            text_all_recharge.text = "查看全部充值记录"//总店管理员
            text_self_sales.visibility = View.VISIBLE
            text_all_sales.text = "查看全部核销记录"
        } else {
            setTitle("门店会员")
            //门店店员
            text_self_recharge.visibility = View.GONE
            text_all_recharge.text = "查看充值记录"
            text_self_sales.visibility = View.GONE
            text_all_sales.text = "查看核销记录"
        }
    }

    override fun initListener() {
        text_self_recharge.setOnClickListener {
            onIntent(
                StoreRechargeSelfRecordAct::class.java
            )
        }
        text_all_recharge.setOnClickListener {
            // The role is read again on each tap rather than kept from initView, so the screen
            // chosen follows the userInfo current at tap time.
            if (AppManager.getInstance().userInfo.is_admin == 1) {
                onIntent(
                    StoreRechargeAllRecordAct::class.java
                )
            } else {
                onIntent(
                    StoreRechargeSelfRecordAct::class.java
                )
            }
        }
        text_self_sales.setOnClickListener { onIntent(StoreSalesSelfRecordAct::class.java) }
        text_all_sales.setOnClickListener {
            if (AppManager.getInstance().userInfo.is_admin == 1) {
                onIntent(
                    StoreSalesAllRecordAct::class.java
                )
            } else {
                onIntent(
                    StoreSalesSelfRecordAct::class.java
                )
            }
        }

        text_recharge_scan.setOnClickListener {
            // Admins always pass this gate; a non-admin is stopped only when is_invest is 0, so
            // is_admin 0 with is_invest 1 still reaches the camera check.
            if (AppManager.getInstance().userInfo.is_admin == 0 && AppManager.getInstance().userInfo.is_invest == 0) {
                showToast("赠送积分功能已关闭")
            } else {
                if (hasPermission(Manifest.permission.CAMERA)) {
                    val bundle = Bundle()
                    bundle.putInt("scanType", 1)//充值扫描   2 核销扫描
                    onIntent(ScanAct::class.java, bundle)
                } else {
                    // Request code 1001 marks this as the recharge scan (scanType 1), so
                    // onPermissionsGranted can resume the matching scan without a second tap.
                    EasyPermissions.requestPermissions(
                        this, "请求打开相机", 1001,
                        Manifest.permission.CAMERA
                    )
                }
            }

        }

        text_sales_scan.setOnClickListener {
            // Same gate as the recharge scan but on is_reduce; its request code 1002 pairs with
            // scanType 2.
            if (AppManager.getInstance().userInfo.is_admin == 0 && AppManager.getInstance().userInfo.is_reduce == 0) {
                showToast("核销积分功能已关闭")
            } else {
                if (hasPermission(Manifest.permission.CAMERA)) {
                    val bundle = Bundle()
                    bundle.putInt("scanType", 2)//充值扫描   2 核销扫描
                    onIntent(ScanAct::class.java, bundle)
                } else {
                    EasyPermissions.requestPermissions(
                        this, "请求打开相机", 1002,
                        Manifest.permission.CAMERA
                    )
                }
            }

        }


    }

    override fun initData() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsDenied(requestCode, perms)
        // Only the two scan request codes show a toast; any other denial gets just the base
        // handling.
        if (requestCode == 1001 || requestCode == 1002) {

            showToast("无法进行扫码，请同意打开相机权限")
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        // Each code replays its tap's launch: 1001 opens ScanAct with scanType 1, 1002 with
        // scanType 2, and any other code does nothing here.
        when (requestCode) {
            1001 -> {
                val bundle = Bundle()
                bundle.putInt("scanType", 1)//充值扫描   2 核销扫描
                onIntent(ScanAct::class.java, bundle)
            }
            1002 -> {
                val bundle = Bundle()
                bundle.putInt("scanType", 2)//充值扫描   2 核销扫描
                onIntent(ScanAct::class.java, bundle)
            }
        }
    }
}
