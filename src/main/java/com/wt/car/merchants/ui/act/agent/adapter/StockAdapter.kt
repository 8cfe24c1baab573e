/*
 * Renders goods entries in item_stock2 rows, showing name and quantity on alternating backgrounds.
 * The search icon on each row opens AgentStockAct with the entry's id, shop_id, shop_name and
 * userType. StoreStockAct and AgentStoreAdapter fill in these fields on the entries.
 */
package com.wt.car.merchants.ui.act.agent.adapter

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.AgentStockBean
import com.wt.car.merchants.ui.act.agent.AgentStockAct

class StockAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<AgentStockBean.GoodsListDTO>(recyclerView, R.layout.item_stock2) {

    override fun setItemChildListener(viewHolderHelper: BGAViewHolderHelper, viewType: Int) {
        viewHolderHelper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(
        helper: BGAViewHolderHelper,
        position: Int,
        model: AgentStockBean.GoodsListDTO
    ) {
        helper.setText(R.id.text_name, model.name)
        helper.setText(R.id.text_number, model.num)
        // Rows alternate by position: odd positions such as 1 and 3 get #FBFBFB, and even
        // positions get white.
        if (position % 2 != 0) {
            helper.getView<LinearLayout>(R.id.linear_stock).setBackgroundColor(Color.parseColor("#FBFBFB"))


        } else {
            helper.getView<LinearLayout>(R.id.linear_stock).setBackgroundColor(Color.parseColor("#ffffff"))

        }

        val imgSearch = helper.getImageView(R.id.image_search)
        // The listener is set again on every bind, so a recycled row opens the goods it currently
        // shows rather than an earlier one.
        imgSearch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(mContext, AgentStockAct::class.java)
                intent.putExtra("goods_id", model.id)
                intent.putExtra("shop_id", model.shop_id)
                intent.putExtra("shop_name", model.shop_name)
                intent.putExtra("userType", model.userType)
                mContext.startActivity(intent)
            }

        })
    }
}
