/*
 * Shows a channel's ended games in a RecyclerView and grows with each loaded page. addData appends
 * the given games after those already shown and redraws. Each row shows the fixed game icon, the
 * name and the creation time, and a tap passes the row's bean to the ResultHandler.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.ActiviteListBean;
import com.privivia.channel.callback.ResultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Ended games of a channel, page after page; a tapped row is reported with code -13, as game rows
 * are in the activity list.
 */
public class OverGameAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private ResultHandler clickListener;

    /**
     * Only ever appended to, so the same games passed twice show twice.
     */
    private List<ActiviteListBean> games = new ArrayList<>();

    public OverGameAdapter(Context context, ResultHandler clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
    }

    public void addData(List<ActiviteListBean> games) {
        // A null page is ignored and nothing is redrawn.
        if (games != null) {
            this.games.addAll(games);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GameViewHolder(inflater.inflate(R.layout.item_over_game, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ActiviteListBean game = games.get(position);
        GameViewHolder holder = (GameViewHolder) viewHolder;
        // The same drawable is set for every row on each bind.
        holder.gameImage.setImageResource(R.drawable.channel_activity_game_off);
        holder.gameName.setText(game.getActivityName());
        holder.gameTime.setText(game.getCreateTime());
        // The listener is on the whole row and is replaced on each bind, so a reused holder
        // reports its current game.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onResult(game, -13);
            }
        });
    }

    /**
     * Looks up the three views once per inflated row.
     */
    private class GameViewHolder extends RecyclerView.ViewHolder {
        private final ImageView gameImage;
        private final TextView gameName;
        private final TextView gameTime;

        public GameViewHolder(View view) {
            super(view);
            gameImage = (ImageView) view.findViewById(R.id.iv_game_item);
            gameName = (TextView) view.findViewById(R.id.tv_game_name);
            gameTime = (TextView) view.findViewById(R.id.tv_game_time);
        }
    }
}
