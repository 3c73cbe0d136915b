/*
 * Shows the message list. The first entry is always drawn as a system-message summary with its
 * unread count, and every later entry as a private chat row. Chat rows read their unread count
 * from ChannelDatabase on each bind, store it back in the bean and show a badge. The preview line
 * depends on the message type.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<MessageBean> messages = new ArrayList<>();

    /**
     * Copies the given list's items, so later changes to that list are not seen until setMessages
     * is called.
     */
    public MessageListAdapter(Context context, ArrayList<MessageBean> hiComments) {
        super();
        this.context = context;
        this.messages.clear();
        this.messages.addAll(hiComments);

    }

    public void setMessages(List<MessageBean> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Replaces the system-message entry at index 0. The list must not be empty, or remove(0)
     * throws IndexOutOfBoundsException.
     */
    public void replaceFirstMessage(MessageBean messageBean) {
        this.messages.remove(0);
        this.messages.add(0, messageBean);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.message_hi_comment_item, null);
        }
        View splitLine = ViewHolder.getChildView(convertView, R.id.v_line);
        // The divider is hidden under the last row only.
        splitLine.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

        TextView replyDate = ViewHolder.getChildView(convertView, R.id.tv_reply_date);
        ImageView avatar = ViewHolder.getChildView(convertView, R.id.iv_message_notice_hi_photo);
        RelativeLayout systemMessage = ViewHolder.getChildView(convertView, R.id.system_message);
        RelativeLayout senderMessage = ViewHolder.getChildView(convertView, R.id.private_chat_message);

        TextView systemMessageNum = ViewHolder.getChildView(convertView, R.id.system_message_num);
        TextView userName = ViewHolder.getChildView(convertView, R.id.tv_user_name);
        TextView replyTime = ViewHolder.getChildView(convertView, R.id.tv_reply_time);
        TextView replyContent = ViewHolder.getChildView(convertView, R.id.tv_reply_content);
        TextView unread = ViewHolder.getChildView(convertView, R.id.tv_channel_unreadMsg);

        final MessageBean msg = getMessage(position);

        // Position 0 is drawn as the system summary whatever the bean holds, so callers must keep
        // that entry first.
        if (position == 0) {
            systemMessage.setVisibility(View.VISIBLE);
            senderMessage.setVisibility(View.GONE);
            systemMessageNum.setText(Html.fromHtml(context.getString(R.string.type_system_message, "" + msg.getUnReadCount())));
        } else {
            systemMessage.setVisibility(View.GONE);
            senderMessage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(context, msg.getChatIcon(), 150, 150, avatar);
            userName.setText(msg.getChatName());
            replyTime.setText(AppUtils.formatChatTime(msg.getSender_time()));


            String chatId = msg.getChatId();
            // Reads the unread count from the database on every bind and overwrites the bean's
            // value. The badge therefore follows the database, not the loaded data.
            int count = ChannelDatabase.getInstance().countUnreadInChat(chatId);
            msg.setUnReadCount(count);

            // Badge rules: a count of 1 to 99 shows the number, a count above 99 shows a dedicated
            // background with no text, and 0 or less hides the badge. Example: 150 unread shows
            // the max background.
            if (msg.getUnReadCount() > 0 && count <= 99) {
                unread.setVisibility(View.VISIBLE);
                unread.setBackgroundResource(R.drawable.number_count);
                unread.setText("" + msg.getUnReadCount());
            } else if (msg.getUnReadCount() > 99) {
                unread.setVisibility(View.VISIBLE);
                unread.setText(null);
                unread.setBackgroundResource(R.drawable.number_count_max99);
            } else {

                unread.setVisibility(View.GONE);
                unread.setText(null);
            }
            // Voice, image and video show a fixed label. Text and any other type show the content
            // with emoji spans. Switching on a null type throws NullPointerException.
            switch (msg.getChatMsgType()) {
                case "text":
                    replyContent.setText(EmojiUtils.applyEmojiSpansFromText(context, msg.getContent()));
                    break;
                case "voice":
                    replyContent.setText(context.getString(R.string.tv_record));
                    break;
                case "img":
                    replyContent.setText(context.getString(R.string.tv_picture));
                    break;
                case "video":
                    replyContent.setText(context.getString(R.string.tv_video));
                    break;
                default:
                    replyContent.setText(EmojiUtils.applyEmojiSpansFromText(context, msg.getContent()));
                    break;
            }
        }
        return convertView;
    }
}
