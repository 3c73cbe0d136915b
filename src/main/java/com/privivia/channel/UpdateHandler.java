/*
 * Handles messages on the looper it is given, so the blocking requests run on that thread; each
 * message's what selects one call.
 */
package com.privivia.channel;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs ContactDetailActivity's blocking requests on its worker thread: 1 cancels the attention,
 * 2 follows, 3 praises. FollowHandler reports each result with the same code.
 */
class UpdateHandler extends Handler {
	private ContactDetailActivity activity;

	UpdateHandler(ContactDetailActivity activity, Looper looper) {
		// The looper decides the thread; passing the main looper would run these requests on the
		// UI thread.
		super(looper);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.cancelAttention();
			break;
		case 2:
			activity.attention();
			break;
		case 3:
			activity.praise();
			break;
		}
	}
}
