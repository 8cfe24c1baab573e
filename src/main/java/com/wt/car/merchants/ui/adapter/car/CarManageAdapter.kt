/*
 * Binds CarInfo rows into a list that has an optional multi-select delete mode. A full bind fills
 * the image, title, spec text, price and the unit and deposit extras. It also sets the selection
 * icon and shows or hides it from isDel. A bind with payloads only swaps the selection icon.
 * Callers change isDel or an item's isSelect and then refresh the rows.
 */
package com.wt.car.merchants.ui.adapter.car

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.qyc.library.utils.image.ImageUtil
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.CarInfo

class CarManageAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<CarInfo>(recyclerView, R.layout.item_car) {
    /**
     * When true, every fully bound row shows its selection icon. The payload path never reads this
     * flag, so changing it needs a full rebind.
     */
    var isDel = false

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.img_del_select)
    }

    /**
     * Non-empty payloads, such as those from notifyItemChanged with a payload, skip the image and
     * text reload and only update the selection icon. Empty payloads fall through to the full
     * bind.
     */
    override fun onBindViewHolder(holder: BGARecyclerViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        // Partial refresh: only the selection state changes
        val helper = holder.getViewHolderHelper()
        val item: CarInfo = mData[position]
        val img_del_select: ImageView = helper.getImageView(R.id.img_del_select)
        if (item.isSelect) {
            img_del_select.setImageResource(R.mipmap.pic_store_select)
        } else {
            img_del_select.setImageResource(R.mipmap.pic_store_normal)
        }
    }

    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        val helper = viewHolder.getViewHolderHelper()
        val bean: CarInfo = mData[position]

        val imageView: ImageView = helper.getImageView(R.id.imgView)
        ImageUtil.getInstance().loadImage(mContext, imageView, bean.icon)
        helper.setText(R.id.text_title, bean.name)
        // Example: specs "A", "B", "C" with type 2, use_year "3" and distance "5" give "A B C\n3年
        // 5公里". With use_year empty the result is "A B C\n5公里". The contains check decides whether
        // the distance joins the year line or starts a new one. Other types keep only the first
        // line.
        var spec = bean.show_specs1 + " " + bean.show_specs2 + " " + bean.show_specs3
        if (bean.type == 2) {
            if (bean.use_year.isNotEmpty()) {
                spec += "\n" + bean.use_year + "年 "
            }
            if (bean.distance.isNotEmpty()) {
                spec = if (spec.contains("年")) {
                    spec + bean.distance + "公里"
                } else {
                    "$spec\n${bean.distance}公里"
                }
            }
        }
        helper.setText(R.id.text_spec, spec)
        helper.setText(R.id.text_price, bean.StringFormatToTwo(bean.price.toString()))
        // The unit and deposit texts appear only for type 3. Both branches set visibility, so
        // recycled holders never keep another type's extras.
        if (bean.type == 3) {
            helper.setVisibility(R.id.text_unit, View.VISIBLE)
            helper.setText(R.id.text_unit, "/" + bean.unit)
            helper.setVisibility(R.id.text_cash, View.VISIBLE)
            helper.setText(R.id.text_cash, bean.cash.toString() + "元押金")
        } else {
            helper.setVisibility(R.id.text_unit, View.GONE)
            helper.setVisibility(R.id.text_cash, View.GONE)
        }

        val img_del_select = helper.getImageView(R.id.img_del_select)
        if (bean.isSelect) {
            img_del_select.setImageResource(R.mipmap.pic_store_select)
        } else {
            img_del_select.setImageResource(R.mipmap.pic_store_normal)
        }
        if (isDel) {
            img_del_select.visibility = View.VISIBLE
        } else {
            img_del_select.visibility = View.GONE
        }
    }

    /**
     * Left empty because the two-argument onBindViewHolder above does all the binding without
     * calling it.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CarInfo) {
    }
}
