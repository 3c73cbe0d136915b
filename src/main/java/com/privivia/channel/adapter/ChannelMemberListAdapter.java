/*
 * Fills one row of a plain member list from a MemberInfoBean, showing the avatar, the nickname
 * with the current keyword highlighted, a sex icon, age, signature and last active time. The
 * follow-status view is hidden on every row, and the keyword from setKeyword is read each time a
 * row is bound.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ViewHolder;

import java.util.List;

/**
 * 频道成员列表
 */
public class ChannelMemberListAdapter  extends BaseListAdapter<MemberInfoBean>{
	/**
	 * Read only when a row is bound, so changing it affects rows bound afterwards and not rows
	 * already on screen.
	 */
	private String keyword;
	private Handler handler;
	public ChannelMemberListAdapter(Context context, List<MemberInfoBean> list, int layoutId) {
		super(context, list, layoutId);
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	@Override
	public void bindItem(ViewHolder viewHolder, MemberInfoBean memberInfoBean) {
		
		// Hidden on every bind, whatever the member's state.
		viewHolder.setVisibility2(R.id.attentionStatus_tv, View.GONE);// 是否关注
		
		// 头像
		ImageView logoView = (ImageView)viewHolder.getView(R.id.iv_channel_photo);
		// The request URL is the user icon plus the suffix from ImageLoader.sizeSuffix(140),
		// loaded with the application context rather than the adapter's context.
		ImageLoader.showImage(SApplication.getInstance(),
				memberInfoBean.getUserIcon()+ImageLoader.sizeSuffix(140), logoView);
		((TextView) viewHolder.getView(R.id.tv_channel_name)).setText(
				AppUtils.highlightKeyword(memberInfoBean.getUserNickName(),keyword));// 昵称
		
		// This view id is reused for the sex icon. For values outside 1–3 the icon is
		// hidden.
		ImageView sexIcon = (ImageView)viewHolder.getView(R.id.iv_channel_member_count);
		// Reset to visible before the switch, because a reused row may still be hidden from an
		// earlier member whose sex was 3 or unknown.
		sexIcon.setVisibility(View.VISIBLE);
		switch (memberInfoBean.getSex()) {
		case 1:// 男
			viewHolder.setImageRes(R.id.iv_channel_member_count, R.drawable.man);
			break;
		case 2:// 女
			viewHolder.setImageRes(R.id.iv_channel_member_count, R.drawable.woman);
			break;
		case 3:
			sexIcon.setVisibility(View.GONE);
			break;
		default:
			sexIcon.setVisibility(View.GONE);
			break;
		}
		//年龄
		viewHolder.setText2(R.id.tv_channel_member_count, memberInfoBean.getmAge());
		// 个性签名
		viewHolder.setText2(R.id.tv_last_msg,memberInfoBean.getSignature());
		
		// Made visible again on every bind, so the time is shown even if the view was hidden
		// before.
		viewHolder.setVisibility2(R.id.tv_time, View.VISIBLE);
		viewHolder.setText2(R.id.tv_time, memberInfoBean.getLastActiveTime());
		
	}

}
