/*
 * Fills the channel-conversation list with one MessageBean per channel, using the row layout the
 * caller chooses. bindItem sets every field on each call, and blanks the time and last-message
 * views when there is nothing to show, so a recycled row keeps nothing from its earlier item.
 * setData, remove and refresh change or redraw the shared item list.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.utils.ViewHolder;

import java.util.List;

/**
 * The user's channel conversations, one row per channel (its last message as a MessageBean):
 * channel image and name, member count, distance, last message with its sender and time, and the
 * unread badge.
 */
public class ChannelMessageListAdapter extends BaseListAdapter<MessageBean> {

	public ChannelMessageListAdapter(Context context, List<MessageBean> messages, int layoutId) {
		super(context, messages, layoutId);
	}

	public void setData(List<MessageBean> messages) {
		replaceItems(messages);
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void remove(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public void bindItem(ViewHolder holder, MessageBean item) {
		ImageView logoView = holder.getView(R.id.iv_head);
		ImageLoader.loadImage(context, item.getChannelIcon(), 150, 150, logoView);
		holder.setText2(R.id.tv_channel_name, item.getChannelName());
		holder.setText2(R.id.tv_channel_member_count, "" + item.getChannelCount());
		holder.setText2(R.id.tv_distance, item.getDistance());
		// A send time of zero or below is treated as unknown, and the time view is blanked instead
		// of formatted.
		holder.setText2(R.id.tv_channel_lasttime, item.getSender_time() > 0 ? AppUtils.formatChatTime(item.getSender_time()) : null);
		if (AppUtils.isEmptyString(item.getContent())) {
			holder.setText2(R.id.tv_lastMsg_from, null);
		} else {
			// The sender name and a fullwidth colon go in front only when a name exists: sender A
			// with text "hi" gives "A：hi", and no sender gives just "hi". Emoji codes in the whole
			// string are then turned into spans.
			holder.setText2(R.id.tv_lastMsg_from, EmojiUtils.applyEmojiSpansFromText(context,
					(AppUtils.isEmptyString(item.getSender_name()) ? "" : item.getSender_name() + "\uff1a") + item.getContent()));
		}
		TextView unread = holder.getView(R.id.tv_channel_unreadMsg);
		if (item.getUnReadCount() > 0) {
			unread.setVisibility(View.VISIBLE);
			// Counts above 99 are capped: 150 shows as "99+" and 7 shows as "7".
			unread.setText(item.getUnReadCount() > 99 ? "99+" : "" + item.getUnReadCount());
		} else {
			unread.setVisibility(View.GONE);
		}
	}
}
