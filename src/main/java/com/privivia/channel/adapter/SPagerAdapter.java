/*
 * Serves a fixed list of fragments to a ViewPager. Each page's tab title comes from the titles
 * array at the same index.
 */
package com.privivia.channel.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager页卡Adapter
 *
 */
public class SPagerAdapter extends FragmentPagerAdapter {

    /**
     * Replaced by the constructor's array. It must hold at least as many entries as there are
     * fragments.
     */
    public String[] titles = new String[2];
    private List<Fragment> fragments = new ArrayList<Fragment>();
    FragmentManager fragmentManager;

    public SPagerAdapter(FragmentManager fm, String[] titles, List<Fragment> list) {
        super(fm);
        this.titles = titles;
        this.fragments = list;
        fragmentManager = fm;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {

        return fragments.size();
    }
}
