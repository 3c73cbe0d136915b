/*
 * Feeds the game-record carousel. The constructor copies the records once; each page is inflated
 * on demand with the winner's nickname and prize, and removed when the pager lets it go.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.HomeGameLobbyBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per game record for the lobby's record carousel: who won which prize.
 */
public class OrientationViewPagerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    /**
     * Filled only in the constructor and never changed later, so the page count stays fixed.
     */
    private List<HomeGameLobbyBean.GameRecordsListBean> records = new ArrayList<>();

    public OrientationViewPagerAdapter(Context context, List<HomeGameLobbyBean.GameRecordsListBean> records) {
        this.inflater = LayoutInflater.from(context);
        // The records are copied, so later changes to the caller's list don't change the pages.
        this.records.addAll(records);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so comparing identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HomeGameLobbyBean.GameRecordsListBean record = records.get(position);
        // Inflated without attaching and added by hand, so the same view can be returned and
        // matched later.
        View page = inflater.inflate(R.layout.item_game_record, container, false);
        ((TextView) page.findViewById(R.id.tv_nick_name)).setText(record.getNickName());
        ((TextView) page.findViewById(R.id.tv_prize_name)).setText(record.getPrizeName());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
