/*
 * Collects a new merchant's name, address, mobile, login account, password and at most one
 * storefront photo, then posts them to the shop-add endpoint. The photo grid's add, tap and delete
 * callbacks drive permission checks, a camera/album dialog and the preview screen, and
 * onActivityResult writes the chosen paths back into the grid. Tapping the toolbar's confirm text
 * snapshots the form fields, then onUpdateImagesAction walks the grid one path at a time,
 * gathering image ids into mSelectImgIds before onSubmitAction sends everything. mIndex and
 * mSelectImgIds are shared across the asynchronous upload callbacks, so they must be reset before
 * each run.
 */
package com.wt.car.merchants.ui.act.agent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.InputType
import android.view.View

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity

import com.qyc.library.utils.dialog.PhotoDialog
import com.qyc.library.utils.log.HHLog
import com.qyc.library.weight.font.MediumEditView
import com.qyc.library.weight.font.MediumTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.ImgBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.BaseSDPath
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.bga.BGAPhotoPickerActivity
import com.wt.car.merchants.utils.bga.BGASortableNinePhotoLayout

import java.io.File

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 *  新增商家账号
 */
class AddShopAct : ProAct(), BGASortableNinePhotoLayout.Delegate, PhotoDialog.OnClick {

    var mImgList: ArrayList<ImgBean>? = null
    /**
     * Position of the next grid photo to resolve during a submit run; each upload callback
     * advances it and passes it back into onUpdateImagesAction.
     */
    private var mIndex = 0 //提交的时候

    //拍照选择
    var mPhotoDialog: PhotoDialog? = null
    /**
     * Asked for together by onClickAddNinePhotoItem; the dialog opens only once all three are
     * held.
     */
    private val permissionsGroups = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Request codes that onActivityResult uses to tell a new pick from a return from the preview
     * screen.
     */
    private val RC_CHOOSE_PHOTO: Int = 1
    private val RC_PHOTO_PREVIEW: Int = 2
    /**
     * Comma-separated image ids built by onUpdateImagesAction and sent as the icon parameter; for
     * example "12,7" after the trailing comma is removed.
     */
    var mSelectImgIds = ""
    /**
     * Copies of the edit fields, taken when confirm is tapped so the asynchronous submit sends the
     * values from that moment.
     */
    var name = ""
    var mobile = ""
    var address = ""
    var username = ""
    var password = ""

    override fun getLayoutId(): Int {
        return R.layout.ui_add_shop
    }

    override fun initView() {
        setTitle("新增商家账号")
        setRightTextColor(Color.parseColor("#EB0816"))
        setRightTextView("确认")
        initBGASortableNinePhotoLayout()

        // Makes the password field show its text rather than masking it.
        findViewById<MediumEditView>(R.id.edit_password).inputType =
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    }

    override fun initData() {

    }

