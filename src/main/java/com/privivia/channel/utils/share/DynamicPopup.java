/*
 * Shows a bottom-anchored, full-screen chooser with two options and a cancel area, labelled for
 * one of two modes, and reports the choice through SendChoiceListener. The shared instance is
 * created lazily, while each show call inflates new views and replaces the stored PopupWindow that
 * dismiss closes. Taps are dropped when AppUtils.isRapidRepeat(400) reports true. Otherwise the
 * listener, if any, is called before the popup closes.
 */
package com.privivia.channel.utils.share;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.utils.AppUtils;

public class DynamicPopup {
	private static DynamicPopup instance;

	private PopupWindow popupWindow;

	public static DynamicPopup getInstance() {
		if (instance == null) {
			instance = new DynamicPopup();
		}
		return instance;
	}

	public void show(Context context, View rootView, int type, final SendChoiceListener listener) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_dynamic_or_activite_popuwindow, null);
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.popWindowAnim);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		ColorDrawable dw = new ColorDrawable(AppUtils.getColorById(R.color.color_7f000000));
		popupWindow.setBackgroundDrawable(dw);

		// The window is shown before labels are set, so the texts chosen by type replace the
		// layout's defaults on an already visible window.
		popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

		TextView send_title = (TextView) contentView.findViewById(R.id.send_title);
		TextView send_dynamic_img_text = (TextView) contentView.findViewById(R.id.send_dynamic_img_text);
		TextView send_dynamic_video_text = (TextView) contentView.findViewById(R.id.send_dynamic_video_text);
		ImageView send_dynamic_img = (ImageView) contentView.findViewById(R.id.send_dynamic_img);
		ImageView send_dynamic_video = (ImageView) contentView.findViewById(R.id.send_dynamic_video);

		RelativeLayout cancel = (RelativeLayout) contentView.findViewById(R.id.Commercial_popu_cancel);
		// A type of 1 selects the story texts and icons; any other value, including 0 or a
		// negative, selects the activity and vote set.
		if (type == 1) {
			send_title.setText(R.string.send_story);
			send_dynamic_img_text.setText(R.string.btn_p_picture);
			send_dynamic_video_text.setText(R.string.dynamic_camera);
			send_dynamic_img.setImageResource(R.drawable.chat_img_dynamic_icon);
			send_dynamic_video.setImageResource(R.drawable.chat_video_dynamic_icon);
		} else {
			send_title.setText(R.string.send_activite);
			send_dynamic_img_text.setText(R.string.btn_p_activity);
			send_dynamic_video_text.setText(R.string.btn_p_vote);
			send_dynamic_img.setImageResource(R.drawable.chat_activite_icon);
			send_dynamic_video.setImageResource(R.drawable.chat_vote_icon);
		}
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					dismiss();
				}
			}
		});

		// The first option always calls onImageChosen and the second onVideoChosen, whatever type
		// set their labels. So with a type other than 1, onImageChosen stands for the activity
		// option and onVideoChosen for the vote option.
		send_dynamic_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onImageChosen();
					}
					dismiss();
				}
			}
		});
		send_dynamic_video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onVideoChosen();
					}
					dismiss();
				}
			}
		});
	}

	/**
	 * Closes the window from the latest show call; the null check covers a call made before any
	 * show.
	 */
	private void dismiss() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	public interface SendChoiceListener {
		void onImageChosen();

		void onVideoChosen();
	}
}
