/*
 * Runs the screen's own chat button by simulating a click on it, so the menu and the button always
 * take one path.
 */
package com.privivia.channel;

import android.view.View;

/**
 * The chat entry of ContactDetailActivity's popup menu: closes the menu and opens the private
 * chat the way the chat button does.
 */
class ChatClickListener implements View.OnClickListener {
	private ContactDetailActivity activity;

	ChatClickListener(ContactDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.popupWindow.dismiss();
		// The view must be in the activity's current layout; performClick runs that view's click
		// listener.
		activity.findViewById(R.id.text_open_chat_or_chat_lay).performClick();
	}
}
