/*
 * Shows a paged list of shops from the shop-list endpoint, lets the user tick shops one by one or
 * all at once, and returns the choice to the calling screen. The "to_user" extra pre-ticks shops
 * as each page arrives. loadShopListAction, setShopList and the refresh listeners share page. Row
 * taps and the select-all icon keep is_choose in step with the ticks, and the confirm button reads
 * it. mAdapter is used with !! everywhere, so initRecyclerView must run before any load or click.
 */
package com.wt.car.merchants.ui.act.agent

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.ShopBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.agent.adapter.ShopChooseAdapter
import kotlinx.android.synthetic.main.ui_shop_choose.*
import org.json.JSONObject

/**
 * 功    能: 选择商家页面
 */
class ShopListChooseAct : ProAct() {

	/**
	 * initRecyclerView runs here, which creates mAdapter before onResume checks it.
	 */
	override fun initView() {
		this.setTitle("选择商家")
		this.initRefreshLayout()
		this.initRecyclerView()
	}

	/**
	 * This is the 1-based page sent with each request. A refresh resets it to 1, load-more adds
	 * one, and a failed request takes one back.
	 */
	var page = 1

	/**
	 * This holds the earlier choice: empty for none, "0" for all shops, or comma-separated shop
	 * ids. The !! throws if the screen was started with no extras at all.
	 */
	fun getToUser(): String {
		return "${this.intent.extras!!.getString("to_user")}"
	}

	override fun onResume() {
		super.onResume()
		// The list is loaded when the screen first shows; coming back from the background keeps
		// it, and the shops the user has ticked.
		if (mAdapter!!.data.isEmpty()) {
			page = 1
			loadShopListAction()
		}
	}

	override fun initData() {

	}

