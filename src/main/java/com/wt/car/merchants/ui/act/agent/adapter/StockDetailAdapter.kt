/*
 * Binds each MessageInfo into an item_stock_detail row, showing its name, its date_time and a
 * signed quantity. The click on the image_edit child is routed to the adapter's item-child click
 * listener, so the hosting screen can tell which row's edit icon was tapped.
 */
package com.wt.car.merchants.ui.act.agent.adapter

import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.MessageInfo

class StockDetailAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<MessageInfo>(recyclerView, R.layout.item_stock_detail) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.image_edit)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: MessageInfo) {
        helper.setText(R.id.text_name, model.name)
        helper.setText(R.id.text_code, model.date_time)
        var textView = helper.getTextView(R.id.text_stock)
        // Only type 1 counts as stock added; every other type, including 0, shows as removed, so
        // type 1 with num 5 shows green "+ 5" and type 2 with num 5 shows red "- 5".
        if (model.type == 1) {
            textView!!.text = "+ " + model.num
            textView.setTextColor(Color.parseColor("#30B786"))
        } else {
            textView!!.text = "- " + model.num
            textView.setTextColor(Color.parseColor("#EB0816"))
        }
    }
}
