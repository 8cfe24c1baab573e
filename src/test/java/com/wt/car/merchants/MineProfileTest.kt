/*
 * Opens the admin's profile from Mine and checks what it shows and how it edits: nickname through
 * a dialog, avatar through the photo picker, and saving the QR code, which first asks for storage
 * access. A second test uses the profile's image gallery to add, preview and delete images. Each
 * change is checked both on screen and in the backend's user row.
 */
package com.wt.car.merchants

import android.Manifest
import android.view.View
import android.widget.EditText
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity
import com.wt.car.merchants.backend.Backend
import com.wt.car.merchants.ui.act.user.UserInfoAct
import com.wt.car.merchants.ui.act.user.UserInfoImgsAct
import com.wt.car.merchants.utils.bga.BGAPhotoPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** J23: the admin's profile (UserInfoAct) and its image gallery (UserInfoImgsAct), opened from Mine. */
class MineProfileTest : MineJobBase() {
    private fun profile(): Pair<Backend.M, UserInfoAct> {
        val row = account(ADMIN)
        val (host, mine) = mine(row)
        click(mine, R.id.userinfo_layout)
        val info: UserInfoAct = next(host)
        // Nickname and visit code both come from the profile reply, so the wait needs both; photo
        // permissions are granted after it for the avatar and gallery picks.
        waitFor("profile") { text(info, R.id.text_nickname) == row.s("name") && text(info, R.id.text_visit_code).isNotEmpty() }
        grantPhotos()
        return row to info
    }

    @Test
    fun profileShowsAndEditsNicknameAvatarAndSavesQrCode() {
        val (row, info) = profile()
        assertEquals(row.s("mobile"), text(info, R.id.text_mobile))
        // The visit code is "YQ" followed by the account id.
        assertEquals("YQ" + row.s("id"), text(info, R.id.text_visit_code))

        click(info, R.id.text_nickname)
        assertEquals(row.s("name"), dialog()!!.findViewById<EditText>(R.id.edit_nick_name).text.toString())
        // A single space counts as empty, so the screen rejects it without a request.
        dialogType(R.id.edit_nick_name, " ")
        click(dialog()!!, R.id.tv_confirm)
        assertEquals("内容不能为空", toast())
        dialogType(R.id.edit_nick_name, "新昵称" + row.s("id"))
        click(dialog()!!, R.id.tv_confirm)
        waitFor("nickname") { text(info, R.id.text_nickname) == "新昵称" + row.s("id") }
        assertEquals("新昵称" + row.s("id"), row.s("name"))

        ShadowToast.reset() // the nickname's "操作成功" must not pass for the avatar's
        click(info, R.id.img_header)
        assertEquals(BGAPhotoPickerActivity::class.java.name, pickPhoto(info).component!!.className)
        // The avatar upload changes icon away from its former "1".
        waitFor("avatar") { row.s("icon") != "1" }
        waitFor("reload") { toast() == "操作成功" }

        // The save button needs the QR code's address, which arrives in a reply.
        waitFor("QR code address") { info.ewm_path.startsWith("http") }
        // without storage access the save asks for it, and goes on once it is granted
        shadowOf(info.application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(info, R.id.image_ewm)
        click(dialog()!!, R.id.image_icon)
        // lastRequestedPermission is the request the save made; answering it with an array of
        // zeros, which is PERMISSION_GRANTED, lets the save carry on.
        val ask = shadowOf(info).lastRequestedPermission
        grantPhotos()
        info.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
        waitFor("QR code saved") { toast()?.startsWith("图片已保存至") == true }
    }

    @Test
    fun galleryAddsPreviewsAndDeletesImages() {
        val (row, info) = profile()
        click(info, R.id.imgArrs_layout)
        val gallery: UserInfoImgsAct = next(info)
        // The gallery starts with the account's single image.
        waitFor("gallery") { gallery.mImgAdapter!!.data.size == 1 }

        gallery.toolbarRightText.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(BGAPhotoPickerActivity::class.java.name, pickPhoto(gallery).component!!.className)
        // The upload appends ",1" to imgarr, and the adapter must then list the same ids in the
        // same order.
        waitFor("upload") { row.s("imgarr").endsWith(",1") }
        assertEquals(2, gallery.mImgAdapter!!.data.size)
        assertEquals(row.s("imgarr"), gallery.mImgAdapter!!.data.joinToString(",") { "" + it.img_id })

        // The second row of the grid opens the picker's preview screen for a result.
        rows(gallery.findViewById(R.id.recyclerView))[1].performClick()
        val preview = shadowOf(gallery).nextStartedActivityForResult
        assertEquals(BGAPhotoPickerPreviewActivity::class.java.name, preview.intent.component!!.className)

        rows(gallery.findViewById(R.id.recyclerView))[0].findViewById<View>(R.id.img_del).performClick()
        ShadowLooper.idleMainLooper()
        click(dialog()!!, R.id.tv_confirm)
        // Deleting the first image leaves imgarr as "1" and one image in the adapter.
        waitFor("delete") { row.s("imgarr") == "1" }
        assertEquals(1, gallery.mImgAdapter!!.data.size)
    }
}
