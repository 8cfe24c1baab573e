/*
 * A centered dialog that asks for a new password twice and passes it to OnClick only when both
 * entries are filled in and match. Any failed check shows a toast and leaves the dialog open for
 * correction. Only a passing save or the close icon dismisses it.
 */
package com.wt.car.merchants.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.qyc.library.weight.font.BoldTextView
import com.qyc.library.weight.font.MediumEditView
import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProDialog

class StoreResetPwdDialog(context: Context, val onClick: OnClick) : ProDialog(context) {


    override fun initLayoutId(): Int {
        return R.layout.dialog_store_reset_pwd
    }

    override fun initWindow() {
        windowDeploy(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)

    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {

    }

    override fun initData() {
        // Unlike the other dialogs, the click ids are registered here in initData rather than in
        // initView.
        setOnClickListener(R.id.img_close)
        setOnClickListener(R.id.btn_save)
    }

    /**
     * Both getters trim their input, so an entry of only spaces counts as empty. Each call reads
     * the field again.
     */
    fun getEditPwd(): String {
        return findViewById<MediumEditView>(R.id.edit_pwd).text.toString().trim()
    }

    fun getEditPwdAgain(): String {
        return findViewById<MediumEditView>(R.id.edit_pwd_again).text.toString().trim()
    }

    fun setTitle(title: String) {
        findViewById<BoldTextView>(R.id.text_tip_title).text = title
    }

    /**
     * Checks run in this order: first field empty, second field empty, then mismatch, and only the
     * first failure is reported. Example: "abc " and "abc" both trim to "abc", so they pass and
     * "abc" is delivered.
     */
    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.btn_save -> {
                if (getEditPwd().isEmpty()) {
                    showToast("请输入新密码")
                    return
                }
                if (getEditPwdAgain().isEmpty()) {
                    showToast("请再次输入新密码")
                    return
                }
                if (getEditPwd() != getEditPwdAgain()){
                    showToast("两次输入的密码不一致！")
                    return
                }
                // The trimmed password is delivered before dismiss.
                onClick.click(getEditPwd())
                dismiss()
            }
            // Closing never calls onClick.
            R.id.img_close->dismiss()
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    public interface OnClick {
        fun click(msg: String)
    }
}
