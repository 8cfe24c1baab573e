/*
 * Shows the agreement dialog full width and centered. Both buttons are routed to onViewClick,
 * which hands the tapped view to the optional callback, so the caller tells agree from disagree by
 * the view's id. The dialog then always closes.
 */
package com.wt.car.merchants.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProDialog

/**
 * 用户协议与隐私政策弹窗。正文 tv_sub_title 由调用方在 show() 之后设置；同意/不同意都回调 OnClick 后关闭
 */
class AgreementDialog(context: Context?, var onClick: OnClick?) : ProDialog(context) {

    override fun initLayoutId(): Int = R.layout.dialog_agreement

    override fun initWindow() {
        windowDeploy(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
    }

    override fun initView() {
        setOnClickListener(R.id.tv_agree)
        setOnClickListener(R.id.tv_disagree)
    }

    override fun initData() {
    }

    override fun onViewClick(v: View) {
        // The callback runs before dismiss(), while the dialog is still showing.
        onClick?.click(v)
        dismiss()
    }

    interface OnClick {
        fun click(view: View)
    }
}
