/*
 * Binds StoreBean rows into the item_store layout, with a selection icon that can be shown or
 * hidden for the whole list at once. A full bind fills the image, the texts and the icon. A bind
 * with a payload only swaps the icon, so a selection change does not reload the row's image. Taps
 * on the row and on the icon both go to the adapter's item-child click listener.
 */
package com.wt.car.merchants.ui.adapter.store

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.qyc.library.utils.image.ImageUtil
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.StoreBean

class StoreAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<StoreBean>(recyclerView, R.layout.item_store) {

    /**
     * When true, every row shows its chooseImg selection icon; when false the icon is GONE. Only
     * the full bind reads this flag, so rows must be fully rebound, with no payload, before a
     * change to it shows.
     */
    var isDel: Boolean = false

    /**
     * Registers two clickable children, so one listener can tell a row tap (itemLayout) from an
     * icon tap (chooseImg) by the clicked view's id.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.chooseImg)
    }

    // With a payload only the selection state is refreshed
    override fun onBindViewHolder(holder: BGARecyclerViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means an ordinary full rebind, which goes to the two-argument
        // overload below.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val viewHolderHelper: BGAViewHolderHelper = holder.viewHolderHelper
            val bean = mData[position]
            val chooseImg = viewHolderHelper.getImageView(R.id.chooseImg)
            if (bean.isSelect) {
                chooseImg.setImageResource(R.mipmap.pic_store_select)
            } else {
                chooseImg.setImageResource(R.mipmap.pic_store_normal)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        val viewHolderHelper: BGAViewHolderHelper = viewHolder.viewHolderHelper
        val bean = mData[position]

        val imgView = viewHolderHelper.getImageView(R.id.imgView)
        ImageUtil.getInstance().loadImage(mContext, imgView, bean.icon)
        viewHolderHelper.setText(R.id.text_store_name, bean.name)
        viewHolderHelper.setText(R.id.text_area, bean.small_ad)
        viewHolderHelper.setText(R.id.text_address, bean.address)
        viewHolderHelper.setText(R.id.text_phone, bean.mobile)
        val chooseImg = viewHolderHelper.getImageView(R.id.chooseImg)
        if (bean.isSelect) {
            chooseImg.setImageResource(R.mipmap.pic_store_select)
        } else {
            chooseImg.setImageResource(R.mipmap.pic_store_normal)
        }

        if (isDel) {
            chooseImg.visibility = View.VISIBLE
        } else {
            chooseImg.visibility = View.GONE
        }
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: StoreBean) {

    }

}
