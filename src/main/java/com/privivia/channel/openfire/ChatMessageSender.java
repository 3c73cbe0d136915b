/*
 * Sends the user's chat messages and keeps the local record of them in step. Each outgoing message
 * is built as a MessageBean from values the screen supplies through callback.getParam, then stored
 * in ChannelDatabase, broadcast and queued with MessagePoller before it goes out. Media files are
 * first uploaded with QiniuUploader, and the resulting URL travels in a MsgExt inside a
 * BodyExtension. Chat type 1 sends to a one-to-one address, and chat type 2 sends to a conference
 * room, entering it first when needed. Results go back to the screen through callback.onResult
 * with integer codes, and history pages are read from the database on an AsyncTask.
 */
package com.privivia.channel.openfire;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.privivia.channel.R;
import com.privivia.channel.activity2.BaseTaskController;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.bean.BodyExtension;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.bean.MsgExt;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.HttpRequester;
import com.privivia.channel.network.upload.QiniuUploader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.LogUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.thread.MessagePoller;
import com.privivia.channel.utils.thread.ThreadUtils;
import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.a.a.aa;
import org.a.a.c.m;
import org.a.a.c_2;

/**
 * Sends chat messages over XMPP.
 */
public class ChatMessageSender extends BaseTaskController {

    /**
     * Holds the result of the lookup made for each chat-type-1 send in sendXmppMessage and
     * sendWithResource, and is replaced on every such send.
     */
    private c_2 chat;

    /**
     * The most recently started history task; each loadHistory call replaces it.
     */
    private HistoryLoadTask historyTask;

    public ChatMessageSender(Context ctx) {
        super(ctx);
    }

    public ChatMessageSender(BaseFragment f) {
        super(f);
    }

    /**
     * Page and size are passed as strings because the task's parameters are all String, and
     * queryMessages parses them back. The page arrives later through deliverMessages with code 2,
     * not as a return value.
     */
    public void loadHistory(String chatId, int page,int pageSize) {
        historyTask = new HistoryLoadTask();
        historyTask.execute(chatId, page+"",pageSize+"");

    }

    /**
     * Text goes straight to sendXmppMessage, the three media types upload first through
     * uploadAndSendFile, and any other type is dropped without a result. A String switch needs a
     * non-null type.
     */
    public void dispatchMessage(MessageBean msg) {
        String type = msg.getChatMsgType();
        switch (type) {
            case "text":
                sendText(msg);
                break;
            case "img":
                sendImage(msg);
                break;
            case "video":
                sendVideo(msg);
                break;
            case "voice":
                sendVoice(msg);
                break;
            default:
                break;
        }
    }

    /**
     * Skips the download when a file with the path's last segment already exists in MEDIA_DIR.
     * Example: path /u/5/a.jpg does not start with URL_PREFIX, so the fixed host is prepended and
     * the file is saved as MEDIA_DIR + a.jpg; a path that already starts with URL_PREFIX is used
     * as is.
     */
    public void downloadMedia(MessageBean record) {
        String destPath = AppConstants.MEDIA_DIR + record.getFilePath()
                .substring(record.getFilePath().lastIndexOf("/") + 1);
        File destFile = new File(destPath);
        if (!destFile.exists()) {
            String complete_url;
            if (record.getFilePath().startsWith(AppConstants.URL_PREFIX)) {
                complete_url = record.getFilePath();
            } else {
                complete_url = "http://image.media.example" + record.getFilePath();
            }
            new HttpRequester().downloadFile(complete_url, AppConstants.MEDIA_DIR, record.getFilePath()
                            .substring(record.getFilePath().lastIndexOf("/") + 1),
                    new HttpCallbacks.DownloadListener2() {
                        @Override
                        public void onSuccess(Object result) {

                        }

                        @Override
                        public void onFailure(Object result) {

                        }

                        @Override
                        public void onProgress(float progress, long total, int percent) {

                        }
                    });
        }

    }

    public void handlePaths(List<String> paths) {
        // The ids of @-mentions removed from the input go back to the screen (code -102).
        callback.onResult(paths, -102);
    }

    /**
     * 主动通知聊天列表更新
     */
    public void notifyListUpdate() {
        callback.onResult(null, -101);
    }

