/*
 * Drives one VideoPlayer for a ProAct screen. Construction attaches a horizontal controller with
 * its title view removed, a fixed scale type and looping off, and onStartVideo then points the
 * player at a new URL.
 */
package com.wt.car.merchants.utils.video

import android.text.TextUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.qyc.library.utils.log.HHLog
import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProAct
import com.wt.car.merchants.utils.video.controller.BasisHorizontalVideoController
import com.yc.video.player.VideoPlayer

/**
 * 视频播放 管理类
 *
 */
class VideoPlayerHelper {
    var mActivity: ProAct? = null
    var mVideoPlayer: VideoPlayer? = null
    var mVideoController: BasisHorizontalVideoController? = null

    constructor(activity: ProAct, videoPlayer: VideoPlayer) {
        this.mActivity = activity
        this.mVideoPlayer = videoPlayer
        initVideoPlayer()
    }

    private fun initVideoPlayer() {
        mVideoController = BasisHorizontalVideoController(mActivity!!)
        mVideoController!!.removeControlComponent(mVideoController!!.titleView)
        mVideoPlayer!!.controller = mVideoController
        mVideoPlayer!!.setScreenScaleType(0)
        mVideoPlayer!!.setLooping(false)
    }

    fun onStartVideo(videoUrl: String) {
        HHLog.e("播放视频地址：" + videoUrl)
        mVideoController!!.setTitle("视频播放")
        // release is called before setUrl so that a player reused across calls starts from the new
        // address.
        mVideoPlayer!!.release()
        mVideoPlayer!!.setUrl(videoUrl)
        // The thumbnail is loaded from the video URL itself and center-cropped into the
        // controller's thumb, with a placeholder color shown until it arrives.
        Glide.with(mActivity!!)
                .load(videoUrl)
                .centerCrop()
                .placeholder(R.color.hint_color)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(mVideoController!!.thumb)
    }

    private fun parseName(url: String): String {
        var name = ""
        try {
            // Takes the text after the last slash, so "a/b.mp4" gives "b.mp4" and a URL with no
            // slash is kept whole. A URL ending in "/" gives an empty name, which the finally
            // block replaces with the current time in milliseconds.
            name = url.substring(url.lastIndexOf("/") + 1)
        } finally {
            if (TextUtils.isEmpty(name)) {
                name = System.currentTimeMillis().toString()
            }
        }
        return name
    }
}
