/*
 * Lets the user pick one admin of a channel. The base list adapter binds each row through two
 * calls: bindItem sets the name, account and avatar, and bindItemExtra sets the tick by comparing
 * the row's position with selectedPosition. setData swaps in a new list and clears the pick, and
 * setSelectedPosition moves the tick and redraws every row.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.bean.ChannelManageInfoBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of a channel's admins (avatar, channel nick, account); the picked row shows a
 * tick.
 */
public class ChannelAdminAdapter extends BaseListAdapter<ChannelManageInfoBean> {

	/**
	 * -1 means nothing is picked, because no row position can equal it, so every row shows the
	 * unselected radio.
	 */
	private int selectedPosition = -1;

	public ChannelAdminAdapter(Context context) {
		super(context, new ArrayList<ChannelManageInfoBean>(), R.layout.item_channel_admin);
	}

	public void setData(List<ChannelManageInfoBean> admins) {
		selectedPosition = -1;
		replaceItems(admins);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	public ChannelManageInfoBean getAdmin(int position) {
		return getItem(position);
	}

	@Override
	public void bindItem(ViewHolder holder, ChannelManageInfoBean item) {
		holder.setText2(R.id.tv_name, item.getChannelNickName());
		holder.setText2(R.id.tv_account, item.getUserAccount());
		ImageView avatar = holder.getView(R.id.iv_head);
		ImageLoader.loadImage(context, item.getUserIcon(), 100, 100, avatar);
	}

	@Override
	public void bindItemExtra(ViewHolder holder, ChannelManageInfoBean item, int position) {
		holder.setImageRes(R.id.iv_select, position == selectedPosition ? R.drawable.icon_selected : R.drawable.btn_radio_unselect);
	}
}
