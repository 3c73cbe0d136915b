/*
 * Turns a subclass's fixed page count into a wrap-around count for a RecyclingPagerAdapter.
 */
package com.privivia.channel.adapter;

/**
 * Base for image pagers that loop: with two or more real pages the pager reports an effectively
 * endless count, and positions are mapped back to the real page with toRealPosition.
 */
public abstract class ImagePageAdapter extends RecyclingPagerAdapter {

    /**
     * The number of distinct pages.
     */
    public abstract int getRealCount();

    @Override
    public int getCount() {
        int count = getRealCount();
        // With one page or none there is no looping, so the pager cannot scroll past a lone page.
        return count > 1 ? Integer.MAX_VALUE : count;
    }

    public int toRealPosition(int position) {
        int count = getRealCount();
        // Example: with 3 real pages, position 7 maps to page 1. A count of 0 returns 0 rather
        // than dividing by zero.
        return count == 0 ? 0 : position % count;
    }
}
