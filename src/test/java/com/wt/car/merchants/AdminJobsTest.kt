/*
 * Robolectric tests of the head-store admin's home tab and of store management, driven through the
 * real screens against the in-process backend. AdminTest signs in as ADMIN, starts TabAct and
 * finds its home fragment under fragment tag "0". Each test opens StoreManageAct from the home's
 * store tile and follows each newly started screen with next, checking both what the screen shows
 * and what lands in the backend's tables. withProvinceWithoutCities appends a province that has no
 * cities to the backend's seeded zone list and removes it in a finally block, so other tests still
 * see the original seed. Store names and accounts carry System.nanoTime because stores added by
 * one test stay in the shared backend for the others.
 */
package com.wt.car.merchants

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.backend.Backend
import com.wt.car.merchants.ui.act.ScanAct
import com.wt.car.merchants.ui.act.car.CarManageAct
import com.wt.car.merchants.ui.act.news.NewsManageAct
import com.wt.car.merchants.ui.act.shop.ShopServiceManageAct
import com.wt.car.merchants.ui.act.store.StoreAddAct
import com.wt.car.merchants.ui.act.store.StoreDetailsAct
import com.wt.car.merchants.ui.act.store.StoreManageAct
import com.wt.car.merchants.ui.act.tab.TabAct
import com.wt.car.merchants.ui.fragment.tab.TabHomeFragment
import com.wt.car.merchants.utils.dialog.StoreResetPwdDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The head-store admin's session and tab screen, and taps on list rows. */
abstract class AdminTest : JobTest() {
    /** A stored admin session (as the login screens leave it) and its tab screen. */
    fun home(): TabAct {
        // The session is stored before TabAct is created, so the screen starts as a signed-in
        // admin.
        signIn(ADMIN)
        return start(TabAct::class.java)
    }

    /**
     * The cast throws if the fragment under tag "0" is missing or is of another type.
     */
    fun home(tab: TabAct): TabHomeFragment = tab.supportFragmentManager.findFragmentByTag("0") as TabHomeFragment

    /** Clicks view [id] of list row [pos]. */
    fun clickRow(activity: Activity, listId: Int, pos: Int, id: Int) = click(rows(activity.findViewById(listId))[pos], id)
}

/** J7 home and J8 branch stores. */
class AdminJobsTest : AdminTest() {
    /** Runs [block] while the zone list ends with a province that has no cities (the third, index 2). */
    @Suppress("UNCHECKED_CAST")
    private fun withProvinceWithoutCities(block: () -> Unit) {
        // Reflection reaches the backend's private seed map, and its "zones" entry is cast to a
        // mutable list so the test can append to it in place.
        val zones = (Backend::class.java.getDeclaredField("seed").apply { isAccessible = true }.get(backend) as Backend.M)["zones"] as MutableList<Any>
        // With an empty son_list, picking this province yields no city or area. Its title is the
        // china_ad value that the tests assert after saving.
        val province = Backend.M().apply { put("id", 71); put("title", "海外"); put("szm", "H"); put("son_list", ArrayList<Any>()) }
        // The add and the later remove both hold the backend's monitor, so they cannot interleave
        // with other code that synchronizes on backend.
        synchronized(backend) { zones.add(province) }
        // Because the remove is in finally, a failing block still leaves the zone list as it was
        // seeded.
        try { block() } finally { synchronized(backend) { zones.remove(province) } }
    }

    /**
     * Twenty extra branch stores (ids 90000 and up, parent 1) make the list span more than one
     * page. The expected total is counted from the backend when the check runs, so it also
     * includes stores that other tests have added.
     */
    @Test
    fun storeListLoadsAFailedPageAgain() = withRows("stores", 20, { Backend.M().apply { put("id", 90000 + it); put("parent", 1); put("name", "页店$it") } }) {
        val tab = home()
        home(tab).requireView().findViewById<View>(R.id.store_layout).performClick()
        val manage = next<StoreManageAct>(tab)
        pageAgainAfterAFailure("/store/store_list", manage, R.id.refreshLayout, backend.table("stores").count { it.s("parent") == "1" }) { manage.mAdapter!!.data.size }
    }

