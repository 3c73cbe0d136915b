/*
 * Each test starts a fresh server with an opened channel and an installed WeChat app, then drives
 * a share menu in the app. It reads what was shared from the last log line tagged ShareThree,
 * where the platform number tells a WeChat share from a friends share. The first test also plays
 * WeChat's reply through WXEntryActivity. The last test checks the manager's menu on a vote and
 * that a praise reaches the server.
 */
package com.privivia.channel.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.wxapi.WXEntryActivity;
import com.privivia.channel.wxapi.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import java.util.List;

/**
 * Sharing a post, an activity and a channel to WeChat from the screens that share them, through the
 * share stand-in, and WeChat's answer; a vote's menu (ListPopup).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private ApiStandIn server;
    private JsonObject channel;

    @Before
    public void setUp() throws Exception {
        // begin must run first because openChannel puts its data on the returned server, and
        // tearDown hands that same server to end.
        server = TestApp.begin();
        channel = ChannelSteps.openChannel(server);
        WeChatApp.install();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /**
     * The most recently shown popup, which is the menu that the click just before opened; the
     * tests read it right after that click.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** A click on a share button, which drops a click within 500 ms of the last one. */
    private static void tap(View view) {
        TestApp.sleep(100);
        TestApp.click(view);
    }

    /** What the share service was asked to share last (the share stand-in logs each request). */
    private static String shared() {
        List<ShadowLog.LogItem> requests = ShadowLog.getLogsForTag("ShareThree");
        // Returns the last logged message, or an empty string when nothing was shared, so the
        // assertions fail with a readable message rather than an exception.
        return requests.isEmpty() ? "" : requests.get(requests.size() - 1).msg;
    }

    @Test
    public void aPostSharedToWeChatGoesToTheShareServiceAndWeChatsAnswerSaysShared() {
        MainFragmentActivity main = ChannelSteps.logIn(server, "13800000081", "Nick");
        OtherPhone wang = new OtherPhone(server, "13900000002", "小王");
        // Another member joins channel 5001 and posts there, so the logged-in user sees exactly
        // one post to share.
        wang.call("/joinChannel", "channelId", "5001");
        wang.call("/createDynamic", "channelId", "5001", "content", "第1条", "dynamicType", 1);
        ListView list = ChannelPostsTest.openPosts(main);
        TestApp.waitFor(() -> ChannelPostsTest.posts(list) == 1);
        TestApp.click(ChannelPostsTest.row(list, "第1条").findViewById(R.id.iv_more));
        PopupWindow menu = popup();
        tap(menu.getContentView().findViewById(R.id.btn_weixin));
        assertFalse(menu.isShowing());
        // The shared line is also the failure message, so a failed check shows what was sent.
        assertTrue(shared(), shared().contains("platform 1"));

        // WeChat's reply arrives through a freshly built entry activity; an OK error code should
        // show the success toast and finish that activity.
        WXEntryActivity weChat = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendMessageToWX.Resp answer = new SendMessageToWX.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        weChat.onResp(answer);
        // Runs the main looper's queued work, so anything onResp posted to it has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("分享成功"));
        assertTrue(weChat.isFinishing());
        List<android.content.Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // After an OK reply, the last broadcast carries the app's download page address as its
        // action.
        assertEquals("https://api.service.example/app/page/down/downApp.html", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void anActivityIsSharedToWeChatFriendsFromItsDetail() {
        Fixtures.activity(server, "5001", server.findUser(ChannelSteps.MERCHANT).get("id").getAsString(), "咖啡品鉴", 0);
        View tab = ActivitiesTabTest.openTab(ActivitiesTabTest.member(server, channel, "13800000082", "Rose"), channel);
        ActivityDetailActivity detail = ActivityDetailTest.openDetail(tab, 0);
        TestApp.tap(detail.findViewById(R.id.app_title_right_tv));
        tap(popup().getContentView().findViewById(R.id.btn_friend));
        // A friends share logs platform 4, where the WeChat buttons in the other tests log
        // platform 1.
        assertTrue(shared(), shared().contains("platform 4"));
    }

    @Test
    public void aChannelsCodeIsSharedToWeChatFromItsCodePage() {
        MainFragmentActivity main = ChannelSteps.logIn(server, ChannelSteps.MERCHANT, "店主");
        ChannelMoreSettingActivity more = Screens.openMoreSettings(Screens.openChannel(main, "湖畔咖啡"));
        TestApp.click(more.findViewById(R.id.more_setting_code));
        ChannelCodeActivity code = ChannelSteps.open(ChannelCodeActivity.class, ChannelSteps.next(more));
        TestApp.waitFor(() -> ((ImageView) code.findViewById(R.id.iv_code)).getDrawable() != null);

        TestApp.tap(code.findViewById(R.id.app_title_right_tv));
        tap(popup().getContentView().findViewById(R.id.btn_weixin));
        // The channel-code share logs platform 1 followed by the channel-code title string.
        assertTrue(shared(), shared().contains("platform 1, " + code.getString(R.string.title_from_channel_twocode)));
    }

    @Test
    public void aVotesMenuGivesItsManagerDeleteAndPraise() {
        JsonObject vote = Fixtures.activity(server, "5001", server.findUser(ChannelSteps.MERCHANT).get("id").getAsString(),
                "下次活动去哪儿", 0);
        // Setting activityType to 2 and adding a url on the stored fixture is what makes it the
        // vote this test names.
        vote.addProperty("activityType", 2);
        vote.addProperty("url", "https://h5.channel-app.example/vote?id=" + vote.get("activityId").getAsString());
        View tab = ActivitiesTabTest.openTab(ChannelSteps.logIn(server, ChannelSteps.MERCHANT, "店主"), channel);
        ListView list = (ListView) tab.findViewById(R.id.EL_ActivitiesList);
        TestApp.waitFor(() -> ActivitiesTabTest.adapter(list).getCount() == 1);
        TestApp.click(ActivitiesTabTest.row(list, 0).findViewById(R.id.iv_more));

        View menu = popup().getContentView();
        assertEquals("删除", ((TextView) menu.findViewById(R.id.btn_tab1)).getText().toString());
        assertEquals("点赞", ((TextView) menu.findViewById(R.id.btn_tab2)).getText().toString());
        // The manager's vote menu should show exactly two entries, delete and praise, with the
        // third hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.btn_tab3).getVisibility());
        TestApp.click(menu.findViewById(R.id.btn_tab2));
        // The praise is done once the vote's praises object on the server holds the merchant's
        // user id as a key.
        TestApp.waitFor(() -> vote.getAsJsonObject("praises").has(server.findUser(ChannelSteps.MERCHANT).get("id").getAsString()));
    }
}
