/*
 * Feeds a grid from a private copy of the prize list plus a maxCount limit: getCount adds one
 * extra cell while the list is shorter than the limit. getView binds positions below the list size
 * as prizes and the one past it as the add cell, and both kinds share one layout, so each bind
 * resets every view it touches. Taps go straight to the ResultHandler given at construction.
 * setMaxCount and setData each trigger a redraw and may be called in either order.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.PrizeBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Prize grid of a game: one cell per prize (image, name, count) and, while fewer than maxCount
 * prizes are set, a trailing add cell. A prize tap reports its index with code 102, the add cell
 * the index a new prize would take with code 101.
 */
public class PrizeAdapter extends BaseAdapter {
    private final Context context;
    private LayoutInflater inflater;
    private ResultHandler listener;
    /**
     * Starts at 0, so until setMaxCount is called getCount never adds the add cell.
     */
    private int maxCount;
    /**
     * Owned copy that setData refills rather than keeping the caller's list, so later changes to
     * that list do not reach the grid.
     */
    private List<PrizeBean> prizes = new ArrayList<PrizeBean>();

    public PrizeAdapter(Context context, ResultHandler listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        notifyDataSetChanged();
    }

    public void setData(List<PrizeBean> prizes) {
        this.prizes.clear();
        // A null list leaves the grid without prizes, showing only the add cell when maxCount is
        // above 0.
        if (prizes != null) {
            this.prizes.addAll(prizes);
        }
        notifyDataSetChanged();
    }

    /**
     * Valid only for positions below getPrizeCount(); the add cell has no prize behind it.
     */
    public PrizeBean getPrize(int position) {
        return prizes.get(position);
    }

    public int getPrizeCount() {
        return prizes.size();
    }

    @Override
    public int getCount() {
        // Example: maxCount 3 with 2 prizes gives 3 cells, the last being the add cell; with 3
        // prizes it gives 3 cells and no add cell.
        return prizes.size() < maxCount ? prizes.size() + 1 : prizes.size();
    }

    @Override
    public Object getItem(int position) {
        // Null marks the add cell.
        return position < prizes.size() ? prizes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view may come from the other kind of cell, which is why both branches below
        // set the image, name, count visibility and click listener.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_prize, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_prize);
        TextView name = (TextView) convertView.findViewById(R.id.tv_prize_name);
        TextView num = (TextView) convertView.findViewById(R.id.tv_prize_num);
        if (position < prizes.size()) {
            PrizeBean prize = prizes.get(position);
            ImageLoader.loadImage(context, prize.getProduct_image_url(), 200, 200, image);
            name.setText(prize.getPrize_name());
            num.setText(prize.getPrize_num());
            // Needed because a recycled add cell leaves the count hidden.
            num.setVisibility(View.VISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is replaced on every bind, so it always reports the position
                    // this view now shows.
                    listener.onResult(position, 102);
                }
            });
        } else {
            image.setImageResource(R.drawable.icon_camera);
            name.setText(null);
            num.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here position equals prizes.size(), e.g. 2 when two prizes are set.
                    listener.onResult(position, 101);
                }
            });
        }
        return convertView;
    }
}