    @Test
    fun homeShowsShopAndOpensItsScreens() {
        val tab = home()
        val home = home(tab)
        // The test treats a non-zero shop_id as the sign that the home reply has been applied,
        // because the texts checked below are filled from that reply.
        waitFor("home figures") { home.shop_id != 0 }
        val view = home.requireView()
        assertEquals("车友汇总店", view.findViewById<TextView>(R.id.text_title).text.toString())
        assertEquals(ADMIN, view.findViewById<TextView>(R.id.text_mobile).text.toString())
        // give_num is read from the AppManager singleton, where the home reply leaves it.
        assertEquals("10", AppManager.getInstance().give_num)

        // Each call clicks one tile and takes the next started intent from the shadow, so every
        // assertion uses exactly the one intent that its own click started.
        val opened = { id: Int -> view.findViewById<View>(id).performClick(); shadowOf(tab).nextStartedActivity }
        assertEquals(StoreManageAct::class.java.name, opened(R.id.store_layout).component!!.className)
        assertEquals(ShopServiceManageAct::class.java.name, opened(R.id.brand_manage_layout).component!!.className)
        assertEquals(NewsManageAct::class.java.name, opened(R.id.tongcheng_layout).component!!.className)
        val cars = opened(R.id.new_car_layout)
        assertEquals(CarManageAct::class.java.name, cars.component!!.className)
        // The car tile passes type 1, and 0 is the fallback if the extra is missing.
        assertEquals(1, cars.getIntExtra("type", 0))

        // The camera permission is granted first, so choosing a scan option starts ScanAct
        // directly.
        shadowOf(tab.application).grantPermissions(Manifest.permission.CAMERA)
        // Manual input must start ScanAct with scanType 1, and scanning with scanType 2. img_scan
        // is clicked on each pass so the popup is shown again before each choice.
        for ((id, scanType) in listOf(R.id.tv_manual_input to 1, R.id.tv_scan to 2)) {
            view.findViewById<View>(R.id.img_scan).performClick()
            home.mScanPopup!!.mView!!.findViewById<View>(id).performClick()
            val scan = shadowOf(tab).nextStartedActivity
            assertEquals(ScanAct::class.java.name, scan.component!!.className)
            assertEquals(scanType, scan.getIntExtra("scanType", 0))
        }
    }

    @Test
    fun addStoreWithAreaAndPhotoThenSelectAndDelete() {
        val tab = home()
        home(tab).requireView().findViewById<View>(R.id.store_layout).performClick()
        val manage = next<StoreManageAct>(tab)
        // The seeded store 南山店 showing up means that the first page has loaded.
        waitFor("store list") { manage.mAdapter!!.data.any { it.name == "南山店" } }
        val refresh = manage.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // other tests add stores too: load more until a page comes back empty
        waitFor("an empty page") {
            // A load-more is started only while the layout is idle (state None), so a request
            // already in flight is never doubled.
            if (refresh.state == RefreshState.None) refresh.autoLoadMore()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            (refresh.refreshFooter!!.view as ViewGroup).let { f -> (0 until f.childCount).any { (f.getChildAt(it) as? TextView)?.text == "No More Data" } }
        }

        // The first submit of the empty form must stop at the store-name check.
        click(manage, R.id.btn_add)
        val add = next<StoreAddAct>(manage)
        click(add, R.id.btn_submit)
        assertEquals("请输入门店名称", toast())
        val name = "新店" + System.nanoTime()
        type(add, R.id.text_name, name)
        type(add, R.id.text_mobile, "075512345678")
        // The extra province exists only while the picker loads its items. The pick calls below
        // run after it has been removed again, so they rely on add.provinceItems, which was
        // already filled.
        withProvinceWithoutCities { click(add, R.id.text_city); waitFor("area picker") { add.provinceItems.isNotEmpty() } }
        // Index 2 is the added province. Because it has no cities, the field shows only the
        // province title.
        pick(2, 0, 0)
        assertEquals("海外", text(add, R.id.text_city))
        click(add, R.id.text_city)
        // Index 0, then city 0, then area 1 of the seeded zones gives the three-part text checked
        // on the next line.
        pick(0, 0, 1)
        assertEquals("广东省 深圳市 南山区", text(add, R.id.text_city))
        type(add, R.id.text_address, "科技路8号")
        type(add, R.id.text_account, "admin")
        type(add, R.id.text_pwd, "654321")
        type(add, R.id.text_store_mobile, "13700000009")
        click(add, R.id.btn_submit)
        // The photo is checked only after every text field has passed.
        assertEquals("请上传门店招牌", toast())
        addPhoto(add, R.id.snpl_photos)
        click(add, R.id.btn_submit)
        // The account "admin" already exists, so the backend refuses the add and the form stays
        // open.
        waitFor("refused account") { toast() == "账号已存在" }
        assertFalse(add.isFinishing)

        val account = "u" + System.nanoTime()
        type(add, R.id.text_account, account)
        click(add, R.id.btn_submit)
        waitFor("store added") { add.isFinishing }
        // The form finishes with result 9999, and the same code is given to manage below.
        assertEquals(9999, shadowOf(add).resultCode)
        val stored = backend.table("stores").first { it.s("name") == name }
        // small_ad holds the last part of the picked area.
        assertEquals("南山区", stored.s("small_ad"))
        assertEquals("654321", backend.table("users").first { it.s("username") == account }.s("password"))

        // Robolectric does not deliver activity results by itself, so receiveResult passes 9999 to
        // the list screen, which then reloads.
        shadowOf(manage).receiveResult(add.intent, 9999, null)
        waitFor("new store listed") { manage.mAdapter!!.data.any { it.name == name } }
        // The right toolbar text switches the list into select mode. In that mode btn_add deletes,
        // and after the delete its label goes back to the add label (checked at the end).
        click(manage, R.id.base_right_text)
        click(manage, R.id.btn_add)
        assertEquals("请选择您要删除的门店", toast())
        clickRow(manage, R.id.recyclerView, manage.mAdapter!!.data.indexOfFirst { it.name == name }, R.id.chooseImg)
        click(manage, R.id.btn_add)
        // The check also requires a non-empty list, so a list that is emptied while it reloads
        // does not count as the store having been removed.
        waitFor("store deleted") { manage.mAdapter!!.data.none { it.name == name } && manage.mAdapter!!.data.isNotEmpty() }
        assertTrue(backend.table("stores").none { it.s("name") == name })
        assertEquals("新增门店", text(manage, R.id.btn_add))
    }

