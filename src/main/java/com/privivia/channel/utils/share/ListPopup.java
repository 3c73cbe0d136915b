/*
 * Shows a bottom-anchored, full-screen list of up to five text buttons plus cancel, and reports a
 * press as its 1-based position together with the caller's tag. The shared instance is lazy, but
 * every show inflates new views and replaces the stored PopupWindow, which is the one dismiss
 * closes. Presses are ignored while AppUtils.isRapidRepeat(400) reports true. Otherwise the
 * listener, if any, is called and then the popup closes.
 */
package com.privivia.channel.utils.share;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.privivia.channel.R;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.PressButton;

public class ListPopup {
	private static ListPopup instance;

	private PopupWindow popupWindow;

	public static ListPopup getInstance() {
		if (instance == null) {
			instance = new ListPopup();
		}
		return instance;
	}

	/**
	 *
	 * @param context 上下文
	 * @param rootView  底部layout
	 * @param titles  列表
	 * @param listener 回调
	 */
	public void show(Context context, View rootView,String[] titles,int tag,final TabClickListener listener) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_public_popuwindow, null);
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.popWindowAnim);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		ColorDrawable dw = new ColorDrawable(AppUtils.getColorById(R.color.color_7f000000));
		popupWindow.setBackgroundDrawable(dw);

		popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

		PressButton cancel = (PressButton) contentView.findViewById(R.id.btn_cancel);
		PressButton btnTab1 = (PressButton) contentView.findViewById(R.id.btn_tab1);
		PressButton btnTab2 = (PressButton) contentView.findViewById(R.id.btn_tab2);
		PressButton btnTab3 = (PressButton) contentView.findViewById(R.id.btn_tab3);
		PressButton btnTab4 = (PressButton) contentView.findViewById(R.id.btn_tab4);
		PressButton btnTab5 = (PressButton) contentView.findViewById(R.id.btn_tab5);
		// Titles fill the buttons in order and make them visible. With three titles, tabs 1 to 3
		// show them and tabs 4 and 5 keep the layout's visibility. Titles past the fifth are
		// ignored, and titles must not be null because its length is read.
		if(titles.length>0){
			btnTab1.setText(titles[0]);
			btnTab1.setVisibility(View.VISIBLE);
		}
		if(titles.length>1){
			btnTab2.setText(titles[1]);
			btnTab2.setVisibility(View.VISIBLE);
		}
		if(titles.length>2){
			btnTab3.setText(titles[2]);
			btnTab3.setVisibility(View.VISIBLE);
		}
		if(titles.length>3){
			btnTab4.setText(titles[3]);
			btnTab4.setVisibility(View.VISIBLE);
		}
		if(titles.length>4){
			btnTab5.setText(titles[4]);
			btnTab5.setVisibility(View.VISIBLE);
		}

		// Cancel only closes the popup; the listener is not told.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					dismiss();
				}
			}
		});

		// Every tab gets a listener, even one that received no title. The tag is handed back
		// unchanged, so a caller can tell which list a position belongs to; for example, tab 2
		// reports onClick(2, tag).
		btnTab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(1,tag);
					}
					dismiss();
				}
			}
		});
		btnTab2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(2,tag);
					}
					dismiss();
				}
			}
		});
		btnTab3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(3,tag);
					}
					dismiss();
				}
			}
		});
		btnTab4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(4,tag);
					}
					dismiss();
				}
			}
		});
		btnTab5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(5,tag);
					}
					dismiss();
				}
			}
		});

	}

	/**
	 * Closes the latest shown window and does nothing before the first show.
	 */
	private void dismiss() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	public interface TabClickListener {
		void onClick(int position, int tag);
	}
}
