/*
 * Shows a paged list of 土特产 (local specialty) items and lets the user open, add or refresh them.
 * initData, pull-to-refresh and load-more all go through loadNewsListAction, which posts the token
 * and mPage, parses the data array with NewsListType and passes it to setNewsList. mPage is the
 * shared state: refresh and a returning 8888/9999 result reset it to 1, so the adapter data is
 * replaced, while load-more raises it, so results are appended. NewsAdapter draws each row and
 * reports taps on itemLayout, which open the details screen.
 */
package com.wt.car.merchants.ui.act.news

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.qyc.library.utils.image.ImageUtil
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.NewsInfo
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct

import kotlinx.android.synthetic.main.act_news_manage.*

import org.json.JSONObject

/**
 * @Description: 土特产管理
 */
class NewsManageAct : ProAct() {

    /**
     * Set in initRecyclerView; later uses unwrap it with !!, so they rely on initView having run
     * first.
     */
    var mAdapter: NewsAdapter?=null
    /**
     * Page sent with each list request, starting at 1; at 1 the next result replaces the list, and
     * above 1 it is appended.
     */
    var mPage = 1

    override fun initView() {
        setTitle("土特产信息管理")
        setRightTextView("新增")
        setRightTextColor(Color.parseColor("#3B3838"))
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {
            // Request code 8888 is shared with the details screen, so onActivityResult reloads
            // after either screen returns result 9999.
            onIntentForResult(NewsEditAct::class.java,null,8888)
        }
    }

    override fun initData() {
        showLoading("")
        loadNewsListAction()
    }

    override fun getLayoutId(): Int{
        return R.layout.act_news_manage
    }

    fun initRefreshLayout(){
        refreshLayout.setOnRefreshListener {
            // Going back to page 1 makes setNewsList replace the adapter data instead of appending
            // to it.
            mPage = 1
            loadNewsListAction()
        }

        refreshLayout.setOnLoadMoreListener {
            // The page is raised before the request is sent; onRequestError lowers it again if
            // that request fails.
            mPage++
            loadNewsListAction()
        }
    }

    fun initRecyclerView(){
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = NewsAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        // Only clicks on itemLayout are reported, as registered in
        // NewsAdapter.setItemChildListener; the tapped item's id goes to the details screen as
        // newsId.
        mAdapter!!.setOnItemChildClickListener { _, itemView, position ->
            val item = mAdapter!!.data[position]
            if (itemView.id == R.id.itemLayout){
                val bundle = Bundle()
                bundle.putInt("newsId",item.id)
                onIntentForResult(NewsDetailsAct::class.java,bundle,8888)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request or result code is ignored; a 9999 result reloads from page 1 and
        // replaces the current rows.
        if (requestCode == 8888 && resultCode == 9999){
            mPage = 1
            loadNewsListAction()
        }
    }

    /**
     * 设置土特产信息列表
     */
    fun setNewsList(newsList: List<NewsInfo>){
        // An empty page stops further load-more; on page 1 it also leaves the list empty, because
        // the assignment below still runs.
        if (newsList.size == 0){
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
        if (mPage==1){
            mAdapter!!.data = newsList
        }else{
            // Index of the old final row, read before appending: with 10 rows it is 9, and after
            // page 2 is added that row is no longer last, so it must be redrawn. With no rows it
            // is -1 and nothing is redrawn.
            val last = mAdapter!!.data.size - 1
            mAdapter!!.addMoreData(newsList)
            // The row that was last shows its separator again.
            if (last >= 0) mAdapter!!.notifyItemChanged(last)
        }
    }


    /**
     * @Description: 土特产信息列表
     */
    fun loadNewsListAction(){
        val bodyMap = HashMap<String,String>()
        bodyMap["token"] = getToken()
        bodyMap["page"] = "$mPage"
        onRequestAction(HttpUrls.NEWS_LIST_URL,getRequestBody(bodyMap),object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response).optString("data")
                // A null parse result, as for missing or empty data, is treated as an empty page.
                val newsList:List<NewsInfo>? = Gson().fromJson(data,NewsListType().type)
                setNewsList(newsList ?: ArrayList())
            }

            override fun onRequestError(response: String) {
                // A failed load-more gives its page back, so the next pull asks for it again.
                if (mPage > 1) mPage--
            }

            // Runs after success or error, and stops both the refresh and the load-more indicator,
            // whichever one started the request.
            override fun onRequestFinish() {
                hideLoading()
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }

    /**
     * @Description: 土特产列表
     */
    class NewsAdapter(recyclerView: RecyclerView):BGARecyclerViewAdapter<NewsInfo>(recyclerView,R.layout.item_news) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: NewsInfo) {
            val imageView = helper.getImageView(R.id.imgView)
            // Only the first image is shown, and with no images the view is hidden; every branch
            // here sets visibility both ways because row views are reused.
            if (model.imgarr.size > 0){
                imageView.visibility = View.VISIBLE
                ImageUtil.getInstance().loadImage(mContext, imageView, model.imgarr[0].imgurl)
            }else{
                imageView.visibility = View.GONE
            }
            helper.setText(R.id.tvTitle, model.title)
            helper.setText(R.id.tvTime, model.create_time)

            if (model.content.isEmpty()){
                helper.setVisibility(R.id.tvContent, View.GONE)
            }else{
                helper.setVisibility(R.id.tvContent, View.VISIBLE)
                helper.setText(R.id.tvContent, model.content)
            }

            // The separator is hidden on the last row and vFirst is shown only on row 0, both
            // judged against the data size at bind time, which is why setNewsList redraws the old
            // last row after appending.
            if (position== mData.size - 1){
                helper.setVisibility(R.id.vLine, View.GONE)
            }else{
                helper.setVisibility(R.id.vLine, View.VISIBLE)
            }
            if (position==0){
                helper.setVisibility(R.id.vFirst, View.VISIBLE)
            }else{
                helper.setVisibility(R.id.vFirst, View.GONE)
            }
        }
    }

}
