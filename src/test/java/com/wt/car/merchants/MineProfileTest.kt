package com.wt.car.merchants

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity
import com.wt.car.merchants.backend.Backend
import com.wt.car.merchants.ui.act.user.UserInfoAct
import com.wt.car.merchants.ui.act.user.UserInfoImgsAct
import com.wt.car.merchants.utils.bga.BGAPhotoPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** J23: the admin's profile (UserInfoAct) and its image gallery (UserInfoImgsAct), opened from Mine. */
class MineProfileTest : MineJobBase() {
    private fun profile(): Pair<Backend.M, UserInfoAct> {
        val row = account(ADMIN)
        val (host, mine) = mine(row)
        mine.tap(R.id.userinfo_layout)
        val info: UserInfoAct = next(host)
        waitFor("profile") { text(info, R.id.text_nickname) == row.s("name") && text(info, R.id.text_visit_code).isNotEmpty() }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        return row to info
    }

    /** Picks a small image on disk through the album choice of the photo dialog and the picker's result. */
    private fun pickPhoto(screen: Activity) {
        dialogTap(R.id.text_photo)
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(BGAPhotoPickerActivity::class.java.name, picker.intent.component!!.className)
        val file = File(screen.cacheDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra("EXTRA_SELECTED_PHOTOS", arrayListOf(file.path)))
    }

    @Test
    fun profileShowsAndEditsNicknameAvatarAndSavesQrCode() {
        val (row, info) = profile()
        assertEquals(row.s("mobile"), text(info, R.id.text_mobile))
        assertEquals("YQ" + row.s("id"), text(info, R.id.text_visit_code))

        click(info, R.id.text_nickname)
        assertEquals(row.s("name"), dialog()!!.findViewById<EditText>(R.id.edit_nick_name).text.toString())
        dialogType(R.id.edit_nick_name, " ")
        dialogTap(R.id.tv_confirm)
        assertEquals("内容不能为空", toast())
        dialogType(R.id.edit_nick_name, "新昵称" + row.s("id"))
        dialogTap(R.id.tv_confirm)
        waitFor("nickname") { text(info, R.id.text_nickname) == "新昵称" + row.s("id") }
        assertEquals("新昵称" + row.s("id"), row.s("name"))

        click(info, R.id.img_header)
        pickPhoto(info)
        waitFor("avatar") { row.s("icon") != "1" }
        waitFor("reload") { toast() == "操作成功" }

        waitFor("QR code address") { info.ewm_path.startsWith("http") }
        click(info, R.id.image_ewm)
        dialogTap(R.id.image_icon)
        waitFor("QR code saved") { toast()?.startsWith("图片已保存至") == true }
    }

    @Test
    fun galleryAddsPreviewsAndDeletesImages() {
        val (row, info) = profile()
        click(info, R.id.imgArrs_layout)
        val gallery: UserInfoImgsAct = next(info)
        waitFor("gallery") { gallery.mImgAdapter!!.data.size == 1 }

        gallery.toolbarRightText.performClick()
        ShadowLooper.idleMainLooper()
        pickPhoto(gallery)
        waitFor("upload") { row.s("imgarr").endsWith(",1") }
        assertEquals(2, gallery.mImgAdapter!!.data.size)
        assertEquals(row.s("imgarr"), gallery.mImgAdapter!!.data.joinToString(",") { "" + it.img_id })

        row(gallery, 1).performClick()
        val preview = shadowOf(gallery).nextStartedActivityForResult
        assertEquals(BGAPhotoPickerPreviewActivity::class.java.name, preview.intent.component!!.className)

        row(gallery, 0).findViewById<View>(R.id.img_del).performClick()
        ShadowLooper.idleMainLooper()
        dialogTap(R.id.tv_confirm)
        waitFor("delete") { row.s("imgarr") == "1" }
        assertEquals(1, gallery.mImgAdapter!!.data.size)
    }
}
