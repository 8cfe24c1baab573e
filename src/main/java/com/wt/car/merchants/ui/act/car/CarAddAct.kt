/*
 * Runs a form for adding one vehicle, whose visible fields, checks and sent parameters depend on
 * the integer "type" extra (1, 2 or 3). It has two photo grids: one cover photo and up to nine
 * detail photos, both filled through a shared photo dialog and picker. It also has an optional
 * single video chosen with PictureSelector. Submitting checks the fields for that type, then runs
 * a callback chain: upload the video, then the cover, then each detail image in turn. The chain
 * collects server ids into mSelectVideoId, mCoverId and mSelectImgIds, and finally posts the form
 * to SHOP_CAR_ADD_URL. The shared isCover flag decides which grid the dialog, picker and preview
 * results belong to, so each grid's delegate sets it before it opens anything.
 */
package com.wt.car.merchants.ui.act.car

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.tools.DateUtils
import com.qyc.library.utils.dialog.PhotoDialog
import com.qyc.library.utils.log.HHLog
import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.BaseSDPath
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.bga.BGAPhotoPickerActivity
import com.wt.car.merchants.utils.bga.BGASortableNinePhotoLayout
import com.wt.car.merchants.utils.engine.GlideEngine

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.act_car_add.*

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

class CarAddAct : ProAct(), PhotoDialog.OnClick, View.OnFocusChangeListener {

    /**
     * Checked before the photo dialog is shown. The same array is passed to EasyPermissions under
     * request code 9999, which is the code onPermissionsGranted matches.
     */
    private val permissionsGroups = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Both grids share this request code and RC_PHOTO_PREVIEW, so onActivityResult tells the grids
     * apart only through isCover.
     */
    private val RC_CHOOSE_PHOTO = 1
    private val RC_PHOTO_PREVIEW = 2
    /**
     * True after the last touch on the cover grid (snpl_photos), false after the detail grid
     * (snpl_content_photos). click() reads it to size the picker, and onActivityResult reads it to
     * choose which grid gets the result.
     */
    private var isCover = false

    /**
     * Index of the next detail image to upload. It is reset to 0 when the image step starts and is
     * incremented after each successful upload.
     */
    private var mIndex = 0
    var mVideoPath = ""
    /**
     * Server id returned by the video upload. It is sent as "video" only when it is not empty, and
     * it is cleared together with the path when the video is deleted.
     */
    var mSelectVideoId = ""

    /**
     * Id returned by the cover upload, sent as "icon". It stays empty when the cover grid is
     * empty.
     */
    var mCoverId = ""
    /**
     * Detail image ids built up as "id," pieces and trimmed at the end. For example, ids 5, 8 and
     * 9 end up as "5,8,9".
     */
    var mSelectImgIds = ""

    /**
     * Created lazily on first use and then reused, with this activity as its click handler.
     */
    var mPhotoDialog: PhotoDialog? = null
    /**
     * Rental unit, one of "天", "周" or "月", set by the three duration buttons. It is sent as "unit"
     * only for type 3.
     */
    var durationType = "天"

    override fun getLayoutId(): Int {
        return R.layout.act_car_add
    }

    override fun initView() {
        setTitle("新增车辆")

        initBGASortableNinePhotoLayout()
        initContentImgSortableNinePhotoLayout()

        // Type 1 and type 2 each reveal their own set of label views; any other type leaves them
        // as the layout defines them.
        if (type == 1) {
            label5.visibility = View.VISIBLE
            label2.visibility = View.VISIBLE
            label6.visibility = View.VISIBLE
            label7.visibility = View.VISIBLE
        } else if (type == 2) {
            label1.visibility = View.VISIBLE
            label5.visibility = View.VISIBLE
            label3.visibility = View.VISIBLE
            label4.visibility = View.VISIBLE
        }

        // The video section is hidden by default and shown only for types 1 and 2. Calling
        // setVideoStatus then puts the tile into its empty state, because mVideoPath starts out
        // empty.
        video_layout.visibility = View.GONE

        if (type == 1 || type == 2) {
            video_layout.visibility = View.VISIBLE
            setVideoStatus()
        }
    }

