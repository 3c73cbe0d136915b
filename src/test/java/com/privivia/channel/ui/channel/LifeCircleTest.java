/*
 * Drives the life circle in Robolectric: a user logs in and owns channels opened on the server
 * with ChannelRoutes, while OtherPhone users join, post, comment and praise by calling the
 * server's routes directly. Each test opens the circle from the Find tab of MainFragmentActivity
 * and works through the feed, the post detail screens and their popups, checking both the screens
 * and the server's dynamic and channel stores. The static helpers openCircle, feed and row read
 * the feed list by adapter position. Position 0 of that list is not a post, so feed skips items
 * that are not DynamicBean and posts start at position 1. Most tests empty server.missing() after
 * login and end by expecting it to still be empty.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.openfire.XmppConnectionManager;
import com.privivia.channel.view.WidgetListView;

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

    /**
     * Made fresh by TestApp.begin for each test and ended in tearDown.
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

    /** The Find tab's circle entry. */
    static ChannelCircleActivity openCircle(MainFragmentActivity main) {
        // Child 3 of the tab strip is the Find tab, and the circle button is on that tab's page.
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        TestApp.click(tabs.getChildAt(3));
        TestApp.click(main.findViewById(R.id.btn_circle));
        // next(main) is the intent that main started; open builds the circle screen from it.
        return open(ChannelCircleActivity.class, next(main));
    }

    /** The posts the feed shows, top first. */
    static String feed(ChannelCircleActivity circle) {
        ListView list = (ListView) circle.findViewById(R.id.lv_circle);
        // Posts are joined with commas in adapter order, so "a,b" means a is shown above b, and an
        // empty feed gives "".
        StringBuilder posts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items that are not DynamicBean, such as the row at position 0, are left out.
            if (list.getAdapter().getItem(i) instanceof DynamicBean) {
                posts.append(posts.length() == 0 ? "" : ",").append(((DynamicBean) list.getAdapter().getItem(i)).getContent());
            }
        }
        return posts.toString();
    }

    /** Taps the post with this text in the feed. */
    private static void tap(ChannelCircleActivity circle, String content) {
        ListView list = (ListView) circle.findViewById(R.id.lv_circle);
        // Matching is on the exact content, and the first post with that text is the one tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof DynamicBean && content.equals(((DynamicBean) list.getAdapter().getItem(i)).getContent())) {
                // The pause keeps this click more than 500 ms after any earlier tap, the window in
                // which the detail screen drops taps.
                TestApp.sleep(550);
                // performItemClick with a null view still reaches the list's item listener for
                // position i.
                list.performItemClick(null, i, 0);
                return;
            }
        }
        // Failing here names the text that is missing, rather than leaving a later step to fail
        // with a less clear error.
        throw new AssertionError(content + " not in the feed");
    }

    /** The feed's row at this position, scrolled into view. */
    static View row(ChannelCircleActivity circle, int position) {
        ListView list = (ListView) circle.findViewById(R.id.lv_circle);
        // setSelection scrolls the position into view, and the wait covers the layout pass that
        // follows.
        list.setSelection(position);
        TestApp.waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        // getChildAt counts only visible children, so the position is offset by the first visible
        // one; for example position 3 with position 1 first visible is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The shield box of the channel with that name in the strip. */
    private static View shieldBox(ViewGroup strip, String channelName) {
        // Each strip item holds a channel name and its shield box, and items are matched by the
        // name they show.
        for (int i = 0; i < strip.getChildCount(); i++) {
            View item = strip.getChildAt(i);
            if (channelName.equals(((TextView) item.findViewById(R.id.life_circle_Channel_name)).getText().toString())) {
                return item.findViewById(R.id.life_circle_Channel_select);
            }
        }
        throw new AssertionError(channelName + " not in the strip");
    }

    @Test
    public void aCommentOnMyPostShowsTheNoticeBannerWhichLeadsToThePostsDetailWhereICommentAndDeleteIt() {
        MainFragmentActivity main = logIn(server, "13800000022", "Nick");
        // missing() is emptied once the user is logged in; tests that check it at the end expect
        // nothing to be added after this point.
        server.missing().clear();
        String me = server.findUser("13800000022").get("id").getAsString();
        // Opens channel 5001 with the logged-in user as its owner, at a fixed spot.
        ChannelRoutes.open(server, "5001", "湖畔咖啡", me, 30.25, 120.15);
        OtherPhone wang = new OtherPhone(server, "13900000002", "小王");
        wang.call("/user/icon/add", "userIcon", ApiStandIn.MEDIA_HOST + "/media/user/w1");
        wang.call("/joinChannel", "channelId", "5001");
        // posted earlier from my other phone
        String photo = ApiStandIn.MEDIA_HOST + "/media/dynamic/p1";
        // A second OtherPhone on the user's own number posts as the user, with one photo that is
        // also its own thumbnail; the new post's dynamicId is read from the first item of the
        // answer's list.
        String post = new OtherPhone(server, "13800000022", null).call("/createDynamic", "channelId", "5001",
                "content", "新品上市", "dynamicType", 1, "files", Collections.singletonList(
                        Map.of("filePath", photo, "thumbnailPath", photo))).getAsJsonArray("list").get(0).getAsJsonObject().get("dynamicId").getAsString();
        // The comment is made only once the XMPP connection's i() is true; the banner checked
        // below depends on the notice of that comment.
        TestApp.waitFor(() -> XmppConnectionManager.getInstance().getConnection().i());
        wang.call("/createComment", "dynamicId", post, "channelId", "5001", "content", "看起来不错");
        ChannelCircleActivity circle = openCircle(main);
        TestApp.waitFor(() -> feed(circle).equals("新品上市"));
        TextView banner = (TextView) circle.findViewById(R.id.message_count);
        // The banner counts one new message, the comment just made.
        TestApp.waitFor(() -> banner.isShown());
        assertEquals("1条新消息", banner.getText().toString());
        TestApp.click(circle.findViewById(R.id.new_message));
        NotifityMessageTipActivity notices = open(NotifityMessageTipActivity.class, next(circle));
        ListView list = (ListView) notices.findViewById(R.id.lv_message_tip);
        TestApp.sleep(550);
        // Tapping the first notice opens the commented post; row 0 of that detail list is the
        // post, so the comment sits at position 1.
        list.performItemClick(list.getChildAt(0), 0, 0);
        DynamicDetailInfoActivity_new detail = open(DynamicDetailInfoActivity_new.class, next(notices));
        ListView comments = (ListView) detail.findViewById(R.id.list_dynamic);
        assertEquals("看起来不错", ((TextView) comments.getAdapter().getView(1, null, comments).findViewById(R.id.tv_content)).getText().toString());

        AdapterView<?> likes = (AdapterView<?>) detail.findViewById(R.id.parise_gallery);
        TestApp.sleep(100);
        TestApp.tap(likes.getChildAt(0).findViewById(R.id.ll_parise));
        // The gallery's count reaching 2 shows the praise on screen, and the store check confirms
        // the server keyed it by the user's id.
        TestApp.waitFor(() -> likes.getAdapter().getCount() == 2);
        assertTrue(server.store("dynamic").get(post).getAsJsonObject("praises").has(me));

        // Tapping the grid's first picture opens the full-size viewer.
        TestApp.click(detail.findViewById(R.id.nine_grid).findViewById(R.id.iv1));
        assertTrue(detail.findViewById(R.id.hacky_viewpager_view).isShown());
        // The device's back closes the picture.
        TestApp.sleep(450);
        detail.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        TestApp.waitFor(() -> !detail.findViewById(R.id.hacky_viewpager_view).isShown());

        // my own comment shows in its own row, here and when the post is opened again
        View input = detail.findViewById(R.id.ll_dynamic_state_input);
        ((EditText) input.findViewById(R.id.ed_emotion)).setText("欢迎常来");
        TestApp.tap(input.findViewById(R.id.msg_sender));
        // On this detail screen a new comment is added after the earlier one, so it takes position
        // 2.
        TestApp.waitFor(() -> comments.getAdapter().getCount() == 3);
        assertEquals("欢迎常来", ((TextView) comments.getAdapter().getView(2, null, comments).findViewById(R.id.tv_content)).getText().toString());
        TestApp.click(detail.findViewById(R.id.app_title_left_tv));
        TestApp.sleep(550);
        // After going back, the same notice is tapped again so the post is loaded afresh; the
        // comment still being at position 2 shows it was stored and not only shown.
        list.performItemClick(list.getChildAt(0), 0, 0);
        DynamicDetailInfoActivity_new again = open(DynamicDetailInfoActivity_new.class, next(notices));
        ListView reopened = (ListView) again.findViewById(R.id.list_dynamic);
        assertEquals("欢迎常来", ((TextView) reopened.getAdapter().getView(2, null, reopened).findViewById(R.id.tv_content)).getText().toString());

        TestApp.sleep(100); // the detail drops a tap within 500 ms of the last
        TestApp.tap(again.findViewById(R.id.app_title_right_tv));
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // On the user's own post the menu hides report and offers delete.
        assertFalse(menu.findViewById(R.id.ll_report).isShown());
        TestApp.click(menu.findViewById(R.id.btn_delete));
        // The delete asks again in a second popup, which is confirmed with its btn_ok.
        TestApp.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok));
        TestApp.waitFor(() -> again.isFinishing());
        assertFalse(server.store("dynamic").containsKey(post));
        // The circle under the detail refreshes, so the deleted post leaves the feed and the feed
        // is empty.
        assertEquals("", feed(circle));
    }

    @Test
    public void aTapOnAMembersPostOpensItsDetailWhereICommentAndPraiseAndMayReportButNotDelete() {
        MainFragmentActivity main = logIn(server, "13800000023", "Nick");
        server.missing().clear();
        String me = server.findUser("13800000023").get("id").getAsString();
        ChannelRoutes.open(server, "5001", "湖畔咖啡", me, 30.25, 120.15);
        OtherPhone wang = new OtherPhone(server, "13900000002", "小王");
        wang.call("/joinChannel", "channelId", "5001");
        // A post in channel 5001 with one comment, so the detail opens with two rows.
        String post = wang.call("/createDynamic", "channelId", "5001", "content", "新品上市", "dynamicType", 1)
                .getAsJsonArray("list").get(0).getAsJsonObject().get("dynamicId").getAsString();
        wang.call("/createComment", "dynamicId", post, "channelId", "5001", "content", "欢迎光临");
        ChannelCircleActivity circle = openCircle(main);
        TestApp.waitFor(() -> feed(circle).equals("新品上市"));
        tap(circle, "新品上市");

        // A channel post opens DynamicDetailInfoActivity, while a post made without a channel
        // opens CircleDetailInfoActivity, as the next test shows.
        DynamicDetailInfoActivity detail = open(DynamicDetailInfoActivity.class, next(circle));
        commentAndPraise(detail, post, me);

        TestApp.sleep(550);
        TestApp.tap(detail.findViewById(R.id.app_title_right_tv));
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // On another member's post the menu has report but no delete; report starts
        // ChannelReportActivity with the post's id in the id extra.
        assertFalse(menu.findViewById(R.id.ll_delete).isShown());
        TestApp.click(menu.findViewById(R.id.btn_report));
        Intent report = next(detail);
        assertEquals(ChannelReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(post, report.getStringExtra("id"));
        assertEquals("[]", server.missing().toString());
    }

    /** In a post's detail, whose comment is 欢迎光临: I comment and praise it. */
    private void commentAndPraise(android.app.Activity detail, String post, String me) {
        ListView comments = (ListView) detail.findViewById(R.id.list_dynamic);
        // Two rows: the post and its one comment.
        TestApp.waitFor(() -> comments.getAdapter().getCount() == 2);
        View input = detail.findViewById(R.id.ll_dynamic_state_input);
        ((EditText) input.findViewById(R.id.ed_emotion)).setText("下午去看看");
        TestApp.tap(input.findViewById(R.id.msg_sender));
        // The server must hold both comments before the list is read, since the list updates from
        // the server's answer.
        TestApp.waitFor(() -> server.store("dynamic").get(post).getAsJsonArray("comments").size() == 2);
        // On these screens a new comment goes to position 1, above the earlier one, which moves
        // down to 2.
        TestApp.waitFor(() -> "下午去看看".equals(((TextView) comments.getAdapter().getView(1, null, comments).findViewById(R.id.tv_content)).getText().toString()));
        assertEquals("欢迎光临", ((TextView) comments.getAdapter().getView(2, null, comments).findViewById(R.id.tv_content)).getText().toString());
        TestApp.sleep(550);
        TestApp.tap(((AdapterView<?>) detail.findViewById(R.id.parise_gallery)).getChildAt(0).findViewById(R.id.ll_parise));
        TestApp.waitFor(() -> server.store("dynamic").get(post).getAsJsonObject("praises").has(me));
    }

    @Test
    public void aTapOnAPostToTheLifeCircleAloneOpensTheCircleDetailWhereICommentAndPraise() {
        MainFragmentActivity main = logIn(server, "13800000024", "Nick");
        server.missing().clear();
        String me = server.findUser("13800000024").get("id").getAsString();
        ChannelRoutes.open(server, "5001", "湖畔咖啡", me, 30.25, 120.15);
        OtherPhone wang = new OtherPhone(server, "13900000002", "小王");
        wang.call("/joinChannel", "channelId", "5001");
        // There is no channelId, so the post goes to the life circle alone; its comment carries
        // none either.
        String post = wang.call("/createDynamic", "content", "周末去爬山", "dynamicType", 1)
                .getAsJsonArray("list").get(0).getAsJsonObject().get("dynamicId").getAsString();
        wang.call("/createComment", "dynamicId", post, "content", "欢迎光临");
        ChannelCircleActivity circle = openCircle(main);
        TestApp.waitFor(() -> feed(circle).equals("周末去爬山"));
        tap(circle, "周末去爬山");

        commentAndPraise(open(CircleDetailInfoActivity.class, next(circle)), post, me);
        assertEquals("[]", server.missing().toString());
    }

    @Test
    public void inTheFeedIPraiseAndCommentOnPostsAndDeleteOnlyMyOwn() {
        MainFragmentActivity main = logIn(server, "13800000026", "Nick");
        server.missing().clear();
        String me = server.findUser("13800000026").get("id").getAsString();
        ChannelRoutes.open(server, "5001", "湖畔咖啡", me, 30.25, 120.15);
        OtherPhone wang = new OtherPhone(server, "13900000002", "小王");
        wang.call("/joinChannel", "channelId", "5001");
        String inChannel = wang.call("/createDynamic", "channelId", "5001", "content", "新品上市", "dynamicType", 1)
                .getAsJsonArray("list").get(0).getAsJsonObject().get("dynamicId").getAsString();
        // The 2 ms pauses give the posts distinct times, so the newest-first order checked below
        // is fixed.
        TestApp.sleep(2);
        String alone = wang.call("/createDynamic", "content", "周末去爬山", "dynamicType", 1)
                .getAsJsonArray("list").get(0).getAsJsonObject().get("dynamicId").getAsString();
        TestApp.sleep(2);
        // Posted from the user's own number, so this post is the user's and can be deleted.
        String mine = new OtherPhone(server, "13800000026", null).call("/createDynamic", "content", "我的动态", "dynamicType", 1)
                .getAsJsonArray("list").get(0).getAsJsonObject().get("dynamicId").getAsString();
        wang.call("/createComment", "dynamicId", inChannel, "channelId", "5001", "content", "欢迎品尝");
        ChannelCircleActivity circle = openCircle(main);
        // Newest first: the user's post at position 1, the circle-only post at 2 and the channel
        // post at 3.
        TestApp.waitFor(() -> feed(circle).equals("我的动态,周末去爬山,新品上市"));
        // A comment that answers nobody shows as its author's words alone.
        assertEquals("小王：欢迎品尝", ((TextView) ((ViewGroup) row(circle, 3).findViewById(R.id.ll_comments)).getChildAt(0))
                .getText().toString());

        // Each praise is confirmed in the store before the next tap, because a row may be rebuilt
        // once the answer arrives.
        TestApp.click(row(circle, 3).findViewById(R.id.iv_praise));
        TestApp.waitFor(() -> server.store("dynamic").get(inChannel).getAsJsonObject("praises").has(me));
        TestApp.click(row(circle, 2).findViewById(R.id.iv_praise));
        TestApp.waitFor(() -> server.store("dynamic").get(alone).getAsJsonObject("praises").has(me));
        // The comment button opens the circle's own input bar rather than a detail screen.
        TestApp.click(row(circle, 2).findViewById(R.id.tv_comment));
        View input = circle.findViewById(R.id.ll_dynamic_state_input);
        ((EditText) input.findViewById(R.id.ed_emotion)).setText("一起去");
        TestApp.tap(input.findViewById(R.id.msg_sender));
        TestApp.waitFor(() -> server.store("dynamic").get(alone).getAsJsonArray("comments").size() == 1);
        // The row's comment button then shows the count, 1.
        TestApp.waitFor(() -> "1".equals(((TextView) row(circle, 2).findViewById(R.id.tv_comment)).getText().toString()));
        // Praising and commenting leave the order unchanged.
        assertEquals("我的动态,周末去爬山,新品上市", feed(circle));

        // Delete shows only on the user's own post.
        assertFalse(row(circle, 2).findViewById(R.id.tv_delete).isShown());
        TestApp.click(row(circle, 1).findViewById(R.id.tv_delete));
        // confirm(true) accepts the delete prompt.
        ChannelSteps.confirm(true);
        TestApp.waitFor(() -> feed(circle).equals("周末去爬山,新品上市"));
        assertFalse(server.store("dynamic").containsKey(mine));
        assertEquals("[]", server.missing().toString());
    }

    @Test
    public void theFeedShowsTenPostsAndTheNextPageWhenScrolledToItsEnd() {
        MainFragmentActivity main = logIn(server, "13800000025", "Nick");
        ChannelRoutes.open(server, "5001", "湖畔咖啡", server.findUser("13800000025").get("id").getAsString(), 30.25, 120.15);
        OtherPhone wang = new OtherPhone(server, "13900000002", "小王");
        wang.call("/joinChannel", "channelId", "5001");
        // Twelve posts in 5001, from 第1条 the oldest to 第12条 the newest, 2 ms apart so their order
        // is fixed.
        for (int i = 1; i <= 12; i++) {
            wang.call("/createDynamic", "channelId", "5001", "content", "第" + i + "条", "dynamicType", 1);
            TestApp.sleep(2);
        }
        ChannelCircleActivity circle = openCircle(main);
        // The first page shows 10 of the 12 posts.
        TestApp.waitFor(() -> feed(circle).split(",").length == 10);
        ListView list = (ListView) circle.findViewById(R.id.lv_circle);
        // Selecting the last row and waiting until it is visible puts the list at its end.
        list.setSelection(list.getAdapter().getCount() - 1);
        TestApp.waitFor(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        ((WidgetListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestApp.waitFor(() -> feed(circle).split(",").length == 12);
        // Newest first across both pages: 第12条 comes first and 第1条 last.
        assertTrue(feed(circle).startsWith("第12条,") && feed(circle).endsWith(",第1条"));
    }

    @Test
    public void theFindTabOpensThePostsOfMyChannelsWhichNameTheirChannelAndAShieldedChannelsPostsLeaveIt() {
        MainFragmentActivity main = logIn(server, "13800000021", "Nick");
        server.missing().clear();
        String me = server.findUser("13800000021").get("id").getAsString();
        ChannelRoutes.open(server, "5001", "湖畔咖啡", me, 30.25, 120.15);
        ChannelRoutes.open(server, "5002", "街角书店", me, 30.25, 120.15);
        // Channel 5003 is owned by a different user, so its post must stay out of the feed even
        // though the other phone joins it and posts there.
        String stranger = server.register("13900000009", "secret", "路人");
        ChannelRoutes.open(server, "5003", "别人的店", stranger, 30.25, 120.15);
        OtherPhone wang = new OtherPhone(server, "13900000002", "小王");
        for (String channel : new String[]{"5001", "5002", "5003"}) {
            wang.call("/joinChannel", "channelId", channel);
            wang.call("/createDynamic", "channelId", channel, "content", "来自" + channel, "dynamicType", 1);
            // The posts are 5 ms apart so the feed order is fixed, with the newest channel first.
            TestApp.sleep(5);
        }

        ChannelCircleActivity circle = openCircle(main);
        // Only the user's two channels post into this feed, and 5002 posted after 5001.
        TestApp.waitFor(() -> feed(circle).equals("来自5002,来自5001"));
        ViewGroup strip = (ViewGroup) circle.findViewById(R.id.lige_circle_header_lv);
        TestApp.waitFor(() -> strip.getChildCount() == 2);
        // Ticking the box for 街角书店 (channel 5002) sets livecircleShield to 1 on the user's member
        // record; the wait also needs that key to exist.
        TestApp.click(shieldBox(strip, "街角书店"));
        TestApp.waitFor(() -> server.store("channel").get("5002").getAsJsonObject("members")
                .getAsJsonObject(me).has("livecircleShield") && server.store("channel").get("5002")
                .getAsJsonObject("members").getAsJsonObject(me).get("livecircleShield").getAsInt() == 1);

        // A new circle screen reads the feed again, now without the shielded channel, while the
        // strip still lists both channels.
        ChannelCircleActivity again = openCircle(main);
        TestApp.waitFor(() -> feed(again).equals("来自5001"));
        ViewGroup strip2 = (ViewGroup) again.findViewById(R.id.lige_circle_header_lv);
        TestApp.waitFor(() -> strip2.getChildCount() == 2);
        // Ticking the box again clears the shield to 0; the open feed is not reloaded, so it still
        // shows only the post from 5001.
        TestApp.click(shieldBox(strip2, "街角书店"));
        TestApp.waitFor(() -> server.store("channel").get("5002").getAsJsonObject("members")
                .getAsJsonObject(me).get("livecircleShield").getAsInt() == 0);

        // Child 1 of the list is that post's row, and tapping its channel name opens the channel's
        // detail with channel_id 5001.
        TestApp.click(((ListView) again.findViewById(R.id.lv_circle)).getChildAt(1).findViewById(R.id.tv_channel_name));
        ChannelDetailActivity channel = open(ChannelDetailActivity.class, next(again));
        assertEquals("5001", channel.getIntent().getStringExtra("channel_id"));
        assertEquals("[]", server.missing().toString());
    }
}
