package com.wt.car.merchants

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lzy.okgo.OkGo
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.agent.ShopListChooseAct
import com.wt.car.merchants.ui.act.tab.TabAct
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.wt.car.merchants.ui.act.tab.AgentTabAct
import com.wt.car.merchants.utils.bga.BGASortableNinePhotoLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState

/** Screens opened one after another as the app opens them, kept as controllers so a screen can be returned to. */
abstract class AgentJobTest : JobTest() {
    /** Calls left in flight by an earlier test never get their replies handled: forget them. */
    @Before
    fun forgetCalls() = OkGo.getInstance().calls.clear()

    /** The agent's home (AgentTabAct, TabMainFragment) once SHOP_HOME_URL has answered. */
    fun agentHome(): AgentTabAct {
        signIn(AGENT)
        val home = start(AgentTabAct::class.java)
        waitFor("agent home") { text(home, R.id.text_title) == "华南代理" }
        return home
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(from: Activity): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} opened nothing")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
    }

    /** Back on a screen from the one it opened: its onResume runs again. */
    fun back(screen: ActivityController<*>) {
        screen.pause().resume()
        ShadowLooper.idleMainLooper()
    }

    fun right(a: Activity) {
        (a as ProAct).toolbarRightText.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Runs the main looper until every request sent has had its reply handled. */
    fun settle() = waitFor("replies") { OkGo.getInstance().calls.isEmpty() }

    fun type(a: Activity, id: Int, value: String) = a.findViewById<EditText>(id).setText(value)

    /** The row views of a list, laid out. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun row(list: RecyclerView, textId: Int, value: String): View = rows(list).first { it.findViewById<TextView>(textId).text == value }

    /** Picks entry [index] in the option picker shown last and confirms it. */
    fun pick(index: Int) {
        val panel = (dialog()!!.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        ((panel.getChildAt(1) as ViewGroup).getChildAt(0) as NumberPicker).value = index
        (panel.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
    }

    /** Adds a photo through the grid's "+", the photo dialog's album entry and the picker's result. */
    fun addPhoto(a: Activity) {
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        rows(a.findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)).last().performClick()
        dialog()!!.findViewById<View>(R.id.text_photo).performClick()
        val picker = shadowOf(a).nextStartedActivityForResult
        val file = File(a.cacheDir, "photo${System.nanoTime()}.png")
        file.writeBytes(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mNwav2CFTEMLQkAGc1uwW5UqG4AAAAASUVORK5CYII=", 0))
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("EXTRA_SELECTED_PHOTOS", arrayListOf(file.path)))
    }
}

/** J18: the agent's home, shop accounts list, add with a photo, details, password change and delete. */
class AgentJobsTest : AgentJobTest() {
    @Test
    fun shopAccounts() {
        val home = agentHome()
        click(home, R.id.new_car_layout)
        val list = open<Activity>(home)
        waitFor("shop list") { text(list.get(), R.id.text_cr_num) != "" }
        right(list.get())
        val add = open<Activity>(list.get()).get()
        val name = "商家${System.nanoTime()}"
        type(add, R.id.edit_name, name)
        type(add, R.id.edit_address, "科技园1号")
        type(add, R.id.edit_mobile, "13700000000")
        type(add, R.id.edit_account, name)
        type(add, R.id.edit_password, "654321")
        addPhoto(add)
        assertEquals("门头照片（1/1）", text(add, R.id.text_img_size))
        right(add)
        waitFor("shop added") { add.isFinishing }
        back(list)
        waitFor("new shop listed") { rows(list.get().findViewById(R.id.recyclerView)).any { it.findViewById<TextView>(R.id.text_name).text == name } }
        val shop = backend.table("stores").first { it.s("name") == name }
        assertTrue(shop.s("icon").isNotEmpty())

        row(list.get().findViewById(R.id.recyclerView), R.id.text_name, name).performClick()
        val detail = open<Activity>(list.get()).get()
        waitFor("details") { text(detail, R.id.text_name) == name }
        assertEquals(name, text(detail, R.id.text_username))
        assertEquals("13700000000", text(detail, R.id.text_mobile))

        click(detail, R.id.image_change_pwd)
        val pwd = dialog()!!
        pwd.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals("密码不能为空", toast())
        pwd.findViewById<EditText>(R.id.edit_password).setText("111222")
        pwd.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("password changed") { toast() == "修改成功" }
        assertEquals("111222", backend.table("users").first { it.s("username") == name }.s("password"))

        click(detail, R.id.text_delete)
        dialog()!!.findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue("cancel sends nothing", OkGo.getInstance().calls.isEmpty())
        click(detail, R.id.text_delete)
        dialog()!!.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("deleted") { detail.isFinishing }
        assertFalse(backend.table("stores").any { it.s("name") == name })
    }

    /** J18: the account is required, a refused add shows the backend's message and stays; paging past the end stops load-more. */
    @Test
    fun shopRules() {
        val home = agentHome()
        click(home, R.id.new_car_layout)
        val list = open<Activity>(home).get()
        settle()
        val refresh = list.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        assertTrue(refresh.autoLoadMore())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        settle()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(RefreshState.None, refresh.state)
        assertFalse("no more data", refresh.autoLoadMore())

        right(list)
        val add = open<Activity>(list).get()
        right(add)
        assertEquals("请输入账号", toast())
        type(add, R.id.edit_name, "重名商家")
        type(add, R.id.edit_account, "agent")
        type(add, R.id.edit_password, "123456")
        right(add)
        settle()
        assertEquals("账号已存在", toast())
        assertFalse(add.isFinishing)
    }

    @Test
    fun mineTabChecksVersion() {
        val home = agentHome()
        backend.setVersion(0, "1.0.0", 0)
        click(home, R.id.tab4_layout)
        click(home, R.id.version_layout)
        waitFor("version checked") { toast() == "暂无新版本" }
    }

    /** J19: the agent releases goods with a photo, edits them (the photo keeps its id), and deletes them (cancel keeps them). */
    @Test
    fun goodsReleaseEditDelete() {
        val home = agentHome()
        click(home, R.id.store_layout)
        val list = open<Activity>(home)
        settle()
        right(list.get())
        val release = open<Activity>(list.get()).get()
        right(release)
        assertEquals("请至少上传一个信息", toast())
        val name = "保险${System.nanoTime()}"
        type(release, R.id.edit_name, name)
        type(release, R.id.edit_price, "99")
        type(release, R.id.edit_content, "全年保障")
        addPhoto(release)
        right(release)
        waitFor("released") { release.isFinishing }
        val goods = backend.table("products").first { it.s("name") == name }
        assertTrue(goods.s("imgarr").matches(Regex("\\d+")))

        back(list)
        settle()
        row(list.get().findViewById(R.id.recyclerView), R.id.text_name, name).performClick()
        val edit = open<Activity>(list.get()).get()
        settle()
        assertEquals("99", text(edit, R.id.edit_price))
        assertEquals(1, edit.findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data.size)
        type(edit, R.id.edit_price, "120")
        right(edit)
        waitFor("saved") { edit.isFinishing }
        assertEquals("120", goods.s("price"))
        assertEquals(name, goods.s("name"))
        assertTrue(goods.s("imgarr").matches(Regex("\\d+")))

        back(list)
        settle()
        row(list.get().findViewById(R.id.recyclerView), R.id.text_name, name).performClick()
        val del = open<Activity>(list.get()).get()
        settle()
        click(del, R.id.text_delete)
        dialog()!!.findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue("cancel sends nothing", OkGo.getInstance().calls.isEmpty())
        click(del, R.id.text_delete)
        dialog()!!.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("deleted") { del.isFinishing }
        assertEquals("删除成功", toast())
        assertFalse(backend.table("products").contains(goods))
    }

    /** J19: a store opens its agent's goods from its home and sees the details, images (tap: preview) and video. */
    @Test
    fun storeGoodsDetail() {
        val name = "详情${System.nanoTime()}"
        post("/Agent/add_products", "token" to signIn(AGENT).token, "name" to name, "price" to "66", "content" to "盗抢险", "imgarr" to "1", "video" to "1")
        signIn(ADMIN)
        val tab = start(TabAct::class.java)
        waitFor("home") { text(tab, R.id.text_title) == "车友汇总店" }
        click(tab, R.id.insurance_goods_layout)
        val list = open<Activity>(tab).get()
        settle()
        row(list.findViewById(R.id.recyclerView), R.id.text_name, name).performClick()
        val detail = open<Activity>(list).get()
        settle()
        assertEquals(name, text(detail, R.id.text_name))
        assertEquals("66", text(detail, R.id.text_price))
        assertEquals("盗抢险", text(detail, R.id.text_content))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.videoView).visibility)
        rows(detail.findViewById(R.id.recyclerView)).single().findViewById<View>(R.id.imgView).performClick()
        assertEquals(BGAPhotoPreviewActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }

    /** J20: the agent stocks new goods in for a chosen shop, sees them per shop, sells some, and corrects a record. */
    @Test
    fun agentStock() {
        val home = agentHome()
        click(home, R.id.used_car_layout)
        val stores = open<Activity>(home)
        settle()
        (stores.get() as ProAct).toolbarRightImg.performClick()
        val add = open<Activity>(stores.get()).get()
        right(add)
        assertEquals("请选择商户", toast())
        click(add, R.id.relative_choose_shop)
        settle()
        pick(0)
        assertEquals("车友汇总店", text(add, R.id.text_shop))
        right(add)
        assertEquals("请输入商品名称", toast())
        val name = "电池${System.nanoTime()}"
        type(add, R.id.edit_name, name)
        right(add)
        assertEquals("请输入数量", toast())
        type(add, R.id.edit_num, "5")
        right(add)
        waitFor("stocked in") { add.isFinishing }

        back(stores)
        settle()
        val shop = row(stores.get().findViewById(R.id.recyclerView), R.id.text_name, "车友汇总店")
        shop.findViewById<View>(R.id.relative_status).performClick()
        val goods = row(shop.findViewById(R.id.recyclerView), R.id.text_name, name)
        assertEquals("5", goods.findViewById<TextView>(R.id.text_number).text)
        goods.findViewById<View>(R.id.image_search).performClick()
        val stock = open<Activity>(stores.get())
        settle()
        assertEquals("5", text(stock.get(), R.id.text_num))

        right(stock.get())
        val sale = open<Activity>(stock.get()).get()
        assertEquals(name, text(sale, R.id.edit_name))
        click(sale, R.id.relative_choose_type)
        pick(1)
        assertEquals("销售", text(sale, R.id.text_type))
        type(sale, R.id.edit_num, "2")
        right(sale)
        waitFor("sold") { sale.isFinishing }
        back(stock)
        settle()
        assertEquals("2", text(stock.get(), R.id.text_sales))
        assertEquals("3", text(stock.get(), R.id.text_num))

        val record = rows(stock.get().findViewById(R.id.recyclerView)).first()
        assertEquals("- 2", record.findViewById<TextView>(R.id.text_stock).text)
        record.findViewById<View>(R.id.image_edit).performClick()
        val change = dialog()!!
        change.findViewById<EditText>(R.id.edit_password).setText("1")
        change.findViewById<View>(R.id.tv_confirm).performClick()
        settle()
        assertEquals("4", text(stock.get(), R.id.text_num))
    }

    /** J20: a store's own stock list, and stock in from it for that store (no shop to choose). */
    @Test
    fun storeStock() {
        signIn(ADMIN)
        val tab = start(TabAct::class.java)
        waitFor("home") { text(tab, R.id.text_title) == "车友汇总店" }
        click(tab, R.id.insurance_stock_layout)
        val stock = open<Activity>(tab)
        settle()
        (stock.get() as ProAct).toolbarRightImg.performClick()
        val add = open<Activity>(stock.get()).get()
        assertEquals(View.GONE, add.findViewById<View>(R.id.relative_choose_shop).visibility)
        val name = "头盔${System.nanoTime()}"
        type(add, R.id.edit_name, name)
        type(add, R.id.edit_num, "7")
        right(add)
        waitFor("stocked in") { add.isFinishing }
        back(stock)
        settle()
        val shop = rows(stock.get().findViewById(R.id.recyclerView)).single()
        assertEquals("7", row(shop.findViewById(R.id.recycle_view), R.id.text_name, name).findViewById<TextView>(R.id.text_number).text)
    }

    /** J21: the agent pushes to a chosen shop with a photo; the shop sees it among its pushes and releases its own. */
    @Test
    fun pushes() {
        val home = agentHome()
        click(home, R.id.brand_manage_layout)
        val pushes = open<Activity>(home).get()
        settle()
        right(pushes)
        val release = open<Activity>(pushes).get()
        right(release)
        assertEquals("请选择推送对象", toast())
        click(release, R.id.relative_choose_shop)
        val request = shadowOf(release).nextStartedActivityForResult
        val choose = Robolectric.buildActivity(ShopListChooseAct::class.java, request.intent).setup().get()
        settle()
        click(choose, R.id.text_sure)
        assertEquals("请先选择商家", toast())
        row(choose.findViewById(R.id.recyclerView), R.id.text_name, "车友汇总店").performClick()
        click(choose, R.id.text_sure)
        shadowOf(release).receiveResult(request.intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
        assertEquals("车友汇总店", text(release, R.id.text_push_name))
        val title = "通知${System.nanoTime()}"
        type(release, R.id.edit_title, title)
        type(release, R.id.edit_content, "周末促销")
        addPhoto(release)
        right(release)
        waitFor("pushed") { release.isFinishing }
        assertTrue(backend.table("messages").first { it.s("title") == title }.s("imgarr").isNotEmpty())
        click(home, R.id.brand_manage_layout)
        val again = open<Activity>(home).get()
        settle()
        row(again.findViewById(R.id.recyclerView), R.id.itemTitleTextView, title)

        signIn(ADMIN)
        val tab = start(TabAct::class.java)
        waitFor("home") { text(tab, R.id.text_title) == "车友汇总店" }
        click(tab, R.id.relative_push)
        val store = open<Activity>(tab).get()
        settle()
        click(store, R.id.relative_push)
        settle()
        assertEquals("周末促销", row(store.findViewById(R.id.recyclerView), R.id.tv_title, title).findViewById<TextView>(R.id.tv_content).text)
        right(store)
        val own = open<Activity>(store).get()
        right(own)
        assertEquals("推送信息不能为空", toast())
        val mine = "门店${System.nanoTime()}"
        type(own, R.id.edit_title, mine)
        right(own)
        waitFor("pushed") { own.isFinishing }
        click(store, R.id.relative_system)
        settle()
        row(store.findViewById(R.id.recyclerView), R.id.tv_title, mine)
    }
}
