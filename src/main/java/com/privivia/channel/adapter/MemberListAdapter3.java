/*
 * Binds member rows with a nickname, a signature, an age, a sex badge, an avatar and a formatted
 * last-active time. It keeps its own reference to the same list the base class holds. Because of
 * that, replaceMembers changes the items that getCount and getItem read.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ViewHolder;

import java.util.List;

public class MemberListAdapter3 extends BaseListAdapter<MemberInfoBean> {
	/**
	 * This is the same list object as the base class's items, so edits made through either
	 * reference are visible through both.
	 */
	private List<MemberInfoBean> members;

	public MemberListAdapter3(Context context, List<MemberInfoBean> items, int layoutId) {
		super(context, items, layoutId);
		this.context = context;
		this.members = items;
	}

	public void replaceMembers(List<MemberInfoBean> items) {
		// As in replaceItems, copying is skipped when the held list is passed back, because
		// clearing it would also empty the source.
		if (items != this.members) {
			this.members.clear();
			this.members.addAll(items);
		}
		notifyDataSetChanged();
	}

	@Override
	public void bindItem(ViewHolder holder, MemberInfoBean item) {
		holder.setVisibility2(R.id.attentionStatus_tv,View.GONE);
        holder.setText2(R.id.tv_channel_name, item.getUserNickName());
        holder.setText2(R.id.tv_last_msg, item.getSignature());
        // The placeholder is set first, so a recycled row for a member with no icon does not keep
        // the previous member's photo.
        holder.setImageRes(R.id.iv_channel_photo, R.drawable.ic_launcher_icon);
        holder.setBackgroundRes(R.id.iv_channel_member_count, R.drawable.man);
        holder.setText2(R.id.tv_channel_member_count, item.getmAge());

        // Only sex 2 gets the woman badge, while 1 and any other value get the man badge.
        if(1 == item.getSex()){
            holder.setBackgroundRes(R.id.iv_channel_member_count, R.drawable.man);
        }else if(2 == item.getSex()){
            holder.setBackgroundRes(R.id.iv_channel_member_count, R.drawable.woman);
        }else{
            holder.setBackgroundRes(R.id.iv_channel_member_count, R.drawable.man);
        }

        ImageView imageView = holder.getView(R.id.iv_channel_photo);

        if(!AppUtils.isEmptyString(item.getUserIcon())){
            ImageLoader.loadImage(context, item.getUserIcon(), 200, 200, imageView);
        }

        TextView tv_time =holder.getView(R.id.tv_time);
        // The label is made visible on every bind before the formatted active time is set.
        tv_time.setVisibility(View.VISIBLE);
        tv_time.setText(AppUtils.formatRelativeTime(item.getActiveTime()));
	}
}
