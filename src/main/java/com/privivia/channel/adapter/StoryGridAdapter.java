package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid where cell 0 is a fixed header and story i sits at cell i + 1, hence the +1 in getCount and
 * the -1 in getView.
 */
public class StoryGridAdapter extends BaseAdapter {

    private final Context context;
    private final ResultHandler clickListener;
    private final List<XC_SmallTownStoryBean> stories = new ArrayList<>();

    /**
     * Copies the given list, so later changes the caller makes to it are not reflected here.
     */
    public StoryGridAdapter(Context context, ResultHandler clickListener, List<XC_SmallTownStoryBean> stories) {
        this.context = context;
        this.stories.clear();
        this.stories.addAll(stories);
        this.clickListener = clickListener;

    }

    public void setStories(List<XC_SmallTownStoryBean> stories) {
        this.stories.clear();
        this.stories.addAll(stories);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return stories.size() + 1;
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
        StoryViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.xc_samell_town_story, null);
            holder = new StoryViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (StoryViewHolder) convertView.getTag();
        }
        // Views are looked up on every bind; the holder gives no caching.
        holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.samell_town_story_ll);
        holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.samell_town_story_rr);
        holder.videoIcon = (ImageView) convertView.findViewById(R.id.samell_town_story_video);
        holder.headerImage = (ImageView) convertView.findViewById(R.id.tp_main_create_same_channel);
        holder.coverImage = (ImageView) convertView.findViewById(R.id.samell_town_story_icon);
        holder.timeText = (TextView) convertView.findViewById(R.id.samell_town_story_time);
        holder.personNumText = (TextView) convertView.findViewById(R.id.samell_town_story_personNum);
        // The header cell hides the content and video icon and reports code 101 with no bean. The
        // other cells show them again, since a recycled view may have been a header.
        if (position == 0) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.contentLayout.setVisibility(View.GONE);
            holder.videoIcon.setVisibility(View.GONE);
            holder.headerImage.setImageResource(R.drawable.tp_samll_town_story_bak);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onResult(null, 101);
                }
            });
        } else {
            // Cell n shows story n - 1. Example: cell 3 shows stories.get(2).
            final XC_SmallTownStoryBean story = stories.get(position - 1);
            holder.headerLayout.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.videoIcon.setVisibility(View.VISIBLE);
            ImageLoader.displayResizedImage(context, story.getChannelImg(), 400, 400, holder.coverImage, 4);

            holder.timeText.setText(story.getChannelName());
            holder.personNumText.setText(story.getPersonNum() + "");


            // headerImage is shared with the header cell, so every bind sets its image again.
            ImageLoader.displayImage(context, story.getVideoPath() + ImageLoader.paramSquareIcon(400), holder.headerImage, 4);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onResult(story, 102);

                }
            });
        }

        return convertView;
    }

    private class StoryViewHolder {

        LinearLayout headerLayout;
        RelativeLayout contentLayout;
        ImageView headerImage;
        ImageView videoIcon;
        ImageView coverImage;
        TextView timeText;
        TextView personNumText;
    }
}
