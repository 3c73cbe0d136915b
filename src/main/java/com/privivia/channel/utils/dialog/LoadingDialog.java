/*
 * Cancelable dialog with an optional message and a progress icon that spins while the dialog is
 * shown; touches outside the dialog do not cancel it.
 */
package com.privivia.channel.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.privivia.channel.R;

public class LoadingDialog extends Dialog {

    private TextView messageView = null;

    private View progressIcon;

    public LoadingDialog(Context context) {
        super(context, R.style.dialog_nobackground);
        setContentView(R.layout.view_progress);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        messageView = (TextView) findViewById(R.id.tv_msg);
        progressIcon = findViewById(R.id.iv_progress);
    }

    public void setMessage(int messageResId) {
        messageView.setText(messageResId);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void show() {
        super.show();
        // Clearing the old animation before starting a freshly loaded one means every call to show
        // restarts the rotation from the beginning.
        progressIcon.clearAnimation();
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_progress);
        progressIcon.startAnimation(anim);
    }
}
