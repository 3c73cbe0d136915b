/*
 * Handles JPush broadcasts by their action string. Registration, custom-message,
 * notification-received, rich-push and connection broadcasts are only logged. An opened
 * notification is turned into an Activity launch: the extras JSON holds an ext object whose
 * msgType, type and channelType pick the screen to open. Any exception from missing extras or bad
 * JSON is caught and printed, and then nothing is launched.
 */
package com.privivia.channel.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.TP_ChannelBean;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.ChannelSystemMessageActivity;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.channel.PrivateChatActivity;
import com.privivia.channel.ui.samechannel.TP_ChannelDetailActivity;
import com.privivia.channel.ui.smalltownstory.XC_ChannelDetailActivity;

import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();

            // The constant is placed on the left of equals, so a null action falls through to the
            // final else instead of throwing.
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                DebugLogger.debug("JIGUANG-Example", "[MyReceiver] 接收Registration Id : " + regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                DebugLogger.debug("JIGUANG-Example", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                DebugLogger.debug("JIGUANG-Example", "[MyReceiver] 接收到推送下来的通知");
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                DebugLogger.debug("JIGUANG-Example", "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                DebugLogger.debug("JIGUANG-Example", "[MyReceiver] 用户点击打开了通知");
                String extra = bundle.getString("cn.jpush.android.EXTRA");//得到JPUSH通过Portal推送到notification里面的extras数据
                // Malformed extras text, or a missing ext object on the next line, throws
                // JSONException, which ends in the catch below.
                JSONObject extras_json = new JSONObject(extra);
                JSONObject ext = extras_json.getJSONObject("ext");

                // getString and getInt throw when a key is absent, so all four keys must be
                // present even for notify messages, which never use them.
                String id = ext.getString("id");
                String msgType = ext.getString("msgType");
                String type = ext.getString("type");
                int channelType = ext.getInt("channelType");

                Intent notifyIntent = null;
                if("chat".equals(msgType)){
                    // The name key is required only when msgType is chat.
                    String name = ext.getString("name");
                    if("chat".equals(type)){
                        //单聊
                        notifyIntent = new Intent(SApplication.getInstance(), PrivateChatActivity.class);
                        notifyIntent.putExtra("id", id);
                        notifyIntent.putExtra("name", name);
                    }else if("groupchat".equals(type)){
                        //群聊
                        switch (channelType){
                        // Channel types 1, 2 and 3 fall through to the same screen; for example,
                        // channelType 2 opens ChannelDetailActivity.
                        case 1:
                        case 2:
                        case 3:
                            notifyIntent = new Intent(SApplication.getInstance(), ChannelDetailActivity.class);
                            break;
                        // Type 4 also carries a bean that holds only the channel id.
                        case 4:
                            notifyIntent = new Intent(SApplication.getInstance(), TP_ChannelDetailActivity.class);
                            // The same-topic screen reads its channel from this bean.
                            TP_ChannelBean sameChannel = new TP_ChannelBean();
                            sameChannel.setChannelId(id);
                            notifyIntent.putExtra("tp_same_channel", sameChannel);
                            break;
                        case 6:
                            notifyIntent = new Intent(SApplication.getInstance(), XC_ChannelDetailActivity.class);
                            break;
                        // Type 5, and any value not listed, falls back to the main screen.
                        default: 
                            notifyIntent = new Intent(SApplication.getInstance(), MainFragmentActivity.class);
                            break;
                        }
                        // These extras are added for every group chat, including the main-screen
                        // fallback, and the id is sent both as id and as channel_id.
                        notifyIntent.putExtra("id", id);
                        notifyIntent.putExtra("name", name);
                        notifyIntent.putExtra("chattype", 2);//1单聊 2群聊
                        notifyIntent.putExtra("channel_id", id);
                        // setFlags replaces all earlier flags, so this value is overwritten by the
                        // flags set before launch.
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }else{
                        //其他聊天类型
                        notifyIntent = new Intent(SApplication.getInstance(), MainFragmentActivity.class);
                    }
                }else if("notify".equals(msgType)){
                    //频道通知
                    notifyIntent = new Intent(SApplication.getInstance(), ChannelSystemMessageActivity.class);
                }else{
                    notifyIntent = new Intent(SApplication.getInstance(), MainFragmentActivity.class);
                }
                
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an
                // Activity, and starting an Activity from such a context requires a new task.
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(notifyIntent);
                //打开一个Activity
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                DebugLogger.debug("JIGUANG-Example", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // If the extra is absent, the state is reported as false.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                DebugLogger.info("JIGUANG-Example", "[MyReceiver]" + intent.getAction() + " connected state change to "+connected);
            } else {
                DebugLogger.debug("JIGUANG-Example", "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e){
            // The broadcast is dropped after the stack trace is printed, with no launch and no
            // retry.
            e.printStackTrace();
        }

    }

}