    /**
     * 该用户成功打开了房间
     */
    public void notifyChatOpened() {
        callback.onResult(null, 1000);
    }

    /**
     * 用户更换了账号
     */
    public void notifyLoginChanged() {
        callback.onResult(null, 1001);
    }

    /**
     * 房间的个数发生了变化
     */
    public void notifyRoomChanged() {
        callback.onResult(null, 1002);
    }

    /**
     * 结束录音或取消录音
     */
    public void notifyRecordingCancelled() {
        callback.onResult(null, 122);
    }

    /**
     * Sends a bean that is already built, using its own file path as the resource. The stored
     * state is reset to 0 and the bean is requeued before anything is sent. Exceptions are only
     * logged, so the screen gets no result code from this path.
     */
    public void sendXmppMessage(MessageBean bean) {
        ChannelDatabase.getInstance().updateMessageState(bean.getMessageId(), 0);
        saveMessage(bean);
        // The bean's id goes to g and its text to c on the new object, so the id sent is the one
        // already stored locally.
        org.a.a.c.e xmppMessage = new org.a.a.c.e();
        xmppMessage.g(bean.getMessageId());
        xmppMessage.c(bean.getContent());

        BodyExtension extension = new BodyExtension();
        extension.setIsSite(bean.getIsSite());
        MsgExt msgExtension = new MsgExt();
        msgExtension.setResource(bean.getFilePath());
        msgExtension.setResourceSize(bean.getFileSize());
        msgExtension.setChannelName(bean.getChannelName());
        msgExtension.setChatType(bean.getChatMsgType());
        // Send time is taken at this moment, not from the bean's sender time, so the two can
        // differ.
        msgExtension.setSendTime(System.currentTimeMillis());
        msgExtension.setChannelType(bean.getChannelType());
        extension.setMsgExt(msgExtension);
        xmppMessage.a(extension);
        int chatType = bean.getChatType();
        String chatId = bean.getChatId();
        String chatName = bean.getChatName();
        try {
            if (chatType == 1) {
                chat = XmppConnectionManager.getInstance().getConnection().n()
                        .a(chatId + "@" + SApplication.getInstance().getOpenfireAccount().getServerName() + "/" +
                                        chatName,
                                null);

                chat.a(xmppMessage);
            } else if (chatType == 2) {
                org.a.b.a.d multiUserChat = new org.a.b.a.d(
                        XmppConnectionManager.getInstance().getConnection(),
                        chatId + "@conference." + SApplication.getInstance().getOpenfireAccount().getServerName());
                // a(accountId) is called only when b() returns false. The room's a() value is then
                // set with h, and the message is marked groupchat before it is handed to the room.
                if (!multiUserChat.b()) {
                    multiUserChat.a(SApplication.getInstance().getAccountId());
                }
                xmppMessage.h(multiUserChat.a());
                xmppMessage.a(org.a.a.c.e.c.groupchat);
                multiUserChat.a(xmppMessage);
            }
        } catch (Exception e) {
            LogUtils.logDebug("sendMsg", e.toString());
            e.printStackTrace();
        }
    }

    public void sendText(MessageBean bean) {
        sendXmppMessage(bean);
    }

    public void sendImage(MessageBean bean) {
        uploadAndSendFile(bean);
    }

    public void sendVideo(MessageBean bean) {
        uploadAndSendFile(bean);
    }

    public void sendVoice(MessageBean bean) {
        uploadAndSendFile(bean);
    }

