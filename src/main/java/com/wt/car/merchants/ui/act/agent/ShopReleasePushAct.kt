/*
 * Lets a shop compose a push message for all users: a title, content text and up to nine photos in
 * a sortable grid. Adding a photo checks permissions, shows a camera/album dialog and opens a
 * picker; results from the picker and the preview screen return through onActivityResult and
 * update the grid. Publishing first uploads the photos one at a time in grid order, collecting
 * server image ids into mSelectImgIds with mIndex as the cursor. When the last photo is done,
 * onSubmitAction posts the text and the ids in one request.
 */
package com.wt.car.merchants.ui.act.agent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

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

class ShopReleasePushAct : ProAct(), BGASortableNinePhotoLayout.Delegate, PhotoDialog.OnClick {
    var mPhotoDialog: PhotoDialog? = null

    /**
     * All three permissions are checked together, and if any is missing all three are requested
     * under code 9999.
     */
    private val permissionsGroups = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * These request codes let onActivityResult tell a picker result from a preview result.
     */
    private val RC_CHOOSE_PHOTO = 1
    private val RC_PHOTO_PREVIEW = 2
    /**
     * Cursor into the grid's photo list for the upload chain; it is reset to 0 on each publish
     * tap.
     */
    private var mIndex = 0
    /**
     * Comma-separated image ids built during the upload chain, e.g. ids 5 then 8 give "5,8,",
     * which is trimmed to "5,8" before submit.
     */
    var mSelectImgIds = ""
    /**
     * Set to "0" on every publish tap, so a value stored from the 3333 result is overwritten
     * before submit.
     */
    var to_user = ""
    // getter renamed so it does not clash with Activity.getTitle()
    @get:JvmName("getTitle_2")
    var title = ""
    /**
     * Nothing in this class changes this field, so 0 is always sent.
     */
    var is_toCustomer = 0
    var content = ""

    override fun getLayoutId(): Int {
        return R.layout.ui_release_push
    }

    override fun initView() {
        findViewById<LinearLayout>(R.id.linear_user).visibility = View.GONE
        findViewById<ImageView>(R.id.image_right).visibility = View.GONE
        findViewById<MediumTextView>(R.id.text_push_name).text = "所有用户"
        findViewById<MediumTextView>(R.id.text_push_name).setTextColor(Color.parseColor("#000000"))
        findViewById<RelativeLayout>(R.id.relative_choose_shop).setBackgroundResource(R.drawable.base_e6e6e6_10)
        setTitle("推送消息")
        setRightTextColor(Color.parseColor("#EB0816"))
        setRightTextView("发布")
        initBGASortableNinePhotoLayout()
    }

    override fun initData() {
    }

