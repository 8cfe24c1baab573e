/*
 * Shows one news entry, looked up by the "newsId" int in the launching intent, with its title,
 * time, text, an optional video and an image list, and offers edit, delete and WeChat sharing. The
 * root layout starts hidden; loadNewsDetailsAction posts the token and id, parses the response's
 * "data" field into a NewsInfo, reveals the layout and hands the result to setNewsDetails, which
 * fills the views and the image adapter. The same load runs again on pull-to-refresh and when the
 * edit screen returns 9999. The player view follows the activity's resume, pause and destroy
 * calls.
 */
package com.wt.car.merchants.ui.act.news

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.google.gson.Gson
import com.qyc.library.utils.image.ImageUtil
import com.qyc.library.weight.font.BoldTextView
import com.qyc.library.weight.font.RegularTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.wt.car.merchants.bean.ImgBean
import com.wt.car.merchants.bean.NewsInfo
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.BaseSDPath
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.dialog.ShareDialog
import com.wt.car.merchants.utils.dialog.TipsDialog
import com.wt.car.merchants.utils.pay.wxpay.WXPayUtils
import com.wt.car.merchants.utils.share.WXShare
import com.wt.car.merchants.utils.video.VideoPlayerHelper
import com.yc.video.player.VideoPlayer

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

/**
 * 资讯详情
 */
class NewsDetailsAct : ProAct() {

