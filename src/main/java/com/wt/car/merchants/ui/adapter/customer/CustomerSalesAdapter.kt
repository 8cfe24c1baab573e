/*
 * Shows each sales customer with name and phone, plus a nested list of their cars. Filling a row
 * builds a new CarAdapter from that row's car_list. It also attaches a listener that opens
 * CustomerDetailsAct for the tapped car's user_id. Clicks on the outer itemLayout are forwarded to
 * whatever listener the caller sets on this adapter.
 */
package com.wt.car.merchants.ui.adapter.customer

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.car.merchants.R
import com.wt.car.merchants.bean.CustomerSalesInfo
import com.wt.car.merchants.ui.act.customer.CustomerDetailsAct

class CustomerSalesAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<CustomerSalesInfo>(recyclerView, R.layout.item_customer_sales) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CustomerSalesInfo) {

        helper.setText(R.id.text_nick, model.really_name)
        helper.setText(R.id.text_phone, model.mobile)

        val recyclerView: RecyclerView = helper.getView(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        // Nested scrolling is off so that scroll gestures stay with the outer list.
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        // A new layout manager and adapter are created on each fill, so a recycled row shows the
        // current customer's cars rather than the previous customer's.
        val adapter = CarAdapter(recyclerView)
        recyclerView.adapter = adapter
        adapter.data = model.car_list
        adapter.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(group: ViewGroup?, childView: View, childPosition: Int) {
                // childPosition indexes the inner adapter's data, so dto is the tapped car. Its
                // user_id becomes customerId, and customerType is fixed at 2.
                val dto = adapter.data[childPosition]
                if (childView.id == R.id.itemLayout) {//详情
                    val bundle = Bundle()
                    bundle.putInt("customerId", dto.user_id)
                    bundle.putInt("customerType", 2)
                    val intent = Intent(mContext, CustomerDetailsAct::class.java)
                    intent.putExtras(bundle)
                    mContext.startActivity(intent)
                }
            }

        })
    }

    class CarAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<CustomerSalesInfo.CarListDTO>(recyclerView, R.layout.item_customer_sales_car) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CustomerSalesInfo.CarListDTO) {
            helper.setText(R.id.text_car_brand, model.brand)
            helper.setText(R.id.text_price, "￥" + model.StringFormatToTwo(model.price.toString()))
            helper.setText(R.id.text_buy_time, model.car_time)
            // Empty tips hide the whole tips block. Both branches set visibility, so recycled car
            // rows do not keep old tips.
            if (model.tips.isNotEmpty()) {
                helper.setText(R.id.text_update_title, model.tips)
                helper.setVisibility(R.id.tips_layout, View.VISIBLE)
            } else {
                helper.setVisibility(R.id.tips_layout, View.GONE)
            }
        }

    }

}
