/*
 * Lets the merchant switch six service categories on or off and saves every change to the server.
 * Each flag is an Int, with 1 meaning on. loadServiceBrandAction reads the flags into the fields
 * through setShopServiceBrand, and onCheckSelectStatus redraws the six switch images from those
 * fields. A tap flips one field, redraws, and calls setShopServiceBrandAction, which posts the
 * flags and then reads them back after a 200 response or an error, so the switches end up showing
 * the stored values. Three edit links open ShopServiceDetailsEditAct with a type number for the
 * category.
 */
package com.wt.car.merchants.ui.act.shop

import android.os.Bundle

import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct

import kotlinx.android.synthetic.main.act_shop_service_manage.*

import org.json.JSONObject

/**
 * @Description: 服务类别管理
 */
class ShopServiceManageAct : ProAct() {

    /**
     * Service flags: 1 is on, and any other value is drawn as off; each maps to one server key in
     * setShopServiceBrand and setShopServiceBrandAction.
     */
    var isNewCar = 0
    var isUsedCar = 0
    var isRentalCar = 0
    var isMaintain = 0
    var isInsurance = 0
    var isDriving = 0
    // Set once the stored flags have been read; until then a save would send 0 for all of them.
    var isLoaded = false

    override fun initView() {
        setTitle("服务类别管理")
        // Runs before any data has loaded, so all six switches start drawn as off.
        onCheckSelectStatus()
    }

    override fun initListener() {
        // The toggle turns 0 into 1 and any other value into 0, so an unexpected stored value such
        // as 2 becomes 0 on the first tap.
        img_new_car.setOnClickListener {
            //选择新车
            isNewCar = if (isNewCar==0) 1 else 0
            // Redraws at once, so the switch changes before the save request finishes.
            onCheckSelectStatus()
            // Each save sends all six flags, not just the one that changed, once they have loaded.
            setShopServiceBrandAction()
        }
        img_used_car.setOnClickListener {
            //选择二手车
            isUsedCar = if (isUsedCar==0) 1 else 0
            onCheckSelectStatus()
            setShopServiceBrandAction()
        }
        img_rental_car.setOnClickListener {
            //选择租赁
            isRentalCar = if (isRentalCar==0) 1 else 0
            onCheckSelectStatus()
            setShopServiceBrandAction()
        }
        img_maintain.setOnClickListener {
            //选择养护
            isMaintain = if (isMaintain==0) 1 else 0
            onCheckSelectStatus()
            setShopServiceBrandAction()
        }
        img_insurance.setOnClickListener {
            //选择保险
            isInsurance = if (isInsurance==0) 1 else 0
            onCheckSelectStatus()
            setShopServiceBrandAction()
        }
        img_driving.setOnClickListener {
            //选择代驾
            isDriving = if (isDriving==0) 1 else 0
            onCheckSelectStatus()
            setShopServiceBrandAction()
        }

        // Each edit link passes its own type number: maintenance 1, driving 2, insurance 3. The
        // links work whether or not that switch is on.
        text_maintain_edit.setOnClickListener {
            //修改养护分类
            val bundle = Bundle()
            bundle.putInt("type", 1)
            onIntent(ShopServiceDetailsEditAct::class.java , bundle)
        }
        text_insurance_edit.setOnClickListener {
            //修改保险分类
            val bundle = Bundle()
            bundle.putInt("type", 3)
            onIntent(ShopServiceDetailsEditAct::class.java , bundle)
        }
        text_driving_edit.setOnClickListener {
            //修改代驾分类
            val bundle = Bundle()
            bundle.putInt("type", 2)
            onIntent(ShopServiceDetailsEditAct::class.java , bundle)
        }
    }

    override fun initData() {
        showLoading("")
        // Until this load delivers a data object, isLoaded stays false and taps trigger a reload
        // instead of a save.
        loadServiceBrandAction()
    }


    override fun getLayoutId(): Int{
        return R.layout.act_shop_service_manage
    }


