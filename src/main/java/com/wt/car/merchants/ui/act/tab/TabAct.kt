/*
 * Hosts a bottom bar of four tabs, each tied to one fragment kept in mFragments by index. It
 * switches the visible fragment by hiding the current one and then adding or showing the chosen
 * one, rather than replacing it, so each tab keeps its state. A click on a tab layout goes to
 * setCurrentItemIndex, which records currentIndex, runs the fragment transaction and then repaints
 * the tab icons and text colours. The selected index is written to the saved state and read back
 * on recreation, where fragments already in the manager are looked up by their index tag and shown
 * or hidden again. It also asks the server for the latest version and offers a download dialog
 * when the server's code is higher than the installed one.
 */
package com.wt.car.merchants.ui.act.tab

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.qyc.library.utils.log.HHLog
import com.qyc.library.weight.font.RegularTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.pro.ProFragment
import com.wt.car.merchants.ui.fragment.tab.Tab2Fragment
import com.wt.car.merchants.ui.fragment.tab.TabCustomer
import com.wt.car.merchants.ui.fragment.tab.TabHomeFragment
import com.wt.car.merchants.ui.fragment.tab.TabMineFragment
import com.wt.car.merchants.utils.CommonUtil
import com.wt.car.merchants.utils.dialog.ScanDialog

import org.json.JSONObject

class TabAct :ProAct() {

    /**
     * Bundle key under which currentIndex is saved and restored.
     */
    private val CURRENT_FRAGMENT = "STATE_FRAGMENT_SHOW"
    /**
     * Holds one fragment per tab in tab order, so index i matches both the tab whose click passes
     * i and the tag "i" used when that fragment is added.
     */
    private val mFragments = ArrayList<ProFragment>()
    private lateinit var mTabImgList: ArrayList<View>
    private lateinit var mTabTextList: ArrayList<View>

