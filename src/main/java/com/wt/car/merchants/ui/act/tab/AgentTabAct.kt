/*
 * Hosts a two-tab home screen that swaps a main fragment and a mine fragment inside one container
 * and highlights the matching tab icon and label. setCurrentItemIndex is the single switch point:
 * it records currentIndex, runs a transaction that hides the last shown fragment and adds or shows
 * the chosen one, then restyles the tabs. The image list, text list and mFragments share the same
 * index order, so index 0 in each belongs to the same tab. On recreation, the saved index and the
 * fragments found by tag are reused instead of new instances. initData also asks the server for
 * the latest version and may offer an update dialog.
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
import com.wt.car.merchants.ui.fragment.tab.TabMainFragment
import com.wt.car.merchants.ui.fragment.tab.TabMineFragment
import com.wt.car.merchants.utils.CommonUtil
import com.wt.car.merchants.utils.dialog.ScanDialog

import org.json.JSONObject

class AgentTabAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_agent_tab
    }

    /**
     * Filled in initTabLayout and null before it, so the tab styling methods that use !! depend on
     * initView having run.
     */
    private var mTabImgList: ArrayList<View>? = null
    private var mTabTextList: ArrayList<View>? = null
    /**
     * Bundle key under which onSaveInstanceState stores currentIndex.
     */
    private val CURRENT_FRAGMENT = "STATE_FRAGMENT_SHOW"
    /**
     * Tab fragments in tab index order; the index also serves as each fragment's tag in
     * showFragment.
     */
    private val mFragments = ArrayList<ProFragment>()
    /**
     * Assigned from supportFragmentManager on each showFragment call; restoreFragment reads it
     * through !!.
     */
    private var fragmentManager: FragmentManager? = null

    private var currentIndex = 1//  默认显示第几个fragment

    /**
     * Starts as an empty Fragment that is never added, so the first hide in showFragment has a
     * target; after that it holds the fragment last shown.
     */
    private var currentFragment : Fragment = Fragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //  在Activity进行过智能回收需要恢复的话调用
        if (savedInstanceState != null) {
            // Falls back to 0 when the key is missing, unlike the field default of 1.
            currentIndex = savedInstanceState.getInt(CURRENT_FRAGMENT, 0)
            // Clears the list so the restored fragments take indices 0 and 1.
            mFragments.removeAll(mFragments)
            // The tags match the index strings used in showFragment; a tab never opened has none
            // and gets a new one. Add order must follow tab index order.
            mFragments.add(fragmentManager!!.findFragmentByTag("0") as ProFragment)
            mFragments.add(fragmentManager!!.findFragmentByTag("1") as ProFragment? ?: TabMineFragment())
            restoreFragment()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the index is saved; the fragments come back through the fragment manager and are
        // found by tag in onCreate.
        outState.putInt(CURRENT_FRAGMENT, currentIndex)
        super.onSaveInstanceState(outState)
    }

    override fun initView() {
        hideToolbar()
        setBackExit(true)

        initTabLayout()
        // Only selects tab 0, which adds the first fragment and highlights its tab.
        initContentViewPager()
    }

    override fun initListener() {
        // tab1_layout maps to index 0 and tab4_layout to index 1; the layout ids and the indices
        // differ.
        findViewById<LinearLayout>(R.id.tab1_layout).setOnClickListener { setCurrentItemIndex(0) }//  首页
        findViewById<LinearLayout>(R.id.tab4_layout).setOnClickListener { setCurrentItemIndex(1) }//  我的
    }

    override fun initData() {
        showLightMode()

        // false means no toast when the app is up to date; the update dialog still appears if the
        // server reports a newer code.
        onCheckVersionAction(false)
    }

    private fun initTabLayout() {
        mTabImgList = ArrayList()
        // Insertion order fixes the tab index: img_tab1 is 0 and img_tab4 is 1, the same order as
        // mFragments below.
        mTabImgList!!.add(findViewById<View>(R.id.img_tab1) as ImageView)
        mTabImgList!!.add(findViewById<View>(R.id.img_tab4) as ImageView)

        mTabTextList = ArrayList()
        mTabTextList!!.add(findViewById<View>(R.id.text_tab1) as RegularTextView)
        mTabTextList!!.add(findViewById<View>(R.id.text_tab4) as RegularTextView)

        mFragments.add(TabMainFragment())
        mFragments.add(TabMineFragment())
    }

    private fun initContentViewPager() {
        setCurrentItemIndex(0)
    }

    fun getTabImgList(): List<View?>? {
        return mTabImgList
    }

    fun getTabTextList(): List<View?>? {
        return mTabTextList
    }

    /**
     * Public so other code can switch tabs; index must be 0 or 1, the size of mFragments, or
     * mFragments[currentIndex] throws.
     */
    fun setCurrentItemIndex(index: Int) {
        currentIndex = index
        showFragment()
        onChangePageTabChecked(index)
    }


    private fun showFragment() {
        fragmentManager = supportFragmentManager
        val transaction = fragmentManager!!.beginTransaction()
        val fragmentToShow = mFragments[currentIndex]
        // On the first visit, the fragment is added with its index as its tag, for example "1" for
        // the mine tab, which onCreate later looks up. Later visits only toggle visibility, so
        // each fragment keeps its state.
        if (!fragmentToShow.isAdded) {
            //  动态的设置 tag
            transaction.hide(currentFragment).add(R.id.contentLayout, fragmentToShow, "" + currentIndex)
        } else {
            transaction.hide(currentFragment).show(fragmentToShow)
        }
        currentFragment = fragmentToShow
        // commit schedules the transaction, so the switch takes effect when the fragment manager
        // runs it, not on this line.
        transaction.commit()
    }

    /**
     * >> 恢复Fragment
     */
    private fun restoreFragment() {
        val transaction = fragmentManager!!.beginTransaction()
        val size = mFragments.size
        // Every fragment except the one at currentIndex is hidden, so after recreation only the
        // saved tab is visible.
        for (i in 0 until size) {
            if (i == currentIndex) {
                transaction.show(mFragments[i])
            } else {
                transaction.hide(mFragments[i])
            }
        }
        transaction.commit()
        // Set so the next showFragment hides the restored visible fragment.
        currentFragment = mFragments[currentIndex]
    }

    /**
     * > 标记选中第几个tab
     * @param position
     */
    fun onChangePageTabChecked(position: Int) {
        // Resets every tab first, so only the selected one stays highlighted.
        initTabNormal()

        val highLightColors = Color.parseColor("#EB0816")

        //  标记选中第几个tab
        var resId = 0
        // Picks the selected icon by position; for example, position 1 puts pic_tab3_select on
        // img_tab4.
        when (position) {
            0 -> {
                resId = R.mipmap.pic_tab2_select
            }
            1 -> {
                resId = R.mipmap.pic_tab3_select
            }
            2 -> {
                resId = R.mipmap.pic_tab4_select
            }
        }
        (getTabImgList()!![position] as ImageView).setImageResource(resId)
        (getTabTextList()!![position] as TextView).setTextColor(highLightColors)
    }


    /**
     * > 初始化Tab
     */
    fun initTabNormal() {
        val tempColor: Int
        val tempDrawable: Int


        tempDrawable = R.mipmap.main_black
        tempColor = Color.parseColor("#535054")
        //  tab img
        var i = 0
        val size = getTabImgList()!!.size
        while (i < size) {
            // Each tab has its own normal icon, so the loop chooses by index instead of applying
            // tempDrawable to all.
            if (i == 0) {
                (getTabImgList()!![i] as ImageView).setImageResource(tempDrawable)
            } else if (i == 1) {
                (getTabImgList()!![i] as ImageView).setImageResource(R.mipmap.pic_tab4_normal)
            }
            i++
        }

        //  tab text
        for (view in getTabTextList()!!) {
            (view as TextView).setTextColor(tempColor)
        }

    }

    //  检查版本信息版本
    fun onCheckVersionAction(isShowTips: Boolean) {
        showLoading("")
        val map = HashMap<String, Any>()
        map["platform"] = "1"
        map["type"] = "1"
        onRequestAction(HttpUrls.VERSION_URL, getRequestBody(map),object : IRequestCallback{
            override fun onRequestError(response: String?) {
                //  请求错误
            }

            override fun onRequestSuccess(msg: String?, response: String?) {
                //  请求成功
                val jsonObject = JSONObject(response!!)
                val data = jsonObject.getJSONObject("data")
                // The key is read with its spelling as is; optInt gives 0 when it is absent, and 0
                // does not exceed a positive installed version code.
                val vsersion_code = data.optInt("vsersion_code")
                val version_name = data.optString("version_name")
                val file = data.optString("file")
                val file_size = data.optString("file_size")
                val versionName: String = CommonUtil.getVersionName(context)
                val versionCode: Int = CommonUtil.getVersionCode(context)
                HHLog.w(">>>>versionName：" + versionName + ">>>versionCode：" + versionCode)
                // For example, a server code of 12 against an installed 11 opens the dialog, while
                // 11 against 11 goes to the else branch.
                if (vsersion_code > versionCode) {
                    val scanDialog = ScanDialog(context, object : ScanDialog.OnClick {
                        override fun click(view: View) {
                            // Confirm hands the file URL to an app that handles ACTION_VIEW
                            // instead of downloading inside this app.
                            if (view.id == R.id.tv_confirm) {
                                // 更新
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                intent.data = Uri.parse(file)
                                startActivity(intent)
                            } else {
                                // 取消
                                if (data.optInt("is_gengxin") == 1) {
                                    // 强制更新,需要退出APP
                                    finish()
                                }
                            }
                        }
                    })
                    // The same flag blocks back-press and outside-touch dismissal, so the user
                    // must press one of the buttons.
                    if (data.optInt("is_gengxin") == 1) {
                        // 强制更新
                        scanDialog.setCancelable(false)
                        scanDialog.setCanceledOnTouchOutside(false)
                    }
                    scanDialog.show()
                    scanDialog.setTipsTitle("发现新版本")
                    scanDialog.setTips("$version_name    $file_size")
                    scanDialog.setCancelText("暂不更新")
                    scanDialog.setConfirmText("立即更新")
                } else {
                    // Only a manual check (isShowTips true) tells the user that no update exists.
                    if (isShowTips) {
                        showToast("暂无新版本")
                    }
                }
            }

            override fun onRequestFinish() {
                //  请求完成
            }

        })
    }

}
