// Stands in for the maker's base library com.qyc.library (not served), written from the app's calls.
package com.qyc.library.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import com.qyc.library.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws under a transparent status bar; a title bar (back, title, right text, right image) sits above
 * getLayoutId()'s layout. onCreate then runs initView, initListener, initData.
 */
public abstract class BaseActivity extends AppCompatActivity implements IBaseView {
    /** Every created, not yet destroyed activity. */
    public static List<Activity> mActivitys = new ArrayList<>();

    private View toolbar;
    private TextView titleView;
    private TextView rightText;
    private ImageView rightImg;
    private Dialog loading;
    private boolean backExit;
    private long backTime;

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initListener();

    public abstract void initData();

    public abstract String getToken();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivitys.add(this);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.base_activity);
        toolbar = findViewById(R.id.base_toolbar);
        toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
        titleView = findViewById(R.id.base_title);
        rightText = findViewById(R.id.base_right_text);
        rightImg = findViewById(R.id.base_right_img);
        findViewById(R.id.base_back).setOnClickListener(v -> onBackAction());
        showLightMode();
        getLayoutInflater().inflate(getLayoutId(), (ViewGroup) findViewById(R.id.base_content));
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        mActivitys.remove(this);
        super.onDestroy();
    }

    /** Both setTitle(..) and title = .. end here. */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleView != null) titleView.setText(title);
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void showToast(String msg) {
        if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoading(String msg) {
        showLoading(msg, true, false);
    }

    /** canCancel: back closes it; clear: no dimming behind it. */
    @Override
    public void showLoading(String msg, boolean canCancel, boolean clear) {
        if (loading == null) {
            loading = new Dialog(this);
            loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loading.setContentView(R.layout.base_loading);
            loading.setCanceledOnTouchOutside(false);
        }
        ((TextView) loading.findViewById(R.id.base_loading_text)).setText(msg);
        loading.setCancelable(canCancel);
        if (clear) loading.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        else loading.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        loading.show();
    }

    @Override
    public void hideLoading() {
        if (loading != null && loading.isShowing()) loading.dismiss();
    }

    public void onIntent(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void onIntent(Class<?> cls, Bundle bundle) {
        startActivity(new Intent(this, cls).putExtras(bundle));
    }

    public void onIntentForResult(Class<?> cls, @Nullable Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    public int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /** Light status bar icons, for dark backgrounds. */
    public void showDarkMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** Dark status bar icons, for light backgrounds. */
    public void showLightMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void hideToolbar() {
        setToolBarVisible(false);
    }

    public void setToolBarVisible(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** When set, back must be pressed twice within 2 s to leave. */
    public void setBackExit(boolean backExit) {
        this.backExit = backExit;
    }

    public void setRightTextView(String text) {
        rightText.setText(text);
    }

    public void setRightTextColor(int color) {
        rightText.setTextColor(color);
    }

    public TextView getToolbarRightText() {
        return rightText;
    }

    /** Shows the right image scaled down to fit, not cropped. */
    public void setRightImagViewScaly() {
        rightImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void setRightImagViewDrawable(int resId) {
        rightImg.setImageResource(resId);
        rightImg.setVisibility(View.VISIBLE);
    }

    public ImageView getToolbarRightImg() {
        return rightImg;
    }

    /** Finishes every tracked activity except those of class keep. */
    public void closeAllactivity(Class<?> keep) {
        for (Activity activity : new ArrayList<>(mActivitys)) {
            if (activity.getClass() != keep) activity.finish();
        }
    }

    /** The title bar's back button; system back also comes here unless setBackExit(true). */
    public void onBackAction() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!backExit) {
            onBackAction();
        } else if (System.currentTimeMillis() - backTime > 2000) {
            backTime = System.currentTimeMillis();
            showToast("再按一次退出程序");
        } else {
            finish();
        }
    }
}
