/*
 * Shows each ImgBean's image in item_goods_img rows, loaded from imgurl through ImageUtil; taps on
 * the image are reported as item child clicks to whatever listener the owner sets.
 */
package com.wt.car.merchants.ui.act.agent.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.qyc.library.utils.image.ImageUtil
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.ImgBean

class GoodsImagedapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<ImgBean>(recyclerView, R.layout.item_goods_img) {

    override fun setItemChildListener(viewHolderHelper: BGAViewHolderHelper, viewType: Int) {
        viewHolderHelper.setItemChildClickListener(R.id.imgView)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ImgBean) {
        val imgView = helper.getImageView(R.id.imgView)
        ImageUtil.getInstance().loadImage(mContext, imgView, model.imgurl)
    }
}
