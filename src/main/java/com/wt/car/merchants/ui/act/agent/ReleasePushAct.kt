/*
 * Composes and sends a push message: the user picks recipients in ShopListChooseAct, toggles
 * is_toCustomer and adds up to nine photos through the picker and preview screens. Tapping the
 * toolbar's right text starts a chain in which onUpdateImagesAction walks the photo list one entry
 * at a time, gathering a server image id for each into mSelectImgIds. It moves forward through the
 * shared mIndex counter. Once it passes the last photo, onSubmitAction posts the form, and on a
 * 200 code the screen finishes with result 9999.
 */
package com.wt.car.merchants.ui.act.agent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity

import com.qyc.library.utils.dialog.PhotoDialog
import com.qyc.library.utils.log.HHLog
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.ImgBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.BaseSDPath
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.bga.BGAPhotoPickerActivity
import com.wt.car.merchants.utils.bga.BGASortableNinePhotoLayout

import java.io.File

import kotlinx.android.synthetic.main.ui_release_push.*

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

class ReleasePushAct : ProAct(), BGASortableNinePhotoLayout.Delegate, PhotoDialog.OnClick {
    /**
     * All three are checked together, and the photo dialog opens only when every one is held.
     */
    private val permissionsGroups = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    private val RC_CHOOSE_PHOTO = 1
    private val RC_PHOTO_PREVIEW = 2
    /**
     * Built up during uploads as ids each followed by a comma, for example "12,15,", then trimmed
     * to "12,15" before submit.
     */
    var mSelectImgIds :String=""
    /**
     * Filled from the chooser's result; while empty, submit is blocked. Its current value is sent
     * back to the chooser each time it opens.
     */
    var to_user :String= ""
    var title :String = ""
    var content :String = ""
    /**
     * Holds only 0 or 1, flipped by image_choose and posted unchanged.
     */
    var is_toCustomer :Int = 0
    var mPhotoDialog: PhotoDialog?=null
    var mImgList:ArrayList<ImgBean>?=null
    /**
     * Position of the next photo in the upload chain; reset to 0 on each submit.
     */
    private var mIndex = 0

    override fun getLayoutId(): Int {
        return R.layout.ui_release_push
    }

    override fun initView() {
        setTitle("推送消息")
        setRightTextColor(Color.parseColor("#EB0816"))
        setRightTextView("发布")
        initBGASortableNinePhotoLayout()
    }

    override fun initData() {
    }

    override fun initListener() {
        // Request code 3333 is matched in onActivityResult to read the chosen recipients.
        relative_choose_shop.setOnClickListener {
            var bundle = Bundle()
            bundle.putString("to_user",to_user)
            onIntentForResult(ShopListChooseAct::class.java,bundle,3333)
        }

        image_choose.setOnClickListener {
            if (is_toCustomer==0) {
                is_toCustomer = 1
                image_choose.setImageResource(R.mipmap.select_yes)
            }else{
                is_toCustomer = 0
                image_choose.setImageResource(R.mipmap.select_not)
            }
        }
        toolbarRightText.setOnClickListener {
            // Without recipients nothing is uploaded or posted.
            if (to_user .equals("")){
                showToast("请选择推送对象")
                return@setOnClickListener
            }

            title = edit_title.getText().toString()

            content = edit_content.getText().toString()
            // every submit uploads the images again from the first one
            mIndex = 0
            mSelectImgIds = ""
            onUpdateImagesAction(0)
        }
    }

    private fun initBGASortableNinePhotoLayout() {
        // The picker's limit is later derived from the free slots left out of these nine.
        snpl_photos.setMaxItemCount(9)
        snpl_photos.isEditable = true
        snpl_photos.setPlusEnable(true)
        snpl_photos.isSortable = true
        snpl_photos.setDelegate(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Picker results are appended only on RESULT_OK. A preview result replaces the whole list
        // with what the preview returns, whatever the result code.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            snpl_photos.addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data))
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            snpl_photos.data = BGAPhotoPickerPreviewActivity.getSelectedPhotos(data)
        }else if(requestCode == 3333 && data!=null){
            var name :String? = data.getStringExtra("name")
            var count :Int = data.getIntExtra("count",0)
            to_user = data.getStringExtra("to_user").toString()
            if (count>1)
                text_push_name.text=name+"..."+"等"+count+"个商家"
            else
                text_push_name.text=name
        }
    }

