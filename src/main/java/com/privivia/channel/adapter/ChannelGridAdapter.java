/*
 * RecyclerView adapter that shows a grid of channels, each with an image loaded at 200x200 and a
 * name. setChannels copies a new list into the adapter's own list and refreshes it. A tap on an
 * item's layout reports the channel and its bound position through ItemClickCallback.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 商户
 */
public class ChannelGridAdapter extends RecyclerView.Adapter {

	private List<ChannelBean> channels = new ArrayList();

	private ResultHandler actionListener;

	private final Context context;

	private LayoutInflater inflater;

	private ItemClickCallback itemListener;

	public ChannelGridAdapter(Context context, ResultHandler actionListener) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.actionListener = actionListener;
	}

	/**
	 * Set the channels.
	 */
	public void setChannels(List<ChannelBean> channels) {
		this.channels.clear();
		// The items are copied into this adapter's own list, so later changes to the caller's list
		// do not show until setChannels is called again; a null argument throws.
		this.channels.addAll(channels);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return this.channels.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Returning the position as the view type gives every position its own type, so holders
		// are never reused across positions.
		return position;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
		View view = inflater.inflate(R.layout.commercial_tenant_item, viewGroup, false);
		return new ChannelHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		final ChannelBean comm = channels.get(position);
		ChannelHolder holder = (ChannelHolder) viewHolder;
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is checked when the tap happens, so it may be set after binding.
				if (itemListener != null) {
					itemListener.onItemClick(comm, position);
				}
			}
		});
		ImageLoader.loadImage(context, comm.getChannelImg(), 200, 200, holder.avatar);
		holder.nameText.setText(comm.getChannelName());
	}

	/**
	 * Set the listener.
	 */
	public void setItemListener(ItemClickCallback listener) {
		this.itemListener = listener;
	}

	private class ChannelHolder extends RecyclerView.ViewHolder {

		private final RelativeLayout itemLayout;

		private final ImageView avatar;

		private final TextView nameText;

		public ChannelHolder(View view) {
			super(view);
			itemLayout = (RelativeLayout) view.findViewById(R.id.recyclerview_item);
			avatar = (ImageView) view.findViewById(R.id.my_channel_img);
			nameText = (TextView) view.findViewById(R.id.my_channel_name);
		}
	}

	/**
	 * 编写此接口实现点击条目时的响应
	 */
	public interface ItemClickCallback {

		void onItemClick(Object item, int position);
	}
}