    /**
     * 发送带资源的消息
     */
    public void sendWithResource(org.a.a.c.e sendOutMsg, String resourse,float resourceSize,
                                String isSite,MessageBean messageBean) {

        // Works like sendXmppMessage, but the resource URL, size and site flag come from the
        // arguments, and the object is one the caller created when the bean was built. Unlike
        // sendXmppMessage, it neither resets the stored state nor requeues the bean.
        int chatType = messageBean.getChatType();
        String msgType = messageBean.getChatMsgType();
        String chatId = messageBean.getChatId();
        String chatName = messageBean.getChatName();
        String content = messageBean.getContent();
        int channelType = messageBean.getChannelType();

        BodyExtension extension = new BodyExtension();
        extension.setIsSite(isSite);
        MsgExt msgExtension = new MsgExt();

        msgExtension.setResource(resourse);
        msgExtension.setResourceSize(resourceSize);
        msgExtension.setChannelName(chatName);
        msgExtension.setChatType(msgType);
        msgExtension.setSendTime(System.currentTimeMillis());
        msgExtension.setChannelType(channelType);
        extension.setMsgExt(msgExtension);
        sendOutMsg.j();
        // An empty body on a video, image or voice message is replaced with a bracketed label for
        // that type. Text messages and unknown types keep the empty body.
        if(TextUtils.isEmpty(content)){
            switch (msgType){
                case "video":
                    content = "[视频]";
                    break;
                case "img":
                    content = "[图片]";
                    break;
                case "voice":
                    content = "[语音]";
                    break;
                case "text":
                    break;
            }
        }
        sendOutMsg.c(content);
        sendOutMsg.a(extension);

        try {
            if (chatType == 1) {
                chat = XmppConnectionManager.getInstance().getConnection().n()
                        .a(chatId + "@" + SApplication.getInstance().getOpenfireAccount().getServerName() + "/" + chatName,
                                null);
                chat.a(sendOutMsg);
            } else if (chatType == 2) {
                org.a.b.a.d multiUserChat = new org.a.b.a.d(
                        XmppConnectionManager.getInstance().getConnection(),
                        chatId + "@conference." + SApplication.getInstance().getOpenfireAccount().getServerName());
                if (!multiUserChat.b()) {
                    multiUserChat.a(SApplication.getInstance().getAccountId());
                }
                sendOutMsg.h(multiUserChat.a());
                sendOutMsg.a(org.a.a.c.e.c.groupchat);
                multiUserChat.a(sendOutMsg);
            }
        } catch (Exception e) {
            LogUtils.logDebug("sendMsg", e.toString());
            e.printStackTrace();
        }
    }

