/*
 * Tests of the agent's goods: releasing with a photo, editing and deleting through the toolbar's
 * right text, a store's view of an agent's goods, paging, and refused video uploads. Screens are
 * taken as plain Activity and driven by view ids. settle waits until OkGo has no call left, and
 * failing(path) makes that path fail for the length of its block. After each step the products
 * table is checked, using the row map fetched once.
 */
package com.wt.car.merchants

import android.app.Activity
import android.content.Intent
import android.view.View
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.lzy.okgo.OkGo
import com.wt.car.merchants.ui.act.agent.GoodsListAct
import com.wt.car.merchants.ui.act.agent.ReleaseGoodsAct
import com.wt.car.merchants.ui.act.tab.TabAct
import com.wt.car.merchants.utils.bga.BGASortableNinePhotoLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J19: goods released, edited and deleted by the agent, and their details as a store sees them. */
class AgentGoodsTest : AgentJobTest() {
    /** The agent releases goods with a photo, edits them (the photo keeps its id), and deletes them (cancel keeps them). */
    @Test
    fun goodsReleaseEditDelete() {
        val home = agentHome()
        click(home, R.id.store_layout)
        // open returns the controller, so back can resume the list later and make it reload.
        val list = open<Activity>(home)
        settle()
        right(list.get())
        val release = next<Activity>(list.get())
        right(release)
        // Saving without a photo is refused with this toast.
        assertEquals("请至少上传一个信息", toast())
        val name = "保险${System.nanoTime()}"
        type(release, R.id.edit_name, name)
        type(release, R.id.edit_price, "99")
        type(release, R.id.edit_content, "全年保障")
        addPhoto(release)
        // A failed photo upload shows the request-failure toast. The form stays open and the
        // loading dialog is gone.
        failing("/themes/upload") { right(release); waitFor("upload refused") { toast() == "请求失败" } }
        assertFalse(loading() || release.isFinishing)
        // A second save with the same photo succeeds.
        right(release)
        waitFor("released") { release.isFinishing }
        val goods = backend.table("products").first { it.s("name") == name }
        // imgarr made of digits only means the upload stored a single image id.
        assertTrue(goods.s("imgarr").matches(Regex("\\d+")))

        back(list)
        settle()
        row(list.get().findViewById(R.id.recyclerView), R.id.text_name, name).performClick()
        val edit = next<Activity>(list.get())
        settle()
        assertEquals("99", text(edit, R.id.edit_price))
        // The edit screen fills its photo grid from the stored imgarr.
        assertEquals(1, edit.findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data.size)
        type(edit, R.id.edit_price, "120")
        right(edit)
        waitFor("saved") { edit.isFinishing }
        // goods is the same row map as before, so the backend's in-place update shows here.
        assertEquals("120", goods.s("price"))
        assertEquals(name, goods.s("name"))
        assertTrue(goods.s("imgarr").matches(Regex("\\d+")))

        back(list)
        settle()
        row(list.get().findViewById(R.id.recyclerView), R.id.text_name, name).performClick()
        val del = next<Activity>(list.get())
        settle()
        click(del, R.id.text_delete)
        dialog()!!.findViewById<View>(R.id.tv_cancel).performClick()
        // Cancel must not start any request, which the empty OkGo call list shows.
        assertTrue("cancel sends nothing", OkGo.getInstance().calls.isEmpty())
        click(del, R.id.text_delete)
        dialog()!!.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("deleted") { del.isFinishing }
        assertEquals("删除成功", toast())
        assertFalse(backend.table("products").contains(goods))
    }

    /** A store opens its agent's goods from its home and sees the details, images (tap: preview) and video. */
    @Test
    fun storeGoodsDetail() {
        val name = "详情${System.nanoTime()}"
        // The goods are created directly as the agent, with one image and one video. The session
        // then switches to the admin store.
        post("/Agent/add_products", "token" to signIn(AGENT).token, "name" to name, "price" to "66", "content" to "盗抢险", "imgarr" to "1", "video" to "1")
        signIn(ADMIN)
        val tab = start(TabAct::class.java)
        waitFor("home") { text(tab, R.id.text_title) == "车友汇总店" }
        click(tab, R.id.insurance_goods_layout)
        val list = next<Activity>(tab)
        settle()
        row(list.findViewById(R.id.recyclerView), R.id.text_name, name).performClick()
        val detail = next<Activity>(list)
        settle()
        assertEquals(name, text(detail, R.id.text_name))
        assertEquals("66", text(detail, R.id.text_price))
        assertEquals("盗抢险", text(detail, R.id.text_content))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.videoView).visibility)
        // single asserts that the detail shows exactly one image row.
        rows(detail.findViewById(R.id.recyclerView)).single().findViewById<View>(R.id.imgView).performClick()
        assertEquals(BGAPhotoPreviewActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }

    /** A failed load-more of the agent's goods gives its page back. */
    @Test
    fun goodsPageAgainAfterAFailedLoad() {
        // The agent's id is looked up before signing in. Owner ids are compared as strings below.
        val agent = userId(AGENT)
        signIn(AGENT)
        // Twenty-one goods owned by the agent, with ids 7500000 and up, make the list span more
        // than one page.
        withRows("products", 21, { mapOf("id" to 7500000 + it, "owner" to agent, "name" to "货$it", "content" to "", "price" to "1", "imgarr" to "") }) {
            val intent = Intent(RuntimeEnvironment.getApplication(), GoodsListAct::class.java).putExtra("type", 1)
            val list = Robolectric.buildActivity(GoodsListAct::class.java, intent).setup().get()
            pageAgainAfterAFailure("/agent/agent_products", list, R.id.refreshLayout, backend.table("products").count { it.s("owner") == agent.toString() })
        }
    }

    /** A picked video without a file path, and a refused video upload, are told and leave the form open. */
    @Test
    fun releaseWithVideoRefused() {
        signIn(AGENT)
        // id 0 opens the form for new goods.
        val intent = Intent(RuntimeEnvironment.getApplication(), ReleaseGoodsAct::class.java).putExtra("id", 0)
        val release = Robolectric.buildActivity(ReleaseGoodsAct::class.java, intent).setup().get()
        type(release, R.id.edit_name, "视频${System.nanoTime()}")
        // A content URI without a file path is refused before any upload.
        pickVideo(release, "content://media/external/video/media/7")
        right(release)
        assertEquals("文件地址有误", toast())
        // iv_del clears the refused video before another one is picked.
        click(release, R.id.iv_del)
        pickVideo(release)
        // The video upload fails, so the form must stay open with no loading dialog left.
        failing("/upload/upload_file") { right(release); waitFor("upload refused") { toast() == "请求失败" } }
        assertFalse(loading() || release.isFinishing)
    }
}