    override fun initListener() {
        // Publishing is blocked only when the title, the content and the photo list are all empty;
        // any one of them is enough.
        toolbarRightText.setOnClickListener {
            to_user = "0"
            title = findViewById<MediumEditView>(R.id.edit_title).getText().toString()
            content = findViewById<MediumEditView>(R.id.edit_content).getText().toString()
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
                if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data.size == 0) {
                    showToast("推送信息不能为空")
                    return@setOnClickListener
                }
            }
            // Resetting here stops a second tap from appending ids to those of an earlier attempt.
            mIndex = 0
            mSelectImgIds = ""
            onUpdateImagesAction(0)
        }
    }

    private fun initBGASortableNinePhotoLayout() {
        // The nine-item limit is also read later to cap how many photos the picker and the preview
        // may choose.
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setMaxItemCount(9)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setEditable(true)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setPlusEnable(true)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setSortable(true)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setDelegate(this)
    }

    /**
     * Used only to map a remote http photo path back to its image id during the upload chain.
     */
    var mImgList: ArrayList<ImgBean>? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Picked photos are appended only when the picker returns RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data))
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            // The preview result replaces the whole list, whatever the result code, so photos
            // unselected in the preview are removed.
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data = BGAPhotoPickerPreviewActivity.getSelectedPhotos(data)
        } else if (requestCode == 3333) {
            if (data != null) {
                val name = data.getStringExtra("name")
                val count = data.getIntExtra("count", 0)
                to_user = "${data.getStringExtra("to_user")}"
                // With more than one recipient the label shows the first name and the count, e.g.
                // count 3 gives "name...等3个商家"; otherwise only the name is shown.
                if (count > 1) {
                    findViewById<MediumTextView>(R.id.text_push_name).text = "${name}...等${count}个商家"
                } else
                    findViewById<MediumTextView>(R.id.text_push_name).text = name
            }
        }
    }

    override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout, fromPosition: Int, toPosition: Int, models: ArrayList<String>) {

    }

    override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, models: java.util.ArrayList<String>) {
        if (hasPermissions(*permissionsGroups)) {
            showPhotoDialog()
        } else {
            EasyPermissions.requestPermissions(this, "请求相机和访问相册权限", 9999, *permissionsGroups)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        // Only code 9999 matches the request made in onClickAddNinePhotoItem, so other grants do
        // not open the dialog.
        if (requestCode == 9999) {
            showPhotoDialog()
        }
    }

    /**
     * The dialog is created on first use and reused after that; this activity receives its clicks
     * through click().
     */
    fun showPhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(context, this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: java.util.ArrayList<String>) {
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).removeItem(position)
    }

    override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String?, models: java.util.ArrayList<String>) {
        // All current photos are passed as both the preview set and the selected set, so the
        // returned selection starts as the full list.
        val photoPickerPreviewIntent = BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models) // 当前预览的图片路径集合
                .selectedPhotos(models) // 当前已选中的图片路径集合
                .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount()) // 图片选择张数的最大值
                .currentPosition(position) // 当前预览图片的索引
                .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                .build()
        startActivityForResult(photoPickerPreviewIntent, RC_PHOTO_PREVIEW)
    }

    /**
     * Both branches dismiss the dialog and open the picker, capped at the free slots, e.g. max 9
     * minus 4 photos allows 5; only the camera branch sets takePhotoAction(true).
     */
    override fun click(v: View?) {
        if (v!!.id == R.id.text_camera) {//拍照
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPickerIntent = BGAPhotoPickerActivity.IntentBuilder(context)
                    .cameraFileDir(takePhotoDir) // 拍照后照片的存放目录
                    .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount() - findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getItemCount()) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合, 可以传 null
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .takePhotoAction(true)
                    .build()
            startActivityForResult(photoPickerIntent, RC_CHOOSE_PHOTO)
        } else if (v.id == R.id.text_photo) {//相册
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPickerIntent = BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir) // 拍照后照片的存放目录
                    .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount() - findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getItemCount()) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合, 可以传 null
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .build()
            startActivityForResult(photoPickerIntent, RC_CHOOSE_PHOTO)
        }
    }

    /**
     * Walks the photo list by recursion: each step handles data[index], then calls itself again
     * with mIndex after incrementing it. With zero photos the first call goes straight to submit
     * with an empty id string.
     */
    fun onUpdateImagesAction(index: Int) {
        if (index >= findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data.size) {
            if (mSelectImgIds.length > 0)
                mSelectImgIds = mSelectImgIds.substring(0, mSelectImgIds.length - 1)
            HHLog.w("传完了：${mSelectImgIds}")
            onSubmitAction()
            return
        }
        // The path is read from the live grid at each step, so the grid's current order decides
        // the order of the ids.
        val path = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data.get(index)
        if (path.startsWith("http")) {
            // Stays -1 when no entry in mImgList has a matching imgurl, and -1 is then added to
            // the id list.
            var imgId = -1
            for (ib in mImgList!!) {
                if (ib.imgurl == path) {
                    imgId = ib.img_id
                    break
                }
            }
            mSelectImgIds += "$imgId,"
            mIndex++
            onUpdateImagesAction(mIndex)
        } else {
            HHLog.w("上传图片：${index}>>>${path}")
            showLoading("", false, true)
            onRequestUploadIMGAction(path, "file", object : IRequestCallback {
                override fun onRequestError(response: String?) {
                }

                override fun onRequestFinish() {
                }

                override fun onRequestSuccess(msg: String?, response: String?) {
                    // The chain moves on only when the upload response code is 200; an error or
                    // any other code stops before submit.
                    val result = JSONObject(response!!)
                    if (result.getInt("code") == 200) {
                        // The new id is read from data.id in the upload response.
                        mSelectImgIds += "${result.getJSONObject("data").getString("id")},"
                        mIndex++
                        onUpdateImagesAction(mIndex)
                    }
                }

            })
        }
    }

    /**
     * Posts every field gathered on the publish tap together with the joined ids; sub_type is
     * always 2.
     */
    fun onSubmitAction() {
        showLoading("")
        val map = HashMap<String, Any>()
        map.put("token", getToken())
        map.put("to_user", to_user)//推送对象 0:所有
        map.put("title", title)
        map.put("sub_type", 2)
        map.put("is_toCustomer", is_toCustomer)
        map.put("content", content)
        map.put("imgarr", mSelectImgIds)//图片id 以逗号隔开
        onRequestAction(HttpUrls.SHOP_RELEASE_PUSH_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestError(response: String?) {
            }

            override fun onRequestFinish() {

            }

            override fun onRequestSuccess(msg: String?, response: String?) {
                // The toast is shown for every successful response, whatever its code.
                showToast(msg)
                var result = JSONObject(response!!)
                if (result.optInt("code") == 200) {
                    // Result code 9999 is set and the screen closes only when the response code is
                    // 200.
                    setResult(9999)
                    finish()
                }
            }

        })
    }
}
