/*
 * A single yes/no confirmation: only confirm calls back, and cancel leaves everything as it was.
 */
package com.privivia.channel.ui.channel.together;

import android.content.Context;
import android.view.View;

import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.utils.dialog.PlainTwoButtonDialog;

/**
 * Asks whether to leave the same channel the user is in before joining the chosen one; agreeing
 * reports the channel to leave to the screen with 40.
 */
public class SameChannelPopup {

    private Context context;

    public SameChannelPopup(Context context) {
        this.context = context;
    }

    /**
     * Uses the same wording and code 40 as HotTogetherPopup.showSwitchChannel, so a screen can
     * handle both with one case; channelId is returned unchanged.
     */
    public void show(View anchor, final ResultHandler activity, final String channelId) {
        new PlainTwoButtonDialog(context, "你已加入其他同频频道，是否退出并加入该频道", "是", "否")
                .show(new PlainTwoButtonDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        activity.onResult(channelId, 40);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
