/*
 * Binds channel rows with a highlighted name, member count, description, image and a distance from
 * the application's stored channel location to the item's location. The unread and time views are
 * always hidden. Rows become tappable only if a listener was set before they were bound.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ViewHolder;

import java.util.List;

public class ChannelListAdapter extends BaseListAdapter<ChannelBean> {

	private String highlight;
	private ResultHandler listener;

	public ChannelListAdapter(Context context, List<ChannelBean> items, int layoutRes) {
		super(context, items, layoutRes);
	}

	public void setHighlight(String keyword) {
		this.highlight = keyword;
	}

	/**
	 * A tapped row is reported to the listener with -5 and its channel.
	 */
	public void setListener(ResultHandler listener) {
		this.listener = listener;
	}

	@Override
	public void bindItemExtra(ViewHolder holder, final ChannelBean item, int position) {
		// Rows bound while no listener is set get no click handler, and their recycled views keep
		// any handler set earlier.
		if (listener != null) {
			holder.getConvertView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onResult(item, -5);
				}
			});
		}
	}

	@Override
	public void bindItem(ViewHolder holder, ChannelBean item) {
		ImageView logoView = holder.getView(R.id.iv_head);
		TextView unreadTV = holder.getView(R.id.tv_channel_unreadMsg);
		// INVISIBLE hides the unread count but keeps its space in the layout, while the time view
		// below is removed with GONE.
		unreadTV.setVisibility(View.INVISIBLE);

		TextView timeTV = holder.getView(R.id.tv_channel_lasttime);
		timeTV.setVisibility(View.GONE);// 去掉时间
		// 距离
		TextView distanceTV = holder.getView(R.id.tv_distance);
		// Distance from the location stored in the application to this channel's latitude and
		// longitude, then formatted for display.
		double distance = AppUtils.calculateDistance(
				SApplication.getInstance().getChannelLatitude(),
				SApplication.getInstance().getChannelLongitude(),
				item.getLocaltionLat(), item.getLocationLon());
		distanceTV.setText(AppUtils.formatDistanceText(distance));
		TextView name = holder.getView(R.id.tv_channel_name);
		// Marks the current search keyword inside the channel name.
		name.setText(AppUtils.highlightKeyword(item.getName(), highlight));
		holder.setText2(R.id.tv_channel_member_count, "" + item.getPersonnum());
		// 描述
		holder.setText2(R.id.tv_lastMsg_from, item.getDesc());
		// Loads the channel image at 200x200 using the context inherited from BaseListAdapter.
		ImageLoader.loadImage(context, item.getImageUrl(), 200, 200, logoView);

	}
}
