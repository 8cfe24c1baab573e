/*
 * Scans a customer's QR code with ZXingView, looks the customer up on the server and routes to the
 * matching screen. Decoded text arrives in onScanQRCodeSuccess; it must Base64-decode to text
 * containing user_id, or a dialog offers another scan. getScanResultAction then posts the id to
 * STORE_SCAN_RESULT_URL, and data.status picks one of three paths: create the customer, add
 * battery information, or go on by scanType. The camera runs between onStart and onStop, and
 * spotting is stopped on each result and restarted on each path that stays on this screen.
 */
package com.wt.car.merchants.ui.act

import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView

import com.qyc.library.utils.log.HHLog
import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.customer.CustomerAddAct
import com.wt.car.merchants.ui.act.customer.CustomerBatteryAddAct
import com.wt.car.merchants.ui.act.customer.CustomerDetailsAct
import com.wt.car.merchants.ui.act.store.StoreRechargeAct
import com.wt.car.merchants.ui.act.store.StoreSalesAct
import com.wt.car.merchants.utils.dialog.ScanDialog
import com.wt.car.merchants.utils.dialog.TipsDialog

import org.json.JSONObject

/**
 * 扫码页
 */
class ScanAct : ProAct(), QRCodeView.Delegate {

    override fun getLayoutId(): Int {
        return R.layout.act_scan
    }

    /**
     * 1 代表充值扫码，2代表卖出扫码
     */
    fun getScanType(): Int {
        // Returns -1 when there are no extras or no scanType key. Besides 1 and 2, the value 3 is
        // also handled and leads to the customer details screen.
        val bundle = intent.extras ?: return -1
        return bundle.getInt("scanType", -1)
    }

    override fun initView() {
        showDarkMode()
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
    }

    override fun initListener() {
        findViewById<ZXingView>(R.id.zXingView).setDelegate(this)
        findViewById<ImageView>(R.id.img_back).setOnClickListener { finish() }
    }


    override fun onScanQRCodeSuccess(result: String) {
        // Spotting is paused so no further result arrives while this one is being handled.
        findViewById<ZXingView>(R.id.zXingView).stopSpot()
        HHLog.e("扫描结果，result：$result")
        // The QR text is expected to be Base64 of a JSON object holding user_id; text that is not
        // Base64, such as a web link, decodes to nothing and counts as unrecognised.
        val bytes = try { Base64.decode(result.toByteArray(), Base64.DEFAULT) } catch (e: IllegalArgumentException) { ByteArray(0) }
        val scanResult = String(bytes)
        HHLog.e("Base64解码结果：$scanResult")
        // This is only a substring test; the text is parsed as JSON later, in getScanResultAction.
        if (!scanResult.contains("user_id")){
            val dialog = TipsDialog(context, object : TipsDialog.OnClick {
                override fun click(view: View) {
                    if (view.id == R.id.tv_cancel){
                        finish()
                    }else {
                        findViewById<ZXingView>(R.id.zXingView).startSpot()
                    }
                }

            })
            // The dialog cannot be dismissed, so the user must choose between leaving (cancel)
            // and scanning again.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            dialog.setConfirmText("重新扫码")
            dialog.setTipsTitle("温馨提示")
            dialog.setTips("不能识别的二维码，建议重新扫码")
            return
        }

        getScanResultAction(scanResult)

    }

    override fun onScanQRCodeOpenCameraError() {
        showToast("相机打开出错！")
        Handler().postDelayed({
            // After 500 ms the caller receives result code 9999 through onActivityResult, and this
            // screen closes.
            setResult(9999)
            finish()
        }, 500)
    }

    override fun initData() {}

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {}

    override fun onStart() {
        super.onStart()
        // Starting the camera here, paired with stopCamera in onStop, resumes scanning whenever
        // the screen comes back to the foreground.
        findViewById<ZXingView>(R.id.zXingView).startCamera()
        findViewById<ZXingView>(R.id.zXingView).startSpotAndShowRect()
    }


