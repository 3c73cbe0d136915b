/*
 * Presenter for a channel chat screen: it loads stored messages from the local database, opens
 * image, video and profile screens, and runs the red-packet grab flow. A red packet is found
 * either from the server (fetchRedPacket, which also looks up the sender) or from a received
 * message's extension (loadRedPacketFromMessage). Both send code 123 first and then, on a worker
 * thread, call processRedPacketGrab. That method queries the packet status and, for a packet that
 * needs sign-in, a sign query. It then posts code -13, -16 or 124 through handler.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.bean.RedpackageBean;
import com.privivia.channel.bean.extensionBean.RedPackageExtension;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.ui.VideoActivity;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.view.HackyViewPagerView;
import com.google.gson.Gson;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketChatPresenter extends ChatMessageSender{

        /**
         * Used to start the viewer and profile activities; each constructor sets it.
         */
        private Context context;

        public RedPacketChatPresenter(BaseFragment baseFragment) {
            super(baseFragment);
            this.context = baseFragment.getActivity();
            String channelid = (String) callback.getParam(-10);
        }
    /**
     * This constructor keeps the given activity as the local context field.
     */
    public RedPacketChatPresenter(FragmentActivity context) {
        super(context);
        this.context = context;
    }

    public RedPacketChatPresenter(Context context){
         super(context);
            this.context = context;
    }
    /**
     * Holds the latest message-load task. A new call replaces the reference without cancelling an
     * earlier task.
     */
    private ChannelMessageLoadTask loadTask;


    /**
     * 加载频道消息列表
     * @param channelId 频道id
     * @param msgId 获取的起始消息id
     * @param num 消息条数
     */
    public void loadChannelMessages(String channelId, int msgId, int num) {
        // The id and counts travel as strings because the raw AsyncTask takes an Object array;
        // queryMessages parses them back to ints.
        loadTask = new ChannelMessageLoadTask();
        loadTask.execute(new String[]{channelId, "" + msgId, "" + num});
    }

    /**
     * Gathers the file paths of every "img" message in list order. It finds the tapped message's
     * index among images only, comparing by reference. For [text, img A, text, img B] with B
     * tapped, the paths are [A, B] and the position is 1. A message not found in the list gives
     * position 0.
     */
    public void openImageViewer(View v, MessageBean message, List<MessageBean> list, HackyViewPagerView.PagerCallback pagerCallback){
       // When AppUtils.isRapidRepeat(400) is true, the tap is ignored.
       if(AppUtils.isRapidRepeat((long) 400)) return;
            int broadPosition = 0;
            int messageSize = list.size();
            ArrayList<String> broadArray = new ArrayList<>(messageSize);
            MessageBean item;
            for(int i=0; i<messageSize; i++){
                item = list.get(i);
                if("img".equals(item.getChatMsgType())){
                    broadArray.add(item.getFilePath());
                    if(item == message){
                        broadPosition = broadArray.size() - 1;
                    }
                }
            }
            pagerCallback.onImageClick(broadPosition, (ImageView)v, broadArray);
            }
    /**
     * Starts VideoActivity with the message's file path as "url". FLAG_ACTIVITY_NEW_TASK lets the
     * start work when context is not an activity.
     */
    public  void saveMessage(MessageBean message){
            if(AppUtils.isRapidRepeat((long) 400)) return;
            Intent intent = new Intent(context, VideoActivity.class);
            intent.putExtra("url", message.getFilePath());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            }

    /**
     * Opens the profile of a chat member (the avatar tap in the chat list).
     */
    public void openUserInfo(String userId){
            if(AppUtils.isRapidRepeat((long) 400)) return;
            Intent intent = new Intent(context, PersonDetailActivity.class);
            intent.putExtra("id", userId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            }

    /**
     * Reads a slice of a channel's chat messages from ChannelDatabase off the main thread.
     */
    class ChannelMessageLoadTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {
            return queryMessages((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            onMessagesLoaded((ArrayList<MessageBean>)obj);
        }

        protected ArrayList<MessageBean> queryMessages(String... params){
            // params hold, in order, the channel id, the starting message id and the message
            // count, as built by loadChannelMessages.
            return  ChannelDatabase.getInstance().queryChatMessages(
                    params[0], Integer.parseInt(params[1].toString()), Integer.parseInt(params[2].toString()));
        }

        protected void onMessagesLoaded(ArrayList<MessageBean> messages){
            // A null query result produces no callback at all.
            if(messages != null){
                callback.onResult(messages, 2);
            }
        }
    }


    public void createTextMessage(String channelId) {
        // Asks the server whether the channel has a red packet in progress and reports the flag as
        // code -14, false when the key is absent. A parse error or a failed request produces no
        // callback.
        PindaoApi.havingProcessRedPacket(channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                try {
                    JSONObject json = new JSONObject(obj.toString());
                    boolean havingProcess = json.optBoolean("havingProcess", false);
                    callback.onResult(havingProcess, -14);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Object obj) {

            }
        });
    }

    /**
     * Code 123 is sent on the calling thread before the worker starts. The first query uses rpId
     * "-1" with the channel id.
     */
    public void fetchRedPacket(final String channelId) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("rpId", "-1");
        params.put("channelId", channelId);
        callback.onResult(null, 123);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonStr = JsonHttpClient.postStringMap(params,
                        "https://api.channel-app.example/redPacket/queryGrabRp");
                // A presenter destroyed during the request gets no callback.
                if (destroyed)
                    return;
                final RedpackageBean bean = new RedpackageBean();
                try {
                    final JSONObject json = new JSONObject(jsonStr);
                    if (!json.optBoolean("success", false)) {
                        // handleServerError runs inside the posted Runnable, together with code
                        // 124.
                        handler.post(new Runnable() {
                            public void run() {
                                handleServerError(json,
                                        R.string.toast_get_list_failure);
                                callback.onResult(null, 124);
                            }
                        });
                        return;
                    }

                    // getJSONObject, unlike optJSONObject, throws when data is missing; that lands
                    // in the JSONException catch and gives code 124.
                    JSONObject data = json.getJSONObject("data");
                    String sendRedPacketId = data.optString("sendRedPacketId");
                    // Sign-in is needed only when needSignin equals 2; an absent value defaults to
                    // 1, which means no sign-in.
                    boolean needSignin = data.optInt("needSignin", 1) == 2;
                    // Integer.parseInt throws NumberFormatException on a non-numeric arFlag. That
                    // exception is not a JSONException, so it has its own catch below.
                    bean.setArFlag(Integer.parseInt(data.optString("arFlag", "1")));
                    bean.setChannelId(channelId);
                    bean.setDescription(data.optString("description"));
                    bean.setRemainingRPNum(data.optString("remainingRPNum"));
                    bean.setSendRedPacketId(sendRedPacketId);
                    bean.setStartTime(data.optString("startTime"));
                    bean.setTotalAmount(data.optString("totalAmount"));
                    bean.setTotalNum(data.optInt("totalNum", 1));

                    // 查询发包者信息
                    String sendPeople = data.optString("sendPeople");
                    HashMap<String, String> paramsSend = new HashMap<String, String>();
                    paramsSend.put("userId", sendPeople);
                    jsonStr = JsonHttpClient.postStringMap(paramsSend,
                            "https://api.channel-app.example/user/detail");
                    if (AppUtils.isEmptyString(jsonStr)) {
                        bean.setSendPeople("");
                    } else {
                        try {
                            JSONObject userJson = new JSONObject(jsonStr);
                            if (userJson.optBoolean("success", false)) {
                                data = userJson.optJSONObject("data");
                                bean.setSendPeople(data.optString("nickName"));
                                JSONArray jsonArray = data
                                        .optJSONArray("userIcon");
                                // When userIcon is missing, jsonArray is null and the call throws.
                                // The inner catch handles it, and the icon stays unset while the
                                // nickname is kept.
                                JSONObject joo = jsonArray.optJSONObject(0);
                                if (joo != null)
                                    bean.setFromUserIcon(joo
                                            .optString("iconPath"));

                            } else {
                                bean.setSendPeople("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // rpId changes from "-1" to the real packet id, and processRedPacketGrab uses
                    // the same map for its status and sign queries.
                    params.put("rpId", sendRedPacketId);
                    if (destroyed)
                        return;
                    processRedPacketGrab(params, bean, needSignin);

                } catch (JSONException e) {
                    e.printStackTrace();
                    SApplication.showToast(Integer.valueOf(R.string.toast_server_exception));
                    FileLogger.getInstance()
                            .logException(
                                    e,
                                    MessageFormat
                                            .format("服务忙，请稍后再连接{0}",
                                                    "https://api.channel-app.example/user/detail"));
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onResult(null, 124);
                        }
                    });
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onResult(null, 124);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads the channel id from getParam(-1) and the tapped message from getParam(-14).
     */
    public void loadRedPacketFromMessage(){
        final String channelId  = (String) callback.getParam(-1);
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("rpId", "-1");
        params.put("channelId", channelId);
        final MessageBean messageBean = (MessageBean) callback.getParam(-14);
        // Without a message it answers at once on the calling thread with code -13 and a
        // placeholder bean: status 1, grab flag 0, amount "0.0" and the current time as server
        // time. No request is made.
        if (messageBean == null){
            RedpackageBean bean = new RedpackageBean();
            bean.setRpStatus(1);
            bean.setGrabFlag(0);
            bean.setTotalAmount("0.0");
            bean.setServerTime(System.currentTimeMillis());
            callback.onResult(bean, -13);
            return;

        }
        // Code 123 is sent only when a message is present and a request will follow.
        callback.onResult(null, 123);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parsing with JSONObject first makes extension text that is not valid JSON
                    // fail into the catch below before Gson reads it.
                    JSONObject json = new JSONObject(messageBean.getNotifyExtension());
                    RedPackageExtension redPackageExtension = new Gson().fromJson(messageBean.getNotifyExtension(), RedPackageExtension.class);

                    final RedpackageBean bean = new RedpackageBean();
                    // Sender name and icon come from the message itself, so no user lookup is
                    // needed on this path.
                    bean.setSendPeople(messageBean.getSender_name());
                    bean.setFromUserIcon(messageBean.getSender_icon());
                    String sendRedPacketId  = redPackageExtension.getSendRedPacketId();
                    // As in fetchRedPacket, only the value 2 means sign-in is required.
                    boolean needSignin = redPackageExtension.getNeedSignin() == 2;

                    bean.setDescription(redPackageExtension.getRedDescription());
                    bean.setArFlag(redPackageExtension.getArFlag());
                    bean.setStartTime(redPackageExtension.getStartTime());
                    params.put("rpId", sendRedPacketId);
                    processRedPacketGrab(params, bean, needSignin);

                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure is posted through handler, like the failure paths in
                    // fetchRedPacket.
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onResult(null, 124);
                        }
                    });
                }
            }
        }).start();


    }

    /**
     * Runs on the worker thread of its caller and posts every result through handler. A status
     * query that fails, an unsuccessful sign response and a JSON error all fall through to code
     * 124, unless the presenter is destroyed by then.
     */
    private void processRedPacketGrab(
            final HashMap<String, String> params, final RedpackageBean bean,
            final boolean needSignin) {
        String jsonStr;
        refreshRedPacketStatus(params, bean);

        if (refreshRedPacketStatus(params, bean)) {
            // After a successful status query the bean goes straight back as code -13 unless all
            // three hold: sign-in is needed, rpStatus is 2 and grabFlag is not 1. For example,
            // needSignin true, rpStatus 2 and grabFlag 0 leads on to the sign query, while
            // grabFlag 1 returns at once.
            if (!needSignin || bean.getRpStatus() != 2
                    || bean.getGrabFlag() == 1) {
                handler.post(new Runnable() {
                    public void run() {
                        callback.onResult(bean, -13);
                    }
                });
                return;
            }

            jsonStr = JsonHttpClient.postStringMap(params,
                    "http://h5.channel-app.example/signQuery");
            if (destroyed)
                return;
            try {
                JSONObject json = new JSONObject(jsonStr);
                if (json.optBoolean("success", false)) {
                    json = json.optJSONObject("data");
                    // signvalid true answers -13 with the bean. False shows the sign-in toast and
                    // answers -16, still passing the bean.
                    if (json.optBoolean("signvalid", false)) {
                        handler.post(new Runnable() {
                            public void run() {
                                callback.onResult(bean, -13);
                            }
                        });
                        return;
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            SApplication
                                    .showToast(Integer.valueOf(R.string.toast_getred_site_sign_channel));
                            callback.onResult(bean, -16);
                        }
                    });
                    return;
                } else {
                    handleServerError(json, R.string.toast_get_list_failure);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(Integer.valueOf(R.string.toast_server_exception));
                FileLogger
                        .getInstance()
                        .logException(e,
                                MessageFormat
                                        .format("服务忙，请稍后再连接{0}",
                                                "http://h5.channel-app.example/signQuery"));
            }
        }
        if (destroyed)
            return;

        handler.post(new Runnable() {
            public void run() {
                callback.onResult(null, 124);
            }
        });
    }

    /**
     * Posts the packet id in params and fills bean with the id, status, grab flag, amount (from
     * tradeAmount) and server time parsed from serverTime. It returns true only when the response
     * succeeds and has a data object.
     */
    private boolean refreshRedPacketStatus(HashMap<String, String> params,
                                           RedpackageBean bean) {
        boolean flag = false;
        String jsonStr = JsonHttpClient.postStringMap(params,
                "https://api.channel-app.example/redPacket/queryRedPacketStatus");
        try {
            // Checked after the request, so a destroyed presenter gets false and nothing is parsed
            // or toasted.
            if (destroyed)
                return false;
            JSONObject json = new JSONObject(jsonStr);
            if (json.optBoolean("success", false)) {
                json = json.optJSONObject("data");
                // A successful response without data leaves the bean untouched and flag false,
                // which the caller treats as a failure.
                if (json != null) {
                    bean.setSendRedPacketId(params.get("rpId"));
                    bean.setRpStatus(json.optInt("rpStatus"));
                    bean.setGrabFlag(json.optInt("grabFlag"));
                    bean.setTotalAmount(json.optString("tradeAmount"));
                    bean.setServerTime(AppUtils.parseDateTime(json
                            .optString("serverTime")));
                    flag = true;
                }
            } else {
                handleServerError(json, R.string.toast_get_list_failure);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.show(R.string.toast_server_exception);
            FileLogger.getInstance().logException(
                    e,
                    MessageFormat.format("服务忙，请稍后再连接{0}",
                            "https://api.channel-app.example/redPacket/queryRedPacketStatus"));
        }
        return flag;
    }

}
