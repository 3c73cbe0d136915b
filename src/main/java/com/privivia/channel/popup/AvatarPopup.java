/*
 * Shows a full-screen popup anchored at the bottom with cancel and avatar buttons. Both buttons
 * close it, and the avatar button then passes selectFlag and photoFullName to the listener. Taps
 * that AppUtils.isRapidRepeat(400L) flags are ignored.
 */
package com.privivia.channel.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.privivia.channel.R;
import com.privivia.channel.utils.AppUtils;

public class AvatarPopup {

    /**
     * Static, so each showAvatarMenu call replaces it, and dismissPopup closes only the most
     * recent popup.
     */
    private static PopupWindow popupWindow;

    public interface AvatarSelectListener{
        void onAvatarSelected(final int selectFlag, String photoFullName);
    }

    public static void showAvatarMenu(Context context, View parentView, final int selectFlag, final String photoFullName, final AvatarSelectListener listener){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_avatar_view, null);

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //进入退出的动画
        popupWindow.setAnimationStyle(R.style.popWindowAnim);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // PopupWindow relies on a background drawable for outside-touch dismissal on older
        // platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);

        View btnCancel  = view.findViewById(R.id.btn_cancel);
        View btnAvatar = view.findViewById(R.id.btn_avatar);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!AppUtils.isRapidRepeat(400L)){
                    dismissPopup();
                }
            }
        });

        btnAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!AppUtils.isRapidRepeat(400L)){
                    // The popup is closed before the listener runs.
                    dismissPopup();
                    listener.onAvatarSelected(selectFlag, photoFullName);
                }
            }
        });
    }



    private static void dismissPopup(){
        if(popupWindow != null){
            popupWindow.dismiss();
        }
    }



}
