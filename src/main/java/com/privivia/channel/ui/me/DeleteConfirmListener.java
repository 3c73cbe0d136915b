/*
 * Handles the confirm button of the delete dialog: the dialog is dismissed first, then
 * MyInfoShowImageActivity deletes its current image between showLoading and hideLoading, all
 * within the one click.
 */
package com.privivia.channel.ui.me;

import android.view.View;

import com.privivia.channel.utils.dialog.ConfirmDialog;

/**
 * Confirm button of MyInfoShowImageActivity's delete dialog: closes the dialog and removes the
 * current image behind the loading dialog.
 */
class DeleteConfirmListener implements View.OnClickListener {

	private MyInfoShowImageActivity activity;
	private ConfirmDialog dialog;

	DeleteConfirmListener(MyInfoShowImageActivity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		activity.showLoading();
		activity.deleteCurrentImage();
		activity.hideLoading();
	}
}