    override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: ArrayList<String>?) {

    }

    override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: ArrayList<String>?) {
        // Request code 9999 is matched in onPermissionsGranted so the dialog still opens after the
        // user grants access.
        if (hasPermissions(*permissionsGroups)) {
            showPhotoDialog()
        } else {
            EasyPermissions.requestPermissions(this, "请求相机和访问相册权限", 9999, *permissionsGroups)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        if (requestCode==9999){
            showPhotoDialog()
        }
    }

    fun showPhotoDialog(){
        // Created on first use and then reused for later taps.
        if (mPhotoDialog==null){
            mPhotoDialog = PhotoDialog(getContext() ,this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
        snpl_photos.removeItem(position)
    }

    override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
        // Passing models as both the preview and the selected set means that, on return, the
        // layout is replaced by whatever is still selected.
        val photoPickerPreviewIntent = BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models) // 当前预览的图片路径集合
                .selectedPhotos(models) // 当前已选中的图片路径集合
                .maxChooseCount(snpl_photos.getMaxItemCount()) // 图片选择张数的最大值
                .currentPosition(position) // 当前预览图片的索引
                .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                .build()
        startActivityForResult(photoPickerPreviewIntent, RC_PHOTO_PREVIEW)
    }

    override fun click(v: View?) {
        // The camera and album branches differ only in takePhotoAction(true) and in the context
        // passed. The limit is the free slots: with 4 photos out of 9, up to 5 more can be picked.
        if (v!!.id==R.id.text_camera){
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPickerIntent = BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(takePhotoDir) // 设置相机拍照后照片保存路径
                    .maxChooseCount(snpl_photos.maxItemCount - snpl_photos.getItemCount()) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .takePhotoAction(true)
                    .build()
            startActivityForResult(photoPickerIntent, RC_CHOOSE_PHOTO)
        }else if (v.id==R.id.text_photo){
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPickerIntent = BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir) // 设置相机拍照后照片保存路径
                    .maxChooseCount(snpl_photos.maxItemCount - snpl_photos.getItemCount()) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .build()
            startActivityForResult(photoPickerIntent, RC_CHOOSE_PHOTO)
        }
    }

    fun onUpdateImagesAction(index: Int) {
        // End of the chain. For example, "7,8," becomes "7,8", while an empty string stays empty
        // and is posted as is.
        if (index >= snpl_photos.getData().size) {
            if (mSelectImgIds.length > 0) {
                mSelectImgIds = mSelectImgIds.substring(0, mSelectImgIds.length - 1)
            }
            HHLog.w("传完了：" + mSelectImgIds)
            onSubmitAction()
            return
        }
        val imgPath = snpl_photos.getData().get(index)
        // A path starting with http is taken as an image already on the server. Its id is looked
        // up by URL in mImgList and appended without uploading; -1 is used when no entry matches.
        if (imgPath.startsWith("http")) {
            var img_id = -1
            for (bean in mImgList!!) {
                if (bean.imgurl.equals(imgPath)) {
                    img_id = bean.img_id
                    break
                }
            }
            mSelectImgIds = mSelectImgIds + "" + img_id + ","

            // Pre-increment advances the shared counter before recursing, so mIndex and the index
            // argument stay equal.
            onUpdateImagesAction(++mIndex)

            return
        }
        HHLog.w("上传图片：" + index + ">>>" + imgPath)

        // A local file is uploaded. The chain advances only when the response code is 200, so any
        // other outcome leaves it stopped at this photo.
        showLoading("", false, true)
        onRequestUploadIMGAction(imgPath, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                var json = JSONObject(response)
                if (json.getInt("code") == 200) {
                    var data = json.getJSONObject("data")
                    // The id the server assigned to the upload is appended before moving to the
                    // next photo.
                    mSelectImgIds = mSelectImgIds + "" + data.getString("id") + ","
                    mIndex++
                    onUpdateImagesAction(mIndex)
                }
            }

            override fun onRequestError(error: String?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    /**
     * Runs only after every photo has an id. sub_type is always 2, and imgarr carries the
     * comma-joined id string.
     */
    fun onSubmitAction() {
        showLoading("")
        val map = HashMap<String, Any>()
        map.put("token",getToken())
        map.put("to_user",to_user)
        map.put("title",title)
        map.put("sub_type",2)
        map.put("is_toCustomer",is_toCustomer)
        map.put("content",content)
        map.put("imgarr",mSelectImgIds)

        onRequestAction(HttpUrls.RELEASE_PUSH_URL, getRequestBody(map),object: IRequestCallback{
            override fun onRequestSuccess(msg: String?, response: String?){
                // The server message is shown whatever the code, but the result is set and the
                // screen closed only on 200.
                showToast(msg)
                var json = JSONObject(response)
                if (json.optInt("code")==200){
                    setResult(9999)
                    finish()
                }
            }
            override fun onRequestError(error: String?){

            }
            override fun onRequestFinish() {

            }
        })
    }
}
