/*
 * Cancelable dialog, with outside-touch cancel turned off, that inflates a progress layout and
 * binds its message view and two sub-layouts.
 */
package com.privivia.channel.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.privivia.channel.R;

public class ProgressMessageDialog extends Dialog {

	private TextView messageView;

	private View defaultLayout;
	private View messageLayout;

	public ProgressMessageDialog(Context context) {
		super(context, R.style.dialog_nobackground);

		setContentView(R.layout.view_progress_dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(false);

		initViews();
	}

	private void initViews() {
		messageView = (TextView) findViewById(R.id.tv_msg);
		defaultLayout = findViewById(R.id.ll_default);
		messageLayout = findViewById(R.id.ll_msg);
	}

}
