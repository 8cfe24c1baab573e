/*
 * Runs the "add store" form: it gathers text fields, a province-city-area choice, three on/off
 * options and one signboard photo, then sends them in two requests. A submit click validates the
 * fields, onUploadImgAction uploads the single photo, and its success handler passes the returned
 * image id to onSubmitAction, which posts every field and closes the screen with result 9999 when
 * the server answers code 200. Region data is fetched on the first tap of the city field and kept
 * in three parallel lists. The picker callback then fills mCityName, mCityFirstLetter and
 * mAreaName, which the submit sends later. Adding a photo passes through a permission check,
 * PhotoDialog and a picker activity whose result comes back in onActivityResult.
 */
package com.wt.car.merchants.ui.act.store

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.utils.dialog.PhotoDialog
import com.qyc.library.utils.log.HHLog
import com.qyc.library.weight.font.RegularEditView
import com.qyc.library.weight.font.RegularTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.AddressInfoPO
import com.wt.car.merchants.bean.BrandResp
import com.wt.car.merchants.bean.PCACodePO
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.BaseSDPath
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.bga.BGAPhotoPickerActivity
import com.wt.car.merchants.utils.bga.BGASortableNinePhotoLayout

import java.io.File

import kotlinx.android.synthetic.main.act_store_add.*

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * <p>描述：门店新增<p>
 */
class StoreAddAct : ProAct(), PhotoDialog.OnClick {


    /**
     * Created on the first showPhotoDialog call and reused after that. click() dereferences it
     * with !!, so it relies on the dialog having been shown before its buttons are pressed.
     */
    var mPhotoDialog: PhotoDialog? = null //拍照弹框

    /**
     * Checked before the photo dialog opens. The same array goes to the permission request with
     * code 9999, which onPermissionsGranted matches.
     */
    private val permissionsGroups = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * The two request codes separate the branches in onActivityResult: picking adds photos,
     * previewing replaces the list.
     */
    private val RC_CHOOSE_PHOTO = 1 //选择图片请求码
    private val RC_PHOTO_PREVIEW = 2 //预览图片请求码

    /**
     * Set only by the city picker callback. It is empty until a city is chosen, or when the chosen
     * province has no cities, and is sent as "city".
     */
    var mCityName = "" //城市名称
    /**
     * Copied from the chosen city's szm and sent under the "szm" key.
     */
    var mCityFirstLetter ="" //城市首字母
    /**
     * Name of the chosen area, or empty when the chosen city has no areas. It is sent as
     * "small_ad".
     */
    var mAreaName = "" //区域名称
    /**
     * The three lists are parallel: cityItems[i] holds the cities of provinceItems[i], and
     * areaItems[i][j] holds the areas of cityItems[i][j]. getZoneListAction fills them and nothing
     * here clears them, so an empty provinceItems means the data is not loaded yet.
     */
    var provinceItems: MutableList<AddressInfoPO> = ArrayList() //省份
    var cityItems: MutableList<MutableList<AddressInfoPO>> = ArrayList() //城市
    var areaItems: MutableList<MutableList<MutableList<AddressInfoPO>>> = ArrayList() //地区


    /**
     * Starts at 1, the first option in its picker. showAuthorizationDialog overwrites it with the
     * picked BrandResp id, and it is sent as "is_rule".
     */
    var mAuthType = 1 //是否授权 1授权 0不授权
    /**
     * Same 1/0 scheme as mAuthType, set by picker type 2 and sent as "is_invest".
     */
    var is_invest = 1 //积分是否赠送
    /**
     * Same 1/0 scheme, set by picker type 3 and sent as "is_reduce".
     */
    var is_reduce = 1 //积分是否核销


    override fun getLayoutId() = R.layout.act_store_add
    override fun initData() {

    }

    override fun initView() {
        setTitle("新增门店")
        // The photo grid must be set up before initListener's submit check reads snpl_photos.
        initBGASortableNinePhotoLayout()//九宫格图片
    }

    override fun initListener() {

        // Each of these focus listeners puts the window into pan mode when its field gains focus,
        // so the layout shifts to keep the focused field visible instead of resizing.
        text_name.onFocusChangeListener =
                View.OnFocusChangeListener { view, b ->
                    if (b) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    }
                }

