/*
 * Shows a full-screen popup at the bottom of the activity's content view for entering a payment
 * password. It fades in a dark backdrop, hides the soft keyboard and displays the given balance.
 * Once six characters have been typed, it passes the password to the callback.
 */
package com.privivia.channel.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.ResultCallback;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.view.password_view.GridPasswordView;

/**
 * 输入支付密码弹窗
 */
public class PayPasswordPopup {
    public static void show(Activity activity,View view,String currentBalance,ResultCallback callback){
        ViewGroup pop = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.view_popup_window_pay_password, null, true);
        View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        final View rl_dialog = pop.findViewById(R.id.rl_dialog);
        final PopupWindow popupWindow = new PopupWindow(pop,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setAnimationStyle(R.style.dialogWindowAnim);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // With a background drawable, focusable and outside-touchable set, PopupWindow can close
        // on the back key and on outside touches.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());


        // Fades the backdrop from transparent to black at alpha 200 over 500 ms. At value 25 the
        // alpha is 200*25/50 = 100.
        ValueAnimator animator = ValueAnimator.ofFloat(0,50);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                rl_dialog.setBackgroundColor(Color.argb((int) (200*value/50f),0,0,0));
            }
        });
        animator.setDuration(500);
        animator.setTarget(rl_dialog);
        animator.start();

        SystemUtils.hideKeyboard(SApplication.getInstance(),rootView);

        popupWindow.showAtLocation(rootView, Gravity.BOTTOM,0,0);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        TextView txt_balance= (TextView) pop.findViewById(R.id.txt_balance);
        // The balance string is shown exactly as passed, after a yuan sign, with no formatting.
        txt_balance.setText("¥"+currentBalance);
        GridPasswordView gridPasswordView= (GridPasswordView) pop.findViewById(R.id.verify_password);
        gridPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onTextChanged(String psw) {
                // Fires on every change whose length is exactly 6, so editing back to six
                // characters calls the callback again. A null callback is skipped, and
                // onInputFinish does nothing.
                if (psw.length() == 6) {
                    if (callback!=null)
                        callback.onResult(psw);
                }
            }

            @Override
            public void onInputFinish(String psw) {
            }
        });
    }
}
