/*
 * Fills each customer row with name, phone and count. An advice row appears only when the customer
 * has an update time. Only clicks on itemLayout are forwarded to the item-child listener.
 */
package com.wt.car.merchants.ui.adapter.customer

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.car.merchants.R
import com.wt.car.merchants.bean.CustomerInfo

class CustomerAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<CustomerInfo>(recyclerView, R.layout.item_customer) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CustomerInfo) {
        helper.setText(R.id.text_nick, model.really_name)
        helper.setText(R.id.text_phone, model.mobile)
        helper.setText(R.id.text_num, model.num.toString())
        // An up_time of "0" hides the advice block and its divider. Any other value shows up_name
        // with a colon and the suggested time. Both branches set visibility, so recycled rows stay
        // correct.
        if (model.up_time.equals("0")){
            helper.setVisibility(R.id.advice_layout, View.GONE)
            helper.setVisibility(R.id.vLine, View.GONE)
        }else{
            helper.setVisibility(R.id.advice_layout, View.VISIBLE)
            helper.setVisibility(R.id.vLine, View.VISIBLE)
            helper.setText(R.id.text_update_title, model.up_name+"：")
            helper.setText(R.id.text_update_tips,"建议更换时间 " + model.up_time)
        }
    }

}
