/*
 * Manages the dialog shown while recording. showDialog builds a fresh dialog each time, looks up
 * its icon and hint views, and starts the frame animation. The show...State methods then change
 * which views are visible and what the hint says. Each of them first checks that a dialog exists
 * and is showing, so calls made before showDialog or after dismissDialog do nothing.
 */
package com.privivia.channel.record;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;

public class RecordDialogManager {

	private Context context;
	private Dialog dialog;
	private ImageView icon, cancelIcon;
	private TextView hintText;
	private Handler handler=new Handler();
	private AnimationDrawable animation;

	public RecordDialogManager(Context context) {

		this.context = context;
	}

	public void showDialog() {
		dialog = new Dialog(context,
				R.style.dialog_nobackground);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_manager, null);
		dialog.setContentView(view);

		icon = (ImageView) dialog.findViewById(R.id.dialog_icon);
		cancelIcon=(ImageView)dialog.findViewById(R.id.dialog_cancel);
		hintText = (TextView) dialog.findViewById(R.id.recorder_dialogtext);
		dialog.show();
		//开始录音动画
		startIconAnimation();

	}
	private void startIconAnimation() {
		icon.setImageResource(R.drawable.record_list);
		// The cast requires R.drawable.record_list to be an animation drawable.
		animation = (AnimationDrawable) icon.getDrawable();
		animation.start();
	}

	/**
	 * 正常录音状态
	 */
	public void showRecordingState() {
		if (dialog != null && dialog.isShowing()) {
			icon.setVisibility(View.VISIBLE);
			cancelIcon.setVisibility(View.GONE);
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.shouzhishanghua);
		}
	}

	/**
	 * 取消
	 */

	public void showCancelState() {
		if (dialog != null && dialog.isShowing()) {
			icon.setVisibility(View.GONE);
			cancelIcon.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.VISIBLE);
			cancelIcon.setImageResource(R.drawable.cancel);
			hintText.setText(R.string.want_to_cancle);
		}
	}

	/**
	 * 录音时间过短
	 */
	public void showTooShortState() {
		if (dialog != null && dialog.isShowing()) {
			icon.setVisibility(View.GONE);
			cancelIcon.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.VISIBLE);

			// The views are changed just before the dialog is dismissed, so this state always ends
			// with the dialog closed.
			dismissDialog();
		}
	}

	/**
	 * 结束dialog
	 */
	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			// Dropping the reference means later state calls do nothing until showDialog builds a
			// new dialog.
			dialog = null;
		}
	}
}
