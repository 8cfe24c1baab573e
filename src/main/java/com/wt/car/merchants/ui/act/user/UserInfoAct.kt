/*
 * Shows and edits the signed-in user's profile: avatar, nickname, mobile number, invite code, QR
 * code and promotional car image. initData calls loadUserInfoAction, which fills the views and,
 * for users allowed into the admin section, also fetches the QR code. Changing the avatar runs
 * through a permission check, PhotoDialog, the photo picker (result 9999), onUploadHeaderAction
 * and then onEditUserInfoAction. Changing the nickname goes straight to onEditUserInfoAction. Both
 * edits share mHeaderId and mNickName, and each successful edit reloads the profile. Request codes
 * 6666 and 6667 are permission requests, 7777 is the image management screen and 9999 is the
 * picker.
 */
package com.wt.car.merchants.ui.act.user

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.utils.dialog.PhotoDialog
import com.qyc.library.utils.image.ImageUtil
import com.qyc.library.weight.font.RegularTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.bean.ImgBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.BaseSDPath
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.DonwloadSaveImg
import com.wt.car.merchants.utils.bga.BGAPhotoPickerActivity
import com.wt.car.merchants.utils.dialog.CodeDialog
import com.wt.car.merchants.utils.dialog.UserNickNameDialog

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

class UserInfoAct : ProAct(), PhotoDialog.OnClick {

    /**
     * Created on first use in showCheckHeaderDialog and reused afterwards; this activity receives
     * its clicks through click(view).
     */
    var mPhotoDialog: PhotoDialog? = null

    /**
     * Both storage permissions are checked before opening the avatar picker and before saving the
     * QR image.
     */
    private val permissionsGroup = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Upload id returned by onUploadHeaderAction; while it is empty, onEditUserInfoAction sends no
     * icon field.
     */
    var mHeaderId = ""
    /**
     * Nickname typed in UserNickNameDialog; while it is empty, onEditUserInfoAction sends no name
     * field.
     */
    var mNickName = ""
    /**
     * QR image URL, empty until the profile loads. It is first taken from the profile's qr_url and
     * then replaced by loadCodeAction's result; the save button in CodeDialog downloads whatever
     * value it holds at that moment.
     */
    var ewm_path = ""

    override fun getLayoutId(): Int {
        return R.layout.act_user_info
    }

    override fun initView() {
        setTitle("基础信息管理")
    }

    override fun initListener() {
        /**
         * 设置头像事件
         * */
        findViewById<BGAImageView>(R.id.img_header).setOnClickListener {
            // Both are cleared so that the edit sent after this upload carries only the new icon
            // and no nickname left over from an earlier edit.
            mHeaderId = ""
            mNickName = ""
            if (hasPermissions(*permissionsGroup)) {
                showCheckHeaderDialog()
            } else {
                // Code 6666 makes onPermissionsGranted open the avatar dialog once access is
                // allowed.
                EasyPermissions.requestPermissions(
                    this,
                    "申请打开相机权限",
                    6666,
                    *permissionsGroup
                )
            }
        }
        /**
         * 设置昵称事件
         * */
        findViewById<RegularTextView>(R.id.text_nickname).setOnClickListener {
            // The dialog callback stores the entered name and sends the edit request at once.
            val dialog =
                UserNickNameDialog(getContext(), object : UserNickNameDialog.OnClick {
                    override fun click(nickName: String) {
                        mNickName = nickName
                        onEditUserInfoAction()
                    }

                })
            dialog.show()
            dialog.setShowTitle("更改昵称")
            // The current nickname is prefilled only when the view already shows one; otherwise
            // the field stays empty and only shows the hint.
            val text = findViewById<RegularTextView>(R.id.text_nickname).text.toString()
            if (text.isNotEmpty()) {
                dialog.setShowEditText(text)
            }
            dialog.setShowEditHint("请输入昵称")
        }

        /**
         * 设置宣传车图
         * */
        findViewById<RelativeLayout>(R.id.imgArrs_layout).setOnClickListener {
            // Code 7777 makes onActivityResult reload the profile when this screen returns, so a
            // changed cover image is shown.
            onIntentForResult(UserInfoImgsAct::class.java, null, 7777)
        }
        findViewById<RegularTextView>(R.id.text_visit_code).setOnClickListener {
            // Copies the invite code exactly as it is currently displayed, not as a value freshly
            // read from the server.
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip: ClipData = ClipData.newPlainText(
                "Label",
                findViewById<RegularTextView>(R.id.text_visit_code).text.toString()
            )
            clipboard.setPrimaryClip(clip)
            showToast("邀请码已复制到粘贴板")
        }
        findViewById<ImageView>(R.id.image_ewm).setOnClickListener {
            val dialog = CodeDialog(getContext(), object : CodeDialog.OnClick {
                override fun click(view: View?) {
                    // Only a tap on the dialog's image_icon view saves the QR image; taps on any
                    // other view in the dialog are ignored.
                    if (view!!.id == R.id.image_icon) {
                        if (hasPermissions(*permissionsGroup)) {
                            DonwloadSaveImg.donwloadImg(this@UserInfoAct, ewm_path)
                        } else {
                            // Code 6667 makes onPermissionsGranted retry the download with
                            // ewm_path after access is granted.
                            EasyPermissions.requestPermissions(
                                this@UserInfoAct,
                                "申请打开存储权限",
                                6667,
                                *permissionsGroup
                            )
                        }
                    }
                }

            })
            dialog.show()
            dialog.setImage(ewm_path)
        }


    }