    public void sendPlainText() {
        final org.a.a.c.e sendOutMsg = new org.a.a.c.e();
        // The id of the new bean is the value j() returns on the freshly created object, so the
        // local record and the sent object share it.
        final MessageBean messageBean = createTextMessage(sendOutMsg.j());

        // Building the bean inserts and broadcasts it, and queueing happens on the calling thread.
        // Only the send itself runs in the background, with an empty resource and size 0.
        saveMessage(messageBean);
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                sendWithResource(sendOutMsg, "", 0.0f,messageBean.getIsSite(),messageBean);
            }
        });
    }

    public void sendImages() {
        // Reads the chat id from param -1 and the picked paths from param -6. Missing files are
        // reported by toast and skipped, and every other file gets its own bean, id and upload.
        String id = (String) callback.getParam(-1);
        @SuppressWarnings("unchecked")
        ArrayList<String> ls = (ArrayList<String>) callback.getParam(-6);
        for (String path : ls) {
            File file = new File(path);
            if (!file.exists()) {
                ToastUtils.show(file.getName() + ":" + SApplication.getInstance()
                        .getString(R.string.toast_image_no_exists));
                continue;
            }
            String tempPath;
            String fileName = SApplication.getInstance().getAccount().getId() + "_" + id + "_"
                    + UUID.randomUUID().toString();
            // Files already inside IMAGE_DIR are sent unchanged. Others are compressed with bounds
            // 800 by 800 into IMAGE_DIR as accountId_chatId_uuid.dat, for example 7_9_<uuid>.dat
            // for account 7 in chat 9.
            if (file.getAbsolutePath().contains(AppConstants.IMAGE_DIR)) {
                tempPath = file.getAbsolutePath();
            } else {
                tempPath = AppConstants.IMAGE_DIR + fileName + ".dat";
                // fall back to a plain copy when compression fails
                if (!AppUtils.compressImage(tempPath, file.getAbsolutePath(), 800, 800)) {
                    AppUtils.copyFile(file, new File(tempPath));
                }
            }
            org.a.a.c.e xmppSendMessage = new org.a.a.c.e();
            MessageBean messageBean = buildMessage(xmppSendMessage.j(), tempPath, 0.0f);
            saveMessage(messageBean);
            uploadAndSendImage(xmppSendMessage,messageBean);
        }
    }

    public void sendVideos() {
        @SuppressWarnings("unchecked")
        ArrayList<String> ls = (ArrayList<String>) callback.getParam(-6);
        for (String path : ls) {
            File file = new File(path);
            if (!file.exists()) {
                SApplication.showToast(file.getName() + ", " + SApplication.getInstance().getString(R.string.toast_video_no_exists));
                continue;
            }
            // Unlike sendImages, videos are uploaded from their original path with no copy or
            // compression.
            org.a.a.c.e xmppSendMessage = new org.a.a.c.e();
            MessageBean messageBean = buildMessage(xmppSendMessage.j(), path, 0.0f);
            saveMessage(messageBean);
            uploadAndSendImage(xmppSendMessage,messageBean);
        }
    }

    public void sendRecording(float seconds,String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            SApplication.showToast(file.getName() + ", "
                    + SApplication.getInstance().getString(R.string.toast_record_no_exists));
        } else {
            org.a.a.c.e xmppSendMessage = new org.a.a.c.e();
            // The recording length in seconds is stored in the bean's file size field, which
            // sendWithResource later sends as the resource size.
            MessageBean messageBean = buildMessage(xmppSendMessage.j(),
                    filePath, seconds);
            saveMessage(messageBean);
            uploadAndSendImage(xmppSendMessage,messageBean);
        }
    }

    private void saveMessage(MessageBean bean) {
        // Only queues the bean with MessagePoller; the database insert and broadcast already
        // happened in buildMessage.
        MessagePoller.getInstance().addMessage(bean);
    }

    /**
     * 发送文字
     */
    private MessageBean createTextMessage(String messageId) {
        return buildMessage(messageId, "", 0.0f);
    }
    /**
     * 创建self message
     * @param messageId id
     * @param path file path
     * @return self message
     */
    private MessageBean buildMessage(String messageId, String path, float fileSize) {
        // Every field comes from callback params and the current account. Params -2 and 175 are
        // unboxed to int, so they must be present before any send.
        String chatId = (String) callback.getParam(-1);
        String chatName = (String) callback.getParam(-5);
        String sendType = (String) callback.getParam(-7);
        int roomType = (Integer) callback.getParam(-2);
        String body = (String) callback.getParam(-3);
        int channelType = (Integer)callback.getParam(175);
        AccountBean self = SApplication.getInstance().getAccount();
        MessageBean msg = new MessageBean();
        msg.setMessageId(messageId);
        msg.setUserId(self.getId());
        msg.setSenderid(self.getId());
        msg.setSender_icon(self.getUserIcon());
        msg.setSender_name(SApplication.getInstance().getSavedChannelNickName());
        msg.setSender_time(System.currentTimeMillis());
            msg.setChatIcon((String) callback.getParam(-11));
        msg.setChatName(chatName);
        msg.setFilePath(path);
        msg.setFileSize(fileSize);
        msg.setChatId(chatId);
        // Only room type 2 gets channel id, channel name and a site flag. isSite is "1" when
        // AppUtils.isNearby is true for the numbers parsed from params 202 and 203 with the radius
        // from param 169, and "0" otherwise. Other room types leave isSite unset.
        if(roomType == 2){
            msg.setChannelId(chatId);
            msg.setChannelName(chatName);
            double radius = (double)callback.getParam(169);
            String lat = (String)callback.getParam(202);
            String lng = (String)callback.getParam(203);
            boolean isSite = AppUtils.isNearby(Double.valueOf(lat),Double.valueOf(lng),radius);
            msg.setIsSite(isSite ?  "1" : "0");
        }
        msg.setChatType(roomType);
        msg.setContent(body);
        msg.setMsgState(0);

        msg.setIsRead(1);
        msg.setLat(SApplication.getInstance().getChannelLatitude());
        msg.setLon(SApplication.getInstance().getChannelLongitude());
        msg.setMsgType("chat");
        msg.setChatMsgType(sendType);
        msg.setUserIcon(self.getUserIcon());
        msg.setChannelType(channelType);
        // Each built bean is inserted and broadcast here, before it is queued or sent, so it
        // exists locally even if a later upload or send fails.
        ChannelDatabase.getInstance().insertMessage(msg);
        broadcastNewMessage(msg);
        return msg;
    }

    private void broadcastNewMessage(MessageBean msg) {
        Intent intent = new Intent("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
        intent.putExtra("messagebean", msg);
        SApplication.getInstance().sendBroadcast(intent);
    }


    /**
     * 上传并发送到chat
     */
    protected void uploadAndSendImage(final org.a.a.c.e message, final MessageBean messageBean) {
        // Bucket and token are read from prefs once, on the calling thread, before the background
        // task starts.
        String bucket = SApplication.prefs.getString("chat_bucket","");
        String token = SApplication.prefs.getString("chat_token","");
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                QiniuUploader.getInstance().upload(token,bucket,
                        messageBean.getFilePath(), new QiniuUploader.UploadCallback() {
                    @Override
                    public void onSuccess(String url) {
                        // The uploaded URL becomes the resource, while the bean's own file path
                        // stays the local one.
                        sendWithResource(message, url, messageBean.getFileSize(),messageBean.getIsSite(),messageBean);
                    }

                    @Override
                    public void onError(ResponseInfo responseInfo) {
                        // On failure the bean's state is set to 2, the message is not sent, and
                        // code 102 is reported through handler.post.
                        messageBean.setMsgState(2);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(messageBean, 102);
                            }
                        });
                    }
                });
            }
        });

    }
    /**
     * Unlike uploadAndSendImage, success overwrites the bean's file path with the URL and sends it
     * through sendXmppMessage, which resets the stored state and requeues the bean.
     */
    protected void uploadAndSendFile(final MessageBean messageBean) {
        String bucket = SApplication.prefs.getString("chat_bucket","");
        String token = SApplication.prefs.getString("chat_token","");
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                QiniuUploader.getInstance().upload(token,bucket,
                        messageBean.getFilePath(), new QiniuUploader.UploadCallback() {
                    @Override
                    public void onSuccess(String url) {
                        messageBean.setFilePath(url);
                        sendXmppMessage(messageBean);
                    }

                    @Override
                    public void onError(ResponseInfo responseInfo) {
                        messageBean.setMsgState(2);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(messageBean, 102);

                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Reads one page of a chat's messages off the main thread and hands it back on the main thread
     * through onPostExecute.
     */
    class HistoryLoadTask extends AsyncTask<String, Void, ArrayList<MessageBean>> {

        @Override
        protected ArrayList<MessageBean> doInBackground(String... params) {
            return queryMessages(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MessageBean> result) {
            deliverMessages(result);
        }

        protected ArrayList<MessageBean> queryMessages(String... params) {
            // Params are chat id, page and page size in that order, as loadHistory passes them; a
            // non-numeric page or size makes parseInt throw.
            return ChannelDatabase.getInstance().queryChatMessages(params[0], Integer.parseInt(params[1]),
                    Integer.parseInt(params[2]));
        }

        protected void deliverMessages(ArrayList<MessageBean> messages) {
            // Results are dropped when destroyed is set or the query returned null.
            if (!destroyed && messages != null) {
                callback.onResult(messages, 2);
            }
        }
    }


    public static boolean joinRoom(String rooms) {

        boolean flag = false;
        try {
            org.a.b.a.d multiUserChat = new org.a.b.a.d(XmppConnectionManager.getInstance().getConnection(),
                    rooms + "@conference." +SApplication.getInstance().getOpenfireAccount().getServerName());
            if(!multiUserChat.b()) {
                multiUserChat.a(SApplication.getInstance().getAccountId());
            }
            flag = true;

        } catch (Exception e) {

            if (e instanceof aa) {
                aa xe = (aa) e;
                m aaerror = xe.a();
                if (aaerror != null) {
                    int errorCode = aaerror.a();
                    LogUtils.logDebug("IMXmppManager",
                            "连接断开，错误码" + errorCode);

                    if (errorCode == 409) {
                        return true;
                    }

                }
            }
        }
        return flag;
    }

    public static void leaveRoom(String roomId) {
        org.a.b.a.d multiUserChat = new org.a.b.a.d(XmppConnectionManager.getInstance().getConnection(),
                roomId + "@conference." +SApplication.getInstance().getOpenfireAccount().getServerName());
        // c() is called only when b() returns true, and unlike joinRoom, exceptions here are not
        // caught.
        if(multiUserChat.b()) {
            multiUserChat.c();
        }
    }
}
