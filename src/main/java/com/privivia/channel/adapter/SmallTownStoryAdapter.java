package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.unread.ChannelDatabase;

import java.util.ArrayList;
import java.util.List;

public class SmallTownStoryAdapter extends BaseAdapter {
    private Context context;
    private ResultHandler clickListener;
    private List<XC_SmallTownStoryBean> stories = new ArrayList<>();

    public SmallTownStoryAdapter(Context context, ResultHandler clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    /**
     * A blank bean is inserted at index 0 as the "today's hot spots" header, so story i ends up at
     * position i + 1.
     */
    public void setStories(List<XC_SmallTownStoryBean> stories) {
        this.stories.clear();
        this.stories.addAll(stories);
        // 添加头部View
        this.stories.add(0, new XC_SmallTownStoryBean());
        notifyDataSetChanged();
    }

    /**
     * Skips beans without a channel id, which includes the header at index 0. Returns the first
     * match, or null if none is found.
     */
    public XC_SmallTownStoryBean findStoryByChannelId(String channelId) {
        for (XC_SmallTownStoryBean storyBean : stories) {
            if (storyBean.getChannelId() != null && storyBean.getChannelId().equals(channelId)) {
                return storyBean;
            }
        }
        return null;
    }

    /**
     * The position is the index in the list that includes the header, so the stories start at 1.
     */
    public void updateStory(int position, XC_SmallTownStoryBean storyBean) {
        stories.set(position, storyBean);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return stories.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder itemViewHolder;
        if (convertView == null) {
            itemViewHolder = new ItemViewHolder();
            convertView = View.inflate(context, R.layout.xc_samell_town_story_item, null);
            itemViewHolder.imageView = (ImageView) convertView.findViewById(R.id.samell_town_story_item_img);
            itemViewHolder.nameText = (TextView) convertView.findViewById(R.id.samell_town_story_item_name);
            itemViewHolder.unreadBadge = (TextView) convertView.findViewById(R.id.xc_channel_unreadMsg);
            convertView.setTag(itemViewHolder);
        } else {
            itemViewHolder = (ItemViewHolder) convertView.getTag();
        }

        // Position 0 is the fixed header; tapping it reports code 102 with no bean.
        if (position == 0) {
            itemViewHolder.unreadBadge.setVisibility(View.GONE);
            itemViewHolder.unreadBadge.setText(null);
            ImageLoader.displayImage(context, R.drawable.xc_today_hot_spots, itemViewHolder.imageView, 4);
            itemViewHolder.nameText.setText("今日热点");
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onResult(null, 102);
                }
            });
        } else {
            final XC_SmallTownStoryBean smallTownStoryBean = stories.get(position);
            // 设置红点
            int unreadLength = ChannelDatabase.getInstance().countUnreadForChannel(smallTownStoryBean.getChannelId());
            // Counts from 1 to 99 are shown as-is, anything above 99 shows "99+", and 0 or a
            // negative count hides the badge. Example: 150 gives "99+".
            if (unreadLength > 0 && unreadLength <= 99) {
                itemViewHolder.unreadBadge.setVisibility(View.VISIBLE);
                itemViewHolder.unreadBadge.setText(unreadLength + "");
            } else if (unreadLength > 99) {
                itemViewHolder.unreadBadge.setVisibility(View.VISIBLE);
                itemViewHolder.unreadBadge.setText("99+");
            } else {
                itemViewHolder.unreadBadge.setVisibility(View.GONE);
                itemViewHolder.unreadBadge.setText(null);
            }
            // Stores the list position, which is offset by the header, in the bean. Taps report it
            // with code 101.
            smallTownStoryBean.setPosition(position);
            ImageLoader.displayResizedImage(context, smallTownStoryBean.getChannelImg(), 200, 200, itemViewHolder.imageView, 4);
            itemViewHolder.nameText.setText(smallTownStoryBean.getChannelName());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onResult(smallTownStoryBean, 101);
                }
            });
        }
        return convertView;
    }

    class ItemViewHolder {
        private ImageView imageView;
        private TextView nameText;
        private TextView unreadBadge;

    }
}
