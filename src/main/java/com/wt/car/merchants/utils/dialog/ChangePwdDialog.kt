/*
 * Collects one line of text in a centered full-width dialog and hands it to a caller's callback.
 * initView labels and registers the two buttons. onViewClick reads the edit field, rejects empty
 * input, calls back and dismisses. Both buttons take this same path, so the callback must read the
 * view's id to tell cancel from confirm.
 */
package com.wt.car.merchants.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.qyc.library.weight.font.BoldTextView
import com.qyc.library.weight.font.MediumEditView
import com.qyc.library.weight.font.MediumTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProDialog

class ChangePwdDialog(context: Context?, click: OnClick?) : ProDialog(context) {
    /**
     * Assigned in init from the constructor and replaced by setOnClickListener. It may stay null,
     * in which case clicks only validate and dismiss.
     */
    private var onClick: OnClick?
    fun setOnClickListener(click: OnClick?) {
        onClick = click
    }

    /**
     * The dialog spans the full screen width, its height fits the content, and it sits centered.
     */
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
        // These calls pass an Int id, so they resolve to ProDialog's overload rather than the
        // OnClick setter above. onViewClick handles exactly these two ids.
        setOnClickListener(R.id.tv_cancel)
        setOnClickListener(R.id.tv_confirm)
        val editView = findViewById<MediumEditView>(R.id.edit_password)
        editView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
    }

    fun setTipsTitle(title: String?) {
        val textView = findViewById<BoldTextView>(R.id.text_tip_title)
        textView.text = title
    }

    fun setCancelText(cancelText: String?) {
        val textView = findViewById<MediumTextView>(R.id.tv_cancel)
        textView.text = cancelText
    }

    fun setConfirmText(confirmText: String?) {
        val textView = findViewById<MediumTextView>(R.id.tv_confirm)
        textView.text = confirmText
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.tv_cancel, R.id.tv_confirm -> {
                val editView = findViewById<MediumEditView>(R.id.edit_password)
                val text = editView.text.toString()
                // Only the exact empty string is refused: a single space gives " " and goes on to
                // the callback. After the toast, the dialog stays open.
                if (text == "") {
                    showToast("密码不能为空")
                    return
                }
                if (onClick != null) {
                    onClick!!.click(v, text)
                }
                dismiss()
            }
        }
    }

    override fun initData() {}

    override fun initLayoutId(): Int {
        return R.layout.dialog_change_password
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    interface OnClick {
        fun click(view: View?, password: String)
    }

    init {
        onClick = click
    }
}