        text_mobile.onFocusChangeListener =
                View.OnFocusChangeListener { view, b ->
                    if (b) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    }
                }

        text_address.onFocusChangeListener =
                View.OnFocusChangeListener { view, b ->
                    if (b) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    }
                }

        text_account.onFocusChangeListener =
                View.OnFocusChangeListener { view, b ->
                    if (b) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    }
                }

        text_pwd.onFocusChangeListener =
                View.OnFocusChangeListener { view, b ->
                    if (b) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    }
                }

        text_store_mobile.onFocusChangeListener =
                View.OnFocusChangeListener { view, b ->
                    if (b) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    }
                }


        // The first tap loads region data, and the picker opens from the network callback. Later
        // taps reuse the cached lists. The lists fill only on success, so the next tap after a
        // failed request tries again.
        text_city.setOnClickListener {
            if (provinceItems.size == 0) {
                getZoneListAction()
            } else {
                showOptionsDialog(provinceItems, cityItems, areaItems)
            }
        }


        // The option ids double as the values sent to the server: 1 means authorised and 0 means
        // not. The type argument 1 tells showAuthorizationDialog to store the picked id in
        // mAuthType.
        text_authorization.setOnClickListener {
            var typeList: ArrayList<BrandResp> = ArrayList()
            typeList.add(
                    BrandResp().apply {
                        id = 1
                        title = "授权"
                    }
            )
            typeList.add(
                    BrandResp().apply {
                        id = 0
                        title = "不授权"
                    }
            )
            showAuthorizationDialog(typeList, 1) //是否授权
        }

        // Same two-option list as above. Type 2 routes the picked id into is_invest and the label
        // into text_is_invest.
        text_is_invest.setOnClickListener {
            var typeList: ArrayList<BrandResp> = ArrayList()
            typeList.add(
                    BrandResp().apply {
                        id = 1
                        title = "开启"
                    }
            )
            typeList.add(
                    BrandResp().apply {
                        id = 0
                        title = "关闭"
                    }
            )
            showAuthorizationDialog(typeList, 2) //积分赠送功能
        }

        // Type 3 routes the pick into is_reduce and text_is_reduce.
        text_is_reduce.setOnClickListener {
            var typeList: ArrayList<BrandResp> = ArrayList()
            typeList.add(
                    BrandResp().apply {
                        id = 1
                        title = "开启"
                    }
            )
            typeList.add(
                    BrandResp().apply {
                        id = 0
                        title = "关闭"
                    }
            )
            showAuthorizationDialog(typeList, 3) //积分核销功能
        }

        btn_submit.setOnClickListener {
            // The getters trim input, so a field holding only spaces counts as empty. Checks run
            // in form order, the photo last, and stop at the first missing field.
            if (getStoreTitle().isEmpty()) {
                showToast("请输入门店名称")
                return@setOnClickListener
            }
            if (getMobile().isEmpty()) {
                showToast("请输入联系电话")
                return@setOnClickListener
            }
            if (getCity().isEmpty()) {
                showToast("请选择城市")
                return@setOnClickListener
            }
            if (getAddress().isEmpty()) {
                showToast("请填写详细地址")
                return@setOnClickListener
            }
            if (getAccount().isEmpty()) {
                showToast("请输入管理账号名")
                return@setOnClickListener
            }
            if (getPassword().isEmpty()) {
                showToast("请输入门店密码")
                return@setOnClickListener
            }
            if (getStoreMobile().isEmpty()) {
                showToast("请输入门店联系电话")
                return@setOnClickListener
            }
            if (getStoreMobile().isEmpty()) {
                showToast("请输入门店联系电话")
                return@setOnClickListener
            }
            // This check guarantees that onUploadImgAction's data[0] exists.
            if (snpl_photos.getData().size == 0) {
                showToast("请上传门店招牌")
                return@setOnClickListener
            }
            //上传图片
            onUploadImgAction()
        }
    }


    /**
     * Sets the grid to hold one editable, non-sortable photo with a plus cell. Because the maximum
     * is 1, the maxChooseCount computed in click() is the remaining slots: 1 - 0 = 1 when the grid
     * is empty.
     */
    private fun initBGASortableNinePhotoLayout() {
        snpl_photos.setMaxItemCount(1)
        snpl_photos.setEditable(true)
        snpl_photos.setPlusEnable(true)
        snpl_photos.setSortable(false)
        snpl_photos.setDelegate(object : BGASortableNinePhotoLayout.Delegate {
            // If every permission in permissionsGroups is held, the dialog opens at once.
            // Otherwise the request uses code 9999, and the dialog opens from onPermissionsGranted
            // after the user grants access.
            override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, models: java.util.ArrayList<String>) {
                //1>.检测权限
                if (hasPermissions(*permissionsGroups)) {
                    showPhotoDialog()
                } else {
                    EasyPermissions.requestPermissions(this@StoreAddAct, "请求相机和访问相册权限", 9999, *permissionsGroups)
                }

            }

            override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: java.util.ArrayList<String>) {
                // Removes only the tapped photo from the grid. Nothing is deleted from storage
                // here.
                snpl_photos.removeItem(position)
            }

            // Opens a preview of the current photos. Its result returns under RC_PHOTO_PREVIEW,
            // and onActivityResult replaces the grid's whole list with the preview's selection.
            override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: ArrayList<String>) {
                val photoPickerPreviewIntent: Intent = BGAPhotoPickerPreviewActivity.IntentBuilder(getContext())
                        .previewPhotos(models) // 当前预览的图片路径集合
                        .selectedPhotos(models) // 当前已选中的图片路径集合
                        .maxChooseCount(snpl_photos.maxItemCount) // 图片选择张数的最大值
                        .currentPosition(position) // 当前预览图片的索引
                        .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                        .build()
                startActivityForResult(photoPickerPreviewIntent, RC_PHOTO_PREVIEW)
            }

            override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: java.util.ArrayList<String>?) {
            }
        })

    }

    /** 门店名称 */
    fun getStoreTitle() = text_name.text.toString().trim()

    /** 手机号 */
    fun getMobile() = text_mobile.text.toString().trim()

    /** 城市 */
    fun getCity() = text_city.text.toString().trim()

    /** 详细地址 */
    fun getAddress() = text_address.text.toString().trim()

    /** 账户名称 */
    fun getAccount() = text_account.text.toString().trim()

    /** 账号密码*/
    fun getPassword() = text_pwd.text.toString().trim()

    /** 门店联系电话 */
    fun getStoreMobile() = text_store_mobile.text.toString().trim()


    /**
     * The base class is called first. The dialog then opens only for request 9999, the code used
     * when tapping the plus cell.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        if (requestCode == 9999) {
            showPhotoDialog()
        }
    }

    /** 拍照 */
    fun showPhotoDialog() {
        // One dialog instance is built with this activity as its click handler and reused on later
        // calls.
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(context, this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    override fun click(view: View?) {
        // The camera and album branches differ only in takePhotoAction(true). Both ask for at most
        // max minus current photos and return under RC_CHOOSE_PHOTO.
        if (view!!.id == R.id.text_camera) {
            //相机
            mPhotoDialog!!.dismiss()
            // Sets the folder where the camera branch saves its shot (cameraFileDir).
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                    BGAPhotoPickerActivity.IntentBuilder(context)
                            .cameraFileDir(takePhotoDir)
                            .maxChooseCount(snpl_photos.maxItemCount - snpl_photos.itemCount)
                            .selectedPhotos(null)
                            .pauseOnScroll(false)
                            .takePhotoAction(true)
                            .build(), RC_CHOOSE_PHOTO)

        } else if (view.id == R.id.text_photo) {
            //相册
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(snpl_photos.maxItemCount - snpl_photos.itemCount)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build(), RC_CHOOSE_PHOTO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Picked photos are appended only when the picker returns RESULT_OK. A cancelled pick
        // leaves the grid unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            snpl_photos.addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data));
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            // This branch does not check resultCode. Whatever the preview returns becomes the
            // grid's whole list.
            snpl_photos.data = BGAPhotoPickerPreviewActivity.getSelectedPhotos(data)
        }
    }


    /** 显示城市弹框 */
    private fun showOptionsDialog(provinceItems: List<AddressInfoPO>, cityItems: List<MutableList<AddressInfoPO>>, areaItems: List<MutableList<MutableList<AddressInfoPO>>>) {
        //带联动
        val pvOptions: OptionsPickerView<AddressInfoPO> = OptionsPickerBuilder(context, OnOptionsSelectListener { options1, option2, options3, v ->
            var tx: String = ""
            // Builds the label as "province city area" joined by single spaces, dropping any level
            // that has no entries. Example: picks (0, 1, 2) give provinceItems[0] + " " +
            // cityItems[0][1] + " " + areaItems[0][1][2].
            if (provinceItems.size > 0)
                tx = provinceItems[options1].title
            // When the province has no cities, option2 cannot index anything, so the city fields
            // are cleared instead.
            if (cityItems[options1].size > 0) {
                mCityName = cityItems[options1][option2].title
                // mCityName and mCityFirstLetter are cleared when the province has no cities. szm
                // must be non-null here because of the !!.
                mCityFirstLetter = cityItems[options1][option2].szm!!
                tx += " " + cityItems[options1][option2].title
            } else {
                mCityName = ""
                mCityFirstLetter = ""
            }
            // The city-size test runs first, so areaItems[options1][option2] is only read when
            // that city exists.
            if (cityItems[options1].size > 0 && areaItems[options1][option2].size > 0) {
                val tx3 = areaItems[options1][option2][options3].title
                mAreaName = tx3
                tx += " $tx3"
            } else {
                mAreaName = ""
            }
            // The joined text is what getCity returns. Submit checks that it is not empty, and it
            // is sent as "china_ad".
            text_city.text = tx
        })
                .setTitleText("城市选择")
                .setSubmitColor(ContextCompat.getColor(context, R.color.theme_color)) // 确定
                .setCancelColor(ContextCompat.getColor(context, R.color.hint_color)) // 取消
                .setDividerColor(ContextCompat.getColor(context, R.color.line)) // 分割线
                .setTextColorCenter(ContextCompat.getColor(context, R.color.theme_color)) //当前item字体颜色
                .setContentTextSize(20)
                .build()
        // The linked picker shows cityItems[i] and areaItems[i][j] for the current selections,
        // which is why the three lists must stay index-aligned.
        pvOptions.setPicker(provinceItems, cityItems, areaItems)//三级选择器
        pvOptions.show()
    }

    /** 是否授权、积分赠送、核销 */
    fun showAuthorizationDialog(typeList: ArrayList<BrandResp>, type: Int) {
        // The title is chosen by type. Any type other than 1, 2 or 3 leaves the title empty.
        var tx = ""
        if (type == 1)
            tx = "是否授权"
        else if (type == 2)
            tx = "赠送积分功能"
        else if (type == 3)
            tx = "核销积分功能"
        val pvOptions: OptionsPickerView<BrandResp> = OptionsPickerBuilder(context, OnOptionsSelectListener { options1, option2, options3, v ->
            if (typeList.size > 0) {
                if (type == 1) {
                    mAuthType = typeList[options1].id
                    text_authorization.text = typeList[options1].title
                } else if (type == 2) {
                    is_invest = typeList[options1].id
                    text_is_invest.text = typeList[options1].title
                } else {
                    is_reduce = typeList[options1].id
                    text_is_reduce.text = typeList[options1].title
                }
            }
        })
                .setTitleText(tx)
                .setSubmitColor(ContextCompat.getColor(context, R.color.theme_color)) // 确定
                .setCancelColor(ContextCompat.getColor(context, R.color.hint_color)) // 取消
                .setDividerColor(ContextCompat.getColor(context, R.color.line)) // 分割线
                .setTextColorCenter(ContextCompat.getColor(context, R.color.theme_color)) //当前item字体颜色
                .setContentTextSize(20)
                .build()
        pvOptions.setPicker(typeList)//单级选择器
        pvOptions.show()
    }


    /** 获取接口 */
    private fun getZoneListAction() {
        showLoading("")
        val paramMap = HashMap<String, String>()
        // The only request parameter is the session token.
        paramMap["token"] = getToken()
        onRequestAction(HttpUrls.ZONE_LIST_URL, getRequestBody(paramMap), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                // Assumes a non-null body whose "data" field is a JSON array of provinces. Each
                // province carries son_list cities, and each city carries son_list areas.
                val jsonObject = JSONObject(response!!)
                val pcaCodeList: MutableList<PCACodePO> = Gson().fromJson(jsonObject.getString("data"), object : TypeToken<MutableList<PCACodePO?>?>() {}.type)
                // Each pass adds one entry to every list, which keeps them aligned. Example: a
                // province with two cities, the first having three areas, adds [P], [[C1, C2]] and
                // [[[A1, A2, A3], [...]]].
                for (po in pcaCodeList) {
                    val options2Items: MutableList<AddressInfoPO> = ArrayList()
                    val options3Items: MutableList<MutableList<AddressInfoPO>> = ArrayList()
                    for (po2 in po.son_list) {
                        // Cities are copied into new AddressInfoPO objects holding id, title and
                        // szm. Areas are added as they are.
                        options2Items.add(AddressInfoPO(po2.id, po2.title, po2.szm))
                        val oItemsTemp: MutableList<AddressInfoPO> = ArrayList()
                        for (po3 in po2.son_list) {
                            oItemsTemp.add(po3)
                        }
                        options3Items.add(oItemsTemp)
                    }
                    provinceItems.add(AddressInfoPO(po.id, po.title, po.szm))
                    cityItems.add(options2Items)
                    areaItems.add(options3Items)
                }
                //加载数据
                showOptionsDialog(provinceItems, cityItems, areaItems)
            }

            override fun onRequestError(response: String?) {
            }

            override fun onRequestFinish() {
            }
        })
    }


    /** 上传图片 */
    private fun onUploadImgAction() {
        // Takes the first, and only, photo path, since the layout allows at most one and the submit
        // checks require one.
        val data = snpl_photos.getData()
        // Only this one path is uploaded.
        val imgPath = data[0]
        HHLog.w("上传图片：>>>$imgPath")

        showLoading("", false, true)

        // The photo goes out under the form field "file". Only a response with code 200 continues
        // to onSubmitAction. For other codes this callback does nothing more, so the store is not
        // submitted.
        onRequestUploadIMGAction(imgPath, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val jsonObject = JSONObject(response!!)
                if (jsonObject.getInt("code") == 200) {
                    // optString returns "" when "data" has no id, and that empty string is then
                    // sent as "icon".
                    val imgId = jsonObject.getJSONObject("data").optString("id")
                    onSubmitAction(imgId)
                }
            }

            override fun onRequestError(response: String?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /** 提交数据 */
    fun onSubmitAction(imgId: String) {
        showLoading("")
        val paramMap = HashMap<String, String>()
        // Every field is read again from the views at this point, so edits made while the upload
        // ran are included.
        paramMap["token"] = getToken()
        paramMap["icon"] = imgId
        paramMap["name"] = getStoreTitle()
        paramMap["mobile"] = getMobile()
        paramMap["address"] = getAddress()
        paramMap["username"] = getAccount()
        paramMap["password"] = getPassword()
        paramMap["usermobile"] = getStoreMobile()
        // The authorisation choice is sent as "is_rule", not under its own field name.
        paramMap["is_rule"] = mAuthType.toString()
        paramMap["is_invest"] = is_invest.toString()
        paramMap["is_reduce"] = is_reduce.toString()
        // Sends the full displayed region text together with its separate parts. city, small_ad
        // and szm are empty when the picker chose no city or area.
        paramMap["china_ad"] = getCity()
        paramMap["city"] = mCityName
        paramMap["small_ad"] = mAreaName
        paramMap["szm"] = mCityFirstLetter

        onRequestAction(HttpUrls.STORE_ADD_URL, getRequestBody(paramMap), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val jsonObject = JSONObject(response!!)
                // The server message is shown whatever the code. The screen closes only on code
                // 200.
                showToast(msg)
                if (jsonObject.optInt("code") == 200) {
                    // Returns the custom result code 9999 rather than RESULT_OK, so the calling
                    // screen has to test for 9999.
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


}