    override fun initListener() {
        toolbarRightText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                name = findViewById<MediumEditView>(R.id.edit_name).text.toString()
                address = findViewById<MediumEditView>(R.id.edit_address).text.toString()
                mobile = findViewById<MediumEditView>(R.id.edit_mobile).text.toString()
                username = findViewById<MediumEditView>(R.id.edit_account).text.toString()
                password = findViewById<MediumEditView>(R.id.edit_password).text.toString()
                // Only the account is checked; an empty name, mobile, address or password is still
                // sent.
                if (username == "") {
                    showToast("请输入账号")
                } else {
                    // 每次提交都从第一张图片重新收集图片 id
                    mIndex = 0
                    mSelectImgIds = ""
                    onUpdateImagesAction(0)
                }

            }

        })
    }

    //初始化图片长传
    private fun initBGASortableNinePhotoLayout() {
        // The grid holds one photo, so the confirm flow deals with at most one path and the label
        // reads n/1.
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setMaxItemCount(1) //设置九宫格系数
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setEditable(true)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setPlusEnable(true)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setSortable(true)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setDelegate(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A new pick is appended only on RESULT_OK. A return from preview replaces the whole list
        // whatever the result code, which is how photos removed there drop out of the grid.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).addMoreData(
                BGAPhotoPickerActivity.getSelectedPhotos(
                    data
                )
            )
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setData(
                BGAPhotoPickerPreviewActivity.getSelectedPhotos(
                    data
                )
            )
        }
        // Runs for every result so the count label keeps up with the grid.
        setImageSize()
    }

    override fun onNinePhotoItemExchanged(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        fromPosition: Int,
        toPosition: Int,
        models: ArrayList<String>?
    ) {

    }

    override fun onClickAddNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        models: ArrayList<String>?
    ) { //申请权限
        // 9999 must match the code checked in onPermissionsGranted, or the dialog never opens
        // after the user grants access.
        if (!hasPermissions(*permissionsGroups)) {
            EasyPermissions.requestPermissions(
                this,
                "请求相机和访问相册权限",
                9999,
                *permissionsGroups
            )
        } else {
            showPhotoDialog()
        }

    }


    // 权限申请成功回调
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        if (requestCode == 9999) {
            showPhotoDialog()
        }
    }

    /**
     * Label shows the current count against the limit, for example 门头照片（0/1） when empty and
     * 门头照片（1/1） after a pick.
     */
    fun setImageSize() {
        //设置label
        findViewById<MediumTextView>(R.id.text_img_size).setText(
            "门头照片（" + findViewById<BGASortableNinePhotoLayout>(
                R.id.snpl_photos
            ).getData().size + "/1）"
        )
    }

    fun showPhotoDialog() { //拍照
        // The dialog is built once and reused; this activity receives its button taps through
        // click.
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    override fun onClickDeleteNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: ArrayList<String>?
    ) {
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).removeItem(position)
        //设置label
        setImageSize()
    }

    override fun onClickNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?,
        position: Int, model: String?, models: ArrayList<String>?
    ) {
        // The preview uses the grid's own list both as the images to show and as the selection, so
        // unticking one there removes it once RC_PHOTO_PREVIEW comes back.
        val photoPickerPreviewIntent: Intent = BGAPhotoPickerPreviewActivity.IntentBuilder(this)
            .previewPhotos(models) // 当前预览的图片路径集合
            .selectedPhotos(models) // 当前已选中的图片路径集合
            .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount()) // 图片选择张数的最大值
            .currentPosition(position) // 当前预览图片的索引
            .isFromTakePhoto(false).build()
        startActivityForResult(photoPickerPreviewIntent, RC_PHOTO_PREVIEW)
    }

    override fun click(view: View?) {
        // Camera and album both open the same picker. Only the camera branch sets takePhotoAction,
        // and neither branch passes earlier selections.
        if (view!!.id == R.id.text_camera) { //相机
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            // The picker may return only the free slots, grid maximum minus current count; with
            // one slot and an empty grid that is 1 - 0 = 1.
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(
                        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount() -
                                findViewById<BGASortableNinePhotoLayout>(
                                    R.id.snpl_photos
                                ).getItemCount()
                    )
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .takePhotoAction(true)
                    .build(),
                RC_CHOOSE_PHOTO
            )
        } else if (view.id == R.id.text_photo) { //相册
            mPhotoDialog!!.dismiss()
            val pickPhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(pickPhotoDir)
                    .maxChooseCount(
                        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount() -
                                findViewById<BGASortableNinePhotoLayout>(
                                    R.id.snpl_photos
                                ).getItemCount()
                    )
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build(), RC_CHOOSE_PHOTO
            )
        }
    }

    /**
     * 修改图片时 上传图片
     */
    fun onUpdateImagesAction(index: Int) {
        // Once the index runs past the last path, every id has been gathered. The trailing comma
        // is removed and the form is submitted; with no photos, icon is sent as an empty string.
        if (index >= findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getData().size) {
            if (mSelectImgIds.length > 0) {
                mSelectImgIds = mSelectImgIds.substring(0, mSelectImgIds.length - 1)
            }
            HHLog.w("传完了：$mSelectImgIds")
            onSubmitAction()
            return
        }
        // Grid entries are taken as String paths; an entry of another type would throw here.
        val path: String = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getData()
            .get(index) as String
        // A path starting with "http" is mapped to its img_id by matching imgurl in mImgList,
        // which gives -1 when there is no match. It needs no upload, so the next index is handled
        // right away in the same call.
        if (path.startsWith("http")) { //网络图片
            var imgId = -1
            for (imgBean: ImgBean in mImgList!!) {
                if (imgBean.imgurl == path) {
                    imgId = imgBean.img_id
                    break
                }
            }
            mSelectImgIds += imgId.toString() + ","
            mIndex++
            onUpdateImagesAction(mIndex)
        } else {
            HHLog.w("上传图片：$index>>>$path")
            // Local files are uploaded one at a time. The next step starts only inside the success
            // callback, which keeps the ids in grid order.
            showLoading("", false, true)
            onRequestUploadIMGAction(path, "file", object : IRequestCallback {
                override fun onRequestSuccess(message: String?, data: String?) {
                    val json = JSONObject(data!!)
                    var code = json.getInt("code")
                    // If the code is not 200, or onRequestError fires, nothing advances mIndex and
                    // onSubmitAction is not reached on this run.
                    if (code == 200) {
                        val json_data = json.getJSONObject("data")
                        // Each uploaded image's server id gets a trailing comma, so two uploads
                        // returning 12 and 7 give "12,7," before trimming.
                        mSelectImgIds += json_data.getString("id") + ","
                        mIndex++
                        onUpdateImagesAction(mIndex)
                    }
                }

                override fun onRequestError(message: String?) {

                }

                override fun onRequestFinish() {

                }

            })
        }

    }


    //提交
    fun onSubmitAction() {
        showLoading("")
        // Request body for the shop-add call; sub_type is sent as the fixed value 2.
        val params: MutableMap<String, Any> = HashMap()
        params.put("token", getToken())
        params.put("name", name)
        params.put("mobile", mobile)
        params.put("sub_type", 2)
        // Already trimmed by onUpdateImagesAction, so the ids are joined by single commas with
        // none at either end.
        params.put("icon", mSelectImgIds)
        params.put("address", address)
        params.put("username", username)
        params.put("password", password)

        onRequestAction(
            HttpUrls.SHOP_ADD_URL,
            getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(message: String?, data: String?) {
                    // The server message is shown whatever the code. The page closes only on code
                    // 200, with result code 9999 for the calling screen.
                    showToast(message)
                    var json = JSONObject(data!!)
                    val code = json.optInt("code")
                    if (code == 200) {
                        setResult(9999)
                        finish()
                    }
                }

                override fun onRequestError(message: String?) {

                }

                override fun onRequestFinish() {

                }

            })
    }




}
