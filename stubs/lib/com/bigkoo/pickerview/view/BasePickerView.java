// Stand-in for Android-PickerView's BasePickerView: a bottom dialog with a cancel / title / confirm bar
// above the picker columns that the subclass adds.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

public abstract class BasePickerView {
    protected final PickerOptions options;
    private final Dialog dialog;
    private final LinearLayout container;

    protected BasePickerView(PickerOptions options) {
        this.options = options;
        Context context = options.context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        bar.addView(text(options.textContentCancel, options.textColorCancel, v -> {
            if (options.cancelListener != null) options.cancelListener.onClick(v);
            dialog.dismiss();
        }));
        TextView title = text(options.textContentTitle, Color.BLACK, null);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(text(options.textContentConfirm, options.textColorConfirm, v -> {
            returnData(v);
            dialog.dismiss();
        }));
        container.addView(bar);
        FrameLayout root = new FrameLayout(context);
        root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }

    private TextView text(String text, int color, View.OnClickListener listener) {
        TextView view = new TextView(options.context);
        int padding = (int) (15 * options.context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(16);
        view.setText(text);
        view.setTextColor(color);
        view.setOnClickListener(listener);
        return view;
    }

    /** Hands the chosen values to the listener; called by the confirm button. */
    protected abstract void returnData(View v);

    public void show() {
        dialog.show();
    }

    /**
     * Never null in this stub, where the picker is always a dialog; in the library it is null
     * unless isDialog(true) was set.
     */
    public Dialog getDialog() {
        return dialog;
    }

    /** The white panel (button bar and picker) inside the dialog's full-width frame. */
    public ViewGroup getDialogContainerLayout() {
        return container;
    }
}
