/*
 * Renders a chat conversation in a ListView from an in-memory list of MessageBean, using a
 * right-hand row layout for the signed-in account's messages and a left-hand one for everyone
 * else's. Chat messages (text, image, video, voice) and notify messages (red packet, game image,
 * notice tip, plain notice text) are each bound into a freshly inflated row by getView.
 * prependMessages and appendMessage decide which messages carry a time header and copy each
 * sender's latest avatar onto all of that sender's messages. Voice playback state is shared across
 * rows through playingPosition, lastPlayedPosition and the two playing view fields, driving the
 * static AudioPlayer. Send-state changes arrive through updateMessageState, which needs
 * setListView to have been called first; user actions go to RedPacketChatPresenter or to the
 * ResultHandler as integer result codes.
 */
package com.privivia.channel.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.activity2.RedPacketChatPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.bean.extensionBean.RedPackageExtension;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.popup.ChatPopup;
import com.privivia.channel.record.AudioPlayer;
import com.privivia.channel.ui.channel.DynamicDetailInfoActivity_new;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.utils.ViewHolder;
import com.privivia.channel.view.AutoHeightImageView;
import com.privivia.channel.view.HackyViewPagerView;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageAdapter extends BaseAdapter {

    /**
     * Backing list; a message's index here is its adapter position. Every mutation in this class
     * is followed by notifyDataSetChanged so the ListView stays consistent with it.
     */
    private List<MessageBean> messages = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Passed to the image loader only for the last row (the newest message); every other image or
     * video row loads with no callback.
     */
    private ImageLoader.ImageLoadCallback imageLoadCallback;

    /**
     * The play image and static icon of the row whose playback animation was started most
     * recently. startPlayingAnim sets both and stopPlayingAnim clears both, so they let a new clip
     * stop the previous row's animation.
     */
    private ImageView playingImage;
    private View playingAnimContainer;
    /**
     * Reassigned to the current row's spinner and error icon on every bindSenderView call.
     */
    private View progressBar;
    private ImageView errorImage;
    /**
     * Static, so each new adapter instance replaces the listener used by every instance; it is
     * handed to the image viewer opened from image rows.
     */
    private static HackyViewPagerView.PagerCallback imageListener;

    private ArrayList<Integer> positions = new ArrayList<>();

    /**
     * 当前正在播放录音的消息位置
     */
    private int playingPosition = -1;
    /**
     * 最后播放的位置，该位置可能还未播放完
     */
    private int lastPlayedPosition = -1;

    /**
     * One popup built on the application context and reused for every long-press menu in the list.
     */
    private final ChatPopup messageMenu;

    private ListView listView;

    /**
     * Bubble width bounds for voice rows, taken from the screen width: with screenWidth 1080 these
     * are 756 (70%) and 162 (15%).
     */
    private int maxBubbleWidth;
    private int minBubbleWidth;

    private RedPacketChatPresenter messagePresenter;

    private ResultHandler actionListener;

    private String pendingText = "";

    public ChatMessageAdapter(Context context, ImageLoader.ImageLoadCallback imageLoadCallback, HackyViewPagerView.PagerCallback listener) {
        this.context = context;
        imageListener = listener;
        inflater = LayoutInflater.from(context);
        maxBubbleWidth = (int) (SApplication.screenWidth * 0.7f);
        minBubbleWidth = (int) (SApplication.screenWidth * 0.15f);
        messageMenu = new ChatPopup(SApplication.getInstance());
        messagePresenter = new RedPacketChatPresenter(context);
        this.imageLoadCallback = imageLoadCallback;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setActionListener(ResultHandler actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Only the value 1 makes bindNotifyTip show the notice tip; -1 and any other value hide it.
     */
    private int tipState = -1;

    public void setTipState(int s) {
        tipState = s;
    }

    /**
     * Index of the most recent message that shows a time header. New messages are compared with
     * it, not with the message just before them.
     */
    private int lastDateIndex = 0;

    /**
     * 前插消息
     */
    public synchronized void prependMessages(List<MessageBean> msgBeens) {
        if (msgBeens != null) {

            // The whole list is rescanned from the start, so the reference index starts at the
            // first message, which always gets a header.
            lastDateIndex = 0;
            messages.addAll(0, msgBeens);
            if (messages.size() > 0) messages.get(lastDateIndex).setShowDate(true);

            //要显示的时间列表
            for (int i = 1, len = messages.size(); i < len; i++) {
                long currentMsgTime = messages.get(i).getTime();
                long lastMsgTime = messages.get(lastDateIndex).getTime();
                // A gap of at least 300000 ms (5 minutes) from the last header starts a new one.
                // Example: header at 10:00, then 10:03 (180000 ms, no header) and 10:06 (360000
                // ms, header, and it becomes the new reference). Flags set by earlier calls are
                // never cleared here.
                if ((currentMsgTime - lastMsgTime) >= 5 * 60 * 1000) {
                    lastDateIndex = i;
                    messages.get(i).setShowDate(true);
                }
            }

            // Walks from newest to oldest and keeps the first message seen per sender id, so each
            // sender is represented by their latest message.
            ArrayList<MessageBean> temp = new ArrayList<>();
            ArrayList<String> senderIds = new ArrayList<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (!senderIds.contains(messages.get(i).getSenderid())) {
                    senderIds.add(messages.get(i).getSenderid());
                    temp.add(messages.get(i));
                }
            }

            // Copies each sender's latest icon onto all of that sender's messages; this costs one
            // full pass over the list per distinct sender, and messages with a null sender id are
            // skipped.
            for (MessageBean msg : temp) {
                String senderId = msg.getSenderid();
                String senderIcon = msg.getUserIcon();
                for (MessageBean msgx : messages) {
                    if (msgx.getSenderid() != null && msgx.getSenderid().equals(senderId)) {
                        msgx.setUserIcon(senderIcon);
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * 追加消息
     */
    public synchronized void appendMessage(MessageBean msgBean) {
        if (msgBean != null) {
            messages.add(msgBean);

            // lastDateIndex must point into the current list. It is rebuilt by prependMessages.
            // removeMessagesBefore and the delete menu shrink the list without resetting it, so
            // an index out of range is pulled back to the previous message. With an empty list before the add, the new
            // message is at index 0 and is compared with itself, so no time header is shown.
            if (lastDateIndex >= messages.size() - 1) {
                lastDateIndex = Math.max(0, messages.size() - 2);
            }
            // Boundary example: last header at 12:00:00; a message at 12:04:59 is 299000 ms later
            // and gets no header, one at exactly 12:05:00 is 300000 ms later and gets one because
            // the test is >=.
            if (msgBean.getTime() - messages.get(lastDateIndex).getTime() >= 5 * 60 * 1000) {
                lastDateIndex = messages.size() - 1;
                msgBean.setShowDate(true);
            }

            // Overwrites the icon on every message from this sender, so an avatar change shows on
            // older rows too.
            String senderId = msgBean.getSenderid();
            String senderIcon = msgBean.getUserIcon();
            for (MessageBean msg : messages) {
                if (msg.getSenderid().equals(senderId)) {
                    msg.setUserIcon(senderIcon);
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * 方法简介:修改发送人名字
     */
    public void updateSenderName(String name) {
        if (name == null) {
            name = "";
        }
        boolean isUpdate = false;
        String uid = SApplication.getInstance().getAccount().getId();
        for (MessageBean bean : messages) {
            if (uid.equals(bean.getSenderid())&&!name.equals(bean.getSender_name())) {
                isUpdate = true;
                bean.setSender_name(name);
            }
        }
        if (isUpdate) {
            notifyDataSetChanged();
        }
    }

    /**
     * Pauses and releases the static player; playingPosition and lastPlayedPosition are left as
     * they are.
     */
    public void releasePlayer() {
        AudioPlayer.pause();
        AudioPlayer.release();
    }

    /**
     * Stops the current clip but moves its position into lastPlayedPosition, so the next tap on
     * that row resumes rather than restarts. Does nothing when no clip is playing.
     */
    public void resetPlayingState() {
        if (playingPosition != -1) {
            lastPlayedPosition = playingPosition;
            playingPosition = -1;
            AudioPlayer.pause();
            if (playingImage != null && playingAnimContainer != null) {
                stopPlayingAnim(playingImage, playingAnimContainer);
            }
        }
    }

    /**
     * Copies the new send state onto every message with the same message id and patches the
     * matching visible row. A null message or an empty id is ignored; listView must have been set
     * through setListView.
     */
    public synchronized void updateMessageState(MessageBean msg) {
        if (msg != null && !AppUtils.isEmptyString(msg.getMessageId())) {
            String messageId = msg.getMessageId();
            for (int i = 0, len = messages.size(); i < len; i++) {
                if (messageId.equals(messages.get(i).getMessageId())) {
                    messages.get(i).setMsgState(msg.getMsgState());
                    updateProgressState(messageId, msg.getMsgState());
                }
            }
        }
    }

    /**
     * 方法简介:删除消息
     */
    public synchronized void removeMessagesBefore(long newTime) {

        if (newTime > 0 && messages != null) {

            boolean isUpdate = false;
            // Iterating from the end keeps the indices not yet visited valid while elements are
            // removed.
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getSender_time() < newTime) {
                    messages.remove(i);
                    isUpdate = true;
                }
            }
            if (isUpdate) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * 方法简介:消息唯一标识UUID
     */
    public int indexOfUuid(String uuid) {

        if (!AppUtils.isEmptyString(uuid) && messages != null && !messages.isEmpty()) {
            for (int i = 0, len = messages.size(); i < len; i++) {
                if (uuid.equals(messages.get(i).getUuid())) {
                    return i;
                }
            }
            return -1;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    public MessageBean getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever messages are prepended or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        MessageBean msg = messages.get(position);
        //发送者的消息
        if (msg.getSenderid().equals(SApplication.getInstance().getAccount().getId())) {
            //右侧的消息
            return 0;
        } else {//其它人的消息
            //左侧的消息
            return 1;
        }
    }

    /**
     * Fills the sender frame shared by chat messages and red packets: it hides all four content
     * containers so the caller can show one, then binds the time header, name, avatar, avatar
     * actions and send-state indicators.
     */
    private void bindSenderView(View convertView, MessageBean msg, int viewType) {
        convertView.findViewById(R.id.all_content).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.fl_sender_content).setVisibility(View.GONE);
        convertView.findViewById(R.id.fl_sender_content_image).setVisibility(View.GONE);
        convertView.findViewById(R.id.fl_sender_record).setVisibility(View.GONE);
        convertView.findViewById(R.id.fl_sender_redpacket).setVisibility(View.GONE);
        convertView.findViewById(R.id.all_content).setVisibility(View.VISIBLE);

        // 时间文字
        if (msg.isShowDate()) {
            TextView textView = ViewHolder.getChildView(convertView, R.id.tv_time);
            textView.setText(AppUtils.formatRelativeDay(msg.getSender_time()).trim());
            textView.setVisibility(View.VISIBLE);
        }

        TextView textView = ViewHolder.getChildView(convertView, R.id.txt_sender_name);
        textView.setText(msg.getSender_name());
        textView.setTextColor(textView.getResources().getColor(R.color.color_d6d6d6));

        ImageView imageView = ViewHolder.getChildView(convertView, R.id.iv_sender_avatar);
        // Avatar is loaded resized to 140 by 140; tapping it opens that sender's profile through
        // the presenter.
        ImageLoader.loadResized(context, msg.getSender_icon(), 140, 140, imageView);

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messagePresenter.openUserInfo(msg.getSenderid());
            }
        });

        // Long-press on an avatar is wired only for chat type 2. It reports code 113 with the view
        // and sender id, and only for other people's rows; on the user's own avatar it consumes
        // the press and does nothing.
        if (2 == msg.getChatType()) {
            imageView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (actionListener != null && viewType != 0) {
                        Object obj[] = new Object[]{v, msg.getSenderid()};
                        actionListener.onResult(obj, 113);
                    }
                    return true;
                }
            });
        }

        progressBar = ViewHolder.getChildView(convertView, R.id.progressbar);
        // Tagging both indicators with the message id is what lets updateProgressState find this
        // row again later.
        progressBar.setTag(msg.getMessageId());

        errorImage = ViewHolder.getChildView(convertView, R.id.iv_error);
        errorImage.setTag(msg.getMessageId());
        // Tapping the error icon shows the spinner again and passes the message to the listener
        // with code -100.
        errorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                progressBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_progress));
                progressBar.setVisibility(View.VISIBLE);
                if (actionListener != null) {
                    actionListener.onResult(msg, -100);
                }
            }
        });
        // State 0 shows a spinning progress bar, 1 shows neither indicator, 2 shows the error
        // icon; any other value leaves the layout defaults.
        switch (msg.getMsgState()) {
            case 0: {
                progressBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_progress));
                progressBar.setVisibility(View.VISIBLE);
                errorImage.setVisibility(View.GONE);
                break;
            }
            case 1: {
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
                errorImage.setVisibility(View.GONE);
                break;
            }
            case 2: {
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
                errorImage.setVisibility(View.VISIBLE);
                break;
            }
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int viewType = getItemViewType(position);
        if (viewType == 0) {
            convertView = inflater.inflate(R.layout.xc_chat_item_right, null);
        } else {
            convertView = inflater.inflate(R.layout.xc_chat_item_left, null);
        }
        final MessageBean msg = messages.get(position);

        // Every optional section starts hidden; each branch below turns on only what its message
        // type uses.
        convertView.findViewById(R.id.all_content).setVisibility(View.GONE);
        convertView.findViewById(R.id.chat_activite_game_advice).setVisibility(View.GONE);

        convertView.findViewById(R.id.tv_notify).setVisibility(View.GONE);
        convertView.findViewById(R.id.tv_time).setVisibility(View.GONE);

        convertView.findViewById(R.id.ll_msg_tip).setVisibility(View.GONE);
        convertView.findViewById(R.id.tp_ll_msg_tip).setVisibility(View.GONE);

        // Any exception while binding is printed and the row is still returned in whatever state
        // it reached.
        try {
            switch (msg.getMsgType()) {
                case "chat": {

                    bindSenderView(convertView, msg, viewType);
                    ViewGroup messageType = null;
                    switch (msg.getChatMsgType()) {
                        case "text": {
                            messageType = ViewHolder.getChildView(convertView, R.id.fl_sender_content);

                            View view = View.inflate(context, R.layout.chat_item_text, null);
                            TextView contentView = view.findViewById(R.id.tv_content);

                            // When present, the image span is a JSON array of objects with start
                            // and end offsets; each valid range is coloured orange on top of the
                            // emoji-converted text.
                            String imgSpan = msg.getImageSpan();
                            if (AppUtils.isEmptyString(imgSpan)) {

                                contentView.setText(EmojiUtils.applyEmojiSpans(context, (CharSequence) msg.getContent()));

                            } else {
                                try {
                                    SpannableStringBuilder builder = new SpannableStringBuilder(EmojiUtils.applyEmojiSpans(context, (CharSequence) msg.getContent()));

                                    JSONArray array = new JSONArray(imgSpan);
                                    JSONObject jsonObj;
                                    for (int i = 0, len = array.length(); i < len; i++) {
                                        jsonObj = array.optJSONObject(i);
                                        int start = jsonObj.optInt("start");
                                        int end = jsonObj.optInt("end");
                                        // Ranges ending past the content length are skipped.
                                        // Example: with content "hello" (5 chars), {start:0,end:5}
                                        // is coloured and {start:3,end:8} is ignored.
                                        if (end <= msg.getContent().length()) {
                                            builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_ff8400)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                    }
                                    contentView.setText(builder);
                                } catch (JSONException e) {
                                    contentView.setText(EmojiUtils.applyEmojiSpans(context, (CharSequence) msg.getContent()));
                                    e.printStackTrace();
                                }

                            }

                            messageType.removeAllViews();
                            messageType.addView(view);

                            // 弹出菜单
                            setLongClickMenu(contentView, msg, position, 0);
                        }
                        break;
                        case "img": {
                            messageType = ViewHolder.getChildView(convertView, R.id.fl_sender_content_image);

                            View view = View.inflate(context, R.layout.chat_item_image, null);
                            ImageView contentView = view.findViewById(R.id.iv_chat);

                            // Only the newest message's image loads with imageLoadCallback.
                            if (position == messages.size() - 1) {
                                String key = "";
                                imageLoadCallback.setKey(key);
                                ImageLoader.loadImage(context, contentView, msg.getFilePath(), imageLoadCallback);
                            } else {
                                ImageLoader.loadImage(context, contentView, msg.getFilePath(), null);
                            }
                            // 弹出菜单
                            setLongClickMenu(contentView, msg, position, 1);

                            contentView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The viewer receives the whole message list together with the
                                    // static pager listener.
                                    messagePresenter.openImageViewer(view, msg, messages, imageListener);
                                }
                            });

                            messageType.removeAllViews();
                            messageType.addView(view);
                        }
                        break;
                        case "video": {
                            messageType = ViewHolder.getChildView(convertView, R.id.fl_sender_content_image);

                            View view = View.inflate(context, R.layout.view_chat_video, null);
                            ImageView contentView = view.findViewById(R.id.iv_video);

                            if (position == messages.size() - 1) {
                                String key = "";
                                imageLoadCallback.setKey(key);
                                ImageLoader.loadImage(context, contentView, msg.getFilePath(), imageLoadCallback);
                            } else {
                                ImageLoader.loadImage(context, contentView, msg.getFilePath(), null);
                            }
                            // 弹出菜单
                            setLongClickMenu(view, msg, position, 1);

                            view.findViewById(R.id.iv_play).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    messagePresenter.saveMessage(msg);
                                }
                            });

                            messageType.removeAllViews();
                            messageType.addView(view);
                        }
                        break;
                        case "voice": {
                            messageType = ViewHolder.getChildView(convertView, R.id.fl_sender_record);

                            TextView lengthView = ViewHolder.getChildView(convertView, R.id.tv_length);
                            lengthView.setVisibility(View.VISIBLE);
                            // Shows getFileSize truncated to an int, followed by a double-quote
                            // character.
                            lengthView.setText((int) msg.getFileSize() + "\"");

                            ViewGroup recordView;
                            if (viewType == 0) {
                                recordView = (ViewGroup) View.inflate(context, R.layout.chat_item_record_right, null);
                            } else {
                                recordView = (ViewGroup) View.inflate(context, R.layout.chat_item_record_left, null);
                            }

                            // 弹出菜单
                            setLongClickMenu(recordView, msg, position, 1);

                            final View recorderAnim = recordView.findViewById(R.id.id_recorder_anim);
                            final ImageView playButton = recordView.findViewById(R.id.iv_play);
                            messageType.removeAllViews();
                            messageType.addView(recordView);

                            // 更新View的长度
                            ViewGroup.LayoutParams layoutParams = recordView.getLayoutParams();
                            double seconds = msg.getSeconds();
                            if (seconds <= 1) {
                                seconds = 1;
                            }
                            // Clips of 1 s or less are clamped to 1 s. Example with screenWidth
                            // 1080: 10 s gives (162 + 12.6 × 10) × 0.75 = 216 px, and 60 s gives
                            // (162 + 756) × 0.75 = 688 px.
                            layoutParams.width = (int) ((minBubbleWidth + (maxBubbleWidth / 60f) * seconds) * 0.75f);
                            recordView.setLayoutParams(layoutParams);

                            // The presenter is asked to fetch the media on every bind of a voice
                            // row.
                            messagePresenter.downloadMedia(msg);

                            // Rebinding the row of the clip that is playing restores its
                            // animation; every other voice row is set to the idle look.
                            if (playingPosition == position) {
                                startPlayingAnim(playButton, recorderAnim);
                            } else {
                                stopPlayingAnim(playButton, recorderAnim);
                            }

                            recordView.setTag(msg.getMessageId());
                            recordView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 发送者点击的总是播放，接受者点击回执状态为已读的消息也是播放
                                    if (!((viewType == 0) || (msg.getMsgState() == 1))) {
                                        return;
                                    }

                                    // 单击的是正在播放的,则暂停
                                    if (playingPosition == position) {
                                        playingPosition = -1;
                                        lastPlayedPosition = position;

                                        stopPlayingAnim(playButton, recorderAnim);

                                        AudioPlayer.pause();
                                    } else if (lastPlayedPosition == position) {// 单机播放过，且未播放完，想续播
                                        playingPosition = position;

                                        startPlayingAnim(playButton, recorderAnim);
                                        AudioPlayer.resume();
                                    } else {
                                        // Paths under external storage must exist or a toast is
                                        // shown. Any other path is mapped to the record directory
                                        // plus its name after the last slash, so "a/b/c.amr"
                                        // becomes RECORD_DIR + "c.amr", and a missing file returns
                                        // silently.
                                        String playPath = msg.getFilePath();
                                        if (playPath.startsWith(Environment.getExternalStorageDirectory().toString())) {
                                            File file = new File(playPath);
                                            if (!file.exists()) {
                                                SApplication.showToast(Integer.valueOf(R.string.toast_record_no_exists));
                                                return;
                                            }
                                        } else {
                                            playPath = AppConstants.RECORD_DIR + msg.getFilePath().substring(msg.getFilePath().lastIndexOf("/") + 1);
                                            File file = new File(playPath);
                                            if (!file.exists()) {
                                                return;
                                            }
                                        }
                                        // Stops the animation of whichever row was playing before
                                        // switching to this one.
                                        if (playingImage != null && playingAnimContainer != null) {
                                            stopPlayingAnim(playingImage, playingAnimContainer);
                                        }
                                        // Clears the resumable slot and pauses the old clip before
                                        // marking this row as playing.
                                        lastPlayedPosition = -1;
                                        AudioPlayer.pause();
                                        playingPosition = position;
                                        startPlayingAnim(playButton, recorderAnim);
                                        AudioPlayer.play(playPath, new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                playingPosition = -1;
                                                lastPlayedPosition = -1;
                                                stopPlayingAnim(playButton, recorderAnim);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        break;
                    }
                    messageType.setVisibility(View.VISIBLE);
                }
                break;
                case "notify": {
                    // The plain notice line is visible by default; branches that draw something
                    // else hide it again.
                    TextView textView = ViewHolder.getChildView(convertView, R.id.tv_notify);
                    textView.setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.all_content).setVisibility(View.GONE);
                    convertView.findViewById(R.id.chat_activite_game_advice).setVisibility(View.GONE);

                    switch (msg.getNotifyMsgType()) {
                        // Notice-board messages show only the tip strip, controlled by tipState.
                        case "noticeBoard":
                            textView.setVisibility(View.GONE);
                            bindNotifyTip(convertView);
                            break;
                        case "redpacketPublish":
                            // Red packets reuse the chat sender frame, then fill the red-packet
                            // container.
                            convertView.findViewById(R.id.all_content).setVisibility(View.VISIBLE);
                            textView.setVisibility(View.GONE);
                            bindSenderView(convertView, msg, viewType);
                            bindRedPacket(convertView, msg, position);
                            break;
                        case "publishGame":
                            bindGameAdvice(convertView, msg, position);
                            break;
                        case "setSilent":
                        case "cancelSilent":
                        case "registeEvent":
                        case "applyJoinChannel":
                        case "joinChannel":
                        case "exitChannel":
                        case "addAdmin":
                        case "removeAdmin":
                        case "dynamicComment":
                        case "dynamicPraise":
                        case "kickDynamic":
                        case "kickEvent":
                        case "eventComment":
                        case "eventPraise":
                        case "publishDynamic":
                        case "publishEvent":
                        case "sayHello":
                        case "redpacketGrabUp":
                        case "delHistory":
                        case "delMessage":
                        case "channelModified":
                        case "destroyChannel":
                        case "destroyCityChannel":
                        case "channelEndUp":
                        case "cityChannelModified":
                        case "redpacketRefund":
                        case "drawMoney":
                        case "verifyPased":
                        case "verifyUnpased":
                        case "verifyStop":
                        case "kickParticipant":
                        case "unVerifyEvent":
                            // These types show their content as a single line; types not listed
                            // leave whatever text the layout holds.
                            textView.setText(msg.getContent());
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Among these types, only publishDynamic reacts to a tap: it
                                    // reads dynamicId and channelId from the extension JSON and
                                    // opens that post; JSON errors are printed.
                                    switch (msg.getNotifyMsgType()) {
                                        case "publishDynamic":
                                            try {
                                                JSONObject json = new JSONObject(msg.getNotifyExtension());
                                                openDynamicDetail(json.getString("dynamicId"), json.getString("channelId"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                    }
                                }
                            });
                            break;
                    }
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * 绑定红包信息
     */
    private void bindRedPacket(View convertView, final MessageBean msg, final int position) {
        try {
            ViewGroup messageType = ViewHolder.getChildView(convertView, R.id.fl_sender_redpacket);
            messageType.setVisibility(View.VISIBLE);
            ViewGroup parent = (ViewGroup) View.inflate(context, R.layout.chat_item_red_packget, null);
            RelativeLayout ll_red_packet = parent.findViewById(R.id.ll_red_packet);
            TextView red_desc_tv = parent.findViewById(R.id.red_desc_tv);

            if (getItemViewType(position) == 0) {
                ll_red_packet.setBackgroundResource(R.drawable.chat_my_send_red);
            } else {
                ll_red_packet.setBackgroundResource(R.drawable.chat_other_send_red);
            }

            RedPackageExtension redpackageExtension = new Gson().fromJson(msg.getNotifyExtension(), RedPackageExtension.class);
            red_desc_tv.setText(redpackageExtension.getRedDescription());
            messageType.removeAllViews();
            messageType.addView(parent);

            // 弹出菜单
            setLongClickMenu(messageType, msg, position, 1);

            messageType.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps repeated within 1000 ms are ignored.
                    if (AppUtils.isRapidRepeat(1000)) {
                        return;
                    }

                    int[] location = new int[2];
                    v.getLocationOnScreen(location);

                    actionListener.onResult(msg, -15);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定游戏助手
     */
    private void bindGameAdvice(View convertView, final MessageBean msg, final int position) {
        try {

            AutoHeightImageView imageView = convertView.findViewById(R.id.chat_activite_game_advice);
            imageView.setVisibility(View.VISIBLE);

            if (msg.isShowDate()) {
                TextView timeView = convertView.findViewById(R.id.tv_time);
                timeView.setText(AppUtils.formatRelativeDay(msg.getSender_time()).trim());
                timeView.setVisibility(View.VISIBLE);
            }

            final JSONObject extension = new JSONObject(msg.getNotifyExtension());
            String gameImg = extension.optString("gameNotifyImg");
            ImageLoader.loadFullSize(context, gameImg, imageView);

            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionListener.onResult(extension, 0x26);
                }
            });

            setLongClickMenu(imageView, msg, position, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 方法简介:绑定公告提示
     */
    private void bindNotifyTip(View convertView) {

        LinearLayout tipLayout = ViewHolder.getChildView(convertView, R.id.tp_ll_msg_tip);

        View timeView = ViewHolder.getChildView(convertView, R.id.tv_time);

        if (tipState == 1) {
            timeView.setVisibility(View.GONE);
            tipLayout.setVisibility(View.VISIBLE);
        } else {
            timeView.setVisibility(View.GONE);
            tipLayout.setVisibility(View.GONE);
        }

    }

    /**
     * 设置消息长按事件
     */
    private void setLongClickMenu(View view, final MessageBean msg, final int msgIndex, final int menuType) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view1) {
                messageMenu.showChatMenu(view1, menuType, new ChatPopup.ChatMenuCallback() {
                    @Override
                    public void onCopy() {// 复制
                        // Uses the application's clipboard service.
                        ClipboardManager clipboard = (ClipboardManager) SApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(((TextView) view1).getText());

                    }

                    @Override
                    public void onDelete() {// 删除消息
                        // Hides the message in the local database by id first, then removes it
                        // from the list at the captured position and redraws.
                        ChannelDatabase.getInstance().hideMessage(msg.getMessageId());

                        messages.remove(msgIndex);
                        notifyDataSetChanged();
                    }

                });
                // Returning true consumes the long-press.
                return true;
            }
        });
    }


    /**
     * Scans only the rows currently attached to the ListView, matching by the message id tagged on
     * the progress bar. Rows scrolled off screen pick up the new state from the bean the next time
     * they are bound.
     */
    private void updateProgressState(String msgId, final int state) {
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View rootView = listView.getChildAt(i);
            final View progressView = rootView.findViewById(R.id.progressbar);
            final View errorImage = rootView.findViewById(R.id.iv_error);

            if (progressView != null && progressView.getTag() != null && msgId.equals(progressView.getTag().toString())) {
                // Changes go through listView.post so they run on the UI thread, which lets
                // updateMessageState be called from another thread.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        progressView.clearAnimation();
                        progressView.setVisibility(View.GONE);
                        if (errorImage != null) {
                            // Same mapping as bindSenderView: 2 shows the error icon, 1 hides
                            // both, anything else shows the spinner.
                            if (state == 2) {
                                errorImage.setVisibility(View.VISIBLE);
                                progressView.setVisibility(View.GONE);
                            } else if (state == 1) {
                                errorImage.setVisibility(View.GONE);
                                progressView.setVisibility(View.GONE);
                            } else {
                                errorImage.setVisibility(View.GONE);
                                progressView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Records these views as the current playing pair, swaps the static icon for the play image
     * and starts its frames. The image's drawable must be an AnimationDrawable for the cast to
     * succeed.
     */
    private void startPlayingAnim(ImageView playButton, View recorderAnim) {
        playingImage = playButton;
        playingAnimContainer = recorderAnim;
        playingImage.setVisibility(View.VISIBLE);
        playingAnimContainer.setVisibility(View.INVISIBLE);
        AnimationDrawable ng = (AnimationDrawable) playingImage.getDrawable();
        if (!ng.isRunning()) {
            ng.start();
        }
    }

    /**
     * Restores the idle look on the given row and clears the current playing pair, whichever row
     * it pointed at.
     */
    private void stopPlayingAnim(ImageView playButton, View recorderAnim) {
        playButton.setVisibility(View.INVISIBLE);
        recorderAnim.setVisibility(View.VISIBLE);
        playingImage = null;
        playingAnimContainer = null;
    }

    /**
     * 方法简介:点击动态消息进入对应动态详情
     */
    private void openDynamicDetail(String dynamicId, String channelId) {
        PindaoApi.getDynamicDetail(dynamicId, channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                DynamicCircleBean dynamicBean = (DynamicCircleBean) object;
                if (dynamicBean.getState() == 2) {
                    SApplication.showToast("该动态已删除");
                } else {
                    Intent intent = new Intent(context, DynamicDetailInfoActivity_new.class);
                    intent.putExtra("dynamicBean", dynamicBean);
                    context.startActivity(intent);
                }
            }

            @Override
            public void onFailure(Object errorMsg) {

            }
        });
    }

}
