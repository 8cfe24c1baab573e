/*
 * Shows an image loaded from a URL in a centered full-width dialog and forwards taps on it to an
 * optional callback. The callback is the public onClick field, set in init and changeable later.
 * Tapping the image never dismisses the dialog.
 */
package com.wt.car.merchants.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.qyc.library.utils.image.ImageUtil
import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProDialog

class CodeDialog(context: Context?, onClick: OnClick?) : ProDialog(context) {
    var onClick: OnClick?
    override fun initWindow() {
        val lp = window!!.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = lp
        window!!.setGravity(Gravity.CENTER)
    }

    fun setImage(url: String) {
        // Delegates fetching url and displaying it in image_icon to ImageUtil.
        ImageUtil.getInstance().loadImage(context, findViewById<ImageView>(R.id.image_icon), url)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        setOnClickListener(R.id.image_icon)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            // Without a callback the tap does nothing, and the dialog stays open either way.
            R.id.image_icon -> if (onClick != null) {
                onClick!!.click(v)
            }
        }
    }

    override fun initData() {}
    override fun initLayoutId(): Int {
        return R.layout.dialog_img
    }

    interface OnClick {
        fun click(view: View?)
    }

    init {
        this.onClick = onClick
    }
}