    /**
     * The fragment currently visible, which showFragment hides at the start of its next
     * transaction; it begins as a placeholder that the first showFragment call replaces.
     */
    private var currentFragment: Fragment = Fragment()
    /**
     * Index of the selected tab, 0 to 3; it is set before each transaction so showFragment and the
     * saved state both read the new value.
     */
    private var currentIndex = 1
    private lateinit var fragmentManager: FragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            // Falls back to tab 0 if the key is missing from the bundle.
            currentIndex = savedInstanceState.getInt(CURRENT_FRAGMENT, 0)
            // Clears any entries so the list holds only the restored instances, in tag order,
            // matching the saved currentIndex; a tab never opened has none and gets a new one.
            mFragments.removeAll(mFragments)
            mFragments.add(fragmentManager.findFragmentByTag("0") as ProFragment)
            mFragments.add(fragmentManager.findFragmentByTag("1") as ProFragment? ?: Tab2Fragment())
            mFragments.add(fragmentManager.findFragmentByTag("2") as ProFragment? ?: TabCustomer())
            mFragments.add(fragmentManager.findFragmentByTag("3") as ProFragment? ?: TabMineFragment())
            // Re-applies hide and show so that only the saved tab is visible after recreation.
            restoreFragment()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the selected tab before the superclass saves its own state.
        outState.putInt(CURRENT_FRAGMENT, currentIndex)
        super.onSaveInstanceState(outState)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_tab
    }

    override fun initView() {
        hideToolbar()
        setBackExit(true)

        initTabLayout()
        // Selects tab 0 once the lists are filled; initTabLayout has to run first, or indexing
        // mFragments and the view lists fails.
        initContentViewPager()
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.tab1_layout).setOnClickListener { setCurrentItemIndex(0) }
        findViewById<LinearLayout>(R.id.tab2_layout).setOnClickListener { setCurrentItemIndex(1) }
        findViewById<LinearLayout>(R.id.tab3_layout).setOnClickListener { setCurrentItemIndex(2) }
        findViewById<LinearLayout>(R.id.tab4_layout).setOnClickListener { setCurrentItemIndex(3) }
    }

    override fun initData() {
        showLightMode()
        // Passing false keeps the no-new-version toast silent on this automatic check.
        onCheckVersionAction(false)
    }

    // 初始化标签和页面
    private fun initTabLayout() {
        mTabImgList = ArrayList()
        mTabImgList.add(findViewById<ImageView>(R.id.img_tab1))
        mTabImgList.add(findViewById<ImageView>(R.id.img_tab2))
        mTabImgList.add(findViewById<ImageView>(R.id.img_tab3))
        mTabImgList.add(findViewById<ImageView>(R.id.img_tab4))
        mTabTextList = ArrayList()
        mTabTextList.add(findViewById<RegularTextView>(R.id.text_tab1))
        mTabTextList.add(findViewById<RegularTextView>(R.id.text_tab2))
        mTabTextList.add(findViewById<RegularTextView>(R.id.text_tab3))
        mTabTextList.add(findViewById<RegularTextView>(R.id.text_tab4))

        // The order of these adds fixes which fragment each index from 0 to 3 shows.
        mFragments.add(TabHomeFragment())
        mFragments.add(Tab2Fragment())
        mFragments.add(TabCustomer())
        mFragments.add(TabMineFragment())

    }

    private fun initContentViewPager() {
        setCurrentItemIndex(0)
    }

    fun getTabImgList(): List<View> {
        return mTabImgList
    }

    fun getTabTextList(): List<View> {
        return mTabTextList
    }

    /**
     * The order matters: currentIndex is set before showFragment reads it, and the tab styling is
     * applied after the transaction.
     */
    fun setCurrentItemIndex(index: Int) {
        currentIndex = index
        showFragment()
        onChangePageTabChecked(index)
    }

    /**
     * For example, moving from tab 0 to tab 2 for the first time hides the home fragment and adds
     * TabCustomer with tag "2"; going back to tab 0 later only hides and shows, because home is
     * already added.
     */
    private fun showFragment() {
        fragmentManager = supportFragmentManager
        val ft = fragmentManager.beginTransaction()
        var fragment = mFragments[currentIndex]
        if (!fragment.isAdded) {
            // The index doubles as the tag, which lets onCreate find the fragment with
            // findFragmentByTag after recreation.
            ft.hide(currentFragment).add(R.id.contentLayout, fragment, "" + currentIndex)
        } else {
            ft.hide(currentFragment).show(fragment)
        }
        currentFragment = fragment
        ft.commit()
    }

    /**
     * Walks every tab fragment and shows only the one at currentIndex, then sets currentFragment
     * so that the next showFragment hides the right one.
     */
    private fun restoreFragment() {
        val ft = fragmentManager.beginTransaction()
        val size = mFragments.size
        (0 until size).forEach {
            if (it == currentIndex) {
                ft.show(mFragments[it])
            } else {
                ft.hide(mFragments[it])
            }
        }
        ft.commit()
        currentFragment = mFragments[currentIndex]
    }

    /**
     * Resets every tab to its normal icon and grey text, then gives the tab at position its
     * selected icon and highlight colour. Tab 0 switches to dark mode and the others to light
     * mode. Position must be 0 to 3, since any other value leaves resId at 0 and indexing the
     * lists goes out of range.
     */
    fun onChangePageTabChecked(position: Int) {
        initTabNormal()
        val color = Color.parseColor("#EB0816")
        var resId = 0
        if (position == 0) {
            showDarkMode()
            resId = R.mipmap.pic_tab1_select
        } else if (position == 1) {
            showLightMode()
            resId = R.mipmap.pic_tab2_select
        } else if (position == 2) {
            showLightMode()
            resId = R.mipmap.pic_tab3_select
        } else if (position == 3) {
            showLightMode()
            resId = R.mipmap.pic_tab4_select
        }
        (getTabImgList()[position] as ImageView).setImageResource(resId)
        (getTabTextList()[position] as TextView).setTextColor(color)
    }

    /**
     * Expects the image list to hold exactly four views in tab order, matching the four branches
     * below.
     */
    fun initTabNormal() {
        for (i in 0 until getTabImgList().size) {
            var view = (getTabImgList()[i] as ImageView)
            if (i == 0) {
                view.setImageResource(R.mipmap.pic_tab1_normal)
            } else if (i == 1) {
                view.setImageResource(R.mipmap.pic_tab2_normal)
            } else if (i == 2) {
                view.setImageResource(R.mipmap.pic_tab3_normal)
            } else if (i == 3) {
                view.setImageResource(R.mipmap.pic_tab4_normal)
            }
        }
        for (view in getTabTextList()) {
            (view as TextView).setTextColor(Color.parseColor("#535054"))
        }
    }

    /**
     * Posts platform and type to the version endpoint; isShowTips decides whether an up-to-date
     * result shows a toast.
     */
    fun onCheckVersionAction(isShowTips: Boolean) {
        showLoading("")
        val body = getRequestBody(hashMapOf("platform" to "1", "type" to "1"))
        onRequestAction(HttpUrls.VERSION_URL, body, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val obj = JSONObject(response)
                val data = obj.optJSONObject("data")
                val serverVersionCode = data.optInt("vsersion_code")
                val serverVersionName = data.optString("version_name")
                val fileUrl = data.optString("file")
                val fileSize = data.optString("file_size")
                // A value of 1 marks a forced update: the dialog can't be dismissed by back or an
                // outside touch, and the cancel button closes the activity.
                val isGengxin = data.optInt("is_gengxin")
                val nowVersionName = CommonUtil.getVersionName(context)
                val nowVersionCode = CommonUtil.getVersionCode(context)
                HHLog.w(">>>>versionName：" + nowVersionName + ">>>versionCode：" + nowVersionCode)
                // Compares integer version codes only; for example, server 12 against installed 11
                // shows the dialog, while 11 against 11 goes to the else branch.
                if (serverVersionCode > nowVersionCode) { //可更新
                    val dialog = ScanDialog(context, object : ScanDialog.OnClick {
                        override fun click(view: View) {
                            if (view.id == R.id.tv_confirm) {
                                val intent = Intent()
                                intent.action = "android.intent.action.VIEW"
                                intent.data = Uri.parse(fileUrl)
                                // Opens the file address in whatever app handles a VIEW intent for
                                // it, such as a browser.
                                startActivity(intent)
                            } else {
                                if (isGengxin == 1) finish()
                            }
                        }
                    })
                    if (isGengxin == 1) {
                        dialog.isCancelable = false
                        dialog.setCanceledOnTouchOutside(false)
                    }
                    // The title, the tips with version name and file size, and the button texts
                    // are all set after show() is called.
                    dialog.show()
                    dialog.setTipsTitle("发现新版本")
                    dialog.setTips("$serverVersionName    $fileSize")
                    dialog.setCancelText("暂不更新")
                    dialog.setConfirmText("立即更新")
                } else { //不可更新
                    if (isShowTips) showToast("暂无新版本")
                }
            }

            override fun onRequestError(response: String) {}
            override fun onRequestFinish() {}
        })
    }
}
