/*
 * Fills item_shop_list rows with a store's icon, loaded through ImageUtil, and its name, contact
 * person, phone and address from ShopBean. Taps on itemLayout are passed to the owner's item child
 * click listener, and the adapter keeps no state of its own.
 */
package com.wt.car.merchants.ui.act.agent.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.qyc.library.utils.image.ImageUtil
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.ShopBean

class ShopListAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<ShopBean>(recyclerView, R.layout.item_shop_list) {

    override fun setItemChildListener(viewHolderHelper: BGAViewHolderHelper, viewType: Int) {
        viewHolderHelper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ShopBean) {
        val imgView = helper.getImageView(R.id.imgView)
        ImageUtil.getInstance().loadImage(mContext, imgView, model.icon)
        helper.setText(R.id.text_name, model.name)
        helper.setText(R.id.text_person, model.username)
        helper.setText(R.id.text_tel, model.mobile)
        helper.setText(R.id.text_address, model.address)

    }
}
