/*
 * A ProgressDialog that exposes a boolean canceled flag through isCanceled.
 */
package com.privivia.channel.utils.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class FlaggedProgressDialog extends ProgressDialog {
	private boolean canceled;

	public FlaggedProgressDialog(Context context) {
		super(context);
	}

	public boolean isCanceled() {
		return canceled;
	}
}
