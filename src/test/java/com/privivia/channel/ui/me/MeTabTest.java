/*
 * Checks the Me tab of the main screen from start to finish. The test seeds the server with a
 * registered user, a channel that user owns, and one post and one activity made through OtherPhone
 * under the same account. It then logs in, waits for the tab's name and counts, and clicks each
 * entry to see which screen it starts. Every click is followed by Me.next, which consumes the
 * started intent. Because of that, the entries are checked one after another and an earlier intent
 * is never mistaken for a later one.
 */
package com.privivia.channel.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.ui.channel.ChannelListActivity;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.channel.OtherPhone;
import com.privivia.channel.ui.webview.ChannelApplyServicesWebView;
import com.privivia.channel.ui.webview.ChannelMerchantServicesWebView;
import com.privivia.channel.ui.webview.WebviewActivity;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Me tab of the main screen, its summary, counts and entries. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /**
     * A fresh server comes from TestApp.begin before each test and is handed back to TestApp.end
     * afterwards.
     */
    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /**
     * Returns only the class name of the started screen without building it, so the main screen
     * stays in front for the next click.
     */
    private static String opened(MainFragmentActivity main, int id) {
        TestApp.click(main.findViewById(id));
        return Me.next(main).getComponent().getClassName();
    }

    @Test
    public void theMeTabShowsMySummaryAndCountsAndOpensItsScreens() {
        // register returns the new user's id, which is passed to ChannelRoutes.open as the
        // channel's owner.
        String me = server.register("13800000011", "secret", "小明");
        ChannelRoutes.open(server, "7003", "咖啡馆", me, 30.2, 120.1);
        // The OtherPhone uses the same account as the login below, so the post and the activity it
        // creates count as mine.
        OtherPhone myOtherPhone = new OtherPhone(server, "13800000011", null);
        myOtherPhone.call("/createDynamic", "channelId", "7003", "content", "开业了", "dynamicType", 1);
        myOtherPhone.call("/channel/activity/post", "channelId", "7003", "activityName", "品鉴会", "activityDesc", "新豆",
                "activityAddr", "店里", "startTime", "2030-05-01 14:00:00", "endTime", "2030-05-01 16:00:00", "allDayFlag", 0,
                "applyFlag", 1, "localeFlag", 0, "activityMoney", 0, "locationLat", "30.2", "locationLon", "120.1",
                "resList", new String[0]);
        // The seeding happens before login, so the Me tab's first load already finds one channel,
        // one post and one activity.
        MainFragmentActivity main = Me.logIn("13800000011", "secret");
        Me.tab(main, 5);
        TextView title = (TextView) main.findViewById(R.id.app_title);
        // The name and the counts arrive after the tab loads, so each one is awaited rather than
        // asserted at once. The gift count stays 0 because nothing seeded a gift, and each 1
        // matches the single channel, post and activity created above.
        TestApp.waitFor(() -> "小明".equals(title.getText().toString()));
        TestApp.waitFor(() -> "0".equals(((TextView) main.findViewById(R.id.tv_gift_count)).getText().toString()));
        TestApp.waitFor(() -> "1".equals(((TextView) main.findViewById(R.id.tv_channel)).getText().toString()));
        TestApp.waitFor(() -> "1".equals(((TextView) main.findViewById(R.id.tv_dynamic)).getText().toString()));
        TestApp.waitFor(() -> "1".equals(((TextView) main.findViewById(R.id.tv_activity)).getText().toString()));

        assertEquals(MyPersonDetailActivity.class.getName(), opened(main, R.id.rl_info_main));
        assertEquals(SettingActivity.class.getName(), opened(main, R.id.my_setting));
        assertEquals(TwoCodeActivity.class.getName(), opened(main, R.id.iv_twocode));
        assertEquals(MyFeedbackActivity.class.getName(), opened(main, R.id.my_tucao));
        assertEquals(MyWalletActivity.class.getName(), opened(main, R.id.rl_my_wallet));
        assertEquals(ChannelListActivity.class.getName(), opened(main, R.id.my_pindao));
        TestApp.click(main.findViewById(R.id.ll_dynamic));
        Intent dynamics = Me.next(main);
        assertEquals(MyDynamicActivity.class.getName(), dynamics.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing list_type extra fails this check just as a
        // wrong value would.
        assertEquals(1, dynamics.getIntExtra("list_type", 0));
        TestApp.click(main.findViewById(R.id.ll_activity));
        Intent activities = Me.next(main);
        assertEquals(MyActivitiesActivity.class.getName(), activities.getComponent().getClassName());
        assertEquals(1, activities.getIntExtra("list_type", 0));
        TestApp.click(main.findViewById(R.id.my_apply));
        Intent apply = Me.next(main);
        assertEquals(ChannelApplyServicesWebView.class.getName(), apply.getComponent().getClassName());
        // The apply page's url must carry my server id, which findUser looks up by account so it
        // matches what register created.
        assertTrue(apply.getStringExtra("url").contains("linkmanAccountId=" + server.findUser("13800000011").get("id").getAsString()));
        TestApp.click(main.findViewById(R.id.ll_gift));
        // The gift entry opens the general WebviewActivity; only the class is checked, not the
        // page it loads.
        assertEquals(WebviewActivity.class.getName(), Me.next(main).getComponent().getClassName());
        TestApp.tap(main.findViewById(R.id.invite_merchant_services));
        assertEquals(ChannelMerchantServicesWebView.class.getName(), Me.next(main).getComponent().getClassName());
    }
}
