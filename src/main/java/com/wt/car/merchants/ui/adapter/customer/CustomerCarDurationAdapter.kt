/*
 * Lists duration entries with their name, month and update time. Clicks on the length and
 * update-time texts are forwarded separately, so a caller can act on either field. The two tip
 * texts appear only on the first row.
 */
package com.wt.car.merchants.ui.adapter.customer

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.car.merchants.R
import com.wt.car.merchants.bean.CustomerCarDurationInfo

class CustomerCarDurationAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<CustomerCarDurationInfo>(recyclerView, R.layout.item_car_add_time) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.text_length)
        helper.setItemChildClickListener(R.id.text_update_time)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CustomerCarDurationInfo) {
        helper.setText(R.id.text_title, model.name)
        helper.setText(R.id.text_length, model.month)
        helper.setText(R.id.text_update_time, model.up_time)
        // Only position 0 shows both tips. The else branch hides them, so a holder recycled from
        // the first row does not carry the tips to another row.
        if (position == 0){
            helper.setVisibility(R.id.text_tips1, View.VISIBLE)
            helper.setVisibility(R.id.text_tips2, View.VISIBLE)
        }else{
            helper.setVisibility(R.id.text_tips1, View.GONE)
            helper.setVisibility(R.id.text_tips2, View.GONE)
        }
    }
}
