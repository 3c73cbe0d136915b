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
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Flat list of hot spots; clicks report code 101 for the chat icon and code 102 for the whole row.
 */
public class HotSpotsRecyclerAdapter extends RecyclerView.Adapter {
    private final Context context;
    private LayoutInflater inflater;
    private ResultHandler clickListener;

    private List<XC_SmallTownStoryBean> stories = new ArrayList<>();

    public HotSpotsRecyclerAdapter(Context context, ResultHandler clickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
    }

    public void setStories(List<XC_SmallTownStoryBean> stories) {
        this.stories.clear();
        this.stories.addAll(stories);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    /**
     * Each position gets its own view type, so views are only reused at the same position, and
     * every position inflates its own holder.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HotSpotViewHolder(inflater.inflate(R.layout.xc_activity_today_hot_spots_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final XC_SmallTownStoryBean story = stories.get(position);
        HotSpotViewHolder hotSpotViewHolder = (HotSpotViewHolder) viewHolder;
        // The cover URL is the video path with a 400-pixel square suffix appended.
        ImageLoader.displayImage(context, story.getVideoPath() + ImageLoader.paramSquareIcon(400), hotSpotViewHolder.coverImage, 4);
        ImageLoader.displayResizedImage(context, story.getChannelImg(), 400, 400, hotSpotViewHolder.senderIcon, 4);
        hotSpotViewHolder.timeText.setText(story.getChannelName());
        hotSpotViewHolder.memberNumText.setText(story.getPersonNum() + "");
        // The rank shown is position + 2, so the first item shows 2. Rank 1 is presumably taken by
        // whatever sits before this list.
        hotSpotViewHolder.positionText.setText(position + 2 + "");
        hotSpotViewHolder.chatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onResult(story, 101);

            }
        });

        hotSpotViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clickListener.onResult(story, 102);
            }
        });
    }

    /**
     * 今日热点
     */
    private class HotSpotViewHolder extends RecyclerView.ViewHolder {
        private final ImageView coverImage;
        private final ImageView senderIcon;
        private final ImageView chatIcon;
        private final ImageView playIcon;
        private final TextView timeText;
        private final TextView memberNumText;
        private final TextView positionText;
        private final RelativeLayout itemLayout;

        public HotSpotViewHolder(View view) {
            super(view);
            coverImage = (ImageView) view.findViewById(R.id.xc_hot_spots_img);
            senderIcon = (ImageView) view.findViewById(R.id.xc_hot_spots_sender_icon);
            chatIcon = (ImageView) view.findViewById(R.id.xc_today_hot_spots_hot_chat);
            playIcon = (ImageView) view.findViewById(R.id.xc_hot_spots_play);
            timeText = (TextView) view.findViewById(R.id.xc_hot_spots_time);
            memberNumText = (TextView) view.findViewById(R.id.xc_today_hot_spots_member_num);
            positionText = (TextView) view.findViewById(R.id.xc_hot_spots_position);
            itemLayout = (RelativeLayout) view.findViewById(R.id.xc_hot_spots_rl);
        }
    }
}
