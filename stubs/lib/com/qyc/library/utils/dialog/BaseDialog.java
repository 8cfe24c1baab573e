// Stands in for the maker's base library com.qyc.library (not served), written from the app's calls.
package com.qyc.library.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import androidx.annotation.IdRes;

/** Builds its layout in onCreate (run by the first show()): initLayoutId, initWindow, initView, initData. */
public abstract class BaseDialog extends Dialog {
    private boolean cancelable = true;

    public BaseDialog(Context context) {
        super(context);
    }

    public abstract int initLayoutId();

    public abstract void initWindow();

    public abstract void initView();

    public abstract void initData();

    public abstract void onViewClick(View v);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(initLayoutId());
        initWindow();
        initView();
        initData();
    }

    /** Routes clicks on the view with this id to onViewClick. */
    public void setOnClickListener(@IdRes int id) {
        findViewById(id).setOnClickListener(v -> onViewClick(v));
    }

    public void windowDeploy(int width, int height, int gravity) {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = width;
        attributes.height = height;
        window.setAttributes(attributes);
        window.setGravity(gravity);
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        cancelable = flag;
    }

    public boolean isCancelable() {
        return cancelable;
    }
}
