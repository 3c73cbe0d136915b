/*
 * Shows nearby games in a RecyclerView, one row per game with the channel name and a join button.
 * updateGames swaps the whole list for the caller's items and redraws every row. Each bind
 * attaches fresh click listeners that pass the row's bean to the shared ResultHandler, with a code
 * telling which view was tapped.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.HomeGameLobbyBean;
import com.privivia.channel.callback.ResultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Games running near the user; clicks report code 101 for the channel (merchant page) and code
 * 102 for the join button.
 */
public class GameLobbyAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private ResultHandler clickListener;

    /**
     * The adapter owns this list; the caller's items are copied in. Later changes to the caller's
     * list don't show until updateGames runs again.
     */
    private List<HomeGameLobbyBean.GameListBean> games = new ArrayList<>();

    public GameLobbyAdapter(Context context, ResultHandler clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
    }

    public void updateGames(List<HomeGameLobbyBean.GameListBean> games) {
        // The old games are cleared before the new ones are added, so the same game passed twice
        // in one call shows twice.
        this.games.clear();
        this.games.addAll(games);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GameViewHolder(inflater.inflate(R.layout.item_game_lobby, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The bean is final so both listeners capture this row's game. The listeners are replaced
        // on every bind, so a reused holder never reports the game it showed before.
        final HomeGameLobbyBean.GameListBean game = games.get(position);
        // The cast holds because onCreateViewHolder only ever creates GameViewHolder.
        GameViewHolder holder = (GameViewHolder) viewHolder;
        holder.channelName.setText(game.getChannelName());
        holder.channelName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onResult(game, 101);
            }
        });
        holder.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onResult(game, 102);
            }
        });
    }

    /**
     * Looks up the two text views once per inflated row, so later binds don't search the view tree
     * again.
     */
    private class GameViewHolder extends RecyclerView.ViewHolder {
        private final TextView channelName;
        private final TextView joinButton;

        public GameViewHolder(View view) {
            super(view);
            channelName = (TextView) view.findViewById(R.id.tv_channel_name);
            joinButton = (TextView) view.findViewById(R.id.tv_join_game);
        }
    }
}
