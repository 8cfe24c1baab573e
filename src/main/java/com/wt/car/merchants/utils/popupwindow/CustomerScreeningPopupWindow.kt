/*
 * Shows a drop-down filter popup with two single-choice grids, customer source with three options
 * and expiring item with five, and reports both choices when it closes. The first show builds the
 * EasyPopup, fills both lists and registers a dismiss listener. Later calls reuse the same popup
 * and adapters, so choices persist between openings. On dismiss, getSelectSourceBrand and
 * getSelectExpireBrand each return the first selected item or null, which are passed to the
 * listener set through setSelectItemListener.
 */
package com.wt.car.merchants.utils.popupwindow

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.bean.BrandResp
import com.wt.car.merchants.utils.recyclerview.GridSpacingItemDecoration
import com.zyyoona7.popup.EasyPopup

/**
 * 客户来源筛选-PopWindow
 */
class CustomerScreeningPopupWindow(private val mContext: Context) {
    /**
     * Null until the first show builds it.
     */
    private var mEasyPopup: EasyPopup? = null
    /**
     * Both adapters are dereferenced with !! in the getters, so those must only be called after
     * show has run once.
     */
    private var mAdapter: BrandAdapter? = null
    private var mExpireAdapter: BrandAdapter? = null
    private var mView: View? = null

    /**
     * 展示筛选弹窗
     */
    fun show(
        anchor: View,
        dimView: ViewGroup
    ) {
        // Builds everything only on the first call; otherwise the existing popup is shown again
        // with its previous selections intact.
        if (null == mView || null == mEasyPopup) showViewDown(
            anchor,
            dimView
        ) else mEasyPopup!!.showAtAnchorView(
            anchor,
            2,
            0,
            0,
            0
        )
    }