    /**
     * Assigned only in setNewsDetails after a successful load; the share dialog reads share_url
     * from it, so it holds whatever the last load returned.
     */
    var mDetails : NewsInfo? = null
    /**
     * Created in initRecyclerView; setNewsDetails and the image click handler dereference it with
     * !!, so initRecyclerView must run before either of them.
     */
    var mAdapter: ImgAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_news_details
    }

    override fun initView() {
        setTitle("土特产信息")
        setRightTextView("编辑")
        setRightTextColor(Color.parseColor("#3B3838"))
        val parentLayout = findViewById<RelativeLayout>(R.id.parent_layout)
        // Kept hidden until the first onRequestSuccess makes it visible, so the screen never shows
        // empty placeholder fields before data arrives.
        parentLayout.visibility = View.GONE
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("newsId", getNewsId())
            // Request code 8888 is matched in onActivityResult, and the details are reloaded only
            // when the edit screen answers with result 9999.
            onIntentForResult(NewsEditAct::class.java, bundle, 8888)
        }
        val shareLayout = findViewById<LinearLayout>(R.id.share_layout)
        shareLayout.setOnClickListener {
            // The share dialog is never opened without WeChat installed; the user gets an
            // explanatory tip instead.
            if (!WXPayUtils.isWxAppInstalled(getContext())) {
                showErrorDialog()
                return@setOnClickListener
            }
            val dialog = ShareDialog(getContext(), object : ShareDialog.OnClick {
                override fun click(view: View) {
                    val title = resources.getString(R.string.app_name)
                    val content = title + "欢迎您的使用"
                    // The shared title is the app name, and the text is that name followed by a
                    // fixed welcome phrase; only the link comes from the loaded entry.
                    val url = mDetails!!.share_url
                    val wxShare = WXShare(getContext())
                    // A click on wx_layout shares to a chat session; a click on any other view
                    // reaching this callback shares to the timeline.
                    if (view.id == R.id.wx_layout) {
                        wxShare.shareWXSessionAction(title, content, url, null)
                    } else {
                        wxShare.shareWXTimelineAction(title, content, url, null)
                    }
                }
            })
            dialog.show()
        }
        findViewById<RegularTextView>(R.id.text_del).setOnClickListener {
            val dialog = TipsDialog(getContext()) { view ->
                if (view.id == R.id.tv_confirm) {
                    // Only the confirm button starts the delete request; any other button only
                    // closes the tips dialog.
                    delNewsAction()
                }
            }
            dialog.show()
            dialog.setTips("确定要删除该信息吗？")
            dialog.setConfirmText("删除")
            dialog.setCancelText("取消")
        }
    }

    override fun initData() {
        showLoading("")
        loadNewsDetailsAction()
    }

    fun initRefreshLayout() {
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Pull-to-refresh reruns the same detail request; onRequestFinish stops the refresh
        // animation whether the request succeeds or fails.
        refreshLayout.setOnRefreshListener {
            loadNewsDetailsAction()
        }
    }

    fun initRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        //相当于Nested，可防scrollView冲突
        recyclerView.isNestedScrollingEnabled = false
        //不重要，主要作用是让recycleview不能获取焦点，防止recycleview滑动一段距离
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = ImgAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(
                parent: ViewGroup,
                childView: View,
                position: Int
            ) {
                when (childView.id) {
                    R.id.itemLayout -> {
                        var imgList = ArrayList<String>()
                        // The URLs are collected in adapter order, so the clicked position points
                        // to the tapped image inside this list.
                        for (photo in mAdapter!!.data) {
                            imgList.add(photo.imgurl)
                        }
                        val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                        val builder = BGAPhotoPreviewActivity.IntentBuilder(this@NewsDetailsAct)
                            .saveImgDir(file)
                        // With one image, the single-photo preview is used and no position is set;
                        // with several, the preview opens on the tapped index.
                        if (imgList.size == 1) {
                            builder.previewPhoto(imgList.get(0))
                        } else if (imgList.size > 1) {
                            builder.previewPhotos(imgList).currentPosition(position)
                        }
                        startActivity(builder.build())
                    }
                }
            }
        })
    }

    fun getNewsId(): Int {
        // Throws if the intent has no extras; if extras exist but lack "newsId", Bundle.getInt
        // returns 0 and that id is sent to the server.
        return intent.extras!!.getInt("newsId")
    }

    override fun onResume() {
        super.onResume()
        findViewById<VideoPlayer>(R.id.videoView).resume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<VideoPlayer>(R.id.videoView).pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<VideoPlayer>(R.id.videoView).release()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // delNewsAction sets this same 9999 code for its own caller, so the screen that opened
        // this one can use the same check to reload.
        if (requestCode == 8888 && resultCode == 9999) {
            loadNewsDetailsAction()
        }
    }

    fun setNewsDetails(details: NewsInfo) {
        mDetails = details
        findViewById<BoldTextView>(R.id.text_title).text = details.title
        findViewById<RegularTextView>(R.id.text_creat_time).text = details.create_time
        findViewById<RegularTextView>(R.id.text_content).text = details.content
        // The video card is shown only when both fields are non-empty. Each call builds a new
        // helper and starts playback, so a refresh or a return from editing restarts the video.
        if (details.video.isNotEmpty() && details.video_url.isNotEmpty()) {
            findViewById<CardView>(R.id.video_layout).visibility = View.VISIBLE
            val videoPlayer = findViewById<VideoPlayer>(R.id.videoView)
            val videoHelper = VideoPlayerHelper(this ,videoPlayer)
            videoHelper.onStartVideo(details.video_url)
        } else {
            findViewById<CardView>(R.id.video_layout).visibility = View.GONE
        }
        // An empty list hides the RecyclerView but leaves the adapter's old images in place, still
        // hidden.
        if (details.imgarr.size == 0) {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            mAdapter!!.setData(details.imgarr)
        }
    }

    fun showErrorDialog() {
        val dialog = TipsDialog(getContext())
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("请先下载微信APP，才能分享到微信！")
    }

    fun loadNewsDetailsAction() {
        val map = HashMap<String, String>()
        map["token"] = getToken()
        map["id"] = getNewsId().toString()
        // The server finds the entry by the session token plus the id taken from the intent.
        onRequestAction(HttpUrls.NEWS_DETAILS_URL, getRequestBody(map), object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val parentLayout = findViewById<RelativeLayout>(R.id.parent_layout)
                parentLayout.visibility = View.VISIBLE
                // The response must be a JSON object; its "data" member is read as a string and
                // deserialized by Gson into NewsInfo.
                val obj = JSONObject(response)
                val data = obj.optString("data")
                val details = Gson().fromJson(data, NewsInfo::class.java)
                setNewsDetails(details)
            }

            override fun onRequestError(response: String) {
            }

            // Runs after success and after error alike. It ends the loading shown by initData and
            // the pull-to-refresh, and marks that nothing more can be loaded.
            override fun onRequestFinish() {
                hideLoading()
                val refreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMoreWithNoMoreData()
            }
        })
    }

    fun delNewsAction() {
        val map = HashMap<String, String>()
        map["token"] = getToken()
        map["id"] = getNewsId().toString()
        onRequestAction(HttpUrls.NEWS_DEL_URL, getRequestBody(map), object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val obj = JSONObject(response)
                showToast(msg)
                // The server's message is toasted whatever the outcome; the screen closes with
                // result 9999 only when the body's code is 200.
                if (obj.optInt("code") == 200) {
                    setResult(9999)
                    finish()
                }
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    class ImgAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<ImgBean>(recyclerView, R.layout.item_img) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Registers itemLayout as a clickable child, so taps reach the listener set in
            // initRecyclerView along with the item position.
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: ImgBean
        ) {
            val itemView = helper.getImageView(R.id.itemLayout)
            ImageUtil.getInstance().loadImage(mContext, itemView, model.imgurl)
            //按236:354.5的宽高比计算图片高度
            val width: Int =
                AppManager.getPhoneWidth() - AppManager.dp2px(20.0f)
            // Example: phone width 1080 px and dp2px(20) = 60 at density 3 give width 1020; 1020 ×
            // 236 = 240720, divided by 354.5 gives 679.04, truncated to 679 px. Only the height is
            // written back, so the width stays whatever the item layout sets.
            val height = ((width * 236).toDouble() / 354.5).toInt()
            val layoutParams = itemView.getLayoutParams()
            layoutParams.height = height
            itemView.setLayoutParams(layoutParams)
        }

    }
}
