/*
 * Closes the popup and posts code 2 to ContactDetailActivity's updateHandler, which UpdateHandler
 * maps to attention().
 */
package com.privivia.channel;

import android.view.View;

/**
 * The follow entry of ContactDetailActivity's popup menu: closes the menu and follows the contact
 * on the worker thread.
 */
class PraiseClickListener implements View.OnClickListener {
	private ContactDetailActivity activity;

	PraiseClickListener(ContactDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.popupWindow.dismiss();
		// FollowHandler answers code 2 by setting the attention state to 1.
		activity.updateHandler.sendEmptyMessage(2);
	}
}
