package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.openfire.XmppConnectionManager;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/** The life circle: the posts of my channels, reached from the Find tab. */
@RunWith(RobolectricTestRunner.class)
public class LifeCircleTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** The Find tab's circle entry. */
    static ChannelLifeCircleActivity openCircle(MainFragmentActivity main) {
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        TestApp.click(tabs.getChildAt(3));
        TestApp.click(main.findViewById(R.id.btn_circle));
        return open(ChannelLifeCircleActivity.class, next(main));
    }

    /** The posts the feed shows, top first. */
    static String feed(ChannelLifeCircleActivity circle) {
        ListView list = (ListView) circle.findViewById(R.id.lv_circle);
        StringBuilder posts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof DynamicCircleBean) {
                posts.append(posts.length() == 0 ? "" : ",").append(((DynamicCircleBean) list.getAdapter().getItem(i)).getContent());
            }
        }
        return posts.toString();
    }

    /** The shield box of the channel with that name in the strip. */
    private static View shieldBox(ViewGroup strip, String channelName) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            View item = strip.getChildAt(i);
            if (channelName.equals(((TextView) item.findViewById(R.id.life_circle_Channel_name)).getText().toString())) {
                return item.findViewById(R.id.life_circle_Channel_select);
            }
        }
        throw new AssertionError(channelName + " not in the strip");
    }

    @Test
    public void aCommentOnMyPostShowsTheNoticeBannerWhichLeadsToThePostsDetail() {
        MainFragmentActivity main = logIn(server, "13800000022", "Nick");
        server.missing().clear();
        String me = server.findUser("13800000022").get("id").getAsString();
        ChannelRoutes.open(server, "5001", "湖畔咖啡", me, 30.25, 120.15);
        OtherPhone wang = new OtherPhone(server, "13900000002", "小王");
        wang.call("/user/icon/add", "userIcon", server.url() + "/media/user/w1");
        wang.call("/joinChannel", "channelId", "5001");
        // posted earlier from my other phone
        String photo = server.url() + "/media/dynamic/p1";
        String post = new OtherPhone(server, "13800000022", null).call("/createDynamic", "channelId", "5001",
                "content", "新品上市", "dynamicType", 1, "files", Collections.singletonList(
                        Map.of("filePath", photo, "thumbnailPath", photo))).getAsJsonArray("list").get(0).getAsJsonObject().get("dynamicId").getAsString();
        TestApp.waitFor(() -> XmppConnectionManager.getInstance().getConnection().i());
        wang.call("/createComment", "dynamicId", post, "channelId", "5001", "content", "看起来不错");
        ChannelLifeCircleActivity circle = openCircle(main);
        TestApp.waitFor(() -> feed(circle).equals("新品上市"));
        TextView banner = (TextView) circle.findViewById(R.id.message_count);
        TestApp.waitFor(() -> banner.isShown());
        assertEquals("1条新消息", banner.getText().toString());
        TestApp.click(circle.findViewById(R.id.new_message));
        NotifityMessageTipActivity notices = open(NotifityMessageTipActivity.class, next(circle));
        ListView list = (ListView) notices.findViewById(R.id.lv_message_tip);
        TestApp.sleep(450);
        list.performItemClick(list.getChildAt(0), 0, 0);
        DynamicDetailInfoActivity_new detail = open(DynamicDetailInfoActivity_new.class, next(notices));
        ListView comments = (ListView) detail.findViewById(R.id.list_dynamic);
        assertEquals("看起来不错", ((TextView) comments.getAdapter().getView(1, null, comments).findViewById(R.id.tv_content)).getText().toString());

        AdapterView<?> likes = (AdapterView<?>) detail.findViewById(R.id.parise_gallery);
        TestApp.sleep(100);
        TestApp.click(likes.getChildAt(0).findViewById(R.id.ll_parise));
        TestApp.waitFor(() -> likes.getAdapter().getCount() == 2);
        assertTrue(server.store("dynamic").get(post).getAsJsonObject("praises").has(me));

        TestApp.click(detail.findViewById(R.id.nine_grid).findViewById(R.id.iv1));
        assertTrue(detail.findViewById(R.id.hacky_viewpager_view).isShown());

        TestApp.sleep(100); // the detail drops a tap within 500 ms of the last
        TestApp.click(detail.findViewById(R.id.app_title_right_tv));
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertFalse(menu.findViewById(R.id.ll_report).isShown());
        TestApp.click(menu.findViewById(R.id.btn_delete));
        TestApp.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok));
        TestApp.waitFor(() -> detail.isFinishing());
        assertFalse(server.store("dynamic").containsKey(post));
    }

    @Test
    public void aTapOnAMembersPostOpensItsDetailWhereItCanBeReportedButNotDeleted() {
        MainFragmentActivity main = logIn(server, "13800000023", "Nick");
        ChannelRoutes.open(server, "5001", "湖畔咖啡", server.findUser("13800000023").get("id").getAsString(), 30.25, 120.15);
        OtherPhone wang = new OtherPhone(server, "13900000002", "小王");
        wang.call("/joinChannel", "channelId", "5001");
        wang.call("/createDynamic", "channelId", "5001", "content", "新品上市", "dynamicType", 1);
        ChannelLifeCircleActivity circle = openCircle(main);
        TestApp.waitFor(() -> feed(circle).equals("新品上市"));
        ListView list = (ListView) circle.findViewById(R.id.lv_circle);
        TestApp.sleep(450);
        list.performItemClick(null, 2, 0);

        DynamicDetailInfoActivity_new detail = open(DynamicDetailInfoActivity_new.class, next(circle));
        TestApp.sleep(100); // the detail drops a tap within 500 ms of the last
        TestApp.click(detail.findViewById(R.id.app_title_right_tv));
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertFalse(menu.findViewById(R.id.ll_delete).isShown());
        TestApp.click(menu.findViewById(R.id.btn_report));
        Intent report = next(detail);
        assertEquals(ChannelReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(server.store("dynamic").keySet().iterator().next(), report.getStringExtra("id"));
    }

    @Test
    public void theFindTabOpensThePostsOfMyChannelsAndAShieldedChannelsPostsLeaveIt() {
        MainFragmentActivity main = logIn(server, "13800000021", "Nick");
        server.missing().clear();
        String me = server.findUser("13800000021").get("id").getAsString();
        ChannelRoutes.open(server, "5001", "湖畔咖啡", me, 30.25, 120.15);
        ChannelRoutes.open(server, "5002", "街角书店", me, 30.25, 120.15);
        String stranger = server.register("13900000009", "secret", "路人");
        ChannelRoutes.open(server, "5003", "别人的店", stranger, 30.25, 120.15);
        OtherPhone wang = new OtherPhone(server, "13900000002", "小王");
        for (String channel : new String[]{"5001", "5002", "5003"}) {
            wang.call("/joinChannel", "channelId", channel);
            wang.call("/createDynamic", "channelId", channel, "content", "来自" + channel, "dynamicType", 1);
            TestApp.sleep(5);
        }

        ChannelLifeCircleActivity circle = openCircle(main);
        TestApp.waitFor(() -> feed(circle).equals("来自5002,来自5001"));
        ViewGroup strip = (ViewGroup) circle.findViewById(R.id.lige_circle_header_lv);
        TestApp.waitFor(() -> strip.getChildCount() == 2);
        TestApp.click(shieldBox(strip, "街角书店"));
        TestApp.waitFor(() -> server.store("channel").get("5002").getAsJsonObject("members")
                .getAsJsonObject(me).has("livecircleShield") && server.store("channel").get("5002")
                .getAsJsonObject("members").getAsJsonObject(me).get("livecircleShield").getAsInt() == 1);

        ChannelLifeCircleActivity again = openCircle(main);
        TestApp.waitFor(() -> feed(again).equals("来自5001"));
        ViewGroup strip2 = (ViewGroup) again.findViewById(R.id.lige_circle_header_lv);
        TestApp.waitFor(() -> strip2.getChildCount() == 2);
        TestApp.click(shieldBox(strip2, "街角书店"));
        TestApp.waitFor(() -> server.store("channel").get("5002").getAsJsonObject("members")
                .getAsJsonObject(me).get("livecircleShield").getAsInt() == 0);
        assertEquals("[]", server.missing().toString());
    }
}
