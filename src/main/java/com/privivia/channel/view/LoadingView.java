/*
 * Wraps a frame animation in a Dialog that is not cancelled by touches outside it. The constructor
 * inflates the layout, starts the animation and builds the dialog. show and dismiss each reset the
 * image and start or stop its animation, so the dialog can be shown and hidden repeatedly. Callers
 * may add a cancel listener and choose whether it can be cancelled.
 */
package com.privivia.channel.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privivia.channel.R;

/**
 * 加载动画弹出框
 */
public class LoadingView {

    private Dialog dialog;
    private ImageView imageView;

    public LoadingView(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.custom_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_layout);// 加载布局
        imageView = (ImageView) v.findViewById(R.id.dialog_img);
        // 加载动画
        imageView.setImageResource(R.drawable.waitting_anim);
        // The cast needs the image resource to be an animation list; any other drawable throws
        // ClassCastException here and in show and dismiss.
        AnimationDrawable anim = (AnimationDrawable) imageView
                .getDrawable();
        anim.start();

        // Only the inner layout goes into the dialog, sized to fill the dialog window.
        dialog = new Dialog(context, R.style.dialog1);// 创建自定义样式dialog
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
    }

    public void show(){
        dialog.show();
        imageView.setImageResource(R.drawable.waitting_anim);
        AnimationDrawable anim = (AnimationDrawable) imageView
                .getDrawable();
        anim.start();
    }

    public void setOnCancelListener(android.content.DialogInterface.OnCancelListener listener){
        dialog.setOnCancelListener(listener);
    }

    public void setCancelable(boolean cancelable){
        dialog.setCancelable(cancelable);
    }

    public void dismiss(){
        imageView.setImageResource(R.drawable.waitting_anim);
        AnimationDrawable anim = (AnimationDrawable) imageView
                .getDrawable();
        anim.stop();
        dialog.dismiss();
    }

}
