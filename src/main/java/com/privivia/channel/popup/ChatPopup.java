/*
 * Pops a small copy and delete menu just above a chat message view. The copy item and its divider
 * are shown only when msgType is 0. The menu is measured before it is shown so it can be centred
 * horizontally over parentView and lifted by its own height plus space_6. Each item runs its
 * callback and then dismisses the menu, ignoring taps that isRapidRepeat flags.
 */
package com.privivia.channel.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.utils.AppUtils;

public class ChatPopup {

    private Context context;

    /**
     * Replaced on every showChatMenu call, and the click handlers dismiss whichever menu is
     * current.
     */
    private PopupWindow popupWindow;

    public interface ChatMenuCallback{
        void onCopy();
        void onDelete();
    }

    public ChatPopup(Context context) {
        this.context = context;
    }

    public void showChatMenu(View parentView, int msgType, final ChatMenuCallback callback){

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_chat_popu, null);
        TextView tv_copy = (TextView) view.findViewById(R.id.ll_chat_tv_copy);
        TextView tv_delete = (TextView) view.findViewById(R.id.ll_chat_tv_delete);
        View line = view.findViewById(R.id.line);
        tv_copy.setVisibility(msgType ==0 ? View.VISIBLE : View.GONE);
        line.setVisibility(msgType ==0 ? View.VISIBLE : View.GONE);
        // Passing true makes the popup focusable.
        popupWindow = new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        //进入退出的动画
        popupWindow.setAnimationStyle(R.style.ChatpopWindowAnim);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Measuring with unspecified specs gives the wrap-content size before the popup is laid
        // out on screen.
        view.measure(0, 0);

        parentView.measure(0, 0);
        // Despite their names, these hold the popup's own measured size, not the parent's.
        int parentHeight = view.getMeasuredHeight();
        int parentWidth = view.getMeasuredWidth();

        int offsetX = parentWidth/2 + parentWidth/2;

        int[] pos = new int[2];
        parentView.getLocationOnScreen(pos);

        // For example, a popup 200 wide over a parent at x=100 that is 400 wide gives x = 100 -
        // 100 + 200 = 200, centring it over 300; y is the parent's top minus the popup height
        // minus space_6.
        popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, pos[0] - parentWidth/2 + parentView.getMeasuredWidth()/2, pos[1] - parentHeight - context.getResources().getDimensionPixelSize(R.dimen.space_6));

        //复制事件
        tv_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppUtils.isRapidRepeat(400L)){
                    // The callback runs before the menu is dismissed.
                    callback.onCopy();
                    popupWindow.dismiss();
                }
            }
        });
        //删除事件
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppUtils.isRapidRepeat(400L)){
                    callback.onDelete();
                    popupWindow.dismiss();
                }
            }
        });
    }
}
