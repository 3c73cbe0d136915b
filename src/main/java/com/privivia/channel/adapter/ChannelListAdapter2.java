/*
 * Binds each of a person's channels to a row of item_person_channel. bindItem writes the channel
 * name and loads the channel image at 150 by 150 into the image view.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.ViewHolder;

import java.util.List;

/**
 * Horizontal strip of the channels a person belongs to: channel image and name. The list is the
 * caller's own, so adding to it and calling notifyDataSetChanged shows the new rows.
 */
public class ChannelListAdapter2 extends BaseListAdapter<ChannelBean> {

	public ChannelListAdapter2(Context context, List<ChannelBean> channels) {
		super(context, channels, R.layout.item_person_channel);
	}

	/**
	 * The base list adapter calls this for each row; no position-dependent binding is added here.
	 */
	@Override
	public void bindItem(ViewHolder holder, ChannelBean item) {
		holder.setText2(R.id.tv_channel_name, item.getChannelName());
		ImageView logo = holder.getView(R.id.iv_channel_img);
		ImageLoader.loadImage(context, item.getChannelImg(), 150, 150, logo);
	}
}
