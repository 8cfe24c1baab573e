/*
 * Shows one store's details and lets the user edit and resubmit them. initData checks the storeId
 * extra and calls getStoreDetails, whose response setStoreDetails writes into the form in
 * read-only mode and keeps in mDetails. The toolbar's right text is the mode switch: the first tap
 * enables the fields, and later taps run onSubmitAction(), then onUploadImgAction, then
 * onSubmitAction(imgId). The city picker, the three toggle pickers and the photo picker write into
 * fields (mCityName, mCityFirstLetter, mAreaName, mAuthType, is_invest, is_reduce and the photo
 * layout) that are read only when the form is submitted.
 */
package com.wt.car.merchants.ui.act.store

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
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
import com.wt.car.merchants.utils.dialog.StoreResetPwdDialog
import java.io.File
import java.util.HashMap
import org.json.JSONObject
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements PhotoDialog.OnClick so that the camera and album choices of the shared photo dialog
 * arrive in click.
 */
class StoreDetailsAct : ProAct(), PhotoDialog.OnClick {

    /**
     * Set only by setStoreDetails. onUploadImgAction reads its "icon" and onSubmitAction reads its
     * "id", so submitting depends on the details having loaded first.
     */
    private var mDetails : JSONObject? = null

    override fun getLayoutId(): Int {
        return R.layout.act_store_details
    }

    /**
     * The right text set here, "编辑", is also the state flag that the toolbar listener compares
     * against. The photo layout starts editable, but setStoreDetails turns editing off once
     * details arrive.
     */
    override fun initView() {
        this.setTitle("门店详情")
        this.setRightTextView("编辑")
        this.setRightTextColor(Color.parseColor("#3B3838"))
        this.initBGASortableNinePhotoLayout()
    }

    /**
     * Checks the fields in a fixed order. The first failing check shows its toast and stops, and
     * only a fully valid form reaches onUploadImgAction. The city check reads the displayed text,
     * not mCityName. Because every getter trims, a field holding only spaces counts as empty.
     */
    fun onSubmitAction() {
        if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getData().size == 0) {
            this.showToast("请上传门店招牌")
            return
        }
        if (this.getStoreTitle().isEmpty()) {
            this.showToast("请输入门店名称")
            return
        }
        if (this.getMobile().isEmpty()) {
            this.showToast("请输入联系电话")
            return
        }
        if (this.getCity().isEmpty()) {
            this.showToast("请选择城市")
            return
        }
        if (this.getAddress().isEmpty()) {
            this.showToast("请填写详细地址")
            return
        }
        if (this.getAccount().isEmpty()) {
            this.showToast("请输入管理账号名")
            return
        }
        if (this.getPassword().isEmpty()) {
            this.showToast("请输入门店密码")
            return
        }
        if (this.getStoreMobile().isEmpty()) {
            this.showToast("请输入门店联系电话")
            return
        }

