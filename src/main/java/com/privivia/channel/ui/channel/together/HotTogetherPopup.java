/*
 * Wraps PlainTwoButtonDialog for two prompts. Confirm is reported to the given ResultHandler and
 * cancel does nothing. The guide is built with one button label and the value 1. The switch prompt
 * has yes and no labels and passes back the channel id it was given.
 */
package com.privivia.channel.ui.channel.together;

import android.content.Context;
import android.view.View;

import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.utils.dialog.PlainTwoButtonDialog;

/**
 * The dialogs of the hot-together screen: the first-visit guide, which reports 20 once read, and
 * the offer to switch from the channel the user is in, which reports that channel with 40.
 */
public class HotTogetherPopup {

    private Context context;

    public HotTogetherPopup(Context context) {
        this.context = context;
    }

    /**
     * listener must be non-null; confirm calls it with a null result and code 20.
     */
    public void showGuide(View anchor, final ResultHandler listener) {
        new PlainTwoButtonDialog(context, "选择一个热门话题，和同频的人一起聊", "知道了", 1)
                .show(new PlainTwoButtonDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        listener.onResult(null, 20);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * lastJoinChannelId is passed through unchanged, so the caller decides which channel to leave.
     * Cancelling reports nothing, and the user stays where they are.
     */
    public void showSwitchChannel(View anchor, final ResultHandler listener, final String lastJoinChannelId) {
        new PlainTwoButtonDialog(context, "你已加入其他同频频道，是否退出并加入该频道", "是", "否")
                .show(new PlainTwoButtonDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        listener.onResult(lastJoinChannelId, 40);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
