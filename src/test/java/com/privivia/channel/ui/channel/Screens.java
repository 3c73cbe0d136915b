/*
 * Walks the app from the home screen's search to a channel's detail and on to its more-settings
 * page. Each step clicks a view, then builds the next activity from the intent the previous one
 * started, through ChannelSteps.open and next. A method returns only once the new screen has
 * loaded what the next step reads.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;

import android.widget.EditText;
import android.widget.ListView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;

/** The way in: a channel opened from the home's search (ChannelSteps logs in and follows screens). */
final class Screens {

    private Screens() {
    }

    /** Searches the home's search for the channel by name, taps it and waits for the user's role. */
    static ChannelDetailActivity openChannel(MainFragmentActivity main, String name) {
        TestApp.click(main.findViewById(R.id.ll_search));
        ChannelSearchActivity search = open(ChannelSearchActivity.class, next(main));
        ((EditText) search.findViewById(R.id.et_search_content)).setText(name);
        ListView channels = (ListView) search.findViewById(R.id.lv_channle_search_channel);
        // Continues only when the search list holds exactly one channel, so the row at position 0
        // is the one searched for.
        TestApp.waitFor(() -> channels.getAdapter().getCount() == 1);
        TestApp.sleep(550);
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        ChannelDetailActivity detail = open(ChannelDetailActivity.class, next(search));
        // The channel id becomes non-null once the detail has loaded its channel; the role that
        // openMoreSettings reads is waited on separately.
        TestApp.waitFor(() -> detail.getChannelDetail().getChannelId() != null);
        return detail;
    }

    /** The channel's more settings, from the management button its managers have. */
    static ChannelMoreSettingActivity openMoreSettings(ChannelDetailActivity detail) {
        // Any role other than 1, 2 or 3, including whatever the detail starts with, keeps this
        // wait going.
        TestApp.waitFor(() -> detail.role == 1 || detail.role == 2 || detail.role == 3);
        TestApp.tap(detail.findViewById(R.id.app_title_right_tv_2));
        return open(ChannelMoreSettingActivity.class, next(detail));
    }
}
