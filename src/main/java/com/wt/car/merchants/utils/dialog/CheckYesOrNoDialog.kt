/*
 * Lets the user pick one of two options and reports the choice as an Int. mType holds the
 * selection, shared by the row handlers, onCheckType and the save button. initData wires the two
 * option rows to set mType to 1 or 2 and redraw. The save row refuses 0 with a toast, and
 * otherwise calls back and dismisses. setDefaultType preselects an option, and setTitle, setYesStr
 * and setNoStr fill in the texts.
 */
package com.wt.car.merchants.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.qyc.library.weight.font.BoldTextView
import com.qyc.library.weight.font.MediumTextView
import com.wt.car.merchants.R
import com.wt.car.merchants.pro.ProDialog

class CheckYesOrNoDialog(context: Context?, private val onClick: OnClick?) :
    ProDialog(context) {
    /**
     * 0 means nothing is chosen, 1 the yes row and 2 the no row. Other values are accepted but
     * highlight neither row.
     */
    var mType = 0
    override fun initWindow() {
        windowDeploy(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_check_yes_no
    }

    override fun initView() {}
    /**
     * Resets both icons first, then highlights at most one. For example, mType 3 leaves both icons
     * normal.
     */
    fun onCheckType() {
        val yesImg = findViewById<ImageView>(R.id.img_yes)
        val noImg = findViewById<ImageView>(R.id.img_no)
        yesImg.setImageResource(R.mipmap.pic_check_normal)
        noImg.setImageResource(R.mipmap.pic_check_normal)
        if (mType == 1) {
            yesImg.setImageResource(R.mipmap.pic_check_select)
            noImg.setImageResource(R.mipmap.pic_check_normal)
        } else if (mType == 2) {
            yesImg.setImageResource(R.mipmap.pic_check_normal)
            noImg.setImageResource(R.mipmap.pic_check_select)
        }
    }

    /**
     * Redraws right away, so it can be called after the dialog is shown. Since save refuses only
     * 0, setDefaultType(3) would still let save pass 3 to the callback.
     */
    fun setDefaultType(type: Int) {
        mType = type
        onCheckType()
    }

    /**
     * This takes a String, so it is an overload rather than an override of
     * Dialog.setTitle(CharSequence). A String argument therefore lands in text_title.
     */
    fun setTitle(title: String) {
        val titleView = findViewById<BoldTextView>(R.id.text_title)
        titleView.text = title
    }

    fun setYesStr(yesStr: String) {
        val tv = findViewById<MediumTextView>(R.id.text_yes)
        tv.text = yesStr
    }

    fun setNoStr(noStr: String) {
        val tv = findViewById<MediumTextView>(R.id.text_no)
        tv.text = noStr
    }

    /**
     * Left empty because every click in this dialog is wired directly in initData.
     */
    override fun onViewClick(v: View) {}
    override fun initData() {
        val yesLayout = findViewById<LinearLayout>(R.id.yes_layout)
        yesLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mType = 1
                onCheckType()
            }
        })
        val noLayout = findViewById<LinearLayout>(R.id.no_layout)
        noLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mType = 2
                onCheckType()
            }
        })
        val saveView = findViewById<MediumTextView>(R.id.text_save)
        saveView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Nothing has been picked yet, so the dialog shows the toast and stays open.
                if (mType == 0) {
                    showToast(
                        "请选择"
                    )
                    return
                }
                if (onClick != null) {
                    onClick.click(mType)
                }
                dismiss()
            }
        })
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    interface OnClick {
        fun click(type: Int)
    }

}
