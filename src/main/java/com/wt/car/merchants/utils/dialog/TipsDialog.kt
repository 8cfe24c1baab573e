/*
 * A centered, full-width confirm dialog with a title, a message and cancel/confirm buttons. Either
 * button sends the tapped view to an optional OnClick and then dismisses. The callback is set
 * through a constructor or setOnClickListener(OnClick), and the last assignment wins. The label
 * views are MediumTextView here, and OnClick is a fun interface, so a Kotlin lambda can serve as
 * the callback.
 */
package com.wt.car.merchants.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.qyc.library.weight.font.BoldTextView
import com.qyc.library.weight.font.MediumTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProDialog

class TipsDialog : ProDialog {
    private var onClick: OnClick? = null

    constructor(context: Context?) : super(context) {
    }

    constructor(context: Context?, click: OnClick?) : super(context) {
        onClick = click
    }

    /**
     * A null argument clears the callback, and the buttons then only close the dialog.
     */
    fun setOnClickListener(onClick: OnClick?) {
        this.onClick = onClick
    }

    override fun initLayoutId(): Int = R.layout.dialog_tips

    override fun initWindow() {
        // window!! throws if no window exists. The attributes are written back so the full width
        // and wrapped height apply.
        val attributes = window!!.attributes
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = attributes
        window!!.setGravity(Gravity.CENTER)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        // Default labels; setCancelText and setConfirmText can replace them afterwards.
        setCancelText("取消")
        setConfirmText("确定")
        setOnClickListener(R.id.tv_cancel)
        setOnClickListener(R.id.tv_confirm)
    }

    override fun initData() {
    }

    fun setTipsTitle(title: String?) {
        findViewById<BoldTextView>(R.id.text_tip_title).setText(title)
    }

    fun setTips(tips: String?) {
        findViewById<MediumTextView>(R.id.tv_tips).setText(tips)
    }

    fun setCancelText(cancelText: String?) {
        findViewById<MediumTextView>(R.id.tv_cancel).text = cancelText
    }

    fun setConfirmText(confirmText: String?) {
        findViewById<MediumTextView>(R.id.tv_confirm).text = confirmText
    }

    /**
     * The callback fires before dismiss for both buttons, and any other id is ignored.
     */
    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.tv_cancel,
            R.id.tv_confirm -> {
                onClick?.click(v)
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    public fun interface OnClick {
        fun click(view: View)
    }
}
