/*
 * Hosts the main screen with three bottom tabs, each backed by a fragment that is added to
 * contentLayout the first time its tab is chosen and afterwards only hidden or shown.
 * setCurrentItemIndex links a tab click to showFragment, which swaps the visible fragment in one
 * transaction, and to onChangePageTabChecked, which resets every tab icon and label and then
 * highlights the chosen one. The tab index is saved across re-creation, and restoreFragment uses
 * it to show that tab and hide the others. On data load it also asks the server for the latest
 * version and offers an update dialog, which can be made mandatory.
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
import com.wt.car.merchants.ui.fragment.tab.Tab2Fragment2
import com.wt.car.merchants.ui.fragment.tab.TabCustomer
import com.wt.car.merchants.ui.fragment.tab.TabMineFragment
import com.wt.car.merchants.utils.CommonUtil
import com.wt.car.merchants.utils.dialog.ScanDialog

import org.json.JSONObject

class StoreTabAct : ProAct() {
    private val CURRENT_FRAGMENT = "STATE_FRAGMENT_SHOW"
    private val mFragments: MutableList<ProFragment> = ArrayList()
    /**
     * Shared index into mFragments, mTabImgList and mTabTextList; it starts at 1, but
     * initContentViewPager sets it to 0 through setCurrentItemIndex.
     */
    private var currentIndex = 1
    private var fragmentManager: FragmentManager? = null
    /**
     * Gives the first hide() in showFragment a non-null target before any tab fragment has been
     * added.
     */
    private var currentFragment: Fragment = Fragment()

    /**
     * Filled in initTabLayout in the order tab2, tab4, tab5, matching fragment indices 0 to 2 and
     * the click handlers in initListener.
     */
    private lateinit var mTabImgList: MutableList<View>
    private lateinit var mTabTextList: MutableList<View>

    override fun getLayoutId(): Int = R.layout.act_store_tab

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On re-creation, the tab to show comes from the saved index and the fragments are looked
        // up by the tags "0", "1" and "2" that showFragment() gave them (a new one for a tab
        // never opened).
        if (savedInstanceState != null) {
            // Falls back to tab 0 if the key is absent.
            currentIndex = savedInstanceState.getInt(CURRENT_FRAGMENT, 0)
            // FragmentManager 保存Fragment，App被回收内存后，重新创建Activity   mFragments会增加
            mFragments.removeAll(mFragments)
            mFragments.add(fragmentManager!!.findFragmentByTag("0") as ProFragment)
            // A missing tag means that tab was never opened, so a fresh fragment is created and
            // showFragment adds it when the tab is first chosen.
            mFragments.add(fragmentManager!!.findFragmentByTag("1") as ProFragment? ?: TabCustomer())
            mFragments.add(fragmentManager!!.findFragmentByTag("2") as ProFragment? ?: TabMineFragment())
            restoreFragment()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // 保存当前fragment
        outState.putInt(CURRENT_FRAGMENT, currentIndex)
        super.onSaveInstanceState(outState)
    }

    override fun initView() {
        hideToolbar()
        setBackExit(true)
        // initTabLayout must run first because it fills the view lists and mFragments that
        // setCurrentItemIndex(0) indexes into.
        initTabLayout()
        // 底部菜单页面
        initContentViewPager()
    }

    override fun initListener() {
        // 点击底部选项卡
        findViewById<LinearLayout>(R.id.tab2_layout).setOnClickListener { setCurrentItemIndex(0) }
        findViewById<LinearLayout>(R.id.tab4_layout).setOnClickListener { setCurrentItemIndex(1) }
        findViewById<LinearLayout>(R.id.tab5_layout).setOnClickListener { setCurrentItemIndex(2) }
    }

    override fun initData() {
        showLightMode()
        // Passing false suppresses the "no new version" toast, so startup stays silent unless the
        // server reports a newer version.
        onCheckVersionAction(false)
    }

    private fun initTabLayout() {
        mTabImgList = ArrayList()
        mTabImgList.add(findViewById<ImageView>(R.id.img_tab2))
        mTabImgList.add(findViewById<ImageView>(R.id.img_tab4))
        mTabImgList.add(findViewById<ImageView>(R.id.img_tab5))
        mTabTextList = ArrayList()
        mTabTextList.add(findViewById<RegularTextView>(R.id.text_tab2))
        mTabTextList.add(findViewById<RegularTextView>(R.id.text_tab4))
        mTabTextList.add(findViewById<RegularTextView>(R.id.text_tab5))
        // 添加3个主页面
        mFragments.add(Tab2Fragment2())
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
     * The index must be 0 to 2, or the lookups in mFragments and the tab view lists throw.
     */
    fun setCurrentItemIndex(index: Int) {
        this.currentIndex = index
        showFragment()
        onChangePageTabChecked(index)
    }

    private fun showFragment() {
        fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager!!.beginTransaction()
        val fragment: ProFragment = mFragments.get(currentIndex)
        // The tag is the index as a string, for example tab 2 gets "2", which onCreate looks up
        // after re-creation.
        if (!fragment.isAdded) {    // 先判断是否被add过
            fragmentTransaction.hide(currentFragment)
                .add(R.id.contentLayout, fragment, "" + currentIndex) // 隐藏当前的fragment，add下一个到Activity中
        } else {
            fragmentTransaction.hide(currentFragment).show(fragment) // 隐藏当前的fragment，显示下一个
        }
        // Remembered so the next switch knows which fragment to hide.
        currentFragment = fragment
        fragmentTransaction.commit()
    }


    /**
     * 恢复fragment
     */
    private fun restoreFragment() {
        // Relies on fragmentManager having been set by an earlier showFragment call.
        val transaction = fragmentManager!!.beginTransaction()
        val size = mFragments.size
        for (i in 0 until size) {
            if (i == currentIndex) {
                transaction.show(mFragments[i])
            } else {
                transaction.hide(mFragments[i])
            }
        }
        transaction.commit()
        //把当前显示的fragment记录下来
        currentFragment = mFragments[currentIndex]
    }

    /**
     * Resets all tabs first so only one tab is highlighted; positions 0, 1 and 2 use the pic_tab2,
     * pic_tab3 and pic_tab4 select images.
     */
    fun onChangePageTabChecked(position: Int) {
        initTabNormal()
        val colorSelect = Color.parseColor("#EB0816")
        var imgId = 0
        if (position == 0) {
            imgId = R.mipmap.pic_tab2_select
        } else if (position == 1) {
            imgId = R.mipmap.pic_tab3_select
        } else if (position == 2) {
            imgId = R.mipmap.pic_tab4_select
        }
        (getTabImgList()[position] as ImageView).setImageResource(imgId)
        (getTabTextList()[position] as TextView).setTextColor(colorSelect)
    }

    fun initTabNormal() {
        val size = getTabImgList().size
        for (i in 0 until size) {
            val view = getTabImgList()[i] as ImageView
            when {
                i == 0 -> {
                    view.setImageResource(R.mipmap.pic_tab2_normal)
                }
                i == 1 -> {
                    view.setImageResource(R.mipmap.pic_tab3_normal)
                }
                i == 2 -> {
                    view.setImageResource(R.mipmap.pic_tab4_normal)
                }
            }
        }
        // Every label gets the unselected color; onChangePageTabChecked then recolors the chosen
        // one.
        for (view in getTabTextList()) {
            (view as TextView).setTextColor(Color.parseColor("#535054"))
        }
    }


    /**
     * 检查版本号
     */
    fun onCheckVersionAction(isShowTips: Boolean) {
        showLoading("")
        val params: MutableMap<String, String> = HashMap()
        params["platform"] = "1"
        params["type"] = "1"
        onRequestAction(HttpUrls.VERSION_URL, getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // getJSONObject throws if "data" is missing, while the opt calls give 0 or an
                // empty string for absent fields, so a missing "vsersion_code" reads as 0 and
                // never triggers the dialog.
                val data = JSONObject(response).getJSONObject("data")
                val code: Int = data.optInt("vsersion_code")
                val name: String = data.optString("version_name")
                val fileUrl: String = data.optString("file")
                val fileSize: String = data.optString("file_size")
                val isGengxin: Int = data.optInt("is_gengxin")
                val versionName: String = CommonUtil.getVersionName(context)
                val versionCode: Int = CommonUtil.getVersionCode(context)
                HHLog.w(">>>>versionName：$versionName>>>versionCode：$versionCode")
                // The update is offered only when the server code is strictly greater, for example
                // server 12 against installed 11; equal codes take the else branch.
                if (code > versionCode) {
                    val scanDialog =
                        ScanDialog(context, object : ScanDialog.OnClick {
                            override fun click(view: View) {
                                // Confirm hands the file URL to whatever app handles an
                                // ACTION_VIEW intent for it; any other button closes this activity
                                // only when is_gengxin is 1.
                                if (view.id == R.id.tv_confirm) {
                                    val intent = Intent()
                                    intent.action = "android.intent.action.VIEW"
                                    intent.data = Uri.parse(fileUrl)
                                    startActivity(intent)
                                } else {
                                    if (isGengxin == 1) {
                                        finish()
                                    }
                                }
                            }
                        })
                    // With is_gengxin at 1, back and outside touches cannot dismiss the dialog, so
                    // the user must either update or cancel, and cancelling finishes the activity.
                    if (isGengxin == 1) {
                        scanDialog.setCancelable(false)
                        scanDialog.setCanceledOnTouchOutside(false)
                    }
                    scanDialog.show()
                    scanDialog.setTipsTitle("发现新版本")
                    scanDialog.setTips("$name    $fileSize")
                    scanDialog.setCancelText("暂不更新")
                    scanDialog.setConfirmText("立即更新")
                } else {
                    if (isShowTips) {
                        showToast("暂无新版本")
                    }
                }
            }
            // Errors and request completion are ignored, so a failed check shows nothing to the
            // user.
            override fun onRequestError(response: String) {}
            override fun onRequestFinish() {}
        })
    }


}
