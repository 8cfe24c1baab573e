/*
 * Lists ShopBean entries as choosable rows with an icon, a name, a customer count and a check mark
 * that follows isSelect. A full bind draws everything, while a bind that carries a payload only
 * swaps the check icon, so a selection change notified with a payload skips reloading the image.
 * fillData stays empty because both bind overrides draw the row themselves.
 */
package com.wt.car.merchants.ui.act.agent.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.qyc.library.utils.image.ImageUtil
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.ShopBean

class ShopChooseAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<ShopBean>(recyclerView, R.layout.item_shop_choose) {

    override fun setItemChildListener(viewHolderHelper: BGAViewHolderHelper, viewType: Int) {
        viewHolderHelper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ShopBean) {

    }

    override fun onBindViewHolder(
        holder: BGARecyclerViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Example: notifyItemChanged(2, anything) while isSelect is now true lands below and sets
        // only choose_yes on row 2.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        val helper = holder.viewHolderHelper
        val model = getItem(position)

        val check = helper.getImageView(R.id.check)
        if (model.isSelect) {
            check.setImageResource(R.mipmap.choose_yes)
        } else {
            check.setImageResource(R.mipmap.choose_not)
        }
    }


    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        val helper = viewHolder.viewHolderHelper
        val model = getItem(position)
        val imgView = helper.getImageView(R.id.imgView)
        ImageUtil.getInstance().loadImage(mContext, imgView, model.icon)
        helper.setText(R.id.text_name, model.name)
        helper.setText(R.id.text_customer_num, model.customer_num.toString())


        val check = helper.getImageView(R.id.check)
        if (model.isSelect) {
            check.setImageResource(R.mipmap.choose_yes)
        } else {
            check.setImageResource(R.mipmap.choose_not)
        }

    }
}
