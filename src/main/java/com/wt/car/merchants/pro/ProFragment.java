package com.wt.car.merchants.pro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import com.wt.car.merchants.R;
import java.util.List;
import java.util.Map;
import okhttp3.RequestBody;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Base of the app's fragments. After the layout is inflated: initView, initListener, processLogic,
 * initData. Loading, toasts, token and requests go through the host ProAct.
 */
public abstract class ProFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
    private boolean shown;

    public abstract int getRootLayoutResID();

    public abstract void initView();

    public abstract void initListener();

    public abstract void initData();

    public abstract void processLogic(@Nullable Bundle savedInstanceState);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getRootLayoutResID(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initListener();
        processLogic(savedInstanceState);
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!shown && !isHidden()) {
            shown = true;
            onVisibleToUser();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            shown = true;
            onVisibleToUser();
        }
    }

    /** The fragment became visible: first resume, or shown again by its host. */
    public void onVisibleToUser() {
    }

    private ProAct act() {
        return (ProAct) requireActivity();
    }

    public int getStatusBarHeight() {
        return act().getStatusBarHeight();
    }

    public void showLightMode() {
        act().showLightMode();
    }

    public void showDarkMode() {
        act().showDarkMode();
    }

    /** The layout's own title bar: back button img_back. */
    public void setBackBtnVisible(boolean visible) {
        requireView().findViewById(R.id.img_back).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The layout's own title bar: title text_title. */
    public void setTitle(String title) {
        ((TextView) requireView().findViewById(R.id.text_title)).setText(title);
    }

    public void onIntent(Class<?> cls) {
        startActivity(new Intent(requireContext(), cls));
    }

    public void onIntent(Class<?> cls, Bundle bundle) {
        startActivity(new Intent(requireContext(), cls).putExtras(bundle));
    }

    /** The result comes back to this fragment's onActivityResult. */
    public void onIntentForResult(Class<?> cls, @Nullable Bundle bundle, int requestCode) {
        Intent intent = new Intent(requireContext(), cls);
        if (bundle != null) intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    public void showToast(String msg) {
        act().showToast(msg);
    }

    public void showLoading(String msg) {
        act().showLoading(msg);
    }

    public void showLoading(String msg, boolean canCancel, boolean clear) {
        act().showLoading(msg, canCancel, clear);
    }

    public void hideLoading() {
        act().hideLoading();
    }

    public String getToken() {
        return act().getToken();
    }

    public RequestBody getRequestBody(Map<String, ?> params) {
        return act().getRequestBody(params);
    }

    public void onRequestAction(String url, RequestBody body, IRequestCallback callback) {
        act().onRequestAction(url, body, callback);
    }

    public boolean hasPermission(String permission) {
        return EasyPermissions.hasPermissions(requireContext(), permission);
    }

    public void onHideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }
}
