/*
 * Lets a merchant publish a new goods listing, or edit and delete an existing one, with name,
 * price, description, up to three photos and one video. A nonzero "id" extra puts the screen in
 * edit mode: loadGoodsDetailAction fills the fields, mImgList and the video state from the server.
 * Submitting runs a fixed chain: onUploadVideoAction uploads a local video if there is one,
 * onUpdateImagesAction then walks the photo list one image per callback using mIndex and collects
 * server ids in mSelectImgIds, and onSubmitAction posts everything. Photos arrive through
 * onActivityResult from the picker and preview screens, and the video comes from the
 * PictureSelector callback.
 */
package com.wt.car.merchants.ui.act.agent

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.cardview.widget.CardView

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
import com.wt.car.merchants.utils.dialog.TipsDialog
import com.wt.car.merchants.utils.engine.GlideEngine
import com.wt.car.merchants.utils.video.VideoPlayerHelper
import com.yc.video.player.VideoPlayer

import java.io.File

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * 发布商品
 */
class ReleaseGoodsAct : ProAct(), BGASortableNinePhotoLayout.Delegate, PhotoDialog.OnClick {

    /**
     * Created on first use in showPhotoDialog and reused after that; click dismisses it through
     * the non-null assertion, because click only runs from this dialog's buttons.
     */
    var mPhotoDialog: PhotoDialog? = null
    /**
     * All three permissions are checked together before the photo dialog opens; a missing one
     * triggers a request with code 9999, which onPermissionsGranted matches.
     */
    private val permissionsGroups = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Request codes that let onActivityResult tell a picker result, which appends photos, from a
     * preview result, which replaces them.
     */
    private val RC_CHOOSE_PHOTO = 1
    private val RC_PHOTO_PREVIEW = 2
    /**
     * Empty means no video. A value starting with "http" is treated as already on the server and
     * is not uploaded again. Anything else is a local path or content URI that onUploadVideoAction
     * uploads.
     */
    var mVideoPath: String = ""
    /**
     * Server id of the video; onSubmitAction sends it as "video", or sends 0 when it is empty.
     */
    var mSelectVideoId: String = ""
    /**
     * Comma-joined image ids built during the upload chain, for example "7,20," before the
     * trailing comma is trimmed to "7,20".
     */
    var mSelectImgIds: String = ""
    /**
     * name, content and price are snapshots of the edit fields taken when the toolbar button is
     * tapped, and onSubmitAction reads them at the end of the async chain.
     */
    var name: String = ""
    var content: String = ""
    var price: String = ""


    override fun getLayoutId(): Int {
        return R.layout.ui_release_goods
    }

    /**
     * The photo layout and the empty video state are set up before any detail request, so the
     * detail callback can overwrite them later in edit mode.
     */
    override fun initView() {
        setTitle("发布商品")
        setRightTextColor(Color.parseColor("#EB0816"))

        initBGASortableNinePhotoLayout()
        setVideoStatus()

        // A nonzero id means an existing listing: its detail is loaded, the button reads "save",
        // and the delete bar is shown.
        if (getId() != 0) {
            loadGoodsDetailAction()

            setRightTextView("保存")
            findViewById<LinearLayout>(R.id.linear_bottom).visibility = View.VISIBLE
        } else {
            setRightTextView("发布")
        }
    }

    /**
     * The extras must be present or the non-null assertion throws; a missing "id" key reads as 0,
     * which selects create mode.
     */
    fun getId(): Int {
        return intent.extras!!.getInt("id")
    }

    override fun initData() {

    }