	override fun initListener() {

		// The icon and every row's tick follow the current is_choose, which then flips. This only
		// covers shops loaded so far.
		image_choose.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {

				if (mAdapter!!.data.size == 0) {
					this@ShopListChooseAct.showToast("暂无商家可选")
					return
				}

				if (is_choose) {
					image_choose.setImageResource(R.mipmap.choose_not)
					for (i in 0 until mAdapter!!.data.size) {
						mAdapter!!.data[i].isSelect = false
					}
				} else {
					image_choose.setImageResource(R.mipmap.choose_yes)
					for (i in 0 until mAdapter!!.data.size) {
						mAdapter!!.data[i].isSelect = true

					}
				}
				// Every row redraws its tick, as a single row's tap does.
				mAdapter!!.notifyItemRangeChanged(0, mAdapter!!.data.size, "upload-item")
				this@ShopListChooseAct.is_choose = !this@ShopListChooseAct.is_choose
			}
		})

		text_sure.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {

				var id: String? = ""
				var count: Int = 0
				var name = ""

				// With "all" on, the result id is "0", count is the number of loaded shops and
				// name is the first shop's name, matching the "0" that setShopList reads back as
				// all shops.
				if (this@ShopListChooseAct.is_choose) {

					id = "0"

					count = mAdapter!!.data.size

					name = mAdapter!!.data[0].name

				} else {

					// For example, with loaded shops 5, 8 and 9 where 5 and 9 are ticked, id
					// becomes "5,9", count 2, and name is shop 5's, the first ticked in list
					// order.
					for (i in 0 until mAdapter!!.data.size) {
						if (mAdapter!!.data[i].isSelect) {
							if (id == "") {
								id = mAdapter!!.data[i].id.toString()
								name = mAdapter!!.data[i].name
							} else {
								id = id + "," + mAdapter!!.data[i].id.toString()
							}
							count++
						}
					}
				}

				if (count == 0) {
					this@ShopListChooseAct.showToast("请先选择商家")
					return
				}

				val intent = Intent()
				intent.putExtra("to_user", id)
				intent.putExtra("count", count)
				intent.putExtra("name", name)

				// The caller reads the extras "to_user", "count" and "name" under result code
				// 3333.
				this@ShopListChooseAct.setResult(3333, intent)
				this@ShopListChooseAct.finish()
			}
		})
	}

	fun initRefreshLayout() {
		refreshLayout.setOnRefreshListener(object : OnRefreshListener {
			override fun onRefresh(it: RefreshLayout) {
				//下拉刷新
				page = 1
				this@ShopListChooseAct.loadShopListAction()
			}

		})
		refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
			override fun onLoadMore(it: RefreshLayout) {
				//上拉加载
				this@ShopListChooseAct.page++
				this@ShopListChooseAct.loadShopListAction()
			}

		})
	}

	/**
	 * Each request asks for 20 shops of sub_type "2" for the current page.
	 */
	fun loadShopListAction() {
		val params = HashMap<String, String>()
		params["token"] = this.token
		params["sub_type"] = "2"
		params["num"] = "20"
		params["page"] = page.toString()

		this.onRequestAction(HttpUrls.SHOP_LIST_URL, this.getRequestBody(params), object : IRequestCallback {
			override fun onRequestSuccess(msg: String?, response: String?) {
				val data = JSONObject(response!!).optJSONObject("data")
				val listType = object : TypeToken<List<ShopBean>>() {}.type
				val gson = Gson()
				// Gson returns null for the empty string that optString gives when "list" is
				// absent. That becomes an empty list, so setShopList stops further load-more.
				var list: List<ShopBean>? = gson.fromJson(data!!.optString("list"), listType)
				if (list == null) {
					list = ArrayList()
				}
				setShopList(list)
			}

			override fun onRequestError(response: String?) {
				// A failed load-more gives its page back, so the next pull asks for it again.
				if (page > 1) page--
			}

			// Both refresh and load-more spinners are stopped, whichever one started the request.
			override fun onRequestFinish() {
				this@ShopListChooseAct.hideLoading()
				this@ShopListChooseAct.refreshLayout.finishRefresh()
				this@ShopListChooseAct.refreshLayout.finishLoadMore()
			}

		})
	}

	/**
	 * The earlier choice is applied to each incoming page before it reaches the adapter. Shops on
	 * later pages are therefore ticked too.
	 */
	fun setShopList(shopList: List<ShopBean>) {

		if (shopList.isEmpty()) { // 数据为空的处理
			refreshLayout.finishLoadMoreWithNoMoreData()
		}

		Log.d("todd", "setShopList: ${this.getToUser()}")

		if (this.getToUser() != "") {

			if (this.getToUser() == "0") { // 选中全部商家

				for (i in shopList.indices) {
					shopList[i].isSelect = true

				}

				image_choose.setImageResource(R.mipmap.choose_yes)

			} else {

				// For example, "3,7" gives ids ["3","7"]. Every shop is compared with every id, so
				// shops 3 and 7 get ticked.
				val ids = this.getToUser().split(",").toTypedArray()

				for (i in shopList.indices) {

					for (j in ids.indices) {
						if (shopList[i].id == ids[j].toInt()) {
							shopList[i].isSelect = true

						}
					}
				}

				image_choose.setImageResource(R.mipmap.choose_not)
			}

		}

		// Page 1 replaces the adapter data and any later page appends to it. A refresh therefore
		// drops earlier pages.
		if (page == 1) {
			mAdapter!!.setData(shopList)
		} else {
			mAdapter!!.addMoreData(shopList)
		}


	}

	/**
	 * This is true when every loaded row is ticked. The confirm button uses it to send "0" instead
	 * of a list of ids.
	 */
	var is_choose = false

	var mAdapter: ShopChooseAdapter? = null

	fun initRecyclerView() {
		recyclerView.layoutManager = LinearLayoutManager(context)
		mAdapter = ShopChooseAdapter(recyclerView)
		recyclerView.adapter = mAdapter
		recyclerView.itemAnimator = DefaultItemAnimator()
		mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
			override fun onItemChildClick(group: ViewGroup?, view: View, i: Int) {

				// Only a tap on itemLayout flips the tick, but a tap on any child view still runs
				// the recount below.
				val bean = mAdapter!!.data[i]

				if (view.id == R.id.itemLayout) {
					bean.isSelect = !bean.isSelect
					// The "upload-item" payload asks the adapter for a partial rebind of this row,
					// not a full redraw.
					mAdapter!!.notifyItemChanged(i, "upload-item")
				}

				// For example, with three rows all ticked, n is 3 and equals the size, so
				// select-all turns on. Untick one and n is 2, so it turns off.
				var n = 0

				for (j in 0 until mAdapter!!.data.size) {
					if (mAdapter!!.data[j].isSelect) {
						n++
					}
				}

				if (n == mAdapter!!.data.size) { // 手动选择变为全部商家
					is_choose = true
					image_choose.setImageResource(R.mipmap.choose_yes)
				} else {
					is_choose = false
					image_choose.setImageResource(R.mipmap.choose_not)
				}
			}
		})
	}

	/**
	 * No result is handled here beyond the base class.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

	}

	override fun getLayoutId(): Int {
		return R.layout.ui_shop_choose
	}
}
