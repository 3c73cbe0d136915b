/*
 * Follows a contact on the server and keeps local state in step with it. follow reports code 1 to
 * the shared callback at once, then sendFollowRequest runs on a new thread: it reads the contact
 * from the callback and posts the request synchronously. On success it updates the contact, the
 * stored fans count and the local database, then posts code 2 and a broadcast to the main thread
 * through handler; failures post code 3.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.content.Intent;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.HomeContactBean;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactAttentionPresenter extends ChannelPresenter {

    public ContactAttentionPresenter(Context context) {
        super(context);
    }
    
    /**
     * Code 1 is delivered on the calling thread before the request starts; the network call then
     * runs on a separate thread because postStringMap returns the response only when it has
     * arrived.
     */
    public void follow() {
        callback.onResult(null, 1);
        new Thread(new Runnable() {

            @Override
            public void run() {
                sendFollowRequest();
            }
        }).start();
    }

    private void sendFollowRequest() {
        // Parameter key -1 must yield a HomeContactBean, or the cast fails.
        final HomeContactBean contact = (HomeContactBean) callback.getParam(-1);
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", contact.getMemberID());
        // A numeric source name is sent as the source channel: "123" gives sourceChannelId "123"
        // and sourceType "1", while "abc" or an empty name sends only sourceType "2".
        if (!AppUtils.isEmptyString(contact.getSourceName()) && AppUtils.isNumeric(contact.getSourceName())) {
            params.put("sourceChannelId", contact.getSourceName());
            params.put("sourceType", "1");
        } else {
            params.put("sourceType", "2");
        }
        String response = JsonHttpClient.postStringMap(params, "https://api.channelapp.example/user/attention");

        // While loading is set, the response is dropped and no further callback is made.
        if (!loading) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                final boolean success = jsonObject.optBoolean("success", false);
                if (success) {
                    contact.setMemberIsFocus(1);
                    int nFans = SApplication.getInstance().getFans();
                    // On success the stored fans count goes down by one, and pending friend-add
                    // messages for this member are removed from the local database.
                    SApplication.getInstance().saveFans(nFans -1);
                    ChannelDatabase.getInstance().deleteFriendAddMessages(contact.getMemberID());
                    // The callback and broadcast run through handler, off the worker thread; the
                    // return below keeps failure code 3 from also being posted.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onResult(contact, 2);
                            Intent intent = new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
                            intent.putExtra("type", 1);
                            SApplication.getInstance().sendBroadcast(intent);
                        }
                    });
                    return;
                } else {
                    handleServerError(jsonObject, R.string.toast_member_add_attention_fail);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
            }
            // Reached after a server error or an unparsable response; both show a toast first,
            // then report code 3.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onResult(null, 3);
                }
            });
        }
    }
}
