/*
 * Lists channel search results in three row kinds chosen by each bean's isExist value. Value 0
 * offers a create button, 1 a joinable channel with the keyword highlighted, a member count and a
 * logo, and 2 an already joined channel. setChannels replaces the list and the keyword together.
 * Taps go to the ResultHandler as code 2 with the keyword, 1 with the bean, or 3 with the bean,
 * and each inflated row keeps its ViewHolder in its tag.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.TP_SameChannelBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SameChannelAdapter extends BaseAdapter{
	private com.privivia.channel.callback.ResultHandler clickListener;

	/**
	 * Replaced wholesale by setChannels; a null list passed there throws NullPointerException from
	 * addAll.
	 */
	private final List<TP_SameChannelBean> channels = new ArrayList<TP_SameChannelBean>();
	private final Context context;
	/**
	 * Used both to highlight names in joinable rows and as the payload of the create tap.
	 */
	private String keyword;
	
	/**
	 * These values must stay within 0..2 to match the view type count of 3.
	 */
	private final int typeCreate=0;
	private final int typeJoin=1;
	private final int typeJoined=2;
	
	public SameChannelAdapter(Context mContext) {
		this.context = mContext;
	}
	
	public void setChannels(List<TP_SameChannelBean> list,String keyword) {
		this.keyword=keyword;
		this.channels.clear();
		this.channels.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void setClickListener(com.privivia.channel.callback.ResultHandler listener){
		this.clickListener=listener;
	}
	
	/**
	 * 不同的type显示不同的界面
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	@Override
	public int getItemViewType(int position) {
		// An isExist outside 0..2 falls back to 1, the joinable layout.
		int type=1;
		
		switch (channels.get(position).getIsExist()) {
		case 0:
			type=typeCreate;
			break;
		case 1:
			type=typeJoin;
			break;
		case 2:
			type=typeJoined;
			break;
		}
		
		return type;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		int type=getItemViewType(position);
		// Joinable and joined rows share one layout. The holder records only the views its type
		// uses, so createButton stays null on those rows and the other views stay null on create
		// rows.
		if (convertView == null) {
			holder = new ViewHolder();
			
			switch (type) {
			case typeCreate:
				convertView = View.inflate(context,R.layout.tp_search_same_channel_item_creat, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.tp_same_channel_name);
				holder.createButton=(Button) convertView.findViewById(R.id.tp_same_channel_creater);
				break;
			case typeJoin:
			case typeJoined:
				convertView = View.inflate(context, R.layout.tp_search_same_channel_item_join, null);
				holder.gifView = (ImageView) convertView.findViewById(R.id.tp_same_channel_gif);
				holder.logoView = (ImageView) convertView.findViewById(R.id.tp_same_channel_tplogo);
				holder.nameView = (TextView) convertView.findViewById(R.id.tp_same_channel_name);
				holder.memberView = (TextView) convertView.findViewById(R.id.tp_same_channel_member);
				holder.numLayout=(RelativeLayout) convertView.findViewById(R.id.tp_same_channel_num);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
				
		final TP_SameChannelBean bean=this.channels.get(position);
		switch (type) {
		case typeCreate:
			holder.nameView.setText(bean.getChannelName());
			holder.createButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The create button reports the search keyword, not the bean, with code 2.
					clickListener.onResult(keyword, 2);
				}
			});
			break;
		case typeJoin:
			holder.nameView.setText(AppUtils.highlightText(bean.getChannelName(),keyword,R.color.color_ffd731));
			holder.memberView.setText(bean.getPersonNum());
			// The animated icon comes from a drawable; the logo falls back to the default round
			// head when the bean has no image URL.
			ImageLoader.loadImage(context, R.drawable.tp_search_same_channel_icon, holder.gifView);
			if (!AppUtils.isEmptyString(bean.getChannelImg())) {
				ImageLoader.loadImage(context, bean.getChannelImg(), holder.logoView, 200, 200);
			} else {
				holder.logoView.setImageResource(R.drawable.icon_default_head_circular);
			}
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickListener.onResult(bean, 1);
				}
			});
			break;
		case typeJoined:
			// Joined rows hide the logo and member count. ListView recycles views per view type,
			// so these hidden views are reused only by other joined rows.
			holder.logoView.setVisibility(View.GONE);
			holder.numLayout.setVisibility(View.GONE);
			holder.nameView.setText(bean.getChannelName());
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickListener.onResult(bean, 3);
				}
			});
			break;
		}
		return convertView;
	}

	class ViewHolder {
		ImageView logoView, gifView;
		TextView nameView,  memberView;
		Button createButton;
		RelativeLayout numLayout;
	}
}