    /**
     * @Description: 设置服务品牌列表
     */
    fun setShopServiceBrand(dataObj: JSONObject){
        // Server keys differ from the field names: hard_car is used cars, lend_car rental, repair
        // maintenance, safe insurance and drive driving. optInt gives 0 for a missing key, so
        // {"new_car":1,"safe":0} turns on only the new-car switch.
        isNewCar = dataObj.optInt("new_car")
        isUsedCar = dataObj.optInt("hard_car")
        isRentalCar = dataObj.optInt("lend_car")
        isMaintain = dataObj.optInt("repair")
        isInsurance = dataObj.optInt("safe")
        isDriving = dataObj.optInt("drive")
        // Set only once a data object has arrived; a response without one keeps taps reloading
        // instead of saving.
        isLoaded = true
        onCheckSelectStatus()
    }

    /**
     * @Description: 根据选择状态显示
     */
    fun onCheckSelectStatus(){
        // Only exactly 1 draws the selected image; each switch is set both ways, so a redraw
        // always matches the fields.
        if (isNewCar == 1){
            //选择新车
            img_new_car.setImageResource(R.mipmap.pic_switch_select)
        }else{
            img_new_car.setImageResource(R.mipmap.pic_switch_normal)
        }

        if (isUsedCar == 1){
            //选择二手车
            img_used_car.setImageResource(R.mipmap.pic_switch_select)
        }else{
            img_used_car.setImageResource(R.mipmap.pic_switch_normal)
        }

        if (isRentalCar == 1){
            //选择租赁
            img_rental_car.setImageResource(R.mipmap.pic_switch_select)
        }else{
            img_rental_car.setImageResource(R.mipmap.pic_switch_normal)
        }

        if (isMaintain == 1){
            //选择养护
            img_maintain.setImageResource(R.mipmap.pic_switch_select)
        }else{
            img_maintain.setImageResource(R.mipmap.pic_switch_normal)
        }

        if (isInsurance == 1){
            //选择保险
            img_insurance.setImageResource(R.mipmap.pic_switch_select)
        }else{
            img_insurance.setImageResource(R.mipmap.pic_switch_normal)
        }

        if (isDriving == 1){
            //选择代驾
            img_driving.setImageResource(R.mipmap.pic_switch_select)
        }else{
            img_driving.setImageResource(R.mipmap.pic_switch_normal)
        }
    }

    /**
     * @Description: 店铺中所经营的服务品牌列表
     */
    fun loadServiceBrandAction(){
        val bodyMap = HashMap<String,String>()
        bodyMap["token"] = getToken()
        // The error and finish callbacks do nothing, so a failed load keeps the current fields and
        // isLoaded unchanged.
        onRequestAction(HttpUrls.SHOP_BRAND_URL,getRequestBody(bodyMap),object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val dataObj = JSONObject(response).optJSONObject("data")
                if (dataObj != null){
                    setShopServiceBrand(dataObj)
                }
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }

        })
    }


    /**
     * @Description: 操作店铺中所经营的服务品牌列表
     */
    fun setShopServiceBrandAction(){
        showLoading("")
        // Before the stored flags have loaded, the tap is not saved: they are loaded instead.
        if (!isLoaded) {
            loadServiceBrandAction()
            return
        }
        // Values are sent as strings of the Int fields, for example "1" for on, under the same
        // keys that setShopServiceBrand reads.
        val bodyMap = HashMap<String,String>()
        bodyMap["token"] = getToken()
        bodyMap["new_car"] = "$isNewCar"
        bodyMap["hard_car"] = "$isUsedCar"
        bodyMap["lend_car"] = "$isRentalCar"
        bodyMap["repair"] = "$isMaintain"
        bodyMap["safe"] = "$isInsurance"
        bodyMap["drive"] = "$isDriving"
        onRequestAction(HttpUrls.SHOP_BRAND_SETTING_URL,getRequestBody(bodyMap),object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val rspObj = JSONObject(response)
                // The server message is shown whatever the code; only code 200 triggers a reload,
                // and any other code leaves the locally flipped switch in place until the next
                // load.
                showToast(msg)
                if (rspObj.optInt("code") == 200){
                    loadServiceBrandAction()
                }
            }

            override fun onRequestError(response: String) {
                // Not saved: the stored flags are read again, so the switches show them.
                loadServiceBrandAction()
            }

            override fun onRequestFinish() {

            }
        })
    }

}