    override fun initData() {
        showLoading("")
        loadUserInfoAction()
    }

    /**
     * Builds the dialog only on the first call; later calls show the same instance again.
     */
    fun showCheckHeaderDialog() {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * 点击事件回调
     * */
    override fun click(view: View?) {
        // Both choices open the picker limited to one image with no preselection, storing camera
        // shots under BASE_ALBUM_IMG_PATH. Only the camera choice adds takePhotoAction(true). Both
        // results come back under 9999.
        if (view!!.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()
            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(file)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .takePhotoAction(true)
                    .build(), 9999
            )
        } else if (view.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()
            val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            startActivityForResult(
                BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(file)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build(), 9999
            )
        }
    }


    /**
     * Runs for any denied request code, whether the denial came from the avatar request or the
     * QR-save request.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsDenied(requestCode, perms)
        showToast("请同意相机权限")
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        // The header request uses code 6666 and the QR-save request 6667; each goes on with its
        // own step once granted.
        if (requestCode == 6667) {
            DonwloadSaveImg.donwloadImg(this, ewm_path)
        } else {
            showCheckHeaderDialog()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handled before the null check because reloading the profile needs no returned data, so a
        // plain back press from the image screen still refreshes the view.
        if (requestCode == 7777) {
            loadUserInfoAction()
            return
        }
        // A cancelled picker returns no Intent, so nothing is uploaded.
        if (data == null) {
            return
        }
        when (requestCode) {
            9999 -> {
                val selectedPhotos = BGAPhotoPickerActivity.getSelectedPhotos(data)
                if (selectedPhotos.size > 0) {
                    run {
                        // The picker allows one image, so this loop normally runs once: it
                        // previews the local file in the avatar view before the upload finishes,
                        // then uploads it.
                        selectedPhotos.forEach { path ->
                            ImageUtil.getInstance()
                                .loadImage(getContext(), findViewById<BGAImageView>(R.id.img_header), path)
                            onUploadHeaderAction(path)
                        }
                    }
                }
            }
        }
    }

    /**
     *  获取用户数据
     * */
    fun loadUserInfoAction() {
        val map = HashMap<String, String>()
        map["token"] = getToken()
        onRequestAction(HttpUrls.USER_INFO_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, result: String?) {
                // The result is asserted non-null and its data object is required; a response
                // without data throws here.
                val jsonObject = JSONObject(result!!)
                val dataObj = jsonObject.optJSONObject("data")
                ImageUtil.getInstance().loadImage(
                    getContext(),
                    findViewById<BGAImageView>(R.id.img_header),
                    dataObj!!.optString("icon_url")
                )
                findViewById<RegularTextView>(R.id.text_nickname).text = dataObj.optString("name")
                findViewById<RegularTextView>(R.id.text_mobile).text = dataObj.optString("mobile")
                val userBean = AppManager.getInstance().userInfo
                // Uses the cached user from AppManager, not this response. A missing user or
                // is_admin == 2 hides the admin section and skips the invite code, QR code and
                // cover image.
                if (null == userBean || userBean.is_admin == 2) {
                    findViewById<LinearLayout>(R.id.linear_admin).visibility = View.GONE

                } else {
                    //获取邀请二维码
                    ewm_path = dataObj.optString("qr_url")
                    findViewById<RegularTextView>(R.id.text_visit_code).text =
                        dataObj.optString("yqm_code")
                    loadCodeAction()

                    // imgarr_url holds a JSON array of ImgBean as a string. Gson returns null for
                    // an empty string, so the result falls back to an empty list.
                    val bean = Gson().fromJson<List<ImgBean>>(
                        dataObj.optString("imgarr_url"),
                        object :
                            TypeToken<List<ImgBean>>() {}.type
                    ) ?: arrayListOf()
                    // Only the first image is shown as the cover, for example bean[0].imgurl when
                    // three images exist.
                    if (bean.isNotEmpty()) {
                        ImageUtil.getInstance()
                            .loadImage(getContext(), findViewById<BGAImageView>(R.id.img_arrs), bean[0].imgurl)
                    }
                }
            }

            override fun onRequestError(result: String?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    /**
     * 获取二维码
     * */
    fun loadCodeAction() {
        val map: MutableMap<String, String> = HashMap()
        map["token"] = getToken()
        map["sub_type"] = "2"
        onRequestAction(
            HttpUrls.IP + "/user/cr_qrcode",
            getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, result: String?) {
                    val jsonObject = JSONObject(result!!)
                    // Overwrites the qr_url value set by loadUserInfoAction, so saving uses this
                    // generated code once this request has answered.
                    ewm_path = jsonObject.optString("data")
                    ImageUtil.getInstance().loadImage(
                        this@UserInfoAct,
                        findViewById<ImageView>(R.id.image_ewm),
                        ewm_path
                    )
                }

                override fun onRequestError(result: String?) {
                }

                override fun onRequestFinish() {
                }
            })
    }

