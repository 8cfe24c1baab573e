/*
 * Shows two customer pages under a tab bar. initView pads the title bar by the status-bar height,
 * then builds the page list and tabs before wiring them to a ViewPager. That order is needed
 * because initViewPager reads mFragmentList with !! and sizes its page cache from it. The adapter
 * hands out pages from that list by position and takes their titles from mTitles, so position 0 is
 * CustomerSalesFragment under the first title and position 1 is CustomerFragment under the second.
 */
package com.wt.car.merchants.ui.fragment.tab

import android.os.Bundle
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.androidkun.xtablayout.XTabLayout
import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProFragment
import com.wt.car.merchants.ui.fragment.customer.CustomerFragment
import com.wt.car.merchants.ui.fragment.customer.CustomerSalesFragment

import kotlinx.android.synthetic.main.tab_customer.*

class TabCustomer : ProFragment() {

    // Paired by index with mFragmentList, and getPageTitle indexes this array, so the two must
    // keep the same length and order.
    var mTitles = arrayOf("销售客户", "会员客户")
    var mFragmentList: ArrayList<ProFragment>? = null

    override fun getRootLayoutResID() = R.layout.tab_customer

    override fun initView() {
        //处理凹凸屏背景图实际位置
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        initTabLayout()
        initViewPager()
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        showLightMode()
    }

    override fun initListener() { }

    override fun initData() {}

    override fun processLogic(savedInstanceState: Bundle?) {}

    /**
     * 初始化tab切换
     */
    private fun initTabLayout() {
        if (mFragmentList == null) {
            mFragmentList = arrayListOf()
        }
        // Emptied first, so a view made again still gets just the two pages its two titles name.
        mFragmentList!!.clear()
        mFragmentList!!.add(CustomerSalesFragment())
        mFragmentList!!.add(CustomerFragment())
        for (title in mTitles) {
            xTabLayout.addTab(xTabLayout.newTab().setText(title))
        }
        xTabLayout.tabMode = XTabLayout.MODE_FIXED
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {

            }

            override fun onTabReselected(tab: XTabLayout.Tab?) {

            }
        })

    }

    /**
     * 初始化viewPager
     */
    private fun initViewPager() {
        // The limit equals the page count (2), so while one page is on screen the other is kept
        // rather than rebuilt on each swipe.
        viewPager.offscreenPageLimit = mFragmentList!!.size
        // childFragmentManager ties the pages' lifecycle to this fragment rather than to the
        // hosting activity.
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return mFragmentList!![position]
            }

            override fun getCount(): Int {
                return mFragmentList!!.size
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                super.destroyItem(container, position, `object`)
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return mTitles[position]
            }
        }
        xTabLayout.setupWithViewPager(viewPager)

    }

}
