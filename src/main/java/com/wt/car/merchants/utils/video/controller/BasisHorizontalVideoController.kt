/*
 * Builds a player controller from two children: a center-cropped cover ImageView added as a plain
 * view, and a TitleView registered as a control component. setTitle writes straight into that
 * title bar.
 */
package com.wt.car.merchants.utils.video.controller

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.yc.video.controller.BaseVideoController
import com.yc.video.ui.view.InterControlView

/**
 * 横屏视频控制器: the cover image under a title bar.
 */
class BasisHorizontalVideoController(context: Context) : BaseVideoController(context) {
    val thumb = ImageView(context)
    val titleView = TitleView(context)

    init {
        thumb.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(thumb)
        addControlComponent(titleView)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    /**
     * 标题栏, along the top of the player.
     */
    class TitleView(context: Context) : TextView(context), InterControlView {
        init {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Black at 0x66 alpha keeps the cover visible under the text.
            setBackgroundColor(0x66000000)
            setTextColor(Color.WHITE)
            // Converts 12 dp to pixels, for example 24 px at density 2.
            val padding = (12 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }

        /**
         * The controller gets the TextView itself as the component's view.
         */
        override fun getView(): View = this
    }
}
