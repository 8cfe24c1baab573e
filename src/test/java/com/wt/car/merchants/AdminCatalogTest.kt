/*
 * Runs admin flows under Robolectric, clicking through the screens and checking both the UI and
 * the backend tables read through backend.table. Each flow opens a screen from home or start and
 * waits for loads with waitFor. Inside failing(route) it checks that a refused request ends with
 * the request-failed toast and that a later retry still works. Names get a nanoTime suffix, so
 * lookups by name find only the rows this run created.
 */
package com.wt.car.merchants

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.wt.car.merchants.ui.act.car.CarAddAct
import com.wt.car.merchants.ui.act.car.CarManageAct
import com.wt.car.merchants.ui.act.news.NewsDetailsAct
import com.wt.car.merchants.ui.act.news.NewsEditAct
import com.wt.car.merchants.ui.act.news.NewsManageAct
import com.wt.car.merchants.ui.act.shop.ShopServiceDetailsEditAct
import com.wt.car.merchants.ui.act.shop.ShopServiceManageAct
import com.wt.car.merchants.utils.bga.BGASortableNinePhotoLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J9 new cars, J10 service categories, J11 local-specialty news. */
class AdminCatalogTest : AdminTest() {
    /**
     * Reads the path list of a nine-photo layout; the checks use its size and whether entries are
     * http URLs.
     */
    fun photos(activity: Activity, id: Int) = activity.findViewById<BGASortableNinePhotoLayout>(id).data