    /**
     * 上传头像
     * */
    private fun onUploadHeaderAction(imgPath: String) {
        showLoading("", false, true)
        onRequestUploadIMGAction(imgPath, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, result: String?) {
                val jsonObject = JSONObject(result!!)
                // Only code 200 continues: the data object's id becomes mHeaderId and the edit
                // request is sent. Any other code stops silently.
                if (jsonObject.getInt("code") == 200) {
                    mHeaderId = jsonObject.getJSONObject("data").optString("id")
                    onEditUserInfoAction()
                }
            }

            override fun onRequestError(result: String?) {
            }

            override fun onRequestFinish() {
            }

        })

    }

    /**
     *  修改用户数据
     * */
    fun onEditUserInfoAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["token"] = getToken()
        // Only non-empty fields are sent. After an avatar upload that returns id 15, with
        // mNickName cleared, the map holds token and icon=15.
        if (mHeaderId.isNotEmpty()) {
            map["icon"] = mHeaderId
        }
        if (mNickName.isNotEmpty()) {
            map["name"] = mNickName
        }
        onRequestAction(
            HttpUrls.USER_INFO_EDIT_URL,
            getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, result: String?) {
                    // The server message is shown whatever the code; the profile is reloaded only
                    // on 200, so the views refresh with the saved values.
                    showToast(msg)
                    val jsonObject = JSONObject(result!!)
                    if (jsonObject.optInt("code") == 200) {
                        loadUserInfoAction()
                    }
                }

                override fun onRequestError(result: String?) {
                }

                override fun onRequestFinish() {
                }

            })
    }

    /**
     * 保存图片为本地文件
     * */
    fun saveImageToGallery(bmp: Bitmap) {
        // 首先保存图片
        val ddcCar = File(Environment.getExternalStorageDirectory(), "ddcCar")
        // mkdir creates only this one folder under external storage; its parent must already
        // exist.
        if (!ddcCar.exists()) {
            ddcCar.mkdir()
        }
        // The name is the current time in milliseconds plus .jpg, so each save makes a separate
        // file.
        val fileName = System.currentTimeMillis().toString() + ".jpg"
        val file = File(ddcCar, fileName)
        try {
            val outputStream = FileOutputStream(file)
            // Writes the bitmap as JPEG at quality 100, the highest setting.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
        } catch (e: FileNotFoundException) {
            showToast("保存失败")
            e.printStackTrace()
        } catch (e: IOException) {
            showToast("保存失败")
            e.printStackTrace()
        }

        // 最后通知图库更新
        try {
            // Adds the saved file to the system image collection under the same file name.
            MediaStore.Images.Media.insertImage(
                getContext().getContentResolver(), file.getAbsolutePath(), fileName,
                null
            )
            showToast("保存成功")
        } catch (e: FileNotFoundException) {
            showToast("保存失败")
            e.printStackTrace()
        }
        // Asks the media scanner to index the new file so gallery apps can find it.
        getContext().sendBroadcast(
            Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(file.getPath())))
        )
    }
}
