// Stand-in for EasyPopup: chained settings over an android.widget.PopupWindow, with an optional dim
// layer over a chosen view while it shows.
package com.zyyoona7.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class EasyPopup {
    private final Context context;
    private PopupWindow popup;
    private View contentView;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int animationStyle = -1;
    private boolean focusAndOutside, dimEnable;
    private float dimValue;
    private int dimColor = Color.BLACK;
    private ViewGroup dimView;
    private PopupWindow.OnDismissListener dismissListener;

    public EasyPopup(Context context) {
        this.context = context;
    }

    public static EasyPopup create() {
        return new EasyPopup(null);
    }

    public EasyPopup setContentView(int layoutId) {
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        return this;
    }

    public EasyPopup setWidth(int width) {
        this.width = width;
        return this;
    }

    public EasyPopup setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
        return this;
    }

    /** Focusable, and a touch outside closes it. */
    public EasyPopup setFocusAndOutsideEnable(boolean enable) {
        focusAndOutside = enable;
        return this;
    }

    public EasyPopup setBackgroundDimEnable(boolean enable) {
        dimEnable = enable;
        return this;
    }

    public EasyPopup setDimValue(float dimValue) {
        this.dimValue = dimValue;
        return this;
    }

    public EasyPopup setDimColor(int dimColor) {
        this.dimColor = dimColor;
        return this;
    }

    public EasyPopup setDimView(ViewGroup dimView) {
        this.dimView = dimView;
        return this;
    }

    public EasyPopup setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
        return this;
    }

    /** Builds the window from the settings; showAtAnchorView does this on first use. */
    public EasyPopup apply() {
        popup = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, focusAndOutside);
        popup.setOutsideTouchable(focusAndOutside);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setAnimationStyle(animationStyle);
        popup.setOnDismissListener(() -> {
            if (dimEnable) dimView.getOverlay().clear();
            if (dismissListener != null) dismissListener.onDismiss();
        });
        return this;
    }

    /**
     * Shows the popup by the anchor. Only the placement the app uses is done: below it (vertical
     * gravity 2) and centred on it (horizontal gravity 0), moved by x and y.
     */
    public void showAtAnchorView(View anchor, int vertGravity, int horizGravity, int x, int y) {
        if (popup == null) apply();
        if (dimEnable) {
            ColorDrawable dim = new ColorDrawable(dimColor);
            dim.setBounds(0, 0, dimView.getWidth(), dimView.getHeight());
            dim.setAlpha((int) (dimValue * 255));
            dimView.getOverlay().add(dim);
        }
        popup.showAsDropDown(anchor, (anchor.getWidth() - width) / 2 + x, y);
    }

    public View getContentView() {
        return contentView;
    }

    /** Closes the popup; its dismiss listener then runs. */
    public void onDismiss() {
        popup.dismiss();
    }
}
