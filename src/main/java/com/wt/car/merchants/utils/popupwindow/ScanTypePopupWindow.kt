/*
 * Shows a full-width, dimmed popup under an anchor view that offers two choices, and reports the
 * user's pick to a listener as a number. The first call to show builds the EasyPopup, inflates its
 * layout and wires its clicks. Later calls reuse the stored popup and its content view. Set the
 * listener before the user taps, because with no listener a tap only closes the popup.
 */
package com.wt.car.merchants.utils.popupwindow

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.wt.car.merchants.R
import com.wt.car.merchants.app.AppManager
import com.zyyoona7.popup.EasyPopup

class ScanTypePopupWindow {

    var mEasyPopup: EasyPopup? = null

    var mContext: Context

    var mView: View? = null

    var mListener: ISelectClickListener? = null

    constructor(context: Context) {
        mContext = context
    }

    fun setSelectItemListener(listener: ISelectClickListener) {
        this.mListener = listener
    }

    /**
     * showViewDown sets both mView and mEasyPopup, so when both are present the popup has already
     * been built and wired.
     */
    fun show(view: View, dimView: ViewGroup) {
        if (mView != null && mEasyPopup != null) {
            mEasyPopup!!.showAtAnchorView(view, 2, 0, 0, 0)
        } else {
            showViewDown(view, dimView)
        }
    }

    private fun showViewDown(view: View, dimView: ViewGroup) {
        mEasyPopup = EasyPopup(mContext)
        mEasyPopup!!.setContentView(R.layout.popup_scan_type)
            .setWidth(AppManager.getPhoneWidth())
            .setAnimationStyle(R.style.easy_popup_anim)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setDimValue(0.4f)
            .setDimColor(Color.BLACK)
            .setDimView(dimView)
        EasyPopup.create()
        mEasyPopup!!.showAtAnchorView(view, 2, 0, 0, 0)
        mView = mEasyPopup!!.contentView

        // Manual entry reports 1 and scan reports 2 to the listener, then each calls the popup's
        // onDismiss.
        mView!!.findViewById<TextView>(R.id.tv_manual_input).setOnClickListener {
            // 手动录入
            mListener?.onSelectItemListener(1)
            mEasyPopup!!.onDismiss()
        }

        mView!!.findViewById<TextView>(R.id.tv_scan).setOnClickListener {
            // 扫一扫
            mListener?.onSelectItemListener(2)
            mEasyPopup!!.onDismiss()
        }

        mEasyPopup!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
            }
        })

        // A tap on the content's root layout calls onDismiss without notifying the listener.
        mView!!.findViewById<LinearLayout>(R.id.ll_root).setOnClickListener {
            mEasyPopup!!.onDismiss()
        }

    }

    interface ISelectClickListener {
        fun onSelectItemListener(type: Int)
    }
}
