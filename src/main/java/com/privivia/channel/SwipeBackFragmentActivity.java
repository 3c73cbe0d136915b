/*
 * Base activity that inflates a SwipeBackLayout on creation and attaches it to itself. Explicit
 * forward launches slide in from the right, and finish slides the screen out to the right. A
 * LoadingDialog is created lazily: only setLoadingCancelable creates it, so the listener, show and
 * hide calls do nothing until that method has run once.
 */
package com.privivia.channel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.privivia.channel.ui.dialog.LoadingDialog;
import com.privivia.channel.view.SwipeBackLayout;

public abstract class SwipeBackFragmentActivity extends BaseFragmentActivity {

    protected SwipeBackLayout swipeBackLayout;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent; attachToActivity is what connects the layout to this activity.
        swipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this).inflate(
                R.layout.base, null);

        swipeBackLayout.attachToActivity(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.base_slide_right_in,
                R.anim.base_slide_remain);
    }

    /**
     * The startActivityForResult call is not routed through the startActivity override above, so
     * the same transition is applied here by hand.
     */
    protected void startActivityForResultWithAnim(Intent intent,int requestCode) {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.base_slide_right_in,
                R.anim.base_slide_remain);
    }

    public void setLoadingCancelable(boolean flag) {
        // This is the only place the dialog is created, and later calls reuse it.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setCancelable(flag);
    }

    public void setLoadingOnCancelListener(DialogInterface.OnCancelListener l) {
        if (loadingDialog != null) {
            loadingDialog.setOnCancelListener(l);
        }
    }

    public void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The transition must be set after super.finish() to affect the closing animation. A
        // subclass that returns true from isNoExitAnim skips it.
        if (!isNoExitAnim()) {
            overridePendingTransition(0, R.anim.base_slide_right_out);
        }
    }

    protected boolean isNoExitAnim() {
        return false;
    }
}
