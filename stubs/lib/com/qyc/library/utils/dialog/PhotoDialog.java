// Stands in for the maker's base library com.qyc.library (not served), written from the app's calls.
package com.qyc.library.utils.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import com.qyc.library.R;

/** Bottom sheet: camera or album go to the callback (which dismisses), cancel dismisses. */
public class PhotoDialog extends BaseDialog {
    private final OnClick onClick;

    public PhotoDialog(Context context, OnClick onClick) {
        super(context);
        this.onClick = onClick;
    }

    @Override
    public int initLayoutId() {
        return R.layout.base_dialog_photo;
    }

    @Override
    public void initWindow() {
        windowDeploy(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    }

    @Override
    public void initView() {
        setOnClickListener(R.id.text_camera);
        setOnClickListener(R.id.text_photo);
        setOnClickListener(R.id.text_cancel);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onViewClick(View v) {
        if (v.getId() == R.id.text_cancel) dismiss();
        else onClick.click(v);
    }

    public interface OnClick {
        void click(View view);
    }
}
