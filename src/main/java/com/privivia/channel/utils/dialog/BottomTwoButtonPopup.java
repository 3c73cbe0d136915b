/*
 * Shows a full-screen PopupWindow anchored at the bottom of an activity's content view, holding a
 * title, a message, an address line and two buttons. The constructor inflates the layout, binds
 * the views, routes both button clicks to this object and starts a half-second fade of the dim
 * background. Callers then set texts and listeners and call show. A click on either button
 * dismisses the popup first and then reports to the matching DialogInterface listener, if one is
 * set.
 */
package com.privivia.channel.utils.dialog;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.SystemUtils;

public class BottomTwoButtonPopup implements OnClickListener {

    private PopupWindow popupWindow;

    private View decorView;

    private View contentView;
    private View dialogLayout;

    private TextView titleView;
    private TextView messageView;
    private TextView addressView;

    private Button cancelButton;
    private Button okButton;

    private DialogInterface.OnClickListener cancelListener;
    private DialogInterface.OnClickListener confirmListener;

    public BottomTwoButtonPopup(Activity activity) {
        // Anchor view, passed both to the keyboard helper and to showAtLocation in show.
        decorView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        contentView = LayoutInflater.from(activity).inflate(R.layout.view_two_button, null);
        dialogLayout = contentView.findViewById(R.id.rl_dialog);
        // MATCH_PARENT in both directions makes the popup cover the whole window area, so
        // dialogLayout can act as a dimmed backdrop behind the buttons.
        popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popupWindow.setAnimationStyle(R.style.dialogWindowAnim);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A non-null background drawable is needed for outside-touch and back-key dismissal to
        // take effect on older Android versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        bindViews();
        setClickListeners();

        // The animated value runs from 0 to 50 and is scaled to an alpha of 0 to 200. At a value
        // of 25 the layout gets argb(100, 0, 0, 0), half the final dim. The fade starts here at
        // construction, not in show, so a popup shown long after it was built appears already
        // dimmed.
        ValueAnimator anim = ValueAnimator.ofFloat(0, 50);
        anim.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                dialogLayout.setBackgroundColor(Color.argb((int) (fraction * 200 / 50), 0, 0, 0));
            }
        });
        anim.setDuration(500);
        anim.setTarget(dialogLayout);
        anim.start();
    }

    public void show() {
        SystemUtils.hideKeyboard(SApplication.getInstance(), decorView);
        popupWindow.showAtLocation(decorView, Gravity.BOTTOM, 0, 0);
    }

    public void setCancelListener(DialogInterface.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setConfirmListener(DialogInterface.OnClickListener listener) {
        confirmListener = listener;
    }

    private void bindViews() {
        titleView = (TextView) contentView.findViewById(R.id.tv_title);
        messageView = (TextView) contentView.findViewById(R.id.tv_msg);
        cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
        okButton = (Button) contentView.findViewById(R.id.btn_ok);
        addressView = (TextView) contentView.findViewById(R.id.tv_channel_address);
    }

    private void setClickListeners() {
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * The message, title and address views become visible only once text is given, so any that are
     * left unset keep their layout visibility.
     */
    public void setMessage(int resId) {
        messageView.setText(resId);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setCancelText(int resId) {
        cancelButton.setText(resId);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setConfirmText(int resId) {
        okButton.setText(resId);
    }

    public void setConfirmText(String text) {
        okButton.setText(text);
    }

    public void setAddress(String address) {
        addressView.setText(address);
        addressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The popup is dismissed before the callback runs. The listener receives a null
        // DialogInterface, with which = 0 for cancel and 1 for confirm.
        popupWindow.dismiss();
        switch (v.getId()) {
            case R.id.btn_cancel:
                if (cancelListener != null) {
                    cancelListener.onClick(null, 0);
                }
                break;
            case R.id.btn_ok:
                if (confirmListener != null) {
                    confirmListener.onClick(null, 1);
                }
                break;
            default:
                break;
        }
    }

}
