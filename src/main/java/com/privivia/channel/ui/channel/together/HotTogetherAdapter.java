/*
 * Binds each hot topic to a channel list row, hiding the unread-count, last-time and distance
 * views and filling in the name, member count, description and a 200 by 200 logo. A tap reports
 * the row's topic to the context given to the constructor. The context must be the hosting screen,
 * because it is cast to ResultHandler on every tap and a ClassCastException is thrown otherwise.
 */
package com.privivia.channel.ui.channel.together;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.adapter.BaseListAdapter;
import com.privivia.channel.bean.ChannelHotTopic;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.ViewHolder;

import java.util.ArrayList;

/**
 * The hot topics of ChannelHotTogetherActivity; a tapped topic is reported to the screen, which
 * must be a ResultHandler, with 30.
 */
public class HotTogetherAdapter extends BaseListAdapter<ChannelHotTopic.DataBean> {

    public HotTogetherAdapter(Context context, ArrayList<ChannelHotTopic.DataBean> topics) {
        super(context, topics, R.layout.channel_togerther_item);
    }

    @Override
    public void bindItem(ViewHolder holder, final ChannelHotTopic.DataBean item) {
        // The three views are hidden on every bind, so a row never depends on the state left by an
        // earlier item.
        holder.getView(R.id.tv_channel_unreadMsg).setVisibility(View.GONE);
        holder.getView(R.id.tv_channel_lasttime).setVisibility(View.GONE);
        holder.getView(R.id.tv_distance).setVisibility(View.GONE);
        TextView name = holder.getView(R.id.tv_channel_name);
        name.setText(item.channelName);
        holder.setText2(R.id.tv_channel_member_count, "" + item.personNum);
        holder.setText2(R.id.tv_lastMsg_from, item.channelDesc);
        ImageView logoView = holder.getView(R.id.iv_head);
        ImageLoader.loadImage(context, item.channelImg, 200, 200, logoView);
        // A new listener is made on each bind and captures this row's item, so a reused row view
        // reports the topic it currently shows.
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ResultHandler) context).onResult(item, 30);
            }
        });
    }
}
