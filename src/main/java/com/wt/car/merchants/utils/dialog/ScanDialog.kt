/*
 * A centered, full-width confirm dialog with a title, a message and cancel/confirm buttons. Both
 * buttons pass the tapped view to one optional OnClick and then close the dialog, so callers tell
 * the buttons apart by the view's id. The callback comes from the constructor or from
 * setOnClickListener(OnClick), and whichever is assigned last wins. The text setters look views up
 * by id in R.layout.dialog_scan, so they can only find them once that layout is in place.
 */
package com.wt.car.merchants.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.qyc.library.weight.font.BoldTextView
import com.qyc.library.weight.font.MediumTextView
import com.qyc.library.weight.font.RegularTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProDialog

class ScanDialog : ProDialog {
    private var onClick: OnClick? = null

    constructor(context: Context?) : super(context) {
    }

    constructor(context: Context?, click: OnClick?) : super(context) {
        onClick = click
    }

    /**
     * Replaces the callback. This is not the id-taking overload used in initView. Passing null
     * leaves both buttons only closing the dialog.
     */
    fun setOnClickListener(onClick: OnClick?) {
        this.onClick = onClick
    }

    override fun initLayoutId(): Int = R.layout.dialog_scan

    override fun initWindow() {
        // window!! throws if the dialog has no window yet.
        val attributes = window!!.attributes
        // The window spans the full width and fits its content's height.
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The edited attributes are assigned back so the window picks up the new width and height.
        window!!.attributes = attributes
        window!!.setGravity(Gravity.CENTER)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        // These are the default labels; a caller can overwrite them later through setCancelText or
        // setConfirmText.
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
        findViewById<RegularTextView>(R.id.tv_cancel).text = cancelText
    }

    fun setConfirmText(confirmText: String?) {
        findViewById<RegularTextView>(R.id.tv_confirm).text = confirmText
    }

    /**
     * The callback runs before dismiss, so it still sees the dialog open. With no callback, either
     * button just closes the dialog, and ids other than the two buttons are ignored.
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

    public interface OnClick {
        fun click(view: View)
    }
}
