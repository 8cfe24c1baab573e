/*
 * A centered, full-width text-entry dialog: the caller fills the title, text and hint through the
 * setters, and onViewClick handles both buttons. Cancel just closes it. Confirm passes the trimmed
 * text to the callback and closes, or keeps the dialog open when only whitespace was typed.
 */
package com.wt.car.merchants.utils.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wt.car.merchants.R;
import com.wt.car.merchants.pro.ProDialog;

/**
 * 输入昵称/名称的弹窗：标题、输入框、取消与确定；确定把输入的文字交给 OnClick
 */
public class UserNickNameDialog extends ProDialog {
    /**
     * Must not be null: confirm calls it without a null check.
     */
    private final OnClick onClick;

    public UserNickNameDialog(Context context, OnClick click) {
        super(context);
        onClick = click;
    }

    @Override
    public int initLayoutId() {
        return R.layout.dialog_user_nick_name;
    }

    @Override
    public void initWindow() {
        windowDeploy(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    @Override
    public void initView() {
        setOnClickListener(R.id.tv_cancel);
        setOnClickListener(R.id.tv_confirm);
    }

    @Override
    public void initData() {
    }

    public void setShowTitle(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    public void setShowEditText(String text) {
        EditText editText = findViewById(R.id.edit_nick_name);
        editText.setText(text);
        // Puts the cursor after the text, so for "abc" the selection is 3; a null text throws
        // here.
        editText.setSelection(text.length());
    }

    public void setShowEditHint(String hint) {
        ((EditText) findViewById(R.id.edit_nick_name)).setHint(hint);
    }

    @Override
    public void onViewClick(View v) {
        if (v.getId() == R.id.tv_confirm) {
            String text = ((EditText) findViewById(R.id.edit_nick_name)).getText().toString().trim();
            // Input of "   " trims to empty, so the toast shows and the return skips both the
            // callback and dismiss().
            if (text.isEmpty()) {
                showToast("内容不能为空");
                return;
            }
            onClick.click(text);
        }
        dismiss();
    }

    public interface OnClick {
        void click(String nickName);
    }
}
