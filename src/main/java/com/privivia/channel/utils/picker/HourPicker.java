/*
 * Each show call inflates a fresh full-screen popup and sets a non-wrapping wheel from 1 to 24.
 * Cancel closes the popup, and OK closes it and then reports the picked hour. The instance keeps
 * only the latest window, which both button handlers dismiss. getInstance has no locking, so every
 * call must come from one thread.
 */
package com.privivia.channel.utils.picker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.privivia.channel.R;
import com.privivia.channel.utils.AppUtils;

/**
 * Bottom sheet with a wheel of whole hours (1 to 24) for a game's running time. Lazily created
 * singleton on the UI thread; each show() replaces the window the instance holds.
 */
public class HourPicker {
	private static HourPicker instance;

	private PopupWindow popupWindow;

	public static HourPicker getInstance() {
		if (instance == null) {
			instance = new HourPicker();
		}
		return instance;
	}

	public void show(Context context, View rootView, final HourPickListener listener) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_picker_popup, null);
		// MATCH_PARENT both ways lets the translucent background cover the whole screen; the
		// layout decides where the sheet sits inside it.
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.popWindowAnim);
		// Focusable, with a background drawable set below, so the back key closes the popup
		// without calling the listener.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(AppUtils.getColorById(R.color.color_7f000000)));

		final NumberPicker picker = (NumberPicker) contentView.findViewById(R.id.np_picker);
		picker.setMinValue(1);
		picker.setMaxValue(24);
		// Without wrapping, scrolling stops at 1 and 24 instead of cycling round.
		picker.setWrapSelectorWheel(false);

		contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel reports nothing to the listener.
				popupWindow.dismiss();
			}
		});
		contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closed before the listener runs; the value is what the wheel shows, 1 if it was
				// never moved.
				popupWindow.dismiss();
				if (listener != null) {
					listener.onClick(picker.getValue());
				}
			}
		});

		popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	public interface HourPickListener {
		void onClick(int hour);
	}
}
