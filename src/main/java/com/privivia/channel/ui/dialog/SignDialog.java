/*
 * Builds the whole sign-in result dialog in its constructor, so the setters can be called in any
 * order before show, each filling one part of the layout. The activity is kept for formatting
 * strings and loading the image.
 */
package com.privivia.channel.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;

/**
 * 签到结果：签到次数、标题和提示语、图片。点“知道了”关闭。
 */
public class SignDialog extends Dialog {

    private final Activity activity;
    private TextView dayText;
    private TextView titleText;
    private TextView tipText;
    private ImageView pictureView;

    public SignDialog(Activity activity) {
        super(activity, R.style.dialog1);
        this.activity = activity;
        setContentView(R.layout.dialog_sign);
        dayText = (TextView) findViewById(R.id.tv_sign_day);
        titleText = (TextView) findViewById(R.id.tv_sign_title);
        tipText = (TextView) findViewById(R.id.tv_sign_tip);
        pictureView = (ImageView) findViewById(R.id.iv_sign_picture);
        // The OK button only dismisses; nothing is reported back to the caller.
        findViewById(R.id.btn_sign_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setSignDay(int day) {
        // day is formatted into the sign_dialog_day string resource, which must take one integer
        // argument.
        dayText.setText(activity.getString(R.string.sign_dialog_day, day));
    }

    public void setTitleAndTip(String title, String tip) {
        titleText.setText(title);
        tipText.setText(tip);
    }

    /** No picture hides the image. */
    public void setPicture(String url) {
        // Visibility is set on both branches, so a dialog that was given an empty url earlier
        // shows the image again when it gets a real one.
        if (AppUtils.isEmptyString(url)) {
            pictureView.setVisibility(View.GONE);
        } else {
            pictureView.setVisibility(View.VISIBLE);
            ImageLoader.displayImage(activity, url, pictureView);
        }
    }
}
