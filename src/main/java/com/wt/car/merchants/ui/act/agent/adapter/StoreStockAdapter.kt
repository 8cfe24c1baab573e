/*
 * Renders each store as a row holding its own nested list of goods. fillData gives the row's
 * recycle_view a fresh LinearLayoutManager and a new StockAdapter, copies the store's id and name
 * onto each goods entry, and then hands the goods list to the nested adapter. Clicks on
 * relative_status go to the item-child click listener.
 */
package com.wt.car.merchants.ui.act.agent.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.AgentStockBean

class StoreStockAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<AgentStockBean>(recyclerView, R.layout.item_store_stock) {


    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.relative_status)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: AgentStockBean) {
        // A new layout manager and adapter are attached on every bind, so a recycled row never
        // keeps the previous store's nested adapter.
        var recyclerView = helper.getView(R.id.recycle_view) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        var adapter = StockAdapter(recyclerView)
        recyclerView.adapter = adapter
        // The goods entries are changed in place on the model, so after binding each one carries
        // its owning store's id and name; an empty goods_list skips the loop.
        for (i in 0 until model.goods_list.size) {
            model.goods_list[i].shop_id = model.id
            model.goods_list[i].shop_name = model.name
        }
        adapter.setData(model.goods_list)
    }
}
