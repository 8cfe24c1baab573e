/*
 * Loads one shop service or product entry from the server and lets the user edit it: the title,
 * subtitle, content, a single cover image, up to nine gallery images and, for type 4 only, a
 * video. The shared isCover flag decides whether the photo dialog, the picker and the preview
 * results act on the cover layout or the gallery layout, so each delegate callback sets it before
 * opening anything. Submitting runs a strict chain: upload the video if it is local, then upload
 * the cover if it is local, then walk the gallery images one at a time through mIndex while
 * building a comma-separated ID string, and finally post the form. mImgList keeps the id/url pairs
 * loaded from the server, so gallery entries that are still http URLs reuse their existing IDs
 * instead of being uploaded again.
 */
package com.wt.car.merchants.ui.act.shop

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.tools.DateUtils
import com.qyc.library.utils.dialog.PhotoDialog
import com.qyc.library.utils.log.HHLog
import com.qyc.library.weight.font.MediumTextView
import com.qyc.library.weight.font.RegularEditView
import com.qyc.library.weight.font.RegularTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.ImgBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.BaseSDPath
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.bga.BGAPhotoPickerActivity
import com.wt.car.merchants.utils.bga.BGASortableNinePhotoLayout
import com.wt.car.merchants.utils.engine.GlideEngine

import java.io.File

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * 功能描述：编辑产品和服务
 */
class ShopServiceDetailsEditAct : ProAct(), PhotoDialog.OnClick {
    //判断是封面还是图集
    var isCover = false

    //图集图片数据
    var mImgList: ArrayList<ImgBean>? = null
    /**
     * Position of the gallery image the upload chain is handling; reset to 0 before the gallery
     * step starts and advanced once for each finished image.
     */
    private var mIndex = 0 //上传图集中当前的索引
    var mPhotoDialog: PhotoDialog? = null
    /**
     * Every one of these must be granted before the photo dialog opens; the same array is
     * requested with code 9999, which onPermissionsGranted checks for.
     */
    private val permissionsGroups = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * RC_CHOOSE_PHOTO results are appended to a layout, while RC_PHOTO_PREVIEW results replace a
     * layout's whole data set.
     */
    private val RC_CHOOSE_PHOTO = 1
    private val RC_PHOTO_PREVIEW = 2

    //选择的视频路径
    var mVideoPath: String = ""

    //选择的视频ID
    var mSelectVideoId: String = ""

    //封面ID
    var mCoverId: String = ""

    //上传选择图集的ID
    var mSelectImgIds = ""
    /**
     * Sets the title from the launch type and shows the video row only for type 4; any other type
     * value leaves the video row hidden and the title unset.
     */
    override fun initView() {
        val videoLayout = findViewById<LinearLayout>(R.id.video_layout)
        videoLayout.visibility = View.GONE
        // Types 1 to 4 are matched here; the same number is sent as "type" when loading and when
        // submitting.
        when (getLoadType()) {
            1 -> {
                setTitle("维修编辑")
            }
            2 -> {
                setTitle("驾证编辑")
            }
            3 -> {
                setTitle("保险编辑")
            }
            4 -> {
                setTitle("配件编辑")
                videoLayout.visibility = View.VISIBLE
            }
        }
        // Both photo layouts get their delegates here, before initData fills them with server
        // data.
        initCoverBGASortableNinePhotoLayout()
        initBGASortableNinePhotoLayout()
        //设置视频状态
        setVideoStatus()
    }

