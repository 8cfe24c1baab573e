/*
 * A full-width share sheet anchored to the bottom of the screen with two choices. A tap on either
 * forwards the tapped view to the OnClick given at construction, and its id tells the caller which
 * choice was picked.
 */
package com.wt.car.merchants.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.qyc.library.utils.dialog.BaseDialog
import com.wt.car.merchants.R

/**
 * onClick is a public var, so the callback can be swapped or cleared after construction.
 */
class ShareDialog(context: Context?, var onClick: OnClick?) : BaseDialog(context) {

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initLayoutId() = R.layout.dialog_share

    override fun initWindow() {
        windowDeploy(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
    }

    override fun initView() {
        setOnClickListener(R.id.wx_layout)
        setOnClickListener(R.id.circle_layout)
    }

    override fun initData() {
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.wx_layout -> {
                onClick?.click(v)
            }
            R.id.circle_layout -> {
                onClick?.click(v)
            }
        }
        // This runs after the when for every click routed here, so the sheet closes even when
        // onClick is null or the id matches neither branch.
        dismiss()
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    public interface OnClick {
        fun click(v: View)
    }
}
