/*
 * Built without a looper, it handles messages on the thread that created it, updating the
 * activity's contact for codes 1 and 2 and redrawing for 3.
 */
package com.privivia.channel;

import android.os.Handler;
import android.os.Message;

import com.privivia.channel.base.SApplication;

/**
 * Main-thread results of ContactDetailActivity's requests: 1 attention cancelled, 2 followed,
 * 3 praised (the count was already raised).
 */
class FollowHandler extends Handler {
	private ContactDetailActivity activity;

	FollowHandler(ContactDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// Only the contact model changes for 1 and 2; the screen is not redrawn here.
			activity.contact.setAttentionState(0);
			SApplication.showToast("删除成功");
			break;
		case 2:
			activity.contact.setAttentionState(1);
			SApplication.showToast("添加成功");
			break;
		case 3:
			// Case 3 changes no state itself and only redraws from the contact.
			activity.refreshView();
			break;
		}
	}
}
