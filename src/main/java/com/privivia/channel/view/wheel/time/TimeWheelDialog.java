/*
 * Builds its whole view in code: a bar with cancel and confirm over a NumberPicker whose values
 * 0..n-1 index the chosen option list and show its texts. The sheet is a PopupWindow across the
 * full width; cancel only dismisses, confirm dismisses and then passes the wheel's index and text
 * to the listener, if one is set by then.
 */
package com.privivia.channel.view.wheel.time;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;

/**
 * Bottom sheet with a wheel of choices for an activity: mode 10 picks the reminder time, mode 20
 * the repeat ("不" for none, or every day/week/month/year; the caller adds "重复"). Confirm reports
 * the chosen index and its text.
 */
public class TimeWheelDialog {
    private static final int MODE_REMIND = 10;
    private static final int MODE_REPEAT = 20;

    private static final String[] REMIND_OPTIONS = {"不提醒", "准时", "提前5分钟", "提前15分钟", "提前30分钟", "提前1小时", "提前1天"};
    private static final String[] REPEAT_OPTIONS = {"不", "每天", "每周", "每月", "每年"};

    private final PopupWindow popupWindow;
    private final NumberPicker wheel;
    private final String[] options;
    private OnSelectListener listener;

    public TimeWheelDialog(Context context, int mode) {
        // Any mode other than 20 falls back to the reminder list.
        options = mode == MODE_REPEAT ? REPEAT_OPTIONS : REMIND_OPTIONS;
        float density = context.getResources().getDisplayMetrics().density;
        // 15 dp, e.g. 45 px at density 3.
        int padding = (int) (15 * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = new TextView(context);
        cancel.setText("取消");
        cancel.setPadding(padding, padding, padding, padding);
        TextView confirm = new TextView(context);
        confirm.setText("确定");
        confirm.setTextColor(context.getResources().getColor(R.color.app_color));
        confirm.setPadding(padding, padding, padding, padding);
        bar.addView(cancel);
        // Zero-width spacer with weight 1 pushes confirm to the right end.
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(confirm);
        content.addView(bar);

        wheel = new NumberPicker(context);
        wheel.setMinValue(0);
        // Max is length - 1 so the displayed texts cover each value exactly; the wheel starts at
        // 0, the first option.
        wheel.setMaxValue(options.length - 1);
        wheel.setDisplayedValues(options);
        // No wrapping, so the last option does not lead back to the first.
        wheel.setWrapSelectorWheel(false);
        // Keeps the picker's inner text field from taking focus, so choices come only from the
        // wheel.
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        content.addView(wheel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popWindowAnim);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // With focusable and outside-touchable, a background lets outside touches dismiss the
        // sheet.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index read before dismissing; it is always in range of options since the wheel
                // spans exactly its indexes.
                int index = wheel.getValue();
                popupWindow.dismiss();
                if (listener != null) {
                    listener.onSelect(index, options[index]);
                }
            }
        });
    }

    /**
     * Shows the sheet at the bottom of the window that holds anchor.
     */
    public TimeWheelDialog show(View anchor) {
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        // Returns this so a listener can be chained after showing.
        return this;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public interface OnSelectListener {
        void onSelect(int id, String text);
    }
}
