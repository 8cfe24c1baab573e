/*
 * Shows a confirmation with a title, a tips text and a count, each set by its own setter, and
 * reports which button was pressed. The callback comes from the two-argument constructor or
 * setOnClickListener(OnClick). initView labels and registers both buttons, and onViewClick calls
 * back and dismisses. No input is read or checked, so either button always closes the dialog.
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

class RechargeConfirmDialog : ProDialog {
    private var onClick: OnClick? = null

    /**
     * Leaves onClick null, so the buttons only dismiss until setOnClickListener supplies a
     * callback.
     */
    constructor(context: Context?) : super(context) {}
    constructor(context: Context?, click: OnClick?) : super(context) {
        onClick = click
    }

    fun setOnClickListener(click: OnClick?) {
        onClick = click
    }

    override fun initWindow() {
        val lp = window!!.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = lp
        window!!.setGravity(Gravity.CENTER)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        setCancelText("取消")
        setConfirmText("确定")
        setOnClickListener(R.id.tv_cancel)
        setOnClickListener(R.id.tv_confirm)
    }

    fun setTipsTitle(title: String?) {
        val textView = findViewById<BoldTextView>(R.id.text_tip_title)
        textView.text = title
    }

    fun setTips(tips: String?) {
        val textView = findViewById<MediumTextView>(R.id.tv_tips)
        textView.text = tips
    }

    fun setCount(count: String) {
        val textView = findViewById<BoldTextView>(R.id.text_count)
        textView.text = count
    }

    fun setCancelText(cancelText: String?) {
        // Looked up as RegularTextView here, unlike the other dialogs. findViewById casts to this
        // type, so the layout's view must match it.
        val textView = findViewById<RegularTextView>(R.id.tv_cancel)
        textView.text = cancelText
    }

    fun setConfirmText(confirmText: String?) {
        val textView = findViewById<RegularTextView>(R.id.tv_confirm)
        textView.text = confirmText
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            // One callback serves both buttons, so the receiver checks view.id against tv_cancel
            // or tv_confirm. The callback runs before dismiss.
            R.id.tv_cancel, R.id.tv_confirm -> {
                if (onClick != null) {
                    onClick!!.click(v)
                }
                dismiss()
            }
        }
    }

    override fun initData() {}

    override fun initLayoutId(): Int {
        return R.layout.dialog_recharge_confirm
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    interface OnClick {
        fun click(view: View?)
    }
}
