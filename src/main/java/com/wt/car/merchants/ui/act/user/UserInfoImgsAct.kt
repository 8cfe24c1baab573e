/*
 * Shows the user's gallery images in a vertical list and lets the user preview them, delete one,
 * or add one from the camera or the album, keeping the server's list in step. On load, the
 * user-info request fills the adapter with the parsed images. An added image is first uploaded,
 * then put at the top of the adapter. A deleted image is removed from the adapter first. After
 * either change, onEditUserInfoAction sends the adapter's current ids as the new gallery. The
 * adapter's data is the shared state, so every local change must happen before the save call that
 * reads it.
 */
package com.wt.car.merchants.ui.act.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARVVerticalScrollHelper
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.utils.dialog.PhotoDialog
import com.qyc.library.utils.image.ImageUtil
import com.qyc.library.utils.log.HHLog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.ImgBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.BaseSDPath
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.bga.BGAPhotoPickerActivity
import com.wt.car.merchants.utils.recyclerview.LinearSpacingItemDecoration
import com.wt.car.merchants.utils.dialog.ScanDialog

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity

import java.io.File

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

class UserInfoImgsAct : ProAct(), PhotoDialog.OnClick {

    /**
     * The same array is checked and then requested, so a grant for request 9999 covers everything
     * the photo dialog needs.
     */
    private val permissionsGroups = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    )

    override fun getLayoutId(): Int {
        return R.layout.act_user_info_imgs
    }

    /**
     * initRecyclerView creates mImgAdapter, and it must run before any load result reaches
     * setUserImgList, which dereferences the adapter with !!.
     */
    override fun initView() {
        setTitle("图集")
        setRightTextView("上传")
        setRightTextColor(Color.parseColor("#D92929"))
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {
            // Request code 9999 is matched in onPermissionsGranted, so the dialog opens by itself
            // once the user grants access.
            if (hasPermissions(*permissionsGroups)) {
                showPhotoDialog()
            } else {
                EasyPermissions.requestPermissions(this, "请求相机和访问相册权限", 9999, *permissionsGroups)
            }
        }
    }

    override fun initData() {
        // Only the first load shows the loading indicator; pull-to-refresh calls the same request
        // without it.
        showLoading("")
        loadUserInfoAction()
    }


    fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadUserInfoAction()
        }
    }


    /**
     * Used after a successful upload to scroll back to row 0, where the new image is inserted.
     */
    var mRecyclerViewScrollHelper: BGARVVerticalScrollHelper? = null
    fun initRecyclerView() {
        mRecyclerViewScrollHelper = BGARVVerticalScrollHelper.newInstance(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(LinearSpacingItemDecoration(16, 16, 15, 15))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mImgAdapter = ImgAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mImgAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mImgAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                when (childView!!.id) {
                    R.id.itemLayout -> {
                        // URLs are collected in adapter order, so the tapped position points to
                        // the same image inside the preview.
                        val stringList = arrayListOf<String>()
                        mImgAdapter!!.data.forEach {
                            stringList.add(it.imgurl)
                        }
                        // The same list is passed as both the preview set and the selected set,
                        // and paging starts at the tapped row.
                        val photoPickerPreviewIntent = BGAPhotoPickerPreviewActivity.IntentBuilder(this@UserInfoImgsAct)
                                .previewPhotos(stringList) // 当前预览的图片路径集合
                                .selectedPhotos(stringList) // 当前已选中的图片路径集合
                                .currentPosition(position) // 当前预览图片的索引
                                .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                                .build()
                        startActivityForResult(photoPickerPreviewIntent, RC_PHOTO_PREVIEW)
                    }
                    R.id.img_del -> {
                        // Only the confirm button acts. The row is removed locally first, so the
                        // edit request sends the shortened id list.
                        val dialog = ScanDialog(context, object : ScanDialog.OnClick {
                            override fun click(v: View) {
                                if (v.id == R.id.tv_confirm) {
                                    mImgAdapter!!.removeItem(position)
                                    onEditUserInfoAction()
                                }
                            }
                        })
                        dialog.show()
                        dialog.setTipsTitle("删除图片")
                        dialog.setTips("确定要删除该图片吗？")
                        dialog.setCancelText("暂不删除")
                        dialog.setConfirmText("立即删除")
                    }
                }
            }
        })
    }


    var mPhotoDialog: PhotoDialog? = null
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        // Only the gallery's own request code reopens the photo dialog; other grants just pass
        // through to the superclass.
        if (requestCode == 9999) {
            showPhotoDialog()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsDenied(requestCode, perms)
        showToast("请同意相机权限")
    }

    /**
     * The dialog is built once and reused; this activity is its listener, so the camera and album
     * choices arrive in click.
     */
    fun showPhotoDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(context, this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * RC_CHOOSE_PHOTO marks picker results handled in onActivityResult, and RC_PHOTO_PREVIEW marks
     * the preview launch.
     */
    private val RC_CHOOSE_PHOTO = 1
    val RC_PHOTO_PREVIEW = 2
    override fun click(v: View?) {
        // Both branches limit the choice to one image with no preselection. Only the camera branch
        // turns on takePhotoAction, and both use BASE_ALBUM_IMG_PATH as the camera file directory.
        if (v!!.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()
            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val intent = BGAPhotoPickerActivity.IntentBuilder(context)
                    .cameraFileDir(file)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .takePhotoAction(true)
                    .build()
            startActivityForResult(intent, RC_CHOOSE_PHOTO)
        } else if (v.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()
            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val intent = BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(file)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build()
            startActivityForResult(intent, RC_CHOOSE_PHOTO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or unrelated results are ignored. Because at most one photo can be chosen,
        // only the first path is uploaded, and an empty list does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            val imgList = BGAPhotoPickerActivity.getSelectedPhotos(data)
            if (imgList.size > 0) {
                onUpdateImagesAction(imgList[0])
            }
        }
    }


    var mImgAdapter: ImgAdapter? = null
    fun setUserImgList(imgList: List<ImgBean>) {
        // Replaces the whole list rather than merging, so every reload mirrors the server
        // response.
        mImgAdapter!!.data = imgList
    }


    /**
     * Each row registers two click targets, the whole item for preview and the delete icon. Both
     * are routed to the listener set in initRecyclerView.
     */
    class ImgAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ImgBean>(recyclerView, R.layout.item_user_info_imgs) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.img_del)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ImgBean) {
            val img = helper.getImageView(R.id.img_item)
            // model.imgurl is either a server URL or, for a freshly uploaded image, the local file
            // path.
            ImageUtil.getInstance().loadImage(mContext, img, model.imgurl)
        }
    }


    fun loadUserInfoAction() {
        val param = hashMapOf<String, String>()
        param["token"] = getToken()
        // Only the token is posted. The gallery comes back as data.imgarr_url, a JSON array string
        // that Gson turns into ImgBean objects.
        onRequestAction(HttpUrls.USER_INFO_URL, getRequestBody(param), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val responseBody = JSONObject(response)
                val body = responseBody.optJSONObject("data")
                val bean = Gson().fromJson<MutableList<ImgBean>>(body.optString("imgarr_url"), object : TypeToken<MutableList<ImgBean>>() {}.type)
                // A null parse result becomes an empty list, which clears the adapter instead of
                // leaving stale rows.
                val imgList = bean ?: mutableListOf()
                setUserImgList(imgList)
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                // Runs after both success and error, so the refresh spinner always stops.
                // Load-more is closed because one response holds the whole gallery.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            }

        })
    }

    fun onUpdateImagesAction(imgPath: String) {
        HHLog.w("上传图片：>>>$imgPath")
        showLoading("", false, true)
        // The local file is sent under the form field "file"; the server's reply supplies the id
        // the gallery list needs.
        onRequestUploadIMGAction(imgPath, "file", object : IRequestCallback {
            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {

            }

            override fun onRequestSuccess(msg: String, response: String) {
                val responseBody = JSONObject(response)
                val code = responseBody.getInt("code")
                // Only code 200 counts as success. The new bean pairs the returned id with the
                // local path, so it displays without a reload. It is inserted at 0, the list
                // scrolls there, and then the list including the new id is saved.
                if (code == 200) {
                    val body = responseBody.getJSONObject("data")
                    val imgId = body.optInt("id")
                    val bean = ImgBean()
                    bean.img_id = imgId
                    bean.imgurl = imgPath
                    mImgAdapter!!.addFirstItem(bean)
                    mRecyclerViewScrollHelper!!.smoothScrollToPosition(0)
                    onEditUserInfoAction()
                }
            }
        })
    }


    /**
     * 更新图集
     */
    fun onEditUserInfoAction() {
        //更新图集图片
        var imgIds = ""
        // For ids 5, 8 and 12 this builds "5,8,12,", and the trailing comma is then cut off to
        // give "5,8,12".
        mImgAdapter!!.data.forEach {
            imgIds += "${it.img_id},"
        }
        // With an empty adapter the string stays empty and is sent as imgarr unchanged, since
        // there is no comma to strip.
        if (imgIds.isNotEmpty()) {
            imgIds = imgIds.substring(0, imgIds.length - 1)
        }
        showLoading("")
        val param = hashMapOf<String, String>()
        param["token"] = getToken()
        param["imgarr"] = imgIds
        onRequestAction(HttpUrls.USER_INFO_EDIT_URL, getRequestBody(param), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // Shows the server's own message as confirmation; the adapter already holds the
                // saved state.
                showToast(msg)
            }

            override fun onRequestError(response: String) {
                // Not saved: the list is read again so it shows what the server still holds.
                loadUserInfoAction()
            }

            override fun onRequestFinish() {
            }
        })
    }

}