    @Test
    fun storeDetailsEditAndResetPassword() {
        val account = "d" + System.nanoTime()
        // The store is created with a direct backend call. Its flags and china_ad are what the
        // details screen is expected to show below.
        post("/Store/add_store", "token" to signIn(ADMIN).token, "name" to account, "username" to account, "password" to "111111",
            "icon" to "1", "mobile" to "0755", "address" to "一路", "usermobile" to "137", "china_ad" to "北京市 北京市 朝阳区", "city" to "北京市", "is_rule" to "0", "is_invest" to "1", "is_reduce" to "0")
        val tab = home()
        home(tab).requireView().findViewById<View>(R.id.store_layout).performClick()
        val manage = next<StoreManageAct>(tab)
        waitFor("store list") { manage.mAdapter!!.data.any { it.name == account } }
        clickRow(manage, R.id.recyclerView, manage.mAdapter!!.data.indexOfFirst { it.name == account }, R.id.itemLayout)
        val details = next<StoreDetailsAct>(manage)
        waitFor("details") { text(details, R.id.text_name) == account }
        assertEquals("北京市 北京市 朝阳区", text(details, R.id.text_city))
        assertEquals("关闭", text(details, R.id.text_is_reduce))
        assertEquals("不授权", text(details, R.id.text_authorization))
        // The name field stays disabled until edit mode is switched on.
        assertFalse(details.findViewById<View>(R.id.text_name).isEnabled)

        click(details, R.id.text_reset)
        val reset = dialog() as StoreResetPwdDialog
        reset.findViewById<EditText>(R.id.edit_pwd).setText("222222")
        reset.findViewById<EditText>(R.id.edit_pwd_again).setText("333333")
        reset.findViewById<View>(R.id.btn_save).performClick()
        // The mismatch toast is asserted without waiting, so it is raised on the click itself.
        assertEquals("两次输入的密码不一致！", toast())
        reset.findViewById<EditText>(R.id.edit_pwd_again).setText("222222")
        reset.findViewById<View>(R.id.btn_save).performClick()
        // user is a live row of the backend table. The wait polls that same map, so it relies on
        // the backend changing the row in place.
        val user = backend.table("users").first { it.s("username") == account }
        waitFor("password reset") { user.s("password") == "222222" }

        // The right toolbar text switches on edit mode, and its label changes to the one checked
        // next. A second click saves.
        click(details, R.id.base_right_text)
        assertEquals("完成", text(details, R.id.base_right_text))
        type(details, R.id.text_name, "$account 改")
        withProvinceWithoutCities { click(details, R.id.text_city); waitFor("area picker") { details.provinceItems.isNotEmpty() } }
        pick(2, 0, 0)
        click(details, R.id.base_right_text)
        waitFor("store saved") { details.isFinishing }
        assertEquals(9999, shadowOf(details).resultCode)
        // Saving the details leaves the password that was reset earlier unchanged.
        assertEquals("222222", user.s("password"))
        val store = backend.table("stores").first { it.s("name") == "$account 改" }
        // Picking the province that has no cities stores its title as china_ad, an empty city and
        // is_rule "0".
        assertEquals(listOf("海外", "", "0"), listOf(store.s("china_ad"), store.s("city"), store.s("is_rule")))
        shadowOf(manage).receiveResult(details.intent, 9999, null)
        waitFor("list reloaded") { manage.mAdapter!!.data.any { it.name == "$account 改" } }
    }
}
