/*
 * Binds store records into item_stock rows, each with a status icon, an expandable section and a
 * nested list of that store's goods drawn by StockAdapter. A full bind sets the name, the expand
 * state and the nested list. It first copies the store's id and name into each goods entry so
 * StockAdapter can pass them on. A bind that carries payloads redraws only the expand state and
 * the nested list.
 */
package com.wt.car.merchants.ui.act.agent.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.AgentStockBean

class AgentStoreAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<AgentStockBean>(recyclerView, R.layout.item_stock) {

    override fun setItemChildListener(viewHolderHelper: BGAViewHolderHelper, viewType: Int) {
        // Taps on relative_status go to the item child click listener that the owner sets.
        viewHolderHelper.setItemChildClickListener(R.id.relative_status)

    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: AgentStockBean) {
        helper.setText(R.id.text_name, model.name)
    }

    override fun onBindViewHolder(
        holder: BGARecyclerViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // No payload means a full rebind; any payload takes the lighter path below.
        if (payloads.isNullOrEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        val helper = holder.viewHolderHelper
        val model = getItem(position)

        val status: ImageView = helper.getImageView(R.id.image_status)
        // Status 1 shows the status_top icon with linear_stock expanded; any other value shows
        // status_bottom and collapses it.
        if (model.status == 1) {
            status.setImageResource(R.mipmap.status_top)
            helper.getView<LinearLayout>(R.id.linear_stock).visibility = View.VISIBLE
        } else {
            status.setImageResource(R.mipmap.status_bottom)
            helper.getView<LinearLayout>(R.id.linear_stock).visibility = View.GONE
        }

        val rv = helper.getView<RecyclerView>(R.id.recyclerView)
        rv.layoutManager = LinearLayoutManager(mContext)
        // A new StockAdapter is built on every bind, so the nested list never keeps rows from a
        // recycled holder's previous store.
        val stockAdapter: StockAdapter = StockAdapter(rv)
        rv.adapter = stockAdapter
        // Nothing is stamped here; goods entries keep the shop_id and shop_name that an earlier
        // full bind wrote into these same objects.
        stockAdapter.setData(model.goods_list)

    }

    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        val helper = viewHolder.viewHolderHelper
        val model = getItem(position)

        helper.setText(R.id.text_name, model.name)
        val status: ImageView = helper.getImageView(R.id.image_status)
        if (model.status == 1) {
            status.setImageResource(R.mipmap.status_top)
            helper.getView<LinearLayout>(R.id.linear_stock).visibility = View.VISIBLE
        } else {
            status.setImageResource(R.mipmap.status_bottom)
            helper.getView<LinearLayout>(R.id.linear_stock).visibility = View.GONE
        }

        val rv = helper.getView<RecyclerView>(R.id.recyclerView)
        rv.layoutManager = LinearLayoutManager(mContext)
        val stockAdapter: StockAdapter = StockAdapter(rv)
        rv.adapter = stockAdapter
        for (i in model.goods_list.indices) {
            model.goods_list.get(i).shop_id = model.id
            model.goods_list.get(i).shop_name = model.name
        }
        stockAdapter.setData(model.goods_list)

    }
}
