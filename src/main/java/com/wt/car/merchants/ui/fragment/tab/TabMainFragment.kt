/*
 * Drives a second home tab that sends only the token to the same HttpUrls.SHOP_HOME_URL, from
 * initData and again on pull-to-refresh. A successful reply fills the avatar, name and mobile and
 * stores is_clear on AppManager. Unlike TabHomeFragment, it keeps no shop id, writes no give_num
 * and has no message badge. Its four click handlers use the same layout ids as that tab but open
 * agent screens instead.
 */
package com.wt.car.merchants.ui.fragment.tab

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RelativeLayout

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.qyc.library.utils.image.ImageUtil
import com.qyc.library.weight.font.BoldTextView
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProFragment
import com.wt.car.merchants.ui.act.agent.AgentPushMessageAct
import com.wt.car.merchants.ui.act.agent.AgentStoreAct
import com.wt.car.merchants.ui.act.agent.GoodsListAct
import com.wt.car.merchants.ui.act.agent.ShopListAct

import java.util.HashMap

import org.json.JSONObject

class TabMainFragment : ProFragment() {
    override fun getRootLayoutResID(): Int =R.layout.tab_main

    override fun initView() {
        view!!.findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        initRefreshLayout()
    }

    override fun initListener() {
        // store_layout here opens GoodsListAct with type 1, while TabHomeFragment's insurance
        // goods entry uses type 0.
        view!!.findViewById<RelativeLayout>(R.id.store_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 1)
            onIntent(GoodsListAct::class.java, bundle)
        }
        view!!.findViewById<RelativeLayout>(R.id.brand_manage_layout).setOnClickListener {
            onIntent(AgentPushMessageAct::class.java)
        }
        view!!.findViewById<RelativeLayout>(R.id.new_car_layout).setOnClickListener {
            onIntent(ShopListAct::class.java)
        }
        view!!.findViewById<RelativeLayout>(R.id.used_car_layout).setOnClickListener {
            onIntent(AgentStoreAct::class.java)
        }
    }

    override fun initData() {
        // The dialog shown here is closed in onRequestFinish, together with the refresh spinner.
        showLoading("")
        onLoadShopHomeAction()
    }

    fun initRefreshLayout() {
        // Load-more is off, and pulling down repeats the home request.
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener {
                onLoadShopHomeAction()
            }
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        showDarkMode()
    }

    private fun onLoadShopHomeAction() {
        val map = HashMap<String, String>()
        map["token"] = getToken()
        onRequestAction(HttpUrls.SHOP_HOME_URL, getRequestBody(map), object : IRequestCallback {
            override fun onRequestError(response: String?) {

            }

            override fun onRequestSuccess(msg: String?, response: String?) {
                var jsonObject = JSONObject(response!!)
                var data = jsonObject.optJSONObject("data")!!


                // Without a userinfo object, the header and is_clear keep their previous values.
                var userInfo = data.optJSONObject("userinfo")
                if (userInfo != null) {
                    ImageUtil.getInstance().loadImage(context, view!!.findViewById<BGAImageView>(R.id.img_header), userInfo.optString("icon"))
                    view!!.findViewById<BoldTextView>(R.id.text_title).text = userInfo.optString("name")
                    view!!.findViewById<RegularTextView>(R.id.text_mobile).text = userInfo.optString("mobile")

                    // Only is_clear is written to AppManager here, and give_num is not set, unlike
                    // in TabHomeFragment.
                    AppManager.getInstance().isClear=userInfo.optInt("is_clear")
                }
            }

            override fun onRequestFinish() {
                // Ending both here covers the first load and a refresh, so neither the dialog nor
                // the spinner is left showing.
                hideLoading()
                view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        })
    }
}
