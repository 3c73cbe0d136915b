/*
 * Dismisses the given ConfirmDialog when its cancel button is clicked; the image shown in
 * MyInfoShowImageActivity is left as it was and no request is made.
 */
package com.privivia.channel.ui.me;

import android.view.View;

import com.privivia.channel.utils.dialog.ConfirmDialog;

/**
 * Cancel button of MyInfoShowImageActivity's delete dialog: only closes the dialog.
 */
class DeleteCancelListener implements View.OnClickListener {

	private MyInfoShowImageActivity activity;
	private ConfirmDialog dialog;

	DeleteCancelListener(MyInfoShowImageActivity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
