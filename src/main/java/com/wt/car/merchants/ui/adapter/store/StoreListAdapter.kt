/*
 * Binds StoreBean rows into the item_home_store layout, showing the store name and four amount
 * fields as text. The row's itemLayout is the only child that reports taps to the adapter's
 * item-child click listener. All binding happens in fillData.
 */
package com.wt.car.merchants.ui.adapter.store

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.car.merchants.R
import com.wt.car.merchants.bean.StoreBean

class StoreListAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<StoreBean>(recyclerView, R.layout.item_home_store) {


    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(
        helper: BGAViewHolderHelper, position: Int, model: StoreBean
    ) {
        helper.setText(R.id.text_store_name, model.name)
        helper.setText(R.id.text_cz_count, model.money_num)
        helper.setText(R.id.text_cz_price, model.money)
        helper.setText(R.id.text_hd_count, model.battery_money)
        helper.setText(R.id.text_hd_price, model.battery_num)
    }

}
