// Stand-in for Android-PickerView's OptionsPickerView: up to three linked NumberPickers, where the
// second and third levels follow the choice above them.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;

/**
 * Each level is an android.widget.NumberPicker in this stub, whereas the library's
 * OptionsPickerView draws its own WheelView wheels.
 */
public class OptionsPickerView<T> extends BasePickerView {
    private final NumberPicker[] wheels = new NumberPicker[3];
    private List<List<T>> options2;
    private List<List<List<T>>> options3;

    public OptionsPickerView(PickerOptions options) {
        super(options);
        LinearLayout row = new LinearLayout(options.context);
        for (int i = 0; i < 3; i++) {
            int level = i;
            wheels[i] = new NumberPicker(options.context);
            wheels[i].setOnValueChangedListener((picker, oldVal, newVal) -> link(level));
            row.addView(wheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        getDialogContainerLayout().addView(row);
    }

    public void setPicker(List<? extends T> options1) {
        setPicker(options1, null, null);
    }

    public void setPicker(List<? extends T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.options2 = options2;
        this.options3 = options3;
        wheels[1].setVisibility(options2 == null ? View.GONE : View.VISIBLE);
        wheels[2].setVisibility(options3 == null ? View.GONE : View.VISIBLE);
        fill(wheels[0], options1);
        link(0);
    }

    /** Refills the levels below the one whose choice changed. */
    private void link(int level) {
        int first = wheels[0].getValue();
        if (level == 0 && options2 != null) fill(wheels[1], options2.get(first));
        if (level < 2 && options3 != null) fill(wheels[2], options3.get(first).get(wheels[1].getValue()));
    }

    private void fill(NumberPicker wheel, List<?> items) {
        String[] texts = new String[Math.max(items.size(), 1)];
        texts[0] = "";
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        wheel.setDisplayedValues(null);
        wheel.setValue(0);
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setWrapSelectorWheel(false);
    }

    @Override
    protected void returnData(View v) {
        // A null optionsSelectListener throws here, unlike the library's OptionsPickerView, which
        // skips the call when no listener is set.
        options.optionsSelectListener.onOptionsSelect(wheels[0].getValue(), wheels[1].getValue(),
                wheels[2].getValue(), v);
    }
}
