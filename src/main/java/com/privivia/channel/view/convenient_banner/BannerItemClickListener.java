/*
 * Callback for banner taps; position is the page index passed by the adapter.
 */
package com.privivia.channel.view.convenient_banner;

/**
 * A tap on the banner page at position.
 */
public interface BannerItemClickListener {
    void onItemClick(int position);
}
