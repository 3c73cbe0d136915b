/*
 * Single-choice channel picker over BaseListAdapter: each row shows name, distance, image and a
 * checked or unchecked icon. One selected row index is tracked, where -1 means none, and
 * toggleSelection changes it and refreshes the rows. getSelectedChannel maps that index back to a
 * bean through the base list.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ViewHolder;
import com.privivia.channel.view.RoundAngleImageView;

import java.util.List;

public class ChannelSelectAdapter extends BaseListAdapter {

	/**
	 * Selection is stored by index, so if items are replaced or reordered it stays on whatever
	 * channel then sits at that index.
	 */
	private int selectedIndex = -1;
	private List<ChannelBean> mChannels;

	@Override
	public void bindItem(ViewHolder holder, Object item) {
		// The two-argument convert is empty, so rows are drawn only through the position-aware
		// overload called from bindItemExtra.
		convert(holder, (ChannelBean) item);
	}

	@Override
	public void bindItemExtra(ViewHolder holder, Object item, int position) {
		convert(holder, (ChannelBean) item, position);
	}
	
	@Override
	public Object getItem(int position) {
		return getChannel(position);
	}

	public ChannelSelectAdapter(Context context, List channels, int res) {
		super(context, channels, res);
		this.mChannels = channels;
	}

	public void toggleSelection(int position) {
		// Toggling the selected row clears it; any other row becomes the only selection. Example:
		// with 2 selected, toggleSelection(2) gives -1 and toggleSelection(5) gives 5.
		if (selectedIndex == position) {
			selectedIndex = -1;
		} else {
			selectedIndex = position;
		}
		notifyDataSetChanged();
	}

	public ChannelBean getSelectedChannel() {
		// Returns null when nothing is selected; otherwise the index must still be within the
		// list.
		return selectedIndex == -1 ? null : (ChannelBean) getItems().get(
				selectedIndex);
	}

	public ChannelBean getChannel(int position) {
		return (ChannelBean) getItems().get(position);
	}

	public void convert(ViewHolder holder, ChannelBean item) {

	}

	public void convert(ViewHolder holder, ChannelBean item, int position) {
		RoundAngleImageView logoView = holder.getView(R.id.iv_head);
		ImageView itemCheckedImageView = holder.getView(R.id.iv_select);

		holder.setText2(R.id.tv_channel_name, item.getChannelName());
		double distance = AppUtils.calculateDistance(
				SApplication.getInstance().getChannelLatitude(),
				SApplication.getInstance().getChannelLongitude(),
				item.getLocaltionLat(), item.getLocationLon());
		holder.setText2(R.id.tv_distance, AppUtils.formatDistanceText(distance));

		// A channel with an empty image address gets the default head icon instead of a network
		// load.
		if (!AppUtils.isEmptyString(item.getChannelImg())) {
			ImageLoader.loadImage(context, item.getChannelImg(), 300, 300, logoView);
		} else {
			ImageLoader.loadDefaultImage(context, R.drawable.icon_default_head, logoView);
		}

		// The icon is set in both cases so a recycled row never keeps the check mark of another
		// row.
		if (selectedIndex == position) {
			itemCheckedImageView.setImageResource(R.drawable.ic_single_search_ok);
		} else {
			itemCheckedImageView.setImageResource(R.drawable.btn_single_search_no);
		}

	}
}
