// Stand-in for jzxiang pickerview's TimePickerDialog (not served by Maven Central), with the shrunk builder names
// the code uses: a bottom dialog of number wheels (year, month, day and, for ALL, hour and minute) with cancel and
// confirm; confirm hands the picked time in milliseconds to the listener.
package com.jzxiang.pickerview;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

public class TimePickerDialog extends DialogFragment {

    /**
     * Unlike the library, whose builder can set the earliest and latest times that can be picked,
     * this stub fixes the year wheel to 1900 through 2100. Through clamp, a current time in the
     * year 2150 opens that wheel at 2100.
     */
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private com.jzxiang.pickerview.c.a_2 type = com.jzxiang.pickerview.c.a_2.ALL;
    private com.jzxiang.pickerview.d.a_2 callBack;
    private long currentMillseconds = System.currentTimeMillis();
    private int themeColor = Color.WHITE;
    private int normalTextColor = Color.GRAY;
    private int selectedTextColor = Color.BLACK;
    private int textSizeSp = 15;

    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    /**
     * The builder: a(type), a(listener), a(long current time), a(int theme colour), b(int normal text colour),
     * c(int selected text colour), d(int text size in sp), and a() builds.
     */
    public static class a_2 {

        private final TimePickerDialog dialog = new TimePickerDialog();

        public a_2 a(com.jzxiang.pickerview.c.a_2 type) {
            dialog.type = type;
            return this;
        }

        public a_2 a(com.jzxiang.pickerview.d.a_2 listener) {
            dialog.callBack = listener;
            return this;
        }

        public a_2 a(long millseconds) {
            dialog.currentMillseconds = millseconds;
            return this;
        }

        public a_2 a(int color) {
            dialog.themeColor = color;
            return this;
        }

        public a_2 b(int color) {
            dialog.normalTextColor = color;
            return this;
        }

        public a_2 c(int color) {
            dialog.selectedTextColor = color;
            return this;
        }

        public a_2 d(int sp) {
            dialog.textSizeSp = sp;
            return this;
        }

        public TimePickerDialog a() {
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout toolbar = new LinearLayout(getActivity());
        toolbar.setBackgroundColor(themeColor);
        TextView cancel = toolbarButton("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView sure = toolbarButton("确定");
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the library, the sure button dismisses the dialog right after it tells the
                // listener; this stub does not dismiss it.
                if (callBack != null) {
                    callBack.a(TimePickerDialog.this, getCurrentMillSeconds());
                }
            }
        });
        toolbar.addView(cancel);
        toolbar.addView(new View(getActivity()), new LinearLayout.LayoutParams(0, 1, 1));
        toolbar.addView(sure);
        root.addView(toolbar);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentMillseconds);
        LinearLayout wheels = new LinearLayout(getActivity());
        wheels.setGravity(Gravity.CENTER);
        yearPicker = addWheel(wheels, MIN_YEAR, MAX_YEAR, clamp(calendar.get(Calendar.YEAR), MIN_YEAR, MAX_YEAR), "年");
        monthPicker = addWheel(wheels, 1, 12, calendar.get(Calendar.MONTH) + 1, "月");
        dayPicker = addWheel(wheels, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_MONTH), "日");
        if (type == com.jzxiang.pickerview.c.a_2.ALL) {
            hourPicker = addWheel(wheels, 0, 23, calendar.get(Calendar.HOUR_OF_DAY), "时");
            minutePicker = addWheel(wheels, 0, 59, calendar.get(Calendar.MINUTE), "分");
        }
        NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        yearPicker.setOnValueChangedListener(monthLength);
        monthPicker.setOnValueChangedListener(monthLength);
        root.addView(wheels);
        return root;
    }

    private TextView toolbarButton(String text) {
        TextView button = new TextView(getActivity());
        int padding = dp(12);
        button.setPadding(padding, padding, padding, padding);
        button.setText(text);
        button.setTextColor(selectedTextColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        return button;
    }

    private NumberPicker addWheel(LinearLayout parent, int min, int max, int value, String unit) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setTextColor(selectedTextColor);
        picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics()));
        parent.addView(picker);
        TextView label = new TextView(getActivity());
        label.setText(unit);
        label.setTextColor(normalTextColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        label.setPadding(dp(2), 0, dp(8), 0);
        parent.addView(label);
        return picker;
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (dayPicker.getValue() > days) {
            dayPicker.setValue(days);
        }
        dayPicker.setMaxValue(days);
    }

    /**
     * The picked time; without hour and minute wheels it is the start of the picked day.
     */
    private long getCurrentMillSeconds() {
        if (yearPicker == null) {
            return currentMillseconds;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue(),
                hourPicker == null ? 0 : hourPicker.getValue(), minutePicker == null ? 0 : minutePicker.getValue());
        return calendar.getTimeInMillis();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