    fun getScanResultAction(userInfo :String) {
        // optInt gives 0 when user_id is absent and also converts numeric strings, so
        // {"user_id":"15"} yields 15. The same number is sent to the server and passed on to the
        // next screen.
        var userId = JSONObject(userInfo).optInt("user_id")
        showLoading("")
        val params = HashMap<String, String>()
        // The request carries only the session token and the user id.
        params["token"] = token
        params["user_id"] = userId.toString()
        onRequestAction(HttpUrls.STORE_SCAN_RESULT_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                hideLoading()
                val result = JSONObject(response).optJSONObject("data")
                // Status 0 means no such customer, 1 means a customer without battery information,
                // and 2 means a known customer. Any other status does nothing here.
                when(result.optInt("status")){
                    0 ->{
                        val dialog = ScanDialog(context, object : ScanDialog.OnClick {
                            override fun click(view: View) {
                                // Cancel resumes scanning. Confirm opens the next screen and leaves.
                                if (view.id == R.id.tv_cancel){
                                    findViewById<ZXingView>(R.id.zXingView).startSpot()
                                }else {
                                    val bundle = Bundle()
                                    // scanType is forwarded unchanged, so the next screen receives
                                    // the same 1, 2, 3 or -1 this one got.
                                    bundle.putInt("scanType", getScanType())
                                    bundle.putInt("customerId", userId)
                                    // The name and mobile come from the scanned QR JSON, not from
                                    // the server response; optString gives an empty string when a
                                    // key is absent.
                                    bundle.putString("customerName", JSONObject(userInfo).optString("really_name"))
                                    bundle.putString("customerMobile", JSONObject(userInfo).optString("mobile"))
                                    onIntent(CustomerAddAct::class.java, bundle)
                                    finish()
                                }
                            }

                        })
                        dialog.show()
                        dialog.setTipsTitle("确认信息")
                        dialog.setTips("暂无该用户信息，是否建立新用户？")
                        dialog.setConfirmText("确认")
                        dialog.setCancelText("取消")
                    }
                    1 ->{
                        val dialog = ScanDialog(context, object : ScanDialog.OnClick {
                            override fun click(view: View) {
                                if (view.id == R.id.tv_cancel){
                                    findViewById<ZXingView>(R.id.zXingView).startSpot()
                                }else {
                                    val bundle = Bundle()
                                    bundle.putInt("scanType", getScanType())
                                    bundle.putInt("customerId", userId)
                                    onIntent(CustomerBatteryAddAct::class.java, bundle)
                                    finish()
                                }
                            }

                        })
                        dialog.show()
                        dialog.setTipsTitle("确认信息")
                        dialog.setTips("暂无该用户的电池信息，是否建立电池信息？")
                        dialog.setConfirmText("确认")
                        dialog.setCancelText("取消")

                    }
                    2 ->{
                        // For a known customer, scanType 1 opens recharge, 2 opens sales, and 3
                        // opens the details screen with customerType 1. Any other scanType,
                        // including -1, stays on this screen.
                        if (getScanType() == 1 ){
                            val bundle = Bundle()
                            bundle.putInt("customerId", userId)
                            onIntent(StoreRechargeAct::class.java, bundle)
                            finish()
                        }else if (getScanType() == 2 ){
                            val bundle = Bundle()
                            bundle.putInt("customerId", userId)
                            onIntent(StoreSalesAct::class.java, bundle)
                            finish()
                        }else if (getScanType() == 3 ){
                            val bundle = Bundle()
                            bundle.putInt("customerId", userId)
                            bundle.putInt("customerType", 1)
                            onIntent(CustomerDetailsAct::class.java, bundle)
                            finish()
                        }
                    }
                }

            }

            override fun onRequestError(response: String) {
                // The lookup failed: scanning resumes so the code can be tried again.
                findViewById<ZXingView>(R.id.zXingView).startSpot()
            }

            override fun onRequestFinish() {
            }

        })
    }



    override fun onStop() {
        // The camera is stopped before super.onStop, the reverse of the order used in onStart.
        findViewById<ZXingView>(R.id.zXingView).stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        // Releases the scanner view's resources before the activity itself is destroyed.
        findViewById<ZXingView>(R.id.zXingView).onDestroy()
        super.onDestroy()
    }


}