    @Test
    fun addNewCarWithPhotosVideoAndSpecsThenDelete() {
        val tab = home()
        home(tab).requireView().findViewById<View>(R.id.new_car_layout).performClick()
        val manage = next<CarManageAct>(tab)
        // Waits for the first page before adding, so the later wait for the new car follows a
        // reload rather than the first load.
        waitFor("car list") { manage.mCarAdapter!!.data.any { it.name == "雅迪 冠能" } }

        click(manage, R.id.btn_add)
        val add = next<CarAddAct>(manage)
        val name = "新车" + System.nanoTime()
        type(add, R.id.text_name, name)
        type(add, R.id.text_price, "4599")
        // Name and price alone are refused with the brand prompt, while model, range and capacity
        // are still empty.
        click(add, R.id.btn_submit)
        assertEquals("请输入电动车品牌", toast())
        type(add, R.id.text_brand, "爱玛")
        type(add, R.id.text_model, "A500")
        type(add, R.id.text_xuhang, "120km")
        type(add, R.id.text_rongliang, "20Ah")
        addPhoto(add, R.id.snpl_photos)
        addPhoto(add, R.id.snpl_content_photos)
        addPhoto(add, R.id.snpl_content_photos)
        // A preview that keeps both detail photos leaves two, not four.
        rows(add.findViewById(R.id.snpl_content_photos))[0].performClick()
        val preview = shadowOf(add).nextStartedActivityForResult
        // The preview hands back the same two paths. The size check shows that they replace the
        // layout's list rather than add to it.
        shadowOf(add).receiveResult(preview.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("EXTRA_SELECTED_PHOTOS", photos(add, R.id.snpl_content_photos)))
        assertEquals(2, photos(add, R.id.snpl_content_photos).size)
        pickVideo(add)
        // A picked video shows its delete button.
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.iv_del).visibility)

        // A failed video or photo upload, or a refused save, ends with its message and the loading hidden; the next
        // submit sends each detail photo's id once.
        for (route in listOf("/upload/upload_file", "/themes/upload", "/shop/add_car")) failing(route) {
            // Counting toasts before the click makes the wait pass only on a toast from this
            // submit.
            val toasts = ShadowToast.shownToastCount()
            click(add, R.id.btn_submit)
            waitFor(route) { ShadowToast.shownToastCount() > toasts && !loading() }
            assertEquals("请求失败", toast())
        }
        click(add, R.id.btn_submit)
        waitFor("car added") { add.isFinishing }
        // 9999 is the result code that the manage screen is fed below before it lists the new car.
        assertEquals(9999, shadowOf(add).resultCode)
        val car = backend.table("shopcars").first { it.s("name") == name }
        // imgarr is comma-separated, so two parts means two detail photos.
        assertEquals(2, car.s("imgarr").split(",").size)
        assertTrue(car.s("video").isNotEmpty() && car.s("icon").isNotEmpty())
        // The capacity typed into text_rongliang is stored under tag12 in specs_android.
        assertEquals("20Ah", (car["specs_android"] as Map<*, *>)["tag12"])

        shadowOf(manage).receiveResult(add.intent, 9999, null)
        waitFor("car listed") { manage.mCarAdapter!!.data.any { it.name == name } }
        // pos is used as a row index too, which holds while the rows match adapter order.
        val pos = manage.mCarAdapter!!.data.indexOfFirst { it.name == name }
        val row = rows(manage.findViewById(R.id.recyclerView))[pos]
        // The spec line joins brand, model and range with spaces, and the price 4599 shows as
        // 4599.00.
        assertEquals("爱玛 A500 120km", row.findViewById<TextView>(R.id.text_spec).text.toString())
        assertEquals("4599.00", row.findViewById<TextView>(R.id.text_price).text.toString())

        // After base_right_text, btn_add acts as delete and first refuses an empty selection.
        click(manage, R.id.base_right_text)
        click(manage, R.id.btn_add)
        assertEquals("请选择您要删除的车辆", toast())
        clickRow(manage, R.id.recyclerView, pos, R.id.img_del_select)
        click(manage, R.id.btn_add)
        // The non-empty check keeps a list caught mid-reload from passing.
        waitFor("car deleted") { manage.mCarAdapter!!.data.none { it.name == name } && manage.mCarAdapter!!.data.isNotEmpty() }
        assertTrue(backend.table("shopcars").none { it.s("name") == name })
    }

    /** A failed load-more of the rental cars leaves its page to the next pull. */
    @Test
    fun rentalCarsLoadAFailedPageAgain() {
        val token = signIn(ADMIN).token
        val prefix = "租" + System.nanoTime()
        // Adds 21 cars through the API under a shared name prefix. The count below filters on that
        // prefix, so other cars do not change the total.
        repeat(21) { post("/Shop/add_car", "token" to token, "type" to "3", "name" to "$prefix-$it", "price" to "99") }
        val tab = home()
        home(tab).requireView().findViewById<View>(R.id.rental_car_layout).performClick()
        val manage = next<CarManageAct>(tab)
        pageAgainAfterAFailure("/shop/car_list", manage, R.id.refreshLayout, 21) { manage.mCarAdapter!!.data.count { it.name.startsWith(prefix) } }
    }

    @Test
    fun switchTappedBeforeTheServicesLoadedSavesNothing() {
        val tab = home()
        val shop = backend.table("stores").first { it.i("id") == 1 }
        // Reads the six switch columns afresh on each call, so before and after are separate
        // snapshots.
        val flags = { listOf("new_car", "hard_car", "lend_car", "repair", "safe", "drive").map { shop.i(it) } }
        val before = flags()
        lateinit var manage: ShopServiceManageAct
        // Only the service load fails here; the screen still opens and shows the failure.
        failing("/shop/server") {
            home(tab).requireView().findViewById<View>(R.id.brand_manage_layout).performClick()
            manage = next(tab)
            waitFor("the failed load") { toast() == "请求失败" }
        }
        click(manage, R.id.img_used_car)
        // The tap ends with the stored services loaded rather than a save, and every flag stays as
        // it was.
        waitFor("the stored services") { manage.isMaintain == 1 }
        assertEquals(before, flags())
    }

    @Test
    fun setServiceSwitchAndEditServiceDetails() {
        val tab = home()
        home(tab).requireView().findViewById<View>(R.id.brand_manage_layout).performClick()
        val manage = next<ShopServiceManageAct>(tab)
        waitFor("services") { manage.isMaintain == 1 }
        val shop = backend.table("stores").first { it.i("id") == 1 }
        val before = shop.i("new_car")
        assertEquals(before, manage.isNewCar)
        click(manage, R.id.img_new_car)
        // 1 - before flips 0 to 1 or 1 to 0.
        waitFor("switch saved") { shop.i("new_car") == 1 - before && toast() == "操作成功" }

        click(manage, R.id.text_maintain_edit)
        val edit = next<ShopServiceDetailsEditAct>(manage)
        assertEquals("维修编辑", text(edit, R.id.base_title))
        val title = "维修" + System.nanoTime()
        // Validation checks the title first, then, once the cover is set, the detail photos.
        click(edit, R.id.btn_submit)
        assertEquals("请填写标题", toast())
        type(edit, R.id.edit_title, title)
        type(edit, R.id.edit_content, "专业维修电动车")
        addPhoto(edit, R.id.snpl_cover_photos)
        click(edit, R.id.btn_submit)
        assertEquals("请上传展示内容图片", toast())
        addPhoto(edit, R.id.snpl_photos)
        click(edit, R.id.btn_submit)
        // Finishing the editor is the sign that the save went through.
        waitFor("details saved") { edit.isFinishing }
        val saved = backend.table("services").first { it.s("title") == title }

        click(manage, R.id.text_maintain_edit)
        val again = next<ShopServiceDetailsEditAct>(manage)
        waitFor("details loaded") { text(again, R.id.edit_title) == title }
        // Reopened, both layouts hold http URLs of the saved images rather than the local picks.
        assertTrue(photos(again, R.id.snpl_cover_photos)[0].startsWith("http"))
        assertTrue(photos(again, R.id.snpl_photos)[0].startsWith("http"))
        val (icon, imgs) = saved.s("icon") to saved.s("imgarr")
        type(again, R.id.edit_subtitle, "上门")
        click(again, R.id.btn_submit)
        waitFor("saved unchanged images") { again.isFinishing }
        // Resubmitting with those URLs keeps icon and imgarr unchanged while the subtitle updates.
        assertEquals(listOf("上门", icon, imgs), listOf(saved.s("subtitle"), saved.s("icon"), saved.s("imgarr")))
    }

    @Test
    fun addNewsWithImageAndVideoThenEditShareAndDelete() {
        val tab = home()
        home(tab).requireView().findViewById<View>(R.id.tongcheng_layout).performClick()
        val manage = next<NewsManageAct>(tab)

        click(manage, R.id.base_right_text)
        val add = next<NewsEditAct>(manage)
        click(add, R.id.btn_submit)
        assertEquals("请填写信息标题内容", toast())
        val title = "特产" + System.nanoTime()
        type(add, R.id.edit_title, title)
        type(add, R.id.edit_content, "新鲜龙眼上市")
        addPhoto(add, R.id.snpl_photos)
        pickVideo(add)
        click(add, R.id.btn_submit)
        waitFor("news added") { add.isFinishing }
        // Fed to the manage screen as the add screen's result, after which the new title must
        // appear.
        shadowOf(manage).receiveResult(add.intent, 9999, null)
        waitFor("news listed") { manage.mAdapter!!.data.any { it.title == title } }

        clickRow(manage, R.id.recyclerView, manage.mAdapter!!.data.indexOfFirst { it.title == title }, R.id.itemLayout)
        val details = next<NewsDetailsAct>(manage)
        waitFor("details") { text(details, R.id.text_title) == title }
        assertEquals("新鲜龙眼上市", text(details, R.id.text_content))
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.video_layout).visibility)
        // One picked photo gives one detail image.
        assertEquals(1, details.mAdapter!!.data.size)

        click(details, R.id.share_layout)
        // Sharing shows the install-WeChat tip in this environment.
        assertEquals("请先下载微信APP，才能分享到微信！", dialog()!!.findViewById<TextView>(R.id.tv_tips).text.toString())
        dialog()!!.dismiss()

        click(details, R.id.base_right_text)
        val edit = next<NewsEditAct>(details)
        waitFor("edit loaded") { text(edit, R.id.edit_title) == title }
        val news = backend.table("news").first { it.s("title") == title }
        val (imgs, video) = news.s("imgarr") to news.s("video")
        type(edit, R.id.edit_title, "$title 改")
        // A refused save keeps the editor open, and the next submit succeeds.
        failing("/shop/add_news") { click(edit, R.id.btn_submit); waitFor("save refused") { toast() == "请求失败" } }
        click(edit, R.id.btn_submit)
        waitFor("news edited") { edit.isFinishing }
        // A title-only edit keeps the stored images and video.
        assertEquals(listOf(imgs, video), listOf(news.s("imgarr"), news.s("video")))
        shadowOf(details).receiveResult(edit.intent, 9999, null)
        waitFor("details reloaded") { text(details, R.id.text_title) == "$title 改" }

        click(details, R.id.text_del)
        // Cancel leaves the details screen open; only confirm deletes.
        dialog()!!.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(details.isFinishing)
        click(details, R.id.text_del)
        assertEquals("确定要删除该信息吗？", dialog()!!.findViewById<TextView>(R.id.tv_tips).text.toString())
        dialog()!!.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("news deleted") { details.isFinishing }
        // The delete finishes with 9999, which the manage screen is fed next.
        assertEquals(9999, shadowOf(details).resultCode)
        assertTrue(backend.table("news").none { it.s("id") == news.s("id") })
        shadowOf(manage).receiveResult(details.intent, 9999, null)
        waitFor("news unlisted") { manage.mAdapter!!.data.none { it.id == news.i("id") } }
    }

    /** A failed load-more of the news gives its page back. */
    @Test
    fun newsPageAgainAfterAFailedLoad() {
        signIn(ADMIN)
        // The store's id ties the 21 seeded news rows to it.
        val org = backend.table("stores").first { it.s("name") == "车友汇总店" }["id"]!!
        withRows("news", 21, { n -> mapOf("id" to 7600000 + n, "org" to org, "title" to "页$n", "content" to "") }) {
            val manage = start(NewsManageAct::class.java)
            // The expected total counts every news row of that store, seeded or not.
            pageAgainAfterAFailure("/shop/news_list", manage, R.id.refreshLayout, backend.table("news").count { it.s("org") == org.toString() }) { manage.mAdapter!!.data.size }
        }
    }

    /** A picked video that gives no file path is told at submit, with no crash. */
    @Test
    fun newsVideoWithoutAPath() {
        signIn(ADMIN)
        val add = start(NewsEditAct::class.java)
        type(add, R.id.edit_title, "特产")
        type(add, R.id.edit_content, "龙眼")
        // A content URI gives no file path, so submit stops with the bad-address toast.
        pickVideo(add, "content://media/external/video/media/7")
        click(add, R.id.btn_submit)
        assertEquals("文件地址有误", toast())
    }
}
