/*
 * Collects one text value in a centered full-width dialog and passes it as an unparsed String to
 * the caller's callback. setNum can prefill the value. initView labels and registers both buttons.
 * onViewClick reads the field that setNum writes, refuses empty text with a toast, and otherwise
 * calls back and dismisses. Cancel and confirm run the same path, so the receiver tells them apart
 * by the view's id.
 */
package com.wt.car.merchants.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.qyc.library.weight.font.MediumEditView
import com.qyc.library.weight.font.MediumTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProDialog

class ChangeScoreDialog(context: Context?, click: OnClick?) : ProDialog(context) {
    /**
     * Set in init from the constructor and replaceable through setOnClickListener. When it is
     * null, a click still validates and dismisses.
     */
    private var onClick: OnClick?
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
        // Int ids select ProDialog's overload, not the OnClick setter. Only these two ids are
        // handled in onViewClick.
        setOnClickListener(R.id.tv_cancel)
        setOnClickListener(R.id.tv_confirm)
        val editView = findViewById<MediumEditView>(R.id.edit_password)
        editView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
    }

    fun setNum(num: String?) {
        // Writes into the same edit_password field that onViewClick reads, so a prefilled value
        // comes back unchanged if the user confirms without editing.
        val editView = findViewById<MediumEditView>(R.id.edit_password)
        editView.setText(num)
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
                // This check covers only exact emptiness, with no trimming or number parsing, so
                // "abc" or " " both reach the callback.
                if (text == "") {
                    showToast("积分数量不能为空")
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
        return R.layout.dialog_change_score
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    interface OnClick {
        fun click(view: View?, num: String)
    }

    init {
        onClick = click
    }
}