    override fun initListener() {
        // Every spec input and the content box share onFocusChange, which switches the window to
        // adjust-pan mode while the user types.
        text_brand.onFocusChangeListener = this
        text_model.onFocusChangeListener = this
        text_battery_brand.onFocusChangeListener = this
        text_origin.onFocusChangeListener = this
        text_color.onFocusChangeListener = this
        text_caizhi.onFocusChangeListener = this
        text_weight.onFocusChangeListener = this
        text_dianya.onFocusChangeListener = this
        text_changjing.onFocusChangeListener = this
        text_shisu.onFocusChangeListener = this
        text_xuhang.onFocusChangeListener = this
        text_rongliang.onFocusChangeListener = this
        edit_content.onFocusChangeListener = this

        // Each duration button stores its unit and then restyles all three buttons, so exactly the
        // chosen one is highlighted.
        text_day.setOnClickListener {
            durationType = "天"
            onCheckDurationType()
        }

        text_week.setOnClickListener {
            durationType = "周"
            onCheckDurationType()
        }

        text_month.setOnClickListener {
            durationType = "月"
            onCheckDurationType()
        }

        // With no video chosen, a tap opens a single-choice video gallery; once a video is chosen,
        // the same tap plays it instead.
        imgVideoCover.setOnClickListener {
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
                        override fun onResult(result: MutableList<LocalMedia>) {
                            // Nothing was picked, so the current state is kept.
                            if (result.isEmpty()) {
                                return
                            }
                            val media = result[0]
                            // The path is stored before setVideoStatus runs, so the delete icon
                            // and duration label become visible.
                            mVideoPath = media.path
                            setVideoStatus()
                            tv_duration.text = DateUtils.formatDurationTime(media.duration)
                            Glide.with(context).load(
                                if (PictureMimeType.isContent(mVideoPath) && !media.isCut && !media.isCompressed)
                                    Uri.parse(mVideoPath)
                                else mVideoPath
                            )
                                .centerCrop()
                                .placeholder(R.color.hint_color)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(imgVideoCover)
                        }

                        override fun onCancel() {
                        }
                    })
            } else {
                // Opens the already chosen video in PictureSelector's external video player.
                PictureSelector.create(this).externalPictureVideo(mVideoPath)
            }
        }

        // Clears both the path and any uploaded id, so a later submit neither uploads the video
        // again nor sends an old id.
        iv_del.setOnClickListener {
            mVideoPath = ""
            mSelectVideoId = ""
            setVideoStatus()
        }

        // Checks depend on the type. Type 1 needs brand, model, range and capacity; type 2 needs
        // only a cover photo; any other type needs every text field, a cover photo and the
        // content. The first empty value shows a toast and stops the submit. The getters trim
        // their text, so an input of only spaces counts as empty.
        btn_submit.setOnClickListener {
            if (type == 1) {
                if (carBrand.isEmpty()) {
                    showToast("请输入电动车品牌")
                    return@setOnClickListener
                }
                if (carModel.isEmpty()) {
                    showToast("请输入电动车型号")
                    return@setOnClickListener
                }

                if (xuHang.isEmpty()) {
                    showToast("请填写车辆续航里程")
                    return@setOnClickListener
                }

                if (rongLiang.isEmpty()) {
                    showToast("请填写电池容量")
                    return@setOnClickListener
                }
            } else if (type == 2) {
                if (snpl_photos.data.size == 0) {
                    showToast("请上传车辆封面图")
                    return@setOnClickListener
                }
            } else {
                if (carName.isEmpty()) {
                    showToast("请输入车辆名称")
                    return@setOnClickListener
                }
                if (carPrice.isEmpty()) {
                    showToast("请输入车辆租金")
                    return@setOnClickListener
                }
                if (depositPrice.isEmpty()) {
                    showToast("请输入车辆押金")
                    return@setOnClickListener
                }

                if (carBrand.isEmpty()) {
                    showToast("请输入电动车品牌")
                    return@setOnClickListener
                }
                if (carModel.isEmpty()) {
                    showToast("请输入电动车型号")
                    return@setOnClickListener
                }

                if (batteryBrand.isEmpty()) {
                    showToast("请输入电池类型")
                    return@setOnClickListener
                }

                if (carOrigin.isEmpty()) {
                    showToast("请填写车辆产地")
                    return@setOnClickListener
                }

                if (carColor.isEmpty()) {
                    showToast("请填写车辆颜色")
                    return@setOnClickListener
                }

                if (carCaiZhi.isEmpty()) {
                    showToast("请填写车辆材质")
                    return@setOnClickListener
                }

                if (carWeight.isEmpty()) {
                    showToast("请填写车辆载重量")
                    return@setOnClickListener
                }

                if (dianYa.isEmpty()) {
                    showToast("请填写电瓶电压")
                    return@setOnClickListener
                }

                if (changJing.isEmpty()) {
                    showToast("请填写车辆适用场景")
                    return@setOnClickListener
                }

                if (shiSu.isEmpty()) {
                    showToast("请填写车辆时速范围")
                    return@setOnClickListener
                }

                if (xuHang.isEmpty()) {
                    showToast("请填写车辆续航里程")
                    return@setOnClickListener
                }

                if (rongLiang.isEmpty()) {
                    showToast("请填写电池容量")
                    return@setOnClickListener
                }

                if (snpl_photos.data.size == 0) {
                    showToast("请上传车辆封面图")
                    return@setOnClickListener
                }

                if (carContent.isEmpty()) {
                    showToast("请填写车辆详细介绍内容")
                    return@setOnClickListener
                }
            }
            // Only reached when every check for the current type passes; it starts the upload
            // chain.
            onUploadVideoAction()
        }

    }

    /**
     * Type 3 is the rental form, which shows the duration unit and deposit inputs and titles the
     * price as rent. Types 1 and 2 make the duration row INVISIBLE, so it keeps its space, and
     * hide the deposit. Only type 2 shows the used-duration row.
     */
    override fun initData() {
        when (type) {
            1 -> {
                text_price_title.text = "车辆价格"
                text_price.hint = "请填写车辆价格"
                duration_layout.visibility = View.INVISIBLE
                deposit_layout.visibility = View.GONE
                used_duration_layout.visibility = View.GONE
            }
            2 -> {
                text_price_title.text = "车辆价格"
                text_price.hint = "请填写车辆价格"
                duration_layout.visibility = View.INVISIBLE
                deposit_layout.visibility = View.GONE
                used_duration_layout.visibility = View.VISIBLE
            }
            3 -> {
                text_price_title.text = "车辆租金"
                text_price.hint = "请填写车辆租金价格"

                duration_layout.visibility = View.VISIBLE
                deposit_layout.visibility = View.VISIBLE
                used_duration_layout.visibility = View.GONE
            }
        }
    }

    /**
     * The cover grid holds at most one photo and cannot be reordered. Every delegate callback sets
     * isCover to true first, so the dialog, picker and preview results that follow are sent to
     * this grid.
     */
    private fun initBGASortableNinePhotoLayout() {
        snpl_photos.setMaxItemCount(1)
        snpl_photos.isEditable = true
        snpl_photos.setPlusEnable(true)
        snpl_photos.setSortable(false)
        snpl_photos.setDelegate(object : BGASortableNinePhotoLayout.Delegate {
            override fun onClickAddNinePhotoItem(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                view: View,
                position: Int,
                models: ArrayList<String>
            ) {
                isCover = true
                // With all permissions granted, the dialog opens at once. Otherwise a request is
                // made under code 9999, and onPermissionsGranted opens the dialog once access is
                // granted.
                if (hasPermissions(*permissionsGroups)) {
                    showPhotoDialog()
                } else {
                    EasyPermissions.requestPermissions(
                        this@CarAddAct,
                        "请求相机和访问相册权限",
                        9999,
                        *permissionsGroups
                    )
                }
            }

            override fun onClickNinePhotoItem(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                view: View,
                position: Int,
                model: String,
                models: ArrayList<String>
            ) {
                isCover = true
                // Previews the grid's current list, with the grid's own maximum as the choose
                // limit. The selection that comes back under RC_PHOTO_PREVIEW replaces the grid's
                // data.
                val intent = BGAPhotoPickerPreviewActivity.IntentBuilder(context).previewPhotos(models) // 当前预览的图片路径集合
                    .selectedPhotos(models) // 当前已选中的图片路径集合
                    .maxChooseCount(snpl_photos.maxItemCount) // 图片选择张数的最大值
                    .currentPosition(position) // 当前预览图片的索引
                    .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                    .build()
                startActivityForResult(intent, RC_PHOTO_PREVIEW)
            }

            override fun onClickDeleteNinePhotoItem(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                view: View,
                position: Int,
                model: String,
                models: ArrayList<String>
            ) {
                isCover = true
                // Removing a photo only changes the local list; nothing reaches the server before
                // submit.
                snpl_photos.removeItem(position)
            }

            override fun onNinePhotoItemExchanged(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                fromPosition: Int,
                toPosition: Int,
                models: ArrayList<String>
            ) {

            }
        })
    }

    /**
     * Set up the same way as the cover grid, but holds up to nine photos. Every callback sets
     * isCover to false, so dialog and picker results go to the detail grid.
     */
    private fun initContentImgSortableNinePhotoLayout() {
        snpl_content_photos.setMaxItemCount(9)
        snpl_content_photos.isEditable = true
        snpl_content_photos.setPlusEnable(true)
        snpl_content_photos.setSortable(false)
        snpl_content_photos.setDelegate(object : BGASortableNinePhotoLayout.Delegate {
            override fun onClickAddNinePhotoItem(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                view: View,
                position: Int,
                models: ArrayList<String>
            ) {
                isCover = false
                if (hasPermissions(*permissionsGroups)) {
                    showPhotoDialog()
                } else {
                    EasyPermissions.requestPermissions(
                        this@CarAddAct,
                        "请求相机和访问相册权限",
                        9999,
                        *permissionsGroups
                    )
                }
            }

            override fun onClickNinePhotoItem(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                view: View,
                position: Int,
                model: String,
                models: ArrayList<String>
            ) {
                isCover = false
                val intent = BGAPhotoPickerPreviewActivity.IntentBuilder(context).previewPhotos(models) // 当前预览的图片路径集合
                    .selectedPhotos(models) // 当前已选中的图片路径集合
                    .maxChooseCount(snpl_content_photos.maxItemCount) // 图片选择张数的最大值
                    .currentPosition(position) // 当前预览图片的索引
                    .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                    .build()
                startActivityForResult(intent, RC_PHOTO_PREVIEW)
            }

            override fun onClickDeleteNinePhotoItem(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                view: View,
                position: Int,
                model: String,
                models: ArrayList<String>
            ) {
                isCover = false
                snpl_content_photos.removeItem(position)
            }

            override fun onNinePhotoItemExchanged(
                sortableNinePhotoLayout: BGASortableNinePhotoLayout,
                fromPosition: Int,
                toPosition: Int,
                models: ArrayList<String>
            ) {

            }
        })
    }

    /**
     * Read from the launching intent's extras each time it is accessed, so those extras must
     * exist. A missing key gives 0, which matches no branch in initData and falls into the
     * full-check else branch on submit.
     */
    val type: Int
        get() = intent.extras!!.getInt("type", 0)

    /**
     * Each of these getters reads its input's trimmed text at call time, so the checks and the
     * submitted map see the same current values.
     */
    val carName: String
        get() {
            return text_name.text.toString().trim()
        }

    val carPrice: String
        get() {
            return text_price.text.toString().trim()
        }

    val depositPrice: String
        get() {
            return text_deposit.text.toString().trim()
        }

    val useDuration: String
        get() {
            return text_use_duration.text.toString().trim()
        }

    val useMileage: String
        get() {
            return text_use_mileage.text.toString().trim()
        }

    val carBrand: String
        get() {
            return text_brand.text.toString().trim()
        }

    val carModel: String
        get() {
            return text_model.text.toString().trim()
        }

    val batteryBrand: String
        get() {
            return text_battery_brand.text.toString().trim()
        }

    val carOrigin: String
        get() {
            return text_origin.text.toString().trim()
        }

    val carColor: String
        get() {
            return text_color.text.toString().trim()
        }

    val carCaiZhi: String
        get() {
            return text_caizhi.text.toString().trim()
        }

    val carWeight: String
        get() {
            return text_weight.text.toString().trim()
        }

    val dianYa: String
        get() {
            return text_dianya.text.toString().trim()
        }

    val changJing: String
        get() {
            return text_changjing.text.toString().trim()
        }

    val shiSu: String
        get() {
            return text_shisu.text.toString().trim()
        }

    val xuHang: String
        get() {
            return text_xuhang.text.toString().trim()
        }

    val rongLiang: String
        get() {
            return text_rongliang.text.toString().trim()
        }

    val carContent: String
        get() {
            return edit_content.text.toString().trim()
        }

    /**
     * An empty path restores the upload placeholder, hides the duration label and makes the delete
     * icon INVISIBLE, which keeps its space. A non-empty path only shows the two views; the
     * thumbnail itself is loaded by the picker callback.
     */
    fun setVideoStatus() {
        if (mVideoPath.isEmpty()) {
            iv_del.visibility = View.INVISIBLE
            imgVideoCover.setImageResource(R.mipmap.pic_upload_video)
            tv_duration.visibility = View.GONE
        } else {
            iv_del.visibility = View.VISIBLE
            tv_duration.visibility = View.VISIBLE
        }
    }

    /**
     * First resets all three buttons to the plain style, then highlights the one that matches
     * durationType. A value outside the three units leaves them all plain.
     */
    fun onCheckDurationType() {
        text_day.setTextColor(Color.parseColor("#4c4c50"))
        text_day.setBackgroundResource(R.drawable.base_radius_fill_f6f7fb_3)

        text_week.setTextColor(Color.parseColor("#4c4c50"))
        text_week.setBackgroundResource(R.drawable.base_radius_fill_f6f7fb_3)

        text_month.setTextColor(Color.parseColor("#4c4c50"))
        text_month.setBackgroundResource(R.drawable.base_radius_fill_f6f7fb_3)

        when (durationType) {
            "天" -> {
                text_day.setTextColor(Color.parseColor("#FFFFFF"))
                text_day.setBackgroundResource(R.drawable.base_radius_fill_2e2e2e_3)
            }
            "周" -> {
                text_week.setTextColor(Color.parseColor("#FFFFFF"))
                text_week.setBackgroundResource(R.drawable.base_radius_fill_2e2e2e_3)
            }
            "月" -> {
                text_month.setTextColor(Color.parseColor("#FFFFFF"))
                text_month.setBackgroundResource(R.drawable.base_radius_fill_2e2e2e_3)
            }
        }
    }

    /**
     * Only request code 9999 opens the dialog. Both grids use that code, and isCover was already
     * set by the grid whose add button started the request.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        if (requestCode == 9999) {
            showPhotoDialog()
        }
    }

    fun showPhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(context, this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * maxNum is the number of free slots left in the target grid. For example, a detail grid with
     * 4 photos gives 9 − 4 = 5, and an empty cover grid gives 1 − 0 = 1.
     */
    override fun click(view: View?) {
        val maxCount: Int
        val itemCount: Int
        if (isCover) {
            maxCount = snpl_photos.maxItemCount
            itemCount = snpl_photos.itemCount
        } else {
            maxCount = snpl_content_photos.maxItemCount
            itemCount = snpl_content_photos.itemCount
        }
        val maxNum = maxCount - itemCount

        // Both options open the same picker with the same save directory and limit; the camera
        // option adds takePhotoAction(true) so the picker starts from the camera.
        if (view!!.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(context).cameraFileDir(takePhotoDir) // 拍照后照片的存放目录
                    .maxChooseCount(maxNum) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .takePhotoAction(true).build(), RC_CHOOSE_PHOTO
            )
        } else if (view.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir) // 拍照后照片的存放目录
                    .maxChooseCount(maxNum) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .build(), RC_CHOOSE_PHOTO
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A successful picker result is appended to the target grid with addMoreData. A preview
        // result replaces the target grid's whole list with the preview's selection.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            if (isCover) {
                snpl_photos.addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data))
            } else {
                snpl_content_photos.addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data))
            }
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            if (isCover) {
                snpl_photos.data = BGAPhotoPickerPreviewActivity.getSelectedPhotos(data)
            } else {
                snpl_content_photos.data = BGAPhotoPickerPreviewActivity.getSelectedPhotos(data)
            }
        }
    }

    /**
     * Queries the DATA column of a content-scheme Uri and returns the first row's value. It
     * returns null for any other scheme, when the query gives no cursor, or when the cursor is
     * empty; the cursor is closed whenever one was returned.
     */
    fun getFilePathByUri_BELOWAPI11(uri: Uri, context: Context): String? {
        var path: String? = null
        // 以 content:// 开头的，比如 content://media/extenral/images/media/17766
        // 里面包含了文件的真实路径的信息
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            val cursor = context.contentResolver.query(
                uri,
                arrayOf(MediaStore.Images.ImageColumns.DATA),
                null,
                null,
                null
            )
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)
                    if (columnIndex > -1) {
                        path = cursor.getString(columnIndex)
                    }
                }
                cursor.close()
            }
            return path
        }
        return null
    }

    /**
     * Start of the submit chain: video, then cover, then detail images, then onSubmitAction. Each
     * step starts the next only when its response has code 200, so a later step never runs on a
     * failed upload. The cover and detail ids of an earlier, failed submit are cleared first, so
     * each submit sends only the ids it uploads.
     */
    fun onUploadVideoAction() {
        mCoverId = ""
        mSelectImgIds = ""
        if (mVideoPath.isEmpty()) {
            onUploadCoverAction()
            return
        }

        if (mVideoPath.contains("content://")) {
            val uri = Uri.parse(mVideoPath)
            mVideoPath = getFilePathByUri_BELOWAPI11(uri, context)!!
        }

        HHLog.w("上传视频：$mVideoPath")

        // The loading view stays up across the whole chain, because none of the chain's callbacks
        // hide it; only onSubmitAction's callbacks call hideLoading.
        showLoading("", canCancel = false, clear = true)
        onRequestUploadFileAction(mVideoPath, "file", object : IRequestCallback {
            override fun onRequestError(response: String?) {
            }

            override fun onRequestFinish() {
            }

            override fun onRequestSuccess(msg: String?, response: String?) {
                val result = JSONObject(response!!)
                val code = result.getInt("code")
                if (code == 200) {
                    val dataObj = result.getJSONObject("data")
                    // Stores the video id before moving on to the cover step.
                    mSelectVideoId = dataObj.getString("id")
                    onUploadCoverAction()
                }
            }
        })
    }

    private fun onUploadCoverAction() {
        // With no cover photo, the chain skips straight to the detail images, starting from index
        // 0, and mCoverId stays empty.
        if (snpl_photos.data.size == 0) {
            mIndex = 0
            onUpdateImagesAction(0)
            return
        }

        // Only the first entry is uploaded; the grid's limit of one keeps it to a single photo.
        val imgPath = snpl_photos.data[0]

        HHLog.w("上传图片：>>>$imgPath")

        showLoading("", canCancel = false, clear = true)
        onRequestUploadIMGAction(imgPath, "file", object : IRequestCallback {
            override fun onRequestError(response: String?) {
            }

            override fun onRequestFinish() {
            }

            override fun onRequestSuccess(msg: String?, response: String?) {
                val result = JSONObject(response!!)
                val code = result.getInt("code")
                if (code == 200) {
                    val dataObj = result.getJSONObject("data")
                    // optString gives an empty string when the response has no id. In contrast,
                    // the detail step's getString throws when the id is missing.
                    mCoverId = dataObj.optString("id")
                    mIndex = 0
                    onUpdateImagesAction(mIndex)
                }
            }
        })
    }

    /**
     * Loops through callbacks instead of a for loop: each successful upload adds "id," and calls
     * this method again with the next index, until the index reaches the list size.
     */
    fun onUpdateImagesAction(index: Int) {
        // With no detail images, the form is submitted directly and imgarr is sent empty.
        if (snpl_content_photos.data.size == 0) {
            onSubmitAction()
            return
        }

        if (index >= snpl_content_photos.data.size) {
            // 去掉末尾多余的逗号
            if (mSelectImgIds.isNotEmpty()) {
                // Drops the last comma. For example, "5,8,9," becomes "5,8,9"; an empty string is
                // left as it is.
                mSelectImgIds = mSelectImgIds.substring(0, mSelectImgIds.length - 1)
            }
            HHLog.w("传完了：$mSelectImgIds")
            onSubmitAction()
            return
        }

        val imgPath = snpl_content_photos.data[index]

        HHLog.w("上传图片：$index>>>$imgPath")

        showLoading("", canCancel = false, clear = true)
        onRequestUploadIMGAction(imgPath, "file", object : IRequestCallback {
            override fun onRequestError(response: String?) {
            }

            override fun onRequestFinish() {
            }

            override fun onRequestSuccess(msg: String?, response: String?) {
                val result = JSONObject(response!!)
                val code = result.getInt("code")
                if (code == 200) {
                    val dataObj = result.getJSONObject("data")
                    mSelectImgIds += dataObj.getString("id") + ","
                    mIndex++
                    onUpdateImagesAction(mIndex)
                }
            }
        })
    }

    fun onSubmitAction() {
        showLoading("")
        // Name, price, icon, content, imgarr and specs are always sent, even when empty. Type 3
        // adds unit and cash, and type 2 adds use_year and distance.
        val map: MutableMap<String, Any> = HashMap()
        map["token"] = token
        map["type"] = type.toString()
        map["name"] = carName
        map["price"] = carPrice
        if (type == 3) {
            map["unit"] = durationType
            map["cash"] = depositPrice
        }
        if (type == 2) {
            map["use_year"] = useDuration
            map["distance"] = useMileage
        }
        map["icon"] = mCoverId
        map["content"] = carContent
        map["imgarr"] = mSelectImgIds
        // The nested JSONObject from getSpec is placed in the map; getRequestBody then turns the
        // whole map into the request body.
        map["specs_android"] = getSpec()

        if (mSelectVideoId.isNotEmpty()) {
            map["video"] = mSelectVideoId
        }

        onRequestAction(HttpUrls.SHOP_CAR_ADD_URL,
            getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestError(response: String?) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

                // The server message is shown whatever the code is. Only code 200 sets result 9999
                // and closes the screen; any other code leaves the form open for another try.
                override fun onRequestSuccess(msg: String?, response: String?) {
                    hideLoading()
                    showToast(msg)
                    val respMap = JSONObject(response!!)
                    val code = respMap.optInt("code")
                    if (code == 200) {
                        setResult(9999)
                        finish()
                    }
                }
            })
    }

    /**
     * Puts the twelve spec inputs under keys tag1 to tag12 in a fixed order. For types 1 and 2,
     * inputs that were not checked can be sent as empty strings.
     */
    fun getSpec(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("tag1", carBrand)
        jsonObject.put("tag2", carModel)
        jsonObject.put("tag3", batteryBrand)
        jsonObject.put("tag4", carOrigin)
        jsonObject.put("tag5", carColor)
        jsonObject.put("tag6", carCaiZhi)
        jsonObject.put("tag7", carWeight)
        jsonObject.put("tag8", dianYa)
        jsonObject.put("tag9", changJing)
        jsonObject.put("tag10", shiSu)
        jsonObject.put("tag11", xuHang)
        jsonObject.put("tag12", rongLiang)
        return jsonObject
    }

    /**
     * Only gaining focus changes the mode; losing focus leaves adjust-pan in place for the rest of
     * the screen's life.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
    }

}