    /**
     * 显示下边popup,带阴影遮罩
     */
    private fun showViewDown(anchor: View, dimView: ViewGroup) {
        // Spans the full phone width and dims dimView with black at 0.4 while open.
        mEasyPopup = EasyPopup(mContext)
            .setContentView(R.layout.popup_customer_screening)
            .setWidth(AppManager.getPhoneWidth())
            .setAnimationStyle(R.style.easy_popup_anim)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setDimValue(0.4f)
            .setDimColor(Color.BLACK)
            .setDimView(dimView)
        EasyPopup.create()
        mEasyPopup!!.showAtAnchorView(
            anchor,
            2,
            0,
            0,
            0
        )
        // Both init methods below read mView with !!, so it must be set before they run.
        mView = mEasyPopup!!.getContentView()
        //客户来源选择
        initRecyclerView()

        //到期项目选择
        initExpireRecyclerView()
        // Registered after both adapters exist, so the getters it calls have data to scan.
        mEasyPopup!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                if (null != mItemListener) {
                    mItemListener!!.onDismissListener(getSelectSourceBrand(), getSelectExpireBrand())
                }
            }
        })
    }

    //============================================内部类=====================================================
    /**
     * 弹窗关闭时的回调
     */
    interface IItemClickListener {
        /**
         * Either argument is null when nothing in that group is selected.
         */
        fun onDismissListener(
            brand: BrandResp?,
            expire: BrandResp?
        )
    }

    var mSelectItem: BrandResp? = null
    private var mItemListener: IItemClickListener? = null
    /**
     * Read only at dismiss time, so it can be set or cleared with null whenever; a null listener
     * means dismissals report nothing.
     */
    fun setSelectItemListener(listener: IItemClickListener?) {
        mItemListener = listener
    }

    /**
     * 列表数据适配器
     */

    inner class BrandAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<BrandResp>(
            recyclerView,
            R.layout.item_customer_screening
        ) {
        override fun setItemChildListener(
            helper: BGAViewHolderHelper,
            viewType: Int
        ) {
            // Only taps on tvContent toggle selection; other parts of the item cell do nothing.
            helper.setItemChildClickListener(R.id.tvContent)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: BrandResp
        ) {
            val tvContent: TextView = helper.getTextView(R.id.tvContent)
            tvContent.text = model.title
            // Both branches set text color and background, so a recycled cell never keeps the
            // style of a previously selected item.
            if (model.isSelect) {
                tvContent.setTextColor(Color.parseColor("#EB0816"))
                tvContent.setBackgroundResource(R.drawable.base_radius_fill_ffeced_5)
            } else {
                tvContent.setTextColor(Color.parseColor("#030303"))
                tvContent.setBackgroundResource(R.drawable.base_radius_fill_f4f4f4_5)
            }
        }

    }

    /**
     * Four-column grid with spacing 5 that includes the edges.
     */
    private fun initRecyclerView() {
        val rvSource: RecyclerView =
            mView!!.findViewById<RecyclerView>(R.id.recyclerView)
        rvSource.addItemDecoration(
            GridSpacingItemDecoration(
                4,
                5,
                true
            )
        )
        rvSource.setLayoutManager(GridLayoutManager(mContext, 4))
        mAdapter =
            BrandAdapter(rvSource)
        rvSource.setAdapter(mAdapter)
        rvSource.setItemAnimator(DefaultItemAnimator())
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(
                group: ViewGroup,
                childView: View,
                position: Int
            ) {
                val data = mAdapter!!.getData()[position]
                if (childView.id == R.id.tvContent) {//单选切换
                    // Single-choice toggle: the tapped item flips and all others are cleared, so
                    // at most one stays selected. Example: with item 1 selected, tapping item 2
                    // selects 2 and clears 1; tapping 2 again leaves none selected.
                    for (item in mAdapter!!.data) {
                        if (item.id == data.id) {
                            // Ids are unique in the list, so this item is data itself, and the old
                            // value is read before it is overwritten.
                            item.isSelect = !data.isSelect
                        } else {
                            item.isSelect = false
                        }
                    }
                    // Full refresh because up to two cells change style.
                    mAdapter!!.notifyDataSetChanged()
                }
            }
        })

        //客户来源数据状态
        val sourceData: MutableList<BrandResp> =
            ArrayList()

        // "全部" with id 0 is an ordinary option: choosing it returns this item, while choosing
        // nothing returns null.
        val item0 = BrandResp()
        item0.id = 0
        item0.title = "全部"
        sourceData.add(item0)

        val item1 = BrandResp()
        item1.id = 1
        item1.title = "本店"
        sourceData.add(item1)

        val item2 = BrandResp()
        item2.id = 2
        item2.title = "店外"
        sourceData.add(item2)
        // Runs only on first build, so later shows keep the same list objects and their selection
        // flags.
        mAdapter!!.setData(sourceData)
    }

    /**
     * Same setup and toggle rule as the source grid, applied to rvExpire.
     */
    private fun initExpireRecyclerView() {
        val rvExpire: RecyclerView =
            mView!!.findViewById<RecyclerView>(R.id.rvExpire)
        rvExpire.addItemDecoration(
            GridSpacingItemDecoration(
                4,
                5,
                true
            )
        )
        rvExpire.setLayoutManager(GridLayoutManager(mContext, 4))
        mExpireAdapter =
            BrandAdapter(rvExpire)
        rvExpire.setAdapter(mExpireAdapter)
        rvExpire.setItemAnimator(DefaultItemAnimator())
        mExpireAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(
                group: ViewGroup,
                childView: View,
                position: Int
            ) {
                val data = mExpireAdapter!!.getData()[position]
                if (childView.id == R.id.tvContent) {//单选切换
                    for (item in mExpireAdapter!!.data) {
                        if (item.id == data.id) {
                            item.isSelect = !data.isSelect
                        } else {
                            item.isSelect = false
                        }
                    }
                    mExpireAdapter!!.notifyDataSetChanged()
                }
            }
        })

        //到期项目数据
        val expireData: MutableList<BrandResp> =
            ArrayList()

        // Ids 0 to 4 follow the list order.
        val item0 = BrandResp()
        item0.id = 0
        item0.title = "全部"
        expireData.add(item0)

        val item1 = BrandResp()
        item1.id = 1
        item1.title = "轮胎"
        expireData.add(item1)

        val item2 = BrandResp()
        item2.id = 2
        item2.title = "刹车片"
        expireData.add(item2)


        val item3 = BrandResp()
        item3.id = 3
        item3.title = "刹车油"
        expireData.add(item3)

        val item4 = BrandResp()
        item4.id = 4
        item4.title = "前轮轴承"
        expireData.add(item4)
        mExpireAdapter!!.setData(expireData)
    }

    /**
     * Linear scan that stops at the first selected item; the toggle rule allows at most one, and
     * null means none.
     */
    fun getSelectSourceBrand(): BrandResp? {
        var selected: BrandResp? = null
        for (item in mAdapter!!.data) {
            if (item.isSelect) {
                selected = item
                break
            }
        }
        return selected
    }

    fun getSelectExpireBrand(): BrandResp? {
        var selected: BrandResp? = null
        for (item in mExpireAdapter!!.data) {
            if (item.isSelect) {
                selected = item
                break
            }
        }
        return selected
    }
}
