/*
 * Runs the screen for creating or editing one news item with a title, body text, up to nine photos
 * and at most one video, and sends it to the server. When an id arrives in the intent extras, the
 * saved item is fetched and loaded into the fields, the photo grid, mImgList and the video fields.
 * Pressing submit checks the text, then uploads a local video if one is chosen. Next it walks the
 * photo grid one index at a time, uploading local files and mapping server URLs back to their ids
 * through mImgList. Finally it posts everything to NEWS_ADD_URL. The upload steps pass control
 * through request callbacks and share mVideoPath, mSelectVideoId, mSelectImgIds and mIndex, so
 * each step begins only after the previous one succeeds.
 */
package com.wt.car.merchants.ui.act.news

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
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
import com.wt.car.merchants.bean.NewsInfo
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
 * The activity acts as the photo grid's delegate for adding, deleting and previewing photos, and
 * as the PhotoDialog click handler for choosing between the camera and the album.
 */
class NewsEditAct : ProAct(), BGASortableNinePhotoLayout.Delegate, PhotoDialog.OnClick {
    /**
     * Created on the first showPhotoDialog call and reused after that.
     */
    var mPhotoDialog: PhotoDialog? = null
    /**
     * All three permissions must be held before the camera or album dialog opens.
     */
    private val permissionsGroups = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Request codes that let onActivityResult tell a new picker selection apart from a returning
     * preview.
     */
    private val RC_CHOOSE_PHOTO = 1
    private val RC_PHOTO_PREVIEW = 2
    /**
     * Images of the loaded item as returned by the server; at submit it turns a remote URL in the
     * grid back into its image id; null until setNewsDetails runs.
     */
    var mImgList: ArrayList<ImgBean>? = null
    var mVideoPath: String = ""
    /**
     * Server id of the video; it is sent as "video" only when not empty.
     */
    var mSelectVideoId: String = ""
    /**
     * Comma-separated image ids built during submit, for example "12,15,"; the trailing comma is
     * cut off before sending.
     */
    var mSelectImgIds: String = ""
    /**
     * Grid position of the image currently being handled by the upload chain.
     */
    private var mIndex: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.act_news_edit
    }

    override fun initView() {
        setTitle("土特产信息编辑")
        initBGASortableNinePhotoLayout()
        setVideoStatus()
    }

    override fun initListener() {
        // With no video chosen, a tap opens a single-video picker; otherwise it plays the current
        // video.
        findViewById<BGAImageView>(R.id.imgVideoCover)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mVideoPath.isEmpty()) {
                    PictureSelector.create(this@NewsEditAct)
                            .openGallery(PictureMimeType.ofVideo())
                            .imageEngine(GlideEngine.createGlideEngine())
                            .synOrAsy(true)
                            .isCompress(true)// 是否压缩
                            .selectionMode(PictureConfig.SINGLE)
                            .imageSpanCount(3)
                            .isZoomAnim(true)// 图片列表点击 缩放效果
                            .maxSelectNum(1)// 最大图片选择数量
                            .isAndroidQTransform(false)
                            .synOrAsy(false)// 同步true或异步false 压缩
                            .forResult(object : OnResultCallbackListener<LocalMedia> {
                                override fun onCancel() {

                                }

                                // An empty result leaves everything unchanged; otherwise the first
                                // item's path becomes the video and the cover and duration are
                                // shown.
                                override fun onResult(result: MutableList<LocalMedia>) {
                                    if (result.size == 0) {
                                        return;
                                    }
                                    val localMedia = result[0]
                                    mVideoPath = localMedia.path
                                    setVideoStatus()
                                    findViewById<MediumTextView>(R.id.tv_duration)?.text = DateUtils.formatDurationTime(localMedia.duration)
                                    // A content URI that was neither cut nor compressed is loaded
                                    // as a Uri; anything else is loaded from the path string.
                                    Glide.with(getContext())
                                            .load(if (PictureMimeType.isContent(mVideoPath) && !localMedia.isCut && !localMedia.isCompressed) {
                                                Uri.parse(mVideoPath)
                                            } else mVideoPath)
                                            .centerCrop()
                                            .placeholder(R.color.hint_color)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(findViewById<BGAImageView>(R.id.imgVideoCover))
                                }

                            })
                } else {
                    PictureSelector.create(this@NewsEditAct).externalPictureVideo(mVideoPath)
                }
            }
        })


        // Both path and server id are cleared so the next submit sends no "video" field.
        findViewById<ImageView>(R.id.iv_del)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mVideoPath = ""
                mSelectVideoId = ""
                setVideoStatus()
            }
        })

        // Title and content must be non-empty after trimming before the upload chain starts at the
        // video step.
        findViewById<RegularTextView>(R.id.btn_submit)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (getEditTitle().isEmpty()) {
                    showToast("请填写信息标题内容")
                    return;
                }
                if (getEditContent().isEmpty()) {
                    showToast("请填写信息详细文字内容")
                    return;
                }
                onUploadVideoAction()
            }
        })
    }

    override fun initData() {
        // An id of 0 means a new item, so there is nothing to load and submit will omit "id".
        if (getNewsId() == 0) {
            return
        }
        loadNewsDetailsAction()
    }

    /**
     * Limits the grid to nine photos and lets the user add, remove and reorder them, with
     * callbacks coming back to this activity.
     */
    private fun initBGASortableNinePhotoLayout() {
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.setMaxItemCount(9)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.setEditable(true)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.setPlusEnable(true)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.setSortable(true)
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.setDelegate(this)
    }


    /**
     * Returns 0 when the intent has no extras or no "newsId" entry.
     */
    fun getNewsId(): Int {
        if (intent.extras == null) {
            return 0;
        }
        return intent.extras!!.getInt("newsId", 0)
    }

    fun getEditTitle(): String {
        return findViewById<RegularEditView>(R.id.edit_title).text.toString().trim()
    }

    fun getEditContent(): String {
        return findViewById<RegularEditView>(R.id.edit_content).text.toString().trim()
    }

    /**
     * An empty path shows the upload placeholder and hides delete and duration; a non-empty path
     * only reveals them, since the cover image is set by the caller.
     */
    fun setVideoStatus() {
        if (mVideoPath.isEmpty()) {
            findViewById<ImageView>(R.id.iv_del).visibility = View.INVISIBLE
            findViewById<BGAImageView>(R.id.imgVideoCover)?.setImageResource(R.mipmap.pic_upload_video)
            findViewById<MediumTextView>(R.id.tv_duration).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.iv_del).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.tv_duration).visibility = View.VISIBLE
        }
    }

    /**
     * mImgList is refilled from the server so submit can map grid URLs to ids; the grid is set
     * only when imgarr has entries, otherwise it keeps its current list.
     */
    fun setNewsDetails(details: NewsInfo) {
        if (mImgList == null) {
            mImgList = ArrayList()
        }
        mImgList!!.clear()
        findViewById<RegularEditView>(R.id.edit_title).setText(details.title)
        findViewById<RegularEditView>(R.id.edit_content).setText(details.content)

        if (details.imgarr.size > 0) {
            mImgList!!.addAll(details.imgarr)
            var imgUrlList = ArrayList<String>()
            mImgList!!.forEach {
                imgUrlList.add(it.imgurl)
            }
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.setData(imgUrlList)
        }

        // A server URL stored here starts with "http", so submit skips re-uploading it.
        if (details.video_url != null) {
            mVideoPath = details.video_url
            Glide.with(getContext())
                    .load(mVideoPath)
                    .centerCrop()
                    .placeholder(R.color.hint_color)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(findViewById<BGAImageView>(R.id.imgVideoCover))
        }
        // Keeping the saved video id means an unchanged video is sent again with the edit.
        if (details.video != null) {
            mSelectVideoId = details.video
        }
        setVideoStatus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Picker results are appended to the grid; a preview result replaces the grid's list with
        // the photos still selected there.
        if (resultCode == RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data))
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.data = BGAPhotoPickerPreviewActivity.getSelectedPhotos(data);
        }
    }

    /**
     * With all permissions granted the source dialog opens; otherwise they are requested under
     * code 9999.
     */
    override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: ArrayList<String>?) {
        //判断权限
        permissionsGroups.let {
            if (hasPermissions(*it)) {
                showPhotoDialog()
            } else {
                EasyPermissions.requestPermissions(this, "请求相机和访问相册权限", 9999, *permissionsGroups)
            }
        }
    }

    /**
     * 请求照片，相册权限成功回调方法
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        // Code 9999 matches the request made when the add button was tapped, so the dialog opens
        // once access is granted.
        if (requestCode == 9999) {
            showPhotoDialog()
        }
    }

    fun showPhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * Only the grid changes; mImgList keeps the entry, but a removed URL is no longer in the grid
     * and so its id is not sent.
     */
    override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
        findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.removeItem(position)
    }

    /**
     * Opens a preview of all current photos, all selected, at the tapped position; the result
     * returns under RC_PHOTO_PREVIEW.
     */
    override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
        startActivityForResult(BGAPhotoPickerPreviewActivity.IntentBuilder(this).previewPhotos(models).selectedPhotos(models)
                .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount())
                .currentPosition(position).isFromTakePhoto(false).build(), RC_PHOTO_PREVIEW);
    }

    override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: ArrayList<String>?) {

    }

    /**
     * Both choices cap the pick count at the free slots, e.g. 9 max minus 4 shown lets 5 more be
     * picked; only the camera choice adds takePhotoAction.
     */
    override fun click(v: View?) {
        if (v!!.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH);
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount() - findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getItemCount())
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .takePhotoAction(true)
                    .build(), RC_CHOOSE_PHOTO);
        } else if (v.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH);
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getMaxItemCount() - findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getItemCount())
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build(), RC_CHOOSE_PHOTO);
        }
    }


    /**
     * 获取文件路径
     */
    fun getFilePathByUri_BELOWAPI11(uri: Uri, context: Context): String? {
        // Reads the DATA column of the first row; returns null for a non-content scheme, a missing
        // cursor, or an empty result.
        var path: String? = null
        if ("content" == uri.scheme) {
            // 以 content:// 开头的，比如 content://media/extenral/images/media/17766
            var cursor = context.getContentResolver().query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    if (columnIndex > -1) {
                        path = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
        }
        return path;
    }


    /**
     * Starts the submit chain: an empty or "http" video path skips the upload and goes straight to
     * the images at index 0.
     */
    fun onUploadVideoAction() {
        // Each submit builds the image ids afresh.
        mSelectImgIds = ""
        if (mVideoPath.isEmpty()) {
            mIndex = 0
            onUpdateImagesAction(mIndex)
            return
        }
        if (mVideoPath.startsWith("http")) {
            mIndex = 0
            onUpdateImagesAction(mIndex)
            return
        }
        if (mVideoPath.contains("content://")) {
            val uri = Uri.parse(mVideoPath)
            // A provider that gives no file path leaves no file to upload: the user is told.
            val path = getFilePathByUri_BELOWAPI11(uri, getContext())
            if (path == null) {
                showToast("文件地址有误")
                return
            }
            mVideoPath = path
        }
        HHLog.w("上传视频：" + mVideoPath)
        showLoading("", false, true);
        // Only code 200 stores the new video id and moves on to the images; any other code ends
        // the chain without submitting.
        onRequestUploadFileAction(mVideoPath, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val res_jsonObject = JSONObject(response);
                val code = res_jsonObject.getInt("code")
                if (code == 200) {
                    val data_jsonObject = res_jsonObject.getJSONObject("data")
                    mSelectVideoId = data_jsonObject.getString("id")
                    mIndex = 0
                    onUpdateImagesAction(mIndex)
                }
            }

            override fun onRequestError(response: String?) {

            }

            override fun onRequestFinish() {

            }
        });
    }

    /**
     * Handles one grid position per call and calls itself for the next one; past the last position
     * it trims the trailing comma, e.g. "12,15," becomes "12,15", and submits.
     */
    fun onUpdateImagesAction(index: Int) {
        if (index >= findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data.size) {
            if (mSelectImgIds.length != 0) {
                mSelectImgIds = mSelectImgIds.substring(0, mSelectImgIds.length - 1)
            }
            HHLog.w("传完了：" + mSelectImgIds)
            onSubmitAction()
            return
        }

        val imgPath = findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data[index]
        // For a server URL the id is looked up in mImgList; with no match, -1 is appended instead.
        if (imgPath.startsWith("http")) {//网络地址
            var imgId = -1
            for (img in mImgList!!) {
                if (img.imgurl == imgPath) {
                    imgId = img.img_id
                    break
                }
            }
            mSelectImgIds += imgId.toString() + ","
            // mIndex and the index argument move together, so each call handles the next grid
            // position.
            mIndex++
            onUpdateImagesAction(mIndex)
        } else {//上传本地
            HHLog.w("上传图片：" + index + ">>>" + imgPath)
            showLoading("", false, true);
            // Only code 200 appends the uploaded image's id and continues; any other code ends the
            // chain without submitting.
            onRequestUploadIMGAction(imgPath, "file", object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    val res_jsonObject = JSONObject(response);
                    val code = res_jsonObject.getInt("code")
                    if (code == 200) {
                        val data_jsonObject = res_jsonObject.getJSONObject("data")
                        mSelectImgIds += data_jsonObject.getString("id") + ","
                        mIndex++
                        onUpdateImagesAction(mIndex)
                    }
                    return
                }

                override fun onRequestError(response: String?) {

                }

                override fun onRequestFinish() {

                }
            });
        }


    }

    /**
     * Sends the trimmed title and content, the image id string (empty when there are no photos),
     * the item id only when editing, and the video id only when set.
     */
    fun onSubmitAction() {
        showLoading("");
        val params = HashMap<String, Any>();
        params["token"] = getToken()
        params["title"] = getEditTitle()
        params["content"] = getEditContent()
        params["imgarr"] = mSelectImgIds
        if (getNewsId() != 0) {
            params["id"] = getNewsId()
        }
        if (mSelectVideoId.isNotEmpty()) {
            params["video"] = mSelectVideoId
        }


        onRequestAction(HttpUrls.NEWS_ADD_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                showToast(msg)
                val res_jsonObject = JSONObject(response);

                val code = res_jsonObject.optInt("code")
                // On code 200, result code 9999 is returned to the caller and the screen closes;
                // other codes only show the server message.
                if (code == 200) {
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

    /**
     * Fetches the item named by the intent id and parses the "data" field into NewsInfo with Gson
     * before filling the form.
     */
    fun loadNewsDetailsAction() {
        showLoading("");
        val params = HashMap<String, Any>();
        params["token"] = getToken()
        params["id"] = getNewsId().toString()

        onRequestAction(HttpUrls.NEWS_DETAILS_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val res_jsonObject = JSONObject(response);
                val data_jsonObject = res_jsonObject.optString("data")
                val details = Gson().fromJson(data_jsonObject, NewsInfo::class.java)
                setNewsDetails(details)
            }

            override fun onRequestError(response: String?) {

            }

            override fun onRequestFinish() {

            }
        })
    }
}
