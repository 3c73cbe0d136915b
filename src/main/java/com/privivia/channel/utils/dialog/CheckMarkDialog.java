/*
 * Dialog that shows a spinning progress bar, swaps it for an animated check mark, and then closes
 * itself. The progress bar starts in the constructor. showSuccess hides it after 400 ms and
 * reveals the check-mark view. That view's listener callbacks end with dismissal 100 ms after the
 * mark finishes drawing.
 */
package com.privivia.channel.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.view.CustomProgressBar;
import com.privivia.channel.view.DrawCheckMarkView;

public class CheckMarkDialog extends Dialog implements DrawCheckMarkView.CheckMarkListener {
    private CustomProgressBar progressBar;

    private View progressContainer;

    public CheckMarkDialog(Context context) {
        super(context, R.style.dialog_nobackground);

        setContentView(R.layout.view_checkmark);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        initProgress();
        initCheckMark();
    }

    private void initProgress() {
        progressBar = (CustomProgressBar) findViewById(R.id.progress);
        progressContainer = findViewById(R.id.ll_progress);
        progressBar.start();
    }

    private void initCheckMark() {
        ((DrawCheckMarkView) findViewById(R.id.success)).setListener(this);
    }

    @Override
    public void onCheckMarkStart(View view) {
        this.setCancelable(true);
    }

    @Override
    public void onCheckMarkEnd(View view) {
        // new Handler() binds to the calling thread's looper. This callback and showSuccess must
        // therefore run on a thread with a looper, normally the main thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                dismiss();
            }
        }, 100L);
    }

    public void showSuccess() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
                findViewById(R.id.success).setVisibility(View.VISIBLE);

            }
        }, 400L);
    }

}