        // 点击提交门店信息
        this.onUploadImgAction()
    }

    /**
     * Each of the six edit fields switches the window to adjust-pan when it gains focus, so the
     * window pans to keep the focused field above the keyboard instead of being resized. Losing
     * focus does not restore the previous mode.
     */
    override fun initListener() {
        //监听获取焦点
        findViewById<RegularEditView>(R.id.text_name).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    )
                }
            }
        findViewById<RegularEditView>(R.id.text_mobile).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    )
                }
            }
        findViewById<RegularEditView>(R.id.text_address).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    )
                }
            }
        findViewById<RegularEditView>(R.id.text_account).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    )
                }
            }
        findViewById<RegularEditView>(R.id.text_pwd).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    )
                }
            }
        findViewById<RegularEditView>(R.id.text_store_mobile).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    )
                }
            }

        // The label works as a two-state flag. "编辑" means read-only, and the first tap flips it to
        // "完成" and enables the photo layout, the six edit fields, the city field and the
        // authorization field. Any tap while the label reads "完成" submits.
        toolbarRightText.setOnClickListener {
            if ("编辑" == toolbarRightText.text.toString()) {
                this.setRightTextView("完成")
                findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setEditable(true)
                findViewById<RegularEditView>(R.id.text_name).setEnabled(true)
                findViewById<RegularEditView>(R.id.text_mobile).setEnabled(true)
                findViewById<RegularTextView>(R.id.text_city).setEnabled(true)
                findViewById<RegularEditView>(R.id.text_address).setEnabled(true)
                findViewById<RegularEditView>(R.id.text_account).setEnabled(true)
                findViewById<RegularEditView>(R.id.text_pwd).setEnabled(true)
                findViewById<RegularEditView>(R.id.text_store_mobile).setEnabled(true)
                findViewById<RegularTextView>(R.id.text_authorization).setEnabled(true)
            } else {
                // The label stays "完成" here, so a failed check or a failed request leaves the form
                // editable for another attempt.
                this.onSubmitAction()
            }
        }

        // Password reset runs apart from the form submit. The password typed into the dialog goes
        // straight to resetStorePassword. The dialog can be cancelled with back but not by
        // touching outside it.
        findViewById<RegularTextView>(R.id.text_reset).setOnClickListener {
            StoreResetPwdDialog(getContext(),
                object : StoreResetPwdDialog.OnClick {
                    override fun click(pwd: String) {
                        resetStorePassword(pwd)
                    }
                }).apply {
                this.setCancelable(true)
                setCanceledOnTouchOutside(false)
                show()
            }
        }

        // The zone list is fetched lazily on the first tap, and the success callback opens the
        // picker itself. Later taps reuse the cached lists. If the fetch fails, provinceItems
        // stays empty, so the next tap tries again.
        findViewById<RegularTextView>(R.id.text_city).setOnClickListener {
            if (provinceItems.size == 0) {
                getZoneListAction()
            } else {
                this.showOptionsDialog(provinceItems, cityItems, areaItems)
            }
        }

        // The picker rows carry ids, with 1 for "授权" and 0 for "不授权". Type 1 sends the chosen id
        // to mAuthType.
        findViewById<RegularTextView>(R.id.text_authorization).setOnClickListener {
            val types : ArrayList<BrandResp> = ArrayList()
            types.add(BrandResp().apply {
                this.id = 1
                this.title = "授权"
            })
            types.add(BrandResp().apply {
                this.id = 0
                this.title = "不授权"
            })
            this.showAuthorizationDialog(types, 1)
        }

        // Same two-row choice (1 for "开启", 0 for "关闭"). Type 2 sends the id to is_invest.
        findViewById<RegularTextView>(R.id.text_is_invest).setOnClickListener {
            val types : ArrayList<BrandResp> = ArrayList()
            types.add(BrandResp().apply {
                this.id = 1
                this.title = "开启"
            })
            types.add(BrandResp().apply {
                this.id = 0
                this.title = "关闭"
            })
            this.showAuthorizationDialog(types, 2)
        }

        // Type 3 sends the chosen id to is_reduce.
        findViewById<RegularTextView>(R.id.text_is_reduce).setOnClickListener {
            val types : ArrayList<BrandResp> = ArrayList()
            types.add(BrandResp().apply {
                this.id = 1
                this.title = "开启"
            })
            types.add(BrandResp().apply {
                this.id = 0
                this.title = "关闭"
            })
            this.showAuthorizationDialog(types, 3)
        }
    }

    /**
     * -1 is the default getStoreId returns when the extra is missing. The screen then closes
     * before any request is made.
     */
    override fun initData() {
        if (getStoreId() == -1) {
            this.showToast("门店信息有误")
            this.finish()
            return
        }
        this.getStoreDetails()
    }

    /**
     * Checked as a group before the photo dialog opens. If any is missing, all are requested
     * together under code 9999.
     */
    private val permissionsGroups: Array<String> = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Kept distinct so that onActivityResult can tell a picker result, which is appended, from a
     * preview result, which replaces the list.
     */
    private val RC_CHOOSE_PHOTO = 1
    private val RC_PHOTO_PREVIEW = 2

    /**
     * Allows exactly one photo with sorting off, so the layout's list holds at most the store
     * sign. The editable flag set here is overridden by setStoreDetails and set again in edit
     * mode.
     */
    private fun initBGASortableNinePhotoLayout() {
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setMaxItemCount(1)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setEditable(true)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setPlusEnable(true)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setSortable(false)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setDelegate(object :
            BGASortableNinePhotoLayout.Delegate {
            // Left empty because sorting is disabled.
            override fun onNinePhotoItemExchanged(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                fromPosition: Int,
                toPosition: Int,
                models: java.util.ArrayList<String>?
            ) {
            }

            override fun onClickAddNinePhotoItem(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                view: View?,
                position: Int,
                models: java.util.ArrayList<String>
            ) {
                // With permissions already granted the dialog opens at once. Otherwise the request
                // uses code 9999, and onPermissionsGranted opens the dialog after the user grants
                // them.
                if (this@StoreDetailsAct.hasPermissions(*permissionsGroups)) {
                    this@StoreDetailsAct.showPhotoDialog()
                } else {
                    EasyPermissions.requestPermissions(
                        this@StoreDetailsAct,
                        "请求相机和访问相册权限",
                        9999,
                        *permissionsGroups
                    )
                }
            }

            override fun onClickDeleteNinePhotoItem(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                view: View?,
                position: Int,
                model: String?,
                models: java.util.ArrayList<String?>?
            ) {
                // Removing the only photo empties the layout, so onSubmitAction() stops at the
                // first check until a new photo is added.
                findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).removeItem(position)
            }

            override fun onClickNinePhotoItem(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                view: View?,
                position: Int,
                model: String,
                models: java.util.ArrayList<String>
            ) {
                // The current list is passed both as the preview set and as the selected set. The
                // preview therefore returns the photos the user kept, and onActivityResult writes
                // them back with setData.
                val photoPickerPreviewIntent =
                    BGAPhotoPickerPreviewActivity.IntentBuilder(this@StoreDetailsAct.getContext())
                        .previewPhotos(models) // 当前预览的图片路径集合
                        .selectedPhotos(models) // 当前已选中的图片路径集合
                        .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount())
                        .isFromTakePhoto(false)
                        .currentPosition(position) // 当前预览图片的索引
                        .build()
                this@StoreDetailsAct.startActivityForResult(
                    photoPickerPreviewIntent,
                    RC_PHOTO_PREVIEW
                )
            }

        })
    }

    /**
     * The extras bundle is asserted non-null. A bundle without "storeId" yields -1, which initData
     * rejects.
     */
    fun getStoreId() : Int {
        return intent!!.extras!!.getInt("storeId", -1)
    }

    /**
     * Like the other field getters, this returns trimmed text, so validation and the submitted
     * value both ignore leading and trailing spaces.
     */
    fun getStoreTitle(): String {
        return findViewById<RegularEditView>(R.id.text_name).getText().toString().trim()
    }

    fun getMobile(): String {
        return findViewById<RegularEditView>(R.id.text_mobile).getText().toString().trim()
    }

    /**
     * Loaded from details by setStoreDetails and overwritten by the city picker. They are
     * submitted as city, szm and small_ad, while the displayed city text is sent separately as
     * china_ad.
     */
    var mCityName = ""
    var mCityFirstLetter = ""
    var mAreaName = ""

    fun getCity(): String {
        return findViewById<RegularTextView>(R.id.text_city).getText().toString().trim()
    }

    fun getAddress(): String {
        return findViewById<RegularEditView>(R.id.text_address).getText().toString().trim()
    }

    fun getAccount(): String {
        return findViewById<RegularEditView>(R.id.text_account).getText().toString().trim()
    }

    fun getPassword(): String {
        return findViewById<RegularEditView>(R.id.text_pwd).getText().toString().trim()
    }

    fun getStoreMobile(): String {
        return findViewById<RegularEditView>(R.id.text_store_mobile).getText().toString().trim()
    }

    /**
     * Only request code 9999, the photo-permission request, opens the photo dialog. The superclass
     * call runs first.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)

        if (requestCode == 9999) {
            this.showPhotoDialog()
        }
    }

    /**
     * Created on first use and reused after that. The activity is its click target, so both
     * buttons come back to click.
     */
    var mPhotoDialog : PhotoDialog? = null
    fun showPhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(this.getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * Both branches dismiss the dialog and open the picker with a choose count of the free slots,
     * max minus current; for example, 1 - 0 = 1 with an empty layout. Only the camera branch sets
     * takePhotoAction(true). A view with any other id does nothing.
     */
    override fun click(view: View?) {
        if (view!!.getId() == R.id.text_camera) {
            this.mPhotoDialog!!.dismiss()

            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            this.startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(this.getContext()).cameraFileDir(takePhotoDir)
                    .maxChooseCount(
                        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount()
                                - findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getItemCount()
                    )
                    .selectedPhotos(null).pauseOnScroll(false) // 拍照后去掉相册中的已选中图片功能
                    .takePhotoAction(true).build(), RC_CHOOSE_PHOTO
            )
        } else if (view.getId() == R.id.text_photo) {
            this.mPhotoDialog!!.dismiss()

            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            this.startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(this).cameraFileDir(takePhotoDir)
                    .maxChooseCount(
                        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount()
                                - findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getItemCount()
                    )
                    .selectedPhotos(null).pauseOnScroll(false).build(), RC_CHOOSE_PHOTO
            )
        }
    }

    /**
     * Picker results are appended only when RESULT_OK. A preview result replaces the whole photo
     * list with what the preview returned.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).addMoreData(
                BGAPhotoPickerActivity.getSelectedPhotos(data)
            )
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setData(
                BGAPhotoPickerPreviewActivity.getSelectedPhotos(data)
            )
        }
    }

    /**
     * Three parallel lists. cityItems[i] holds the cities of provinceItems[i], and areaItems[i][j]
     * holds the areas of cityItems[i][j]. They are filled only by getZoneListAction and never
     * cleared.
     */
    var provinceItems : MutableList<AddressInfoPO> = ArrayList()
    var cityItems : MutableList<MutableList<AddressInfoPO>> = ArrayList()
    var areaItems : MutableList<MutableList<MutableList<AddressInfoPO>>> = ArrayList()

    /**
     * Builds a three-level picker whose callback joins the picked titles with spaces. For example,
     * province P, city C and area A give "P C A" in text_city and set mCityName to C and mAreaName
     * to A. The city's szm is asserted non-null, so every city entry must carry one.
     */
    private fun showOptionsDialog(provinceList: List<AddressInfoPO>,
                                  cityList: List<List<AddressInfoPO>>,
                                  areaList: List<List<List<AddressInfoPO>>>) {
        val pvOptions = OptionsPickerBuilder(getContext(), OnOptionsSelectListener { options1, options2, options3, v ->
            var tx = ""
            if (provinceList.size > 0) {
                tx = provinceList[options1].title
            }
            // A province with no cities clears mCityName and mCityFirstLetter, and only the
            // province title is shown.
            if (cityList[options1].size > 0) {
                // 返回的分别是二个级别的选中位置
                mCityName = cityList[options1][options2].title
                mCityFirstLetter = cityList[options1][options2].szm!!
                tx += " " + cityList[options1][options2].title
            } else {
                mCityName = ""
                mCityFirstLetter = ""
            }

            // An empty area list (or no city) clears mAreaName, so an area picked earlier is not
            // submitted with the new city.
            if (cityList[options1].size > 0 && areaList[options1][options2].size > 0) {
                mAreaName = areaList[options1][options2][options3].title
                tx += " " + areaList[options1][options2][options3].title
            } else {
                mAreaName = ""
            }
            findViewById<RegularTextView>(R.id.text_city).text = tx
        })
            .setTitleText("城市选择")
            .setSubmitColor(ContextCompat.getColor(this@StoreDetailsAct.getContext(), R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(this@StoreDetailsAct.getContext(), R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(this@StoreDetailsAct.getContext(), R.color.line))
            .setTextColorCenter(ContextCompat.getColor(this@StoreDetailsAct.getContext(), R.color.theme_color)) //设置选中项文字颜色
            .setContentTextSize(20)
            .build<Any>()

        // The three lists must keep the parallel shape described on provinceItems, because the
        // picker and the callback index them with the same positions.
        pvOptions.setPicker(provinceList, cityList, areaList) //三级选择器
        pvOptions.show()
    }

    /**
     * setStoreDetails overwrites all three from the loaded details (is_rule, is_invest and
     * is_reduce); the pickers change them after that.
     */
    var mAuthType = 1
    var is_invest = 1
    var is_reduce = 1

    /**
     * type picks both the dialog title and the destination of the choice. 1 goes to mAuthType, 2
     * goes to is_invest, and any other value goes to is_reduce through the else branch, though
     * only 3 gets a title.
     */
    fun showAuthorizationDialog(typeList: ArrayList<BrandResp>, type: Int) {
        var typeName = ""
        if (type == 1) {
            typeName = "是否授权"
        } else if (type == 2) {
            typeName = "赠送积分功能"
        } else if (type == 3) {
            typeName = "核销积分功能"
        }

        // The callback stores the chosen row's id, not its position. For example, the second row
        // in the authorization list stores 0.
        val pvOptions = OptionsPickerBuilder(getContext(), OnOptionsSelectListener { options1, options2, options3, v ->
            if (typeList.size > 0) {
                if (type == 1) {
                    mAuthType = typeList[options1].id
                    findViewById<RegularTextView>(R.id.text_authorization).text = typeList[options1].title
                } else if (type == 2) {
                    is_invest = typeList[options1].id
                    findViewById<RegularTextView>(R.id.text_is_invest).text = typeList[options1].title
                } else {
                    is_reduce = typeList[options1].id
                    findViewById<RegularTextView>(R.id.text_is_reduce).text = typeList[options1].title
                }
            }
        })
            .setTitleText(typeName)
            .setSubmitColor(ContextCompat.getColor(this@StoreDetailsAct.getContext(), R.color.theme_color))
            .setCancelColor(ContextCompat.getColor(this@StoreDetailsAct.getContext(), R.color.hint_color))
            .setDividerColor(ContextCompat.getColor(this@StoreDetailsAct.getContext(), R.color.line))
            .setTextColorCenter(ContextCompat.getColor(this@StoreDetailsAct.getContext(), R.color.theme_color)) //设置选中项文字颜色
            .setContentTextSize(20)
            .build<Any>()

        pvOptions.setPicker(typeList)
        pvOptions.show()
    }

    /**
     * Fills the form from the response and disables the fields until edit mode is entered. The
     * single photo entry is icon_url, a remote address that onUploadImgAction recognises by its
     * "http" prefix so it is not uploaded again. optString gives "" and optInt gives 0 for a
     * missing key.
     */
    fun setStoreDetails(details : JSONObject) {
        mDetails = details
        val photos : ArrayList<String> = ArrayList()
        photos.add(details.optString("icon_url"))
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setData(photos)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setEditable(false)

        findViewById<RegularEditView>(R.id.text_name).setText(details.optString("name"))
        findViewById<RegularEditView>(R.id.text_name).setEnabled(false)

        findViewById<RegularEditView>(R.id.text_mobile).setText(details.optString("mobile"))
        findViewById<RegularEditView>(R.id.text_mobile).setEnabled(false)

        // Taking these from the details means that submitting without touching the city picker
        // sends back the original city, szm and small_ad.
        mCityName = details.optString("city")
        mCityFirstLetter = details.optString("szm")
        mAreaName = details.optString("small_ad")

        findViewById<RegularTextView>(R.id.text_city).setText(details.optString("china_ad"))
        findViewById<RegularTextView>(R.id.text_city).setEnabled(false)

        // Any value other than 1, including the 0 that optInt returns for a missing key, is shown
        // as "关闭".
        is_reduce = details.optInt("is_reduce")
        if (is_reduce == 1) {
            findViewById<RegularTextView>(R.id.text_is_reduce).setText("开启")
        } else {
            findViewById<RegularTextView>(R.id.text_is_reduce).setText("关闭")
        }


        is_invest = details.optInt("is_invest")
        if (is_invest == 1) {
            findViewById<RegularTextView>(R.id.text_is_invest).setText("开启")
        } else {
            findViewById<RegularTextView>(R.id.text_is_invest).setText("关闭")

        }

        // is_rule becomes mAuthType, and any value other than 1 is shown as "不授权".
        mAuthType = details.optInt("is_rule")
        findViewById<RegularTextView>(R.id.text_authorization).setText(if (mAuthType == 1) "授权" else "不授权")

        findViewById<RegularEditView>(R.id.text_address).setText(details.optString("address"))
        findViewById<RegularEditView>(R.id.text_address).setEnabled(false)

        findViewById<RegularEditView>(R.id.text_account).setText(details.optString("username"))
        findViewById<RegularEditView>(R.id.text_account).setEnabled(false)

        // The password is never loaded. A mask is shown instead, so the non-empty check in
        // onSubmitAction passes unless the user clears the field. Only text other than the mask is
        // sent as the new password.
        findViewById<RegularEditView>(R.id.text_pwd).setText("******")
        findViewById<RegularEditView>(R.id.text_pwd).setEnabled(false)
        // The reset link appears only after details have loaded, so a reset always targets a store
        // that exists.
        findViewById<RegularTextView>(R.id.text_reset).setVisibility(View.VISIBLE)

        findViewById<RegularEditView>(R.id.text_store_mobile).setText(details.optString("usermobile"))
        findViewById<RegularEditView>(R.id.text_store_mobile).setEnabled(false)

        findViewById<RegularTextView>(R.id.text_authorization).setEnabled(false)

    }

    /**
     * Sends the token and the store id. On success it passes the response's "data" object to
     * setStoreDetails. The error and finish callbacks do nothing here.
     */
    fun getStoreDetails() {
        showLoading("")

        val param: MutableMap<String, String> = HashMap()
        param["token"] = getToken()
        param["id"] = getStoreId().toString()

        this.onRequestAction(HttpUrls.STORE_DETAILS_URL, getRequestBody(param),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val json = JSONObject(response)

                    val dataObj = json.optJSONObject("data")
                    setStoreDetails(dataObj)
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {}
            }
        )
    }

    /**
     * Sends the token, the store id and the new password, and shows the server's message on
     * success. It does not use mDetails or change the form.
     */
    fun resetStorePassword(pwd: String) {
        showLoading("")

        val param: MutableMap<String, String> = HashMap()
        param["token"] = getToken()
        param["id"] = getStoreId().toString()
        param["password"] = pwd

        this.onRequestAction(HttpUrls.STORE_RESET_PWD_URL, getRequestBody(param),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    this@StoreDetailsAct.showToast(msg)
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {}
            }
        )
    }

    /**
     * Parses "data" into PCACodePO trees and flattens them into the three parallel lists. For
     * example, province P with city C1 (areas A1 and A2) and city C2 (no areas) yields
     * provinceItems [P], cityItems [[C1, C2]] and areaItems [[[A1, A2], []]]. Entries are
     * appended, and the picker opens once the lists are built.
     */
    private fun getZoneListAction() {
        showLoading("")

        val param: MutableMap<String, String> = HashMap()
        param["token"] = getToken()

        this.onRequestAction(HttpUrls.ZONE_LIST_URL, getRequestBody(param),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val json = JSONObject(response)

                    val pcaCodeList: List<PCACodePO> = Gson().fromJson<List<PCACodePO>>(
                        json.getString("data"),
                        object : TypeToken<List<PCACodePO>>() {}.type
                    )
                    for (po in pcaCodeList) {
                        val cities: MutableList<AddressInfoPO> =
                            ArrayList<AddressInfoPO>()
                        val cityAreas: MutableList<MutableList<AddressInfoPO>> =
                            ArrayList<MutableList<AddressInfoPO>>()
                        for (po1 in po.son_list) {
                            cities.add(
                                AddressInfoPO(
                                    po1.id,
                                    po1.title,
                                    po1.szm
                                )
                            )

                            // Area entries are added as they come, while provinces and cities are
                            // rebuilt from their id, title and szm. A city with no areas still
                            // adds an empty list, which keeps the indexes aligned.
                            val areas: MutableList<AddressInfoPO> = ArrayList()
                            for (po2 in po1.son_list) {
                                areas.add(po2)
                            }
                            cityAreas.add(areas)
                        }
                        provinceItems.add(AddressInfoPO(po.id, po.title, po.szm))
                        cityItems.add(cities)
                        areaItems.add(cityAreas)
                    }

                    showOptionsDialog(provinceItems, cityItems, areaItems)
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {}
            }
        )
    }

    /**
     * Uses only the first photo, since the layout allows one. An "http" path is the already-stored
     * sign, so the icon id from mDetails is reused. Any other path is uploaded under field "file",
     * and the id in the response's data is submitted. A code other than 200 stops the flow
     * silently.
     */
    private fun onUploadImgAction() {
        val photos: java.util.ArrayList<String> =
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getData()

        val file: String = photos.get(0)
        HHLog.w("上传图片：>>>$file")
        if (file.startsWith("http")) {
            val imgId = mDetails!!.optString("icon")
            this.onSubmitAction(imgId)
        } else {
            showLoading("", false, true)

            onRequestUploadIMGAction(file, "file", object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val json = JSONObject(response)

                    if (json.getInt("code") == 200) {
                        val obj = json.getJSONObject("data")

                        val imgId = obj.optString("id")

                        this@StoreDetailsAct.onSubmitAction(imgId)
                    }
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {}
            })
        }
    }

    /**
     * Builds the full save request from the current fields and the picker state. The store id
     * comes from mDetails, not from getStoreId. The server message is toasted whatever the code.
     */
    fun onSubmitAction(imgId : String) {
        showLoading("")

        val param: MutableMap<String, String> =
            HashMap()
        param["token"] = getToken()
        param["icon"] = imgId
        param["name"] = getStoreTitle()
        param["mobile"] = getMobile()
        param["address"] = getAddress()
        param["username"] = getAccount()
        if (getPassword() != "******") param["password"] = getPassword()
        param["is_invest"] = is_invest.toString()
        param["is_reduce"] = is_reduce.toString()
        param["usermobile"] = getStoreMobile()
        param["is_rule"] = mAuthType.toString()

        param["id"] = mDetails!!.optString("id")
        param["china_ad"] = getCity()
        param["city"] = mCityName
        param["small_ad"] = mAreaName
        param["szm"] = mCityFirstLetter


        this.onRequestAction(HttpUrls.STORE_ADD_URL, getRequestBody(param),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val json = JSONObject(response)

                    this@StoreDetailsAct.showToast(msg)

                    if (json.optInt("code") == 200) {
                        // Only a code of 200 closes the screen. The caller can detect the save
                        // through result code 9999.
                        this@StoreDetailsAct.setResult(9999)
                        this@StoreDetailsAct.finish()
                    }
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {}
            }
        )
    }
}
