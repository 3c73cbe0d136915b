/*
 * Reads each channel chat's newest message from the local database on an AsyncTask and adds its
 * unread count. Card fields the message lacks are filled from the stored channel, and the distance
 * is computed before the list goes to the callback. A new load cancels the one before, destroy
 * cancels the running one, and a cancelled task or a destroyed presenter never delivers its list.
 * Joining is left to the inherited join, which takes the channel id from callback parameter -1.
 */
package com.privivia.channel.presenter;

import android.os.AsyncTask;

import com.privivia.channel.activity2.TouristJoinController;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.fragment.HomeChannelFragment;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;

/**
 * Home channel list: the newest message of each channel chat, with its unread count and the
 * distance to the channel. Reports 1 when loading starts and the list as 2; before reading it asks
 * the fragment to wait for the location (-4). checkChannelAuth joins the tapped channel as a
 * tourist first (108 already joined, 110 joined, 109 failed).
 */
public class HomeChannelPresenter extends TouristJoinController {

    private MessageLoadTask loadTask;

    public HomeChannelPresenter(HomeChannelFragment fragment) {
        super(fragment);
        // Loading starts as soon as the presenter exists, so the callback set up by the superclass
        // must already be in place.
        loadMessages();
    }

    @Override
    protected String getChannelId() {
        return (String) callback.getParam(-1);
    }

    public void loadMessages() {
        // Only the newest load reports its list.
        if (loadTask != null) {
            // cancel(false) lets a running query finish but marks the task cancelled, so its list
            // never reaches the callback.
            loadTask.cancel(false);
        }
        callback.onResult(null, 1);
        loadTask = new MessageLoadTask();
        loadTask.execute();
    }

    public void checkChannelAuth() {
        join();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (loadTask != null) {
            loadTask.cancel(false);
        }
    }

    class MessageLoadTask extends AsyncTask<Void, Void, ArrayList<MessageBean>> {

        @Override
        protected ArrayList<MessageBean> doInBackground(Void... params) {
            // Code -4 is sent from the background thread, before the location is read.
            callback.onResult(null, -4);
            ChannelDatabase db = ChannelDatabase.getInstance();
            double latitude = SApplication.getInstance().getChannelLatitude();
            double longitude = SApplication.getInstance().getChannelLongitude();
            ArrayList<MessageBean> messages = db.queryChannelSessions();
            for (MessageBean message : messages) {
                message.setUnReadCount(db.countUnreadInChat(message.getChatId()));
                // Local notices carry no channel card; the stored channel fills it in.
                ChannelBean channel = db.queryChannel(message.getChannelId());
                if (channel != null) {
                    if (AppUtils.isEmptyString(message.getChannelName())) {
                        message.setChannelName(channel.getName());
                    }
                    if (AppUtils.isEmptyString(message.getChannelIcon())) {
                        message.setChannelIcon(channel.getImageUrl());
                    }
                    // A count of zero or less is replaced by the stored channel's count.
                    if (message.getChannelCount() <= 0) {
                        message.setChannelCount(channel.getPersonnum());
                    }
                    // The distance is set only when both latitudes are above zero; otherwise the
                    // message keeps the distance it already had.
                    if (latitude > 0 && channel.getLocaltionLat() > 0) {
                        message.setDistance(AppUtils.formatDistanceText(AppUtils.calculateDistance(latitude, longitude,
                                channel.getLocaltionLat(), channel.getLocationLon())));
                    }
                }
            }
            return messages;
        }

        @Override
        protected void onPostExecute(ArrayList<MessageBean> messages) {
            if (!destroyed && !isCancelled()) {
                callback.onResult(messages, 2);
            }
        }
    }
}
