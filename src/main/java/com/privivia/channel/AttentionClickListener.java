/*
 * Closes ContactDetailActivity's popup and hands code 1 to its updateHandler, so the blocking
 * cancel runs on the worker thread, not in this click.
 */
package com.privivia.channel;

import android.view.View;

/**
 * The unfollow entry of ContactDetailActivity's popup menu: closes the menu and cancels the
 * attention on the worker thread.
 */
class AttentionClickListener implements View.OnClickListener {
	private ContactDetailActivity activity;

	AttentionClickListener(ContactDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.popupWindow.dismiss();
		// UpdateHandler maps 1 to cancelAttention, and FollowHandler answers with the same code by
		// setting the state to 0.
		activity.updateHandler.sendEmptyMessage(1);
	}
}