    /**
     * Wires the video cover tap, the video delete icon and the submit button, which starts the
     * upload chain.
     */
    override fun initListener() {
        //选择视频封面
        findViewById<BGAImageView>(R.id.imgVideoCover).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // With no video chosen the tap opens a single-select video gallery; with a video
                // already present it plays that video instead.
                if (mVideoPath.isEmpty()) {
                    PictureSelector.create(this@ShopServiceDetailsEditAct)
                        .openGallery(PictureMimeType.ofVideo())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .synOrAsy(true)
                        .isCompress(true)
                        .selectionMode(PictureConfig.SINGLE)
                        .imageSpanCount(3)
                        .isZoomAnim(true)
                        .maxSelectNum(1)
                        .isAndroidQTransform(false)
                        .synOrAsy(false)
                        .forResult(object : OnResultCallbackListener<LocalMedia> {
                            override fun onCancel() {
                            }

                            override fun onResult(result: MutableList<LocalMedia>) {
                                // Guards against an empty result so that result[0] cannot fail.
                                if (result.size == 0) return
                                val media = result[0]
                                //设置视频数据
                                mVideoPath = media.path!!
                                //设置视频状态
                                setVideoStatus()
                                //设置视频时长
                                findViewById<MediumTextView>(R.id.tv_duration).text =
                                    DateUtils.formatDurationTime(media.duration)
                                //设置视频封面
                                val path =
                                    if (PictureMimeType.isContent(mVideoPath) && !media.isCut && !media.isCompressed) {
                                        // A content URI that was neither cut nor compressed is
                                        // handed to Glide as a Uri; every other path is passed to
                                        // Glide as a plain string.
                                        Uri.parse(mVideoPath)
                                    } else {
                                        mVideoPath
                                    }
                                // Shows a frame of the chosen video as the cover thumbnail.
                                // setVideoStatus has already made the delete icon and the duration
                                // visible.
                                Glide.with(context!!)
                                    .load(path)
                                    .centerCrop()
                                    .placeholder(R.color.hint_color)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(findViewById<BGAImageView>(R.id.imgVideoCover))

                            }
                        })
                } else {
                    // An existing video is played rather than replaced; to replace it the user
                    // must delete it first.
                    PictureSelector.create(this@ShopServiceDetailsEditAct)
                        .externalPictureVideo(mVideoPath)
                }
            }
        })
        //删除视频
        findViewById<ImageView>(R.id.iv_del).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clears both the path and the server ID, so onUploadVideoAction skips the upload
                // and onSubmitAction sends no "video" parameter.
                mVideoPath = ""
                mSelectVideoId = ""
                setVideoStatus()
            }
        })
        //提交信息
        findViewById<RegularTextView>(R.id.btn_submit).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Checks run in order: title, cover, content, gallery. The first one that fails
                // shows its toast and stops the submit.
                if (getEditTitle().length == 0) {
                    showToast("请填写标题")
                    return
                }

                if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_cover_photos).data.size == 0) {
                    showToast("请上传封面图")
                    return
                }
                if (getEditContent().length == 0) {
                    showToast("请详细填写介绍内容等信息")
                    return
                }
                if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data.size == 0) {
                    showToast("请上传展示内容图片")
                    return
                }
                //重新提交时清空上次拼接的图集ID
                mSelectImgIds = ""
                // Starts the chain video → cover → gallery → submit. Each step calls the next one
                // only when it succeeds.
                onUploadVideoAction()
            }
        })
    }

    /**
     * Shows a loading indicator and fetches the saved entry; setShopServiceDetails then fills the
     * form.
     */
    override fun initData() {
        showLoading("")
        loadServiceDetailsAction()
    }

    /**
     * 设置封面图集
     */
    private fun initCoverBGASortableNinePhotoLayout() {
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_cover_photos).apply {
            // The cover layout holds at most one image, which onUploadCoverAction later reads as
            // data[0].
            maxItemCount = 1
            setEditable(true)
            setPlusEnable(true) //显示加号
            setSortable(true) //是否可以排序
            setDelegate(object : BGASortableNinePhotoLayout.Delegate {
                override fun onClickNinePhotoItem(
                    sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                    view: View?,
                    position: Int,
                    model: String?,
                    models: ArrayList<String>?
                ) {
                    // Marks the cover as the target so that the RC_PHOTO_PREVIEW result is written
                    // back into the cover layout.
                    isCover = true
                    val photoPickerPreviewIntent = BGAPhotoPickerPreviewActivity.IntentBuilder(
                        this@ShopServiceDetailsEditAct.context
                    )
                        .previewPhotos(models) // 当前预览的图片路径集合
                        .selectedPhotos(models) // 当前已选中的图片路径集合
                        .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_cover_photos).maxItemCount) // 图片选择张数的最大值
                        .currentPosition(position) // 当前预览图片的索引
                        .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                        .build()
                    // The preview may return a smaller selection; onActivityResult replaces the
                    // cover data with whatever comes back.
                    startActivityForResult(photoPickerPreviewIntent, RC_PHOTO_PREVIEW)
                }

                override fun onClickDeleteNinePhotoItem(
                    sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                    view: View?,
                    position: Int,
                    model: String?,
                    models: ArrayList<String>?
                ) {
                    isCover = true
                    // Removes the item locally only. A removed server cover keeps mCoverId until a
                    // new local cover is uploaded.
                    findViewById<BGASortableNinePhotoLayout>(R.id.snpl_cover_photos).removeItem(
                        position
                    )
                }

                override fun onClickAddNinePhotoItem(
                    sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                    view: View?,
                    position: Int,
                    models: ArrayList<String>?
                ) {
                    isCover = true
                    // Opens the camera/album dialog right away when all permissions are held;
                    // otherwise it asks for them and the dialog opens from onPermissionsGranted.
                    if (hasPermissions(*permissionsGroups)) {
                        showPhotoDialog()
                    } else {
                        // Request code 9999 must match the check in onPermissionsGranted, or the
                        // dialog will not appear after the permissions are granted.
                        EasyPermissions.requestPermissions(
                            this@ShopServiceDetailsEditAct,
                            "请求相机和访问相册权限", 9999,
                            *permissionsGroups
                        )
                    }
                }

                override fun onNinePhotoItemExchanged(
                    sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                    fromPosition: Int,
                    toPosition: Int,
                    models: ArrayList<String>?
                ) {

                }
            })
        }
    }

    private fun initBGASortableNinePhotoLayout() {
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).apply {
            // Up to nine gallery images. click() limits each picker to the slots still free.
            maxItemCount = 9
            setEditable(true)
            setPlusEnable(true) //显示加号
            setSortable(true) //是否可以排序
            setDelegate(object : BGASortableNinePhotoLayout.Delegate {
                override fun onClickNinePhotoItem(
                    sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                    view: View?,
                    position: Int,
                    model: String?,
                    models: ArrayList<String>?
                ) {
                    // Points isCover at the gallery so that preview and picker results update
                    // snpl_photos.
                    isCover = false
                    val photoPickerPreviewIntent = BGAPhotoPickerPreviewActivity.IntentBuilder(
                        this@ShopServiceDetailsEditAct.context
                    )
                        .previewPhotos(models) // 当前预览的图片路径集合
                        .selectedPhotos(models) // 当前已选中的图片路径集合
                        .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).maxItemCount) // 图片选择张数的最大值
                        .currentPosition(position) // 当前预览图片的索引
                        .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                        .build()
                    startActivityForResult(photoPickerPreviewIntent, RC_PHOTO_PREVIEW)
                }

                override fun onClickDeleteNinePhotoItem(
                    sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                    view: View?,
                    position: Int,
                    model: String?,
                    models: ArrayList<String>?
                ) {
                    isCover = false
                    // Removing a gallery item drops its URL from the data, so its ID is left out
                    // of mSelectImgIds on the next submit.
                    findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).removeItem(position)
                }

                override fun onClickAddNinePhotoItem(
                    sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                    view: View?,
                    position: Int,
                    models: ArrayList<String>?
                ) {
                    // Sets isCover to false before the dialog opens, because click() and
                    // onActivityResult read it later to pick the gallery layout.
                    isCover = false
                    if (hasPermissions(*permissionsGroups)) {
                        showPhotoDialog()
                    } else {
                        EasyPermissions.requestPermissions(
                            this@ShopServiceDetailsEditAct,
                            "请求相机和访问相册权限", 9999,
                            *permissionsGroups
                        )
                    }
                }

                override fun onNinePhotoItemExchanged(
                    sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                    fromPosition: Int,
                    toPosition: Int,
                    models: ArrayList<String>?
                ) {

                }
            })
        }
    }


    /**
     * Reads the "type" extra with a default of 0. The launching intent must carry extras, or the
     * !! throws.
     */
    fun getLoadType(): Int {
        return intent.extras!!.getInt("type", 0)
    }

    /**
     * Trimmed, so input made only of spaces counts as empty during submit validation.
     */
    fun getEditTitle(): String {
        return findViewById<RegularEditView>(R.id.edit_title).text.toString().trim()
    }

    fun getEditSubTitle(): String {
        return findViewById<RegularEditView>(R.id.edit_subtitle).text.toString().trim()
    }

    fun getEditContent(): String {
        return findViewById<RegularEditView>(R.id.edit_content).text.toString().trim()
    }

    fun getImgMsg(): String {
        return findViewById<RegularTextView>(R.id.edit_img_msg).text.toString().trim()
    }

    /**
     * Picker results are used only on RESULT_OK. Preview results replace the data whatever the
     * result code is. Example: a gallery with 3 images plus 2 picked images becomes 5.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) { //添加图片返回
            //添加封面图片
            if (isCover) {
                // Appends the picked photos to the cover layout, whose free slot count was already
                // used as the picker's limit.
                findViewById<BGASortableNinePhotoLayout>(R.id.snpl_cover_photos).addMoreData(
                    BGAPhotoPickerActivity.getSelectedPhotos(data)
                )
            } else {
                findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).addMoreData(
                    BGAPhotoPickerActivity.getSelectedPhotos(data)
                )
            }

        } else if (requestCode == RC_PHOTO_PREVIEW) {//预览图片返回
            // isCover still holds the value set by the delegate that opened the preview.
            if (isCover) {
                findViewById<BGASortableNinePhotoLayout>(R.id.snpl_cover_photos).setData(
                    BGAPhotoPickerPreviewActivity.getSelectedPhotos(data)
                )
            } else {
                findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setData(
                    BGAPhotoPickerPreviewActivity.getSelectedPhotos(data)
                )
            }
        }
    }

    /**
     * Handles only request code 9999; it reopens the photo dialog that the permission request
     * interrupted.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        if (requestCode == 9999) {
            showPhotoDialog()
        }
    }

    /**
     * Creates the dialog once on first use and reuses it afterwards; this activity receives its
     * button taps through click().
     */
    fun showPhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(context, this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * Computes the free slots of the layout that isCover selects and caps the picker at that
     * number. Example: a gallery with max 9 and 4 images gives count 5; the cover with max 1 and 0
     * images gives 1.
     */
    override fun click(view: View?) {
        //最大可以上传的照片数量
        val maxItemCount: Int
        //已经上传的数量
        val itemCount: Int
        if (isCover) {
            maxItemCount =
                findViewById<BGASortableNinePhotoLayout>(R.id.snpl_cover_photos).maxItemCount
            itemCount =
                findViewById<BGASortableNinePhotoLayout>(R.id.snpl_cover_photos).itemCount
        } else {
            maxItemCount = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).maxItemCount
            itemCount = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).itemCount
        }
        //还剩多少可上传
        val count = maxItemCount - itemCount
        // The camera button opens the picker in take-photo mode and saves captured images under
        // BASE_ALBUM_IMG_PATH.
        if (view!!.id == R.id.text_camera) {//点击拍照
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPickerIntent = BGAPhotoPickerActivity.IntentBuilder(context)
                .cameraFileDir(takePhotoDir)
                .maxChooseCount(count)// if image select,set maximum number of image
                .selectedPhotos(null)
                .pauseOnScroll(false)// 滚动列表时是否暂停加载图片
                .takePhotoAction(true)
                .build()
            startActivityForResult(
                photoPickerIntent,
                RC_CHOOSE_PHOTO
            )
        } else if (view.id == R.id.text_photo) { //点击相册
            // The album button opens the same picker without takePhotoAction, so the user chooses
            // existing images up to count.
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPickerIntent = BGAPhotoPickerActivity.IntentBuilder(this)
                .cameraFileDir(takePhotoDir)
                .maxChooseCount(count)// if image select,set maximum number of image
                .selectedPhotos(null)
                .pauseOnScroll(false)// 滚动列表时是否暂停加载图片
                .build()
            startActivityForResult(photoPickerIntent, RC_CHOOSE_PHOTO)
        }
    }

    /**
     * With no video it hides the delete icon and the duration and shows the upload placeholder.
     * With a video it only makes those views visible; callers load the thumbnail themselves.
     */
    fun setVideoStatus() {
        if (mVideoPath.isEmpty()) { //如果没有选择视频
            findViewById<ImageView>(R.id.iv_del).visibility = View.INVISIBLE
            findViewById<BGAImageView>(R.id.imgVideoCover).setImageResource(R.mipmap.pic_upload_video)
            findViewById<MediumTextView>(R.id.tv_duration).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.iv_del).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.tv_duration).visibility = View.VISIBLE
        }
    }

    /**
     * 设置缓存数据
     */
    fun setShopServiceDetails(details: JSONObject) {
        // Fills the form from the server's detail object; the field names match the parameters
        // onSubmitAction sends back.
        findViewById<RegularEditView>(R.id.edit_title).setText(details.optString("title"))
        val subtitle = details.optString("subtitle")
        // A missing or empty subtitle, or the literal text "null", leaves the subtitle field
        // unchanged.
        if (subtitle != null && subtitle.isNotEmpty() && "null" != subtitle) {
            findViewById<RegularEditView>(R.id.edit_subtitle).setText(subtitle)
        }
        findViewById<RegularEditView>(R.id.edit_content).setText(details.optString("content"))

        // Keeps the server cover ID, so an unchanged http cover is submitted with this ID and no
        // upload.
        mCoverId = details.optString("icon")
        val coverImg = details.optString("icon_url")
        if (coverImg != null && coverImg.isNotEmpty()) {
            val coverList = ArrayList<String>()
            coverList.add(coverImg)
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_cover_photos).setData(coverList)
        }
        // mImgList is created lazily and cleared on every load, so it holds only the id/url pairs
        // from the latest response.
        if (mImgList == null) {
            mImgList = ArrayList()
        }
        mImgList!!.clear()
        // imgarr_url is a JSON array string parsed into ImgBean items; a null parse result becomes
        // an empty list.
        val imgList: List<ImgBean> = Gson().fromJson<List<ImgBean>>(
            details.optString("imgarr_url"),
            object : TypeToken<List<ImgBean>>() {}.type
        ) ?: ArrayList()
        if (imgList.size > 0) {
            mImgList!!.addAll(imgList)
            val imgUrlList = ArrayList<String>()
            // Only the URLs go into the layout; the matching IDs stay in mImgList for
            // onUpdateImagesAction to look up.
            for (bean in mImgList!!) {
                imgUrlList.add(bean.imgurl)
            }
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setData(imgUrlList)
        }
        //视频的ID和URL
        val videoId = details.optString("video") ?: ""
        // The server video is stored as an http URL, which onUploadVideoAction treats as already
        // uploaded.
        val videoUrl = details.optString("video_url") ?: ""
        mSelectVideoId = videoId
        mVideoPath = videoUrl
        // Loads the server video URL as the cover thumbnail; setVideoStatus runs afterwards to
        // switch the placeholder, delete icon and duration for an empty or set path.
        Glide.with(context)
            .load(mVideoPath)
            .centerCrop()
            .placeholder(R.color.hint_color)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(findViewById<BGAImageView>(R.id.imgVideoCover))
        setVideoStatus()
    }

    /**
     * 加载缓存数据
     */
    fun loadServiceDetailsAction() {
        // Asks for the stored entry of the current type using the user's token.
        val params = HashMap<String, String>()
        params["token"] = getToken()
        params["type"] = getLoadType().toString()
        onRequestAction(HttpUrls.SHOP_BRAND_DETAILS_URL,
            getRequestBody(params),
            object : IRequestCallback {
                // Uses only the "data" object; when it is absent the form stays blank.
                override fun onRequestSuccess(msg: String, response: String) {
                    val jsonObject = JSONObject(response)
                    val data = jsonObject.optJSONObject("data")
                    if (data != null) {
                        setShopServiceDetails(data)
                    }
                }

                override fun onRequestError(response: String) {

                }

                override fun onRequestFinish() {

                }
            })
    }

    fun getFilePathByUri_BELOWAPI11(uri: Uri, context: Context): String? {
        var path: String? = null
        // 以 content:// 开头的，比如 content://media/extenral/images/media/17766
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            val cursor = context.getContentResolver().query(
                uri, arrayOf<String?>(MediaStore.Images.Media.DATA), null, null,
                null
            )
            // The cursor is closed once a row has been read or its absence found.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    val columnIndex =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    if (columnIndex > -1) {
                        path = cursor.getString(columnIndex)
                    }
                }
                cursor.close()
            }
        }
        return path
    }

    /**
     * First step of the submit chain. An empty path or an http URL needs no upload and goes
     * straight to the cover step.
     */
    fun onUploadVideoAction() {
        if (mVideoPath.isEmpty()) {
            onUploadCoverAction()
            return
        }
        // An http path means the video came from the server, so the existing mSelectVideoId from
        // setShopServiceDetails is used.
        if (mVideoPath.startsWith("http")) {
            onUploadCoverAction()
            return
        }
        //检测视频路径
        if (mVideoPath.contains("content://")) {
            mVideoPath =
                getFilePathByUri_BELOWAPI11(Uri.parse(mVideoPath), context)!!
        }

        HHLog.w("上传视频：" + mVideoPath)
        // Shows the loading indicator for the upload; the final onSubmitAction shows its own
        // loading as well.
        showLoading("", false, true)
        onRequestUploadFileAction(mVideoPath, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                // Only code 200 stores the new video ID and moves on to the cover step; any other
                // code ends the chain here.
                if (jsonObject.getInt("code") == 200) {
                    val dataObj = jsonObject.getJSONObject("data")
                    mSelectVideoId = dataObj.getString("id")
                    onUploadCoverAction()
                }
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 上传封面图
     */
    private fun onUploadCoverAction() {
        // The cover is read from data[0], which the submit validation has already checked is
        // present.
        val cover = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_cover_photos)
        val coverUrl = cover.data[0]
        HHLog.w("上传封面图片：>>>" + coverUrl)
        // An http cover is already on the server, so mCoverId is kept and the gallery step starts
        // at index 0.
        if (coverUrl.startsWith("http")) {
            mIndex = 0
            onUpdateImagesAction(mIndex)
            return
        }
        showLoading("", false, true)
        // Uploads the local cover file; on code 200 the returned ID replaces mCoverId before the
        // gallery step begins.
        onRequestUploadIMGAction(coverUrl, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                if (jsonObject.getInt("code") == 200) {
                    val dataObj = jsonObject.getJSONObject("data")
                    mCoverId = dataObj.optString("id")
                    mIndex = 0
                    onUpdateImagesAction(mIndex)
                }
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 上传图集
     */
    fun onUpdateImagesAction(index: Int) {
        // Works through the gallery one entry at a time and calls itself for the next one; index
        // and mIndex move in step, starting at 0.
        val photoLayout = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)
        // Past the last entry it drops the trailing comma and submits. Example: "12,15," becomes
        // "12,15"; an empty string is left as it is.
        if (index >= photoLayout.data.size) {
            if (mSelectImgIds.isNotEmpty()) {
                mSelectImgIds = mSelectImgIds.substring(0, mSelectImgIds.length - 1)
            }
            HHLog.w("传完了：" + mSelectImgIds)
            onSubmitAction()
            return
        }
        var imgPath = photoLayout.data[index]

        //已经上传过的图片，直接使用原有的图片ID
        if (imgPath.startsWith("http")) {
            // Looks up the ID of an existing image by matching its URL in mImgList; when no bean
            // matches, the ID stays -1.
            var imgId = -1
            for (bean in mImgList!!) {
                if (bean.imgurl == imgPath) {
                    imgId = bean.img_id
                    break
                }
            }
            // Each ID is added with a trailing comma, which the end case trims off.
            mSelectImgIds = mSelectImgIds + imgId + ","
            // Continues at once without a network call, so a gallery of only server images moves
            // straight through to onSubmitAction.
            mIndex++
            onUpdateImagesAction(mIndex)
            return
        }
        HHLog.w("上传图片：" + index + ">>>" + imgPath)
        showLoading("", false, true)
        // Uploads one local image; only code 200 appends its ID and moves on, so images are
        // uploaded one after another in layout order.
        onRequestUploadIMGAction(imgPath, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                if (jsonObject.getInt("code") == 200) {
                    val dataObj = jsonObject.getJSONObject("data")
                    val id = dataObj.getString("id")
                    mSelectImgIds = mSelectImgIds + id + ","
                    mIndex++
                    onUpdateImagesAction(mIndex)
                }
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 提交数据
     */
    fun onSubmitAction() {
        // Last step of the chain: sends the text fields together with the cover, gallery and video
        // IDs collected by the earlier steps.
        showLoading("")
        val params = HashMap<String, String>()
        params["token"] = getToken()
        params["type"] = getLoadType().toString()
        params["title"] = getEditTitle()
        val subTitle = getEditSubTitle()
        // The subtitle is sent only when it is non-empty, and the video ID only when one is set;
        // the other fields are always sent.
        if (subTitle.isNotEmpty()) {
            params["subtitle"] = subTitle
        }
        params["icon"] = mCoverId
        params["content"] = getEditContent()
        // Comma-separated gallery IDs in the same order as the layout, built by
        // onUpdateImagesAction.
        params["imgarr"] = mSelectImgIds
        if (mSelectVideoId.isNotEmpty()) {
            params["video"] = mSelectVideoId
        }
        onRequestAction(HttpUrls.SHOP_BRAND_ADD_URL,
            getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // The server message is shown whatever the code is; only code 200 closes the
                    // screen.
                    showToast(msg)
                    val jsonObject = JSONObject(response)
                    val code = jsonObject.optInt("code")
                    if (code == 200) {
                        // Result code 9999 tells the calling screen that the entry was saved.
                        setResult(9999)
                        finish()
                    }
                }

                override fun onRequestError(response: String) {

                }

                override fun onRequestFinish() {

                }
            })
    }

    /**
     * Layout resource that holds every view ID this activity looks up.
     */
    override fun getLayoutId(): Int {
        return R.layout.act_shop_service_details_edit
    }
}
