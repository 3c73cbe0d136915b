/*
 * show hands the publish choice to DynamicPopup and turns its two callbacks into result codes.
 * showMoreMenu inflates its own bottom sheet, uses the host's post to decide whether delete
 * appears, and sends every button to one handler that closes the sheet first. The host must be
 * both a click listener and a ResultHandler: share choices go through onResult, while delete and
 * report reuse the host's own onClick.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.share.DynamicPopup;

/**
 * Popups of the circle screens. show: the publish choice, reported as 149 (pictures) or 150
 * (video). showMoreMenu: the "more" sheet of a post, where a share target is reported as 160 with
 * its platform (0 QQ, 1 WeChat, 2 Sina, 4 WeChat moments) and delete / report go to the host's
 * onClick; delete shows only on the user's own post (the host's getParam(-3)).
 */
public class ChatInputPopup {

    /**
     * Held as a field so the shared button handler can dismiss the sheet of the latest
     * showMoreMenu call.
     */
    private Context context;
    private PopupWindow popupWindow;

    public ChatInputPopup(Context context) {
        this.context = context;
    }

    /**
     * Static and only reads SApplication's auto-login flag; it does not touch either popup.
     */
    public static boolean isLoggedIn() {
        return SApplication.getInstance().isAutoLogin();
    }

    public void show(View parent, final ResultHandler handler) {
        // handler is used without a check; both callbacks send a null result object with their
        // code.
        DynamicPopup.getInstance().show(context, parent, 1, new DynamicPopup.SendChoiceListener() {
            @Override
            public void onImageChosen() {
                handler.onResult(null, 149);
            }

            @Override
            public void onVideoChosen() {
                handler.onResult(null, 150);
            }
        });
    }

    public <T extends View.OnClickListener & ResultHandler> void showMoreMenu(View parent, final T host) {
        View more = View.inflate(context, R.layout.pop_more_layout, null);
        popupWindow = new PopupWindow(more, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popupWindow.setAnimationStyle(R.style.popWindowAnim);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(AppUtils.getColorById(R.color.color_a6000000)));
        // Shown before its rows are adjusted; the visibility changes below apply to the open
        // sheet.
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

        // Own-post test: the param must be a DynamicBean with user info whose user id equals the
        // logged-in account's id; null, another type or missing user info hides delete.
        Object post = host.getParam(-3);
        boolean own = post instanceof DynamicBean && ((DynamicBean) post).getUserInfo() != null
                && SApplication.getInstance().getAccount().getId().equals(((DynamicBean) post).getUserInfo().getUserId());
        more.findViewById(R.id.ll_delete).setVisibility(own ? View.VISIBLE : View.GONE);
        // Report is always offered and the ll_top row always hidden, whatever the post.
        more.findViewById(R.id.ll_report).setVisibility(View.VISIBLE);
        more.findViewById(R.id.ll_top).setVisibility(View.GONE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button, cancel included, closes the sheet first; cancel then falls to
                // default and reports nothing.
                popupWindow.dismiss();
                switch (v.getId()) {
                    case R.id.btn_qq:
                        // The share target travels as the result object, with 160 as the code.
                        host.onResult(0, 160);
                        break;
                    case R.id.btn_weixin:
                        host.onResult(1, 160);
                        break;
                    case R.id.btn_sina:
                        host.onResult(2, 160);
                        break;
                    case R.id.btn_friend:
                        host.onResult(4, 160);
                        break;
                    case R.id.btn_delete:
                    case R.id.btn_report:
                        // The host receives the button view itself, so it tells delete from report
                        // by the view's id.
                        host.onClick(v);
                        break;
                    default:
                        break;
                }
            }
        };
        // Cancel is wired too, so it passes through the dismiss above; the delete button is wired
        // even when its row is hidden.
        int[] ids = {R.id.btn_qq, R.id.btn_weixin, R.id.btn_sina, R.id.btn_friend, R.id.btn_delete, R.id.btn_report, R.id.btn_cancel};
        for (int id : ids) {
            more.findViewById(id).setOnClickListener(listener);
        }
    }
}
