/*
 * Shows one goods item that is fetched again each time the screen resumes. The item id comes from
 * the launching intent, and the request sends it together with the token and sub_type 2. The
 * response fills the name, price and content texts, a horizontal strip of images and an optional
 * video player. initRecyclerView must create mAdapter before any response arrives, because the
 * success handler dereferences it with !!. Tapping an image opens a photo preview of every image
 * URL in the adapter.
 */
package com.wt.car.merchants.ui.act.agent

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qyc.library.weight.font.MediumTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.bean.ImgBean
import com.wt.car.merchants.http.HttpUrls
import com.wt.car.merchants.pro.BaseSDPath
import com.wt.car.merchants.pro.IRequestCallback
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.ui.act.agent.adapter.GoodsImagedapter
import com.wt.car.merchants.utils.video.VideoPlayerHelper
import com.yc.video.player.VideoPlayer
import java.io.File
import org.json.JSONObject

class GoodsDetailAct : ProAct() {

    override fun getLayoutId(): Int = R.layout.ui_goods_detail

    override fun initView() {
        setTitle("商品详情")
        initRecyclerView()

    }

    override fun initData() {
    }

    override fun initListener() {
    }

    /**
     * The !! throws if the activity was started without extras, and Bundle.getInt returns 0 when
     * the "id" key is missing. GoodsListAct passes goods.id here.
     */
    fun getId(): Int {
        return intent.extras!!.getInt("id")
    }

    fun getType(): Int {
        return intent.extras!!.getInt("type")
    }


    /**
     * Reloading on every resume means that coming back from the photo preview fetches the item
     * again.
     */
    override fun onResume() {
        super.onResume()
        loadGoodsDetailAction()
    }

    /**
     * 商品详情数据
     */
    fun loadGoodsDetailAction() {
        val map = HashMap<String, String>()
        map.put("token", getToken())
        map.put("sub_type", "2")
        map.put("id", getId().toString())

        onRequestAction(
            HttpUrls.GOODS_DETAIL_URL,
            getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    // A response without a "data" object throws at this !! instead of leaving the
                    // views blank.
                    val data = JSONObject(response!!).optJSONObject("data")!!

                    val name = data.optString("name")
                    val content = data.optString("content")

                    // optString returns "" for any missing key, so absent fields give empty texts
                    // rather than null.
                    val imgarr_url = data.optString("imgarr_url")
                    val video = data.optString("video")
                    val video_url = data.optString("video_url");


                    findViewById<MediumTextView>(R.id.text_price).text = data.optString("price")
                    // imgarr_url is a JSON array string decoded by Gson into ImgBean items. An
                    // empty string makes Gson return null, which is why the type is nullable.
                    val list: List<ImgBean>? =
                        Gson().fromJson(imgarr_url, object : TypeToken<List<ImgBean>>() {}.type)

                    findViewById<MediumTextView>(R.id.text_name).text = name;
                    findViewById<MediumTextView>(R.id.text_content).text = content;


                    mAdapter!!.setData(list)

                    // The player is shown only when both "video" and "video_url" are non-empty, so
                    // either one missing hides it.
                    if (video.isEmpty() || video_url.isEmpty()) {
                        findViewById<VideoPlayer>(R.id.videoView).visibility = View.GONE
                    } else {
                        Log.d("dddd", "onRequestSuccess: " + video_url)
                        findViewById<VideoPlayer>(R.id.videoView).visibility = View.VISIBLE
                        // A new VideoPlayerHelper is built for each successful response.
                        VideoPlayerHelper(this@GoodsDetailAct, findViewById<VideoPlayer>(R.id.videoView)).onStartVideo(video_url)
                    }

                }

                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestError(response: String?) {
                }
            })
    }

    /**
     * Set once by initRecyclerView. It is read with !! by both the response handler and the image
     * click handler.
     */
    var mAdapter: GoodsImagedapter? = null;

    fun initRecyclerView() {
        // HORIZONTAL turns the images into a single side-scrolling row.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context,  LinearLayoutManager.HORIZONTAL, false)
        mAdapter = GoodsImagedapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(
                group: ViewGroup,
                view: View,
                position: Int,
            ) {
                when (view.id) {
                    R.id.imgView -> {
                        val imagePathList: ArrayList<String> = ArrayList()//图片
                        // The URLs are built from the adapter's current data, so their order
                        // matches the strip and the clicked position indexes into them.
                        for (item: ImgBean in mAdapter!!.data) {
                            imagePathList.add(item.imgurl)
                        }

                        // saveImgDir gives the preview screen the folder it saves images into.
                        val imgDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                        val builder = BGAPhotoPreviewActivity.IntentBuilder(this@GoodsDetailAct)
                            .saveImgDir(imgDir)

                        // For example, tapping the third of five images opens the multi-photo
                        // preview at index 2. With a single image, the position is not needed.
                        if (imagePathList.size == 1) {
                            builder.previewPhoto(imagePathList[0]) // 预览单张图片
                        } else if (imagePathList.size > 1) {
                            builder.previewPhotos(imagePathList) // 预览多张图片
                                .currentPosition(position) // 当前预览图片的下标
                        }
                        startActivity(builder.build())
                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }


}
