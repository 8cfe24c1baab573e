// Stand-in for Android-PickerView's PickerOptions: the settings a builder collects for its picker.
package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/**
 * Holds far fewer fields than the library's PickerOptions, which also keeps wheel colours, text
 * sizes and unit labels.
 */
public class PickerOptions {
    public Context context;
    public OnTimeSelectListener timeSelectListener;
    public OnOptionsSelectListener optionsSelectListener;
    public View.OnClickListener cancelListener;
    public Calendar date, startDate, endDate;
    public String textContentTitle = "", textContentCancel = "取消", textContentConfirm = "确定";
    public int textColorCancel = Color.BLACK, textColorConfirm = Color.BLACK;
}
