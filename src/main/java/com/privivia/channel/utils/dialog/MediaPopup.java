/*
 * Bottom-anchored full-screen PopupWindow offering four choices: picture, video, activities and
 * vote. The choice is reported to one DialogInterface listener as an index. Construction inflates
 * the layout, binds the buttons, routes all four clicks to this object and starts the background
 * fade. show hides the keyboard and displays the popup over the activity's content view, and each
 * click dismisses the popup before notifying the listener.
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

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.SystemUtils;

public class MediaPopup implements OnClickListener {
    private PopupWindow popupWindow;

    private View contentView;

    private View contentLayout;
    private View dialogLayout;

    private Button pictureButton;
    private Button videoButton;
    private Button activitiesButton;
    private Button voteButton;

    private DialogInterface.OnClickListener listener;

    public MediaPopup(Activity activity) {
        // Here contentView holds the activity's content view, which serves only as the anchor; the
        // inflated popup layout is contentLayout.
        contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        contentLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_activity, null);
        dialogLayout = contentLayout.findViewById(R.id.rl_dialog);
        popupWindow = new PopupWindow(contentLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popupWindow.setAnimationStyle(R.style.dialogWindowAnim);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        bindViews();
        setClickListeners();

        // Fades dialogLayout's black background from alpha 0 to 200 over 500 ms; for example, an
        // animated value of 10 gives alpha 40. The fade runs from construction, not from show.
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
        SystemUtils.hideKeyboard(SApplication.getInstance(), contentView);
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no layout space.
     */
    public void hideActivitiesButton(){
        activitiesButton.setVisibility(View.GONE);
    }

    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    private void bindViews() {
        pictureButton = (Button) contentLayout.findViewById(R.id.btn_picture);
        videoButton = (Button) contentLayout.findViewById(R.id.btn_video);
        activitiesButton = (Button) contentLayout.findViewById(R.id.btn_activities);
        voteButton = (Button) contentLayout.findViewById(R.id.btn_vote);
    }

    private void setClickListeners() {
        activitiesButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        pictureButton.setOnClickListener(this);
        voteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener's which argument maps picture to 0, video to 1, activities to 2 and vote to
        // 3. The DialogInterface argument passed is always null.
        popupWindow.dismiss();
        switch (v.getId()) {
            case R.id.btn_video:
                if (listener != null) {
                    listener.onClick(null, 1);
                }
                break;
            case R.id.btn_picture:
                if (listener != null) {
                    listener.onClick(null, 0);
                }
                break;
            case R.id.btn_activities:
                if (listener != null) {
                    listener.onClick(null, 2);
                }
                break;
            case R.id.btn_vote:
                if (listener != null) {
                    listener.onClick(null, 3);
                }
            default:
                break;
        }
    }
}
