/*
 * Shows a full-screen two-button confirmation popup over an activity's content view, with a
 * darkening backdrop that fades in. The constructor inflates the layout, finds the title, message
 * and button views, and routes both button clicks to this object's onClick, so every other method
 * relies on construction having finished. Callers set texts and listeners by resource id and then
 * call show. A button press closes the popup and then reports to the matching DialogInterface
 * listener.
 */
package com.privivia.channel.utils.dialog;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.SystemUtils;

public class TwoButtonDialog2 implements View.OnClickListener {

	private PopupWindow popupWindow;
	private Button okButton;
	private Button cancelButton;

	private DialogInterface.OnClickListener okListener;
	private DialogInterface.OnClickListener cancelListener;
	private TextView titleView;
	private TextView messageView;
	private View dialogLayout;
	private View dialogView;
	/**
	 * Anchor for show: the activity's content frame, which is also used to hide the soft keyboard.
	 */
	private View decorView;


	public TwoButtonDialog2(Activity activity) {
		decorView = activity.getWindow().getDecorView()
				.findViewById(android.R.id.content);
		dialogView = LayoutInflater.from(activity).inflate(
				R.layout.view_two_white_button, null);
		dialogLayout = dialogView.findViewById(R.id.rl_dialog);
		popupWindow = new PopupWindow(dialogView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.dialogWindowAnim);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable lets PopupWindow treat outside touches and the back key as dismiss
		// events.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		initViews();
		bindClicks();

		// 渐变动画 /Color.argb(200, 0, 0, 0) 0~200
		ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 50);
		alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float value = (float) valueAnimator.getAnimatedValue();
				int bg = (int) (value * 200 / 50);
				dialogLayout.setBackgroundColor(Color.argb(bg, 0, 0, 0));
			}
		});
		alphaAnimator.setDuration(500);
		alphaAnimator.setTarget(dialogLayout);
		alphaAnimator.start();
	}

	public void setCancelListener(DialogInterface.OnClickListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public void setOkListener(DialogInterface.OnClickListener okListener) {
		this.okListener = okListener;
	}

	private void initViews() {
		titleView = (TextView) dialogView.findViewById(R.id.tv_title);
		messageView = (TextView) dialogView.findViewById(R.id.tv_msg);
		cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
		okButton = (Button) dialogView.findViewById(R.id.btn_ok);
	}

	private void bindClicks() {
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

	}

	public void setMessage(int message) {
		messageView.setText(message);
		// The message view is made visible only here, so a dialog without setMessage keeps the
		// layout's own visibility for it.
		messageView.setVisibility(View.VISIBLE);
	}

	public void setTitle(int title) {
		titleView.setText(title);
	}

	public void setCancelText(int title) {
		cancelButton.setText(title);
	}

	public void setOkText(int title) {
		okButton.setText(title);
	}

	public void show() {
		SystemUtils.hideKeyboard(SApplication.getInstance(), decorView);
        popupWindow.showAtLocation(decorView, Gravity.BOTTOM, 0, 0);
	}
	
	@Override
	public void onClick(View v) {
		// The popup closes before either listener runs. The listener gets a null dialog, with
		// which set to 0 for cancel and 1 for ok. Without a listener, a press only closes the
		// popup.
		popupWindow.dismiss();
		switch (v.getId()) {
		case R.id.btn_cancel:
			if (cancelListener != null) {
				cancelListener.onClick(null, 0);
			}
			break;
		case R.id.btn_ok:
			if (okListener != null) {
				okListener.onClick(null, 1);
			}
			break;

		default:
			break;
		}

	}


}
