// Stand-in for Android-PickerView's TimePickerView: Android's DatePicker in spinner mode (year, month,
// day: the columns every caller asks for), with the picked date on the given time of day.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.DatePicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;

public class TimePickerView extends BasePickerView {
    private final Calendar calendar;
    private final DatePicker datePicker;

    public TimePickerView(PickerOptions options) {
        super(options);
        calendar = options.date != null ? (Calendar) options.date.clone() : Calendar.getInstance();
        datePicker = new DatePicker(options.context, null, 0, android.R.style.Widget_DatePicker);
        datePicker.setCalendarViewShown(false);
        if (options.startDate != null) datePicker.setMinDate(options.startDate.getTimeInMillis());
        if (options.endDate != null) datePicker.setMaxDate(options.endDate.getTimeInMillis());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        getDialogContainerLayout().addView(datePicker);
    }

    @Override
    protected void returnData(View v) {
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        options.timeSelectListener.onTimeSelect(calendar.getTime(), v);
    }
}