    override fun initListener() {
        // With no video, tapping the cover opens a single-video gallery pick; with a video, the
        // existing one is played instead.
        findViewById<BGAImageView>(R.id.imgVideoCover).setOnClickListener {
            if (mVideoPath.isEmpty()) {
                PictureSelector.create(this)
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
                        override fun onResult(result: List<LocalMedia>) {
                            if (result.isEmpty()) {
                                return
                            }
                            // Only the first item is used, since the gallery is limited to one
                            // selection.
                            val media = result[0]
                            mVideoPath = media.path

                            setVideoStatus()
                            findViewById<MediumTextView>(R.id.tv_duration).text =
                                DateUtils.formatDurationTime(media.duration)
                            // A content URI that was neither cut nor compressed is loaded as a
                            // Uri; any other path is passed to Glide as a string.
                            Glide.with(context)
                                .load(
                                    if ((PictureMimeType.isContent(mVideoPath)
                                                && !media.isCut()
                                                && !media.isCompressed()
                                                )
                                    ) Uri.parse(mVideoPath) else mVideoPath
                                ).centerCrop()
                                .placeholder(R.color.hint_color)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(findViewById<BGAImageView>(R.id.imgVideoCover))
                        }

                        override fun onCancel() {}
                    })
            } else {
                PictureSelector.create(this)
                    .externalPictureVideo(mVideoPath)
            }
        }

        // iv_del and iv_del1 reset the same state. Clearing mSelectVideoId as well makes the next
        // submit send video 0, even for a video that came from the server.
        findViewById<ImageView>(R.id.iv_del).setOnClickListener {

            mVideoPath = ""
            mSelectVideoId = ""
            findViewById<CardView>(R.id.video_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linear_video).visibility = View.VISIBLE
            setVideoStatus()
        }

        findViewById<ImageView>(R.id.iv_del1).setOnClickListener {
            mVideoPath = ""
            mSelectVideoId = ""
            findViewById<CardView>(R.id.video_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linear_video).visibility = View.VISIBLE
            setVideoStatus()

        }

        // deleteGoods runs only when the confirm button is the one pressed; the dialog cannot be
        // dismissed by back or by tapping outside.
        findViewById<MediumTextView>(R.id.text_delete).setOnClickListener {
            val dialog = TipsDialog(context) { view ->
                if (view.id == R.id.tv_confirm) {
                    deleteGoods()
                }
            }
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            dialog.setTipsTitle("温馨提示")
            dialog.setTips("是否删除该商品？")
        }

        // Submitting needs at least one non-empty input. For example, only a price of "10" is
        // enough, while all fields empty with no photo and no video shows a toast and stops.
        toolbarRightText.setOnClickListener {
            name = findViewById<MediumEditView>(R.id.edit_name).text.toString()
            price = findViewById<MediumEditView>(R.id.edit_price).text.toString()
            content = findViewById<MediumEditView>(R.id.edit_content).text.toString()

            val layout = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)
            if (layout.data.size == 0 && price == "" && name == "" && content == "" && mVideoPath == "") {
                showToast("请至少上传一个信息")
                return@setOnClickListener
            }
            // Starts the upload chain; the form is sent only after the video and images have been
            // handled.
            onUploadVideoAction()
        }

    }

    private fun initBGASortableNinePhotoLayout() {
        // 设置拖拽排序控件的代理
        val layout = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)
        // The limit of 3 also feeds the picker and preview counts, and the counter text in
        // setImageSize.
        layout.setMaxItemCount(3)

        layout.setEditable(true)

        layout.setPlusEnable(true)

        layout.setSortable(true)

        // Registers this activity for the layout's add, delete, click and exchange callbacks.
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setDelegate(this)
    }

    /**
     * Updates only the delete icon, the duration label and the 0/1 or 1/1 counter; when a video
     * exists, the cover image is set separately by the Glide load in the pick callback.
     */
    fun setVideoStatus() {
        if (mVideoPath.isEmpty()) {
            findViewById<ImageView>(R.id.iv_del).visibility = View.INVISIBLE
            findViewById<BGAImageView>(R.id.imgVideoCover).setImageResource(R.mipmap.pic_upload_video)
            findViewById<MediumTextView>(R.id.tv_duration).visibility = View.GONE
            findViewById<MediumTextView>(R.id.text_video_size).text = "上传视频（0/1）"

        } else {
            findViewById<ImageView>(R.id.iv_del).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.tv_duration).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.text_video_size).text = "上传视频（1/1）"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Picker results are appended only on RESULT_OK, limited to the remaining slots chosen in
        // click.
        if (resultCode == RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {

            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).addMoreData(
                BGAPhotoPickerActivity.getSelectedPhotos(data)
            )

        } else if (requestCode == RC_PHOTO_PREVIEW) {
            // The preview result replaces the whole list, so removals made in the preview carry
            // over.
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setData(
                BGAPhotoPickerPreviewActivity.getSelectedPhotos(data)
            )
        }
        // Runs after either branch so the photo counter matches the layout.
        setImageSize()
    }

    override fun onClickAddNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        models: ArrayList<String>?
    ) {
        // Any missing permission routes through EasyPermissions; on grant, onPermissionsGranted
        // opens the same dialog.
        if (hasPermissions(*permissionsGroups)) {
            showPhotoDialog()
        } else {
            EasyPermissions.requestPermissions(
                this,
                "请求相机和访问相册权限",
                9999,
                *permissionsGroups
            )
        }
    }

    /**
     * No handling is needed here: upload order and the order of ids in "imgarr" follow the
     * layout's current data order at submit time.
     */
    override fun onNinePhotoItemExchanged(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        fromPosition: Int,
        toPosition: Int,
        models: ArrayList<String>?
    ) {

    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)

        if (requestCode == 9999) {
            showPhotoDialog()
        }
    }

    fun setImageSize() {
        val view = findViewById<MediumTextView>(R.id.text_img_size)
        val layout = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)
        // For example, two photos show "（2/3）".
        view.text = "上传图片（${layout.data.size}/3）"
    }

    fun showPhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(context, this)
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
        // Removes by position, then refreshes the counter, because the layout does not update the
        // counter text itself.
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).removeItem(position)
        setImageSize()
    }

    override fun onClickNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: ArrayList<String>?
    ) {
        // The same list is passed as both previewed and selected, so deselecting a photo in
        // preview drops it when the result comes back under RC_PHOTO_PREVIEW.
        startActivityForResult(
            BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models) // 当前预览的图片路径集合
                .selectedPhotos(models) // 当前已选中的图片路径集合
                .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount()) // 图片选择张数的最大值
                .currentPosition(position) // 当前预览图片的索引
                .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                .build(), RC_PHOTO_PREVIEW
        )
    }

    override fun click(view: View?) {
        // The camera and album options differ only in takePhotoAction(true). Both allow max minus
        // current photos, for example 3 - 1 = 2 more.
        if (view!!.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()

            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(context)
                    .cameraFileDir(takePhotoDir) // 拍照后照片的存放目录
                    .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount() - findViewById<BGASortableNinePhotoLayout>(
                        R.id.snpl_photos
                    ).getItemCount()) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .takePhotoAction(true) // 是否打开相机
                    .build(),
                RC_CHOOSE_PHOTO
            )
        } else if (view.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()

            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir) // 拍照后照片的存放目录
                    .maxChooseCount(
                        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount() - findViewById<BGASortableNinePhotoLayout>(
                            R.id.snpl_photos
                        ).getItemCount()
                    ) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .build(),
                RC_CHOOSE_PHOTO
            )
        }
    }

    /* 视频*/
    fun getFilePathByUri_BELOWAPI11(uri: Uri, context: Context): String? {
        // Returns null unless the URI has the content scheme and the query returns a first row
        // with a DATA value; the cursor is closed on every path that opened it.
        var path: String? = null
        if ("content" == uri.scheme) {
            val proj = arrayOf(MediaStore.Video.Media.DATA)
            val cursor = context.contentResolver.query(uri, proj, null, null, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    val columnIndex: Int =
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                    if (columnIndex > -1) {
                        path = cursor.getString(columnIndex)
                    }
                }
                cursor.close()
            }
        }
        return path
    }

    /* 上传视频文件*/
    fun onUploadVideoAction() {
        // 每次提交都重新拼接图片 id
        mSelectImgIds = ""
        // With no video, or with a server video starting with "http", no upload happens and image
        // processing starts at index 0; the http case keeps the id set by the detail load.
        if (mVideoPath.isEmpty()) {
            mIndex = 0
            onUpdateImagesAction(mIndex)
        } else if (mVideoPath.startsWith("http")) {
            mIndex = 0
            onUpdateImagesAction(mIndex)
        } else {
            // A content URI is resolved to a file path through the MediaStore DATA column before
            // upload. If that lookup returns null there is no file to upload, and the user is told.
            if (mVideoPath.contains("content://")) {
                val path = getFilePathByUri_BELOWAPI11(Uri.parse(mVideoPath), context)
                if (path == null) {
                    showToast("文件地址有误")
                    return
                }
                mVideoPath = path

            }
            HHLog.w("上传视频：" + mVideoPath)
            showLoading("", false, true)
            // Only a reply with code 200 stores the video id and moves on to the images; any other
            // code ends the chain without submitting.
            onRequestUploadFileAction(
                mVideoPath, "file",
                object : IRequestCallback {
                    override fun onRequestSuccess(msg: String?, response: String?) {
                        val json = JSONObject(response!!)
                        if (json.getInt("code") == 200) {
                            mSelectVideoId = json.getJSONObject("data").getString("id")
                            mIndex = 0
                            onUpdateImagesAction(mIndex)
                        }
                    }

                    override fun onRequestError(response: String?) {

                    }

                    override fun onRequestFinish() {


                    }
                })
        }
    }

    /**
     * Image beans from the goods detail, used to map server image URLs back to their ids when
     * resubmitting.
     */
    var mImgList: ArrayList<ImgBean>? = null

    /* 上传图片集合*/
    private var mIndex = 0
    fun onUpdateImagesAction(index: Int) {
        Log.d("dddd", "onUpdateImagesAction: $index")

        val layout = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)
        if (index >= layout.data.size) {

            if (mSelectImgIds.isNotEmpty()) {
                // Drops the trailing comma; with no images the string stays empty and "imgarr" is
                // sent empty.
                mSelectImgIds = mSelectImgIds.substring(0, mSelectImgIds.length - 1)
            }
            HHLog.w("传完了：$mSelectImgIds")
            onSubmitAction()
        } else {
            val imgPath = layout.data[index] as String
            // Paths starting with "http" came from the goods detail, so they are not uploaded
            // again. Their id is looked up in mImgList by imgurl. If nothing matches, imgId stays -1
            // and "-1," is appended.
            if (imgPath.startsWith("http")) {
                // 已上传过的图片，从 mImgList 中取对应的 id
                var imgId = -1
                // mImgList is only filled by loadGoodsDetailAction, so this throws if an "http" path
                // appears before the detail has loaded.
                for (bean in mImgList!!) {
                    if (bean.imgurl == imgPath) {
                        imgId = bean.img_id
                        break
                    }
                }
                mSelectImgIds = "$mSelectImgIds$imgId,"

                mIndex++
                onUpdateImagesAction(mIndex)
            } else {
                HHLog.w("上传图片：$index>>>$imgPath")
                showLoading("", false, true)
                // A local file is uploaded; only a reply with code 200 appends its id and advances
                // mIndex, and any other code stops the chain at this image.
                onRequestUploadIMGAction(imgPath, "file", object : IRequestCallback {
                    override fun onRequestSuccess(msg: String?, response: String?) {
                        val json = JSONObject(response!!)
                        if (json.getInt("code") == 200) {
                            mSelectImgIds =
                                "$mSelectImgIds${json.getJSONObject("data").getString("id")},"
                            mIndex++

                            onUpdateImagesAction(mIndex)
                        }
                    }

                    override fun onRequestError(response: String?) {

                    }

                    override fun onRequestFinish() {


                    }
                })
            }
        }
    }


    /**
     * Builds the final form from the field snapshots and collected ids. "id" is added only in edit
     * mode, which sets update versus create, and "video" falls back to 0 when there is no video
     * id.
     */
    fun onSubmitAction() {
        showLoading("")
        val map = HashMap<String, Any?>()
        map["token"] = token
        map["name"] = name
        map["content"] = content
        map["price"] = price
        if (getId() != 0) {
            map["id"] = getId()
        }
        map["sub_type"] = 2
        map["imgarr"] = mSelectImgIds
        if ( mSelectVideoId.isNotEmpty()) {
            map["video"] = mSelectVideoId
        }else{
            map["video"] = 0
        }

        onRequestAction(
            HttpUrls.RELEASE_GOODS_URL,
            getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    showToast(msg)
                    val jsonObject = JSONObject(response!!)
                    if (jsonObject.optInt("code") == 200) {
                        // Returns result code 9999 to the caller before closing, only when the
                        // server replied with code 200.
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

    //查看商品详情
    fun loadGoodsDetailAction() {
        // Here sub_type and id are sent as strings, while onSubmitAction sends them as numbers.
        val map = HashMap<String, Any>()
        map["token"] = token
        map["sub_type"] = "2"
        map["id"] = getId().toString()
        onRequestAction(HttpUrls.GOODS_DETAIL_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                // The reply must contain a "data" object, or the non-null assertion throws.
                val data = JSONObject(response!!).optJSONObject("data")!!
                val name = data.optString("name")
                val content = data.optString("content")
                val imgarr_url = data.optString("imgarr_url")

                val videoId = data.optString("video")
                val videoUrl = data.optString("video_url")

                findViewById<MediumEditView>(R.id.edit_price).setText(data.optString("price"))

                // "imgarr_url" holds a JSON array string; its bean URLs become the photo layout's
                // data, and the same list is kept in mImgList for the later id lookup.
                mImgList = Gson().fromJson(imgarr_url, object : TypeToken<List<ImgBean?>?>() {}.type)
                findViewById<MediumEditView>(R.id.edit_name).setText(name)

                findViewById<MediumEditView>(R.id.edit_content).setText(content)

                val imgUrlList = ArrayList<String>()
                for (i in 0 until mImgList!!.size) {
                    imgUrlList.add(mImgList!![i].imgurl)
                }
                findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setData(imgUrlList)

                //加载视频
                if (videoId.isEmpty() || videoUrl.isEmpty()) {
                    findViewById<CardView>(R.id.video_layout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.linear_video).visibility = View.VISIBLE
                    setImageSize()
                    setVideoStatus()
                    return
                }
                findViewById<CardView>(R.id.video_layout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.linear_video).visibility = View.GONE

                // Storing the URL as mVideoPath means a URL starting with "http" is not uploaded
                // again on submit, and the stored id is sent instead.
                mSelectVideoId = videoId
                mVideoPath = videoUrl
                VideoPlayerHelper(this@ReleaseGoodsAct, findViewById<VideoPlayer>(R.id.videoView)).onStartVideo(
                    videoUrl
                )
                setImageSize()
                setVideoStatus()
            }

            override fun onRequestError(response: String?) {}
            // Loading is hidden whether the request succeeded or failed.
            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }


    fun deleteGoods() {
        val map: MutableMap<String, Any> = HashMap()
        map["token"] = token
        map["sub_type"] = "2"
        map["id"] = getId().toString()
        // Sends the same token, sub_type "2" and id fields as the detail request, so both use the
        // id from getId.
        onRequestAction(HttpUrls.GOODS_DELETE_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                // Only a 200 reply deleted the goods; another code shows the server's message.
                if (JSONObject(response!!).optInt("code") != 200) {
                    showToast(msg)
                    return
                }
                showToast("删除成功")
                finish()
            }

            override fun onRequestError(response: String?) {}
            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }
}
