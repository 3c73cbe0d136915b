/*
 * Serves as a base screen that attaches a swipe-back layout to the activity, slides screens it
 * opens in from the right, and slides itself out to the right on finish. The progress dialog is
 * created only by setDialogCancelable, so the other dialog methods do nothing before it is called.
 * The loading view is created on the first showProgress or showLoading call, and hideLoading
 * dismisses it.
 */
package com.privivia.channel.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.privivia.channel.R;
import com.privivia.channel.utils.dialog.ProgressMessageDialog;
import com.privivia.channel.view.SwipeBackLayout;
import com.privivia.channel.view.LoadingView;

public abstract class SwipeBackFragmentActivity extends BaseFragmentActivity {

	protected SwipeBackLayout swipeBackLayout;
	private ProgressMessageDialog loadingDialog2;
	private LoadingView loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		swipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this).inflate(
				R.layout.base, null);
		// Inflated without a parent because attachToActivity places the layout into the activity's
		// own window.
		swipeBackLayout.attachToActivity(this);

	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// overridePendingTransition only takes effect when called right after the activity is
		// started or finished, which is why it follows each such call here.
		overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_remain);
	}

	protected void startActivityWithAnimation(Intent intent, int requestCode) {
		// This calls startActivityForResult directly, so the override of startActivity above does
		// not run and the animation is set only once.
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_remain);
	}

	public void setDialogCancelable(boolean cancelable) {
		if (loadingDialog2 == null) {
			loadingDialog2 = new ProgressMessageDialog(this);
		}
		loadingDialog2.setCancelable(cancelable);
	}

	public void setDialogCancelListener(
			DialogInterface.OnCancelListener cancelListener) {
		if (loadingDialog2 != null) {
			loadingDialog2.setOnCancelListener(cancelListener);
		}
	}
	  
	public void setContentBackground() {
		// This shows the progress dialog; it does nothing until setDialogCancelable has created
		// the dialog.
		if (loadingDialog2 != null) {
			loadingDialog2.show();
		}
	}

	public void dismissDialog() {
		if (loadingDialog2 != null) {
			loadingDialog2.dismiss();
		}
	}

	/**
	 * 显示进度
	 */
	public void showProgress() {
		if (loadingView == null) {
			loadingView = new LoadingView(this);
		}
		loadingView.show();
	}

	/**
	 * Shows the same loading view as showProgress, so that hideLoading below hides it.
	 */
	@Override
	public void showLoading() {
		showProgress();
	}

	/**
	 * 隐藏进度
	 */
	@Override
	public void hideLoading() {
		if (loadingView != null) {
			loadingView.dismiss();
		}
	}

	@Override
	public void finish() {
		super.finish();

		// The slide-out runs when shouldSlideOut returns false, the default; subclasses that
		// return true finish with the system's default transition.
		if (!shouldSlideOut()) {
			overridePendingTransition(0, R.anim.base_slide_right_out);
		}

	}

	protected boolean shouldSlideOut() {
		return false;
	}

}
