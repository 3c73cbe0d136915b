/*
 * Robolectric tests of a channel's posts tab. Each case logs in as the channel's merchant and has
 * a second member post through the test server. It then finds the channel through the home search,
 * opens its dynamics tab and acts on the post rows. Static helpers count post rows, scroll a
 * post's row into view, type into the tab's comment input, read the latest popup and trigger
 * paging. Assertions check both the list's adapter and the server's "dynamic" store, whose JSON
 * objects the tests hold and re-read while waiting for the app's calls to change them.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.view.WidgetListView;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A channel's posts: the dynamics tab of the channel screen. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPostsTest {

    /**
     * The test server for the current case, made fresh in setUp and handed back to TestApp.end in
     * tearDown.
     */
    private ApiStandIn server;
    /**
     * The other member's phone, set by myChannelWithPosts. Tests use it after that helper returns
     * to post or comment as that member.
     */
    private OtherPhone wang;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** I log in as the merchant of channel 5001, where 小王 is a member who posted count posts. */
    private MainFragmentActivity myChannelWithPosts(int count) {
        // The merchant logs in first so the user exists; its id is read back from the server to
        // make that user the channel's owner.
        MainFragmentActivity main = logIn(server, "13800000041", "Nick");
        server.missing().clear();
        // The search in openPosts types 咖啡, a word of this channel name, and expects exactly one
        // result.
        ChannelRoutes.open(server, "5001", "湖畔咖啡", server.findUser("13800000041").get("id").getAsString(), 30.25, 120.15);
        wang = new OtherPhone(server, "13900000002", "小王");
        wang.call("/joinChannel", "channelId", "5001");
        // Posts are numbered from 1, so with count 12 the contents run 第1条 to 第12条, each created
        // after a short sleep.
        for (int i = 1; i <= count; i++) {
            wang.call("/createDynamic", "channelId", "5001", "content", "第" + i + "条", "dynamicType", 1);
            TestApp.sleep(2);
        }
        return main;
    }

    /** The channel found by the home's search, its dynamics tab. */
    static ListView openPosts(MainFragmentActivity main) {
        // Taps the home search box, then builds the search screen from the intent that tap
        // started.
        TestApp.click(main.findViewById(R.id.ll_search));
        ChannelSearchActivity search = open(ChannelSearchActivity.class, next(main));
        ((EditText) search.findViewById(R.id.et_search_content)).setText("咖啡");
        ListView channels = (ListView) search.findViewById(R.id.lv_channle_search_channel);
        // The click below goes to the first child, so it relies on the search listing this single
        // channel.
        TestApp.waitFor(() -> channels.getAdapter().getCount() == 1);
        TestApp.sleep(550);
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        ChannelDetailActivity channel = open(ChannelDetailActivity.class, next(search));
        // The tab is only switched once the detail screen has loaded the channel's id.
        TestApp.waitFor(() -> channel.getChannelDetail().getChannelId() != null);
        ChannelSteps.tab(channel.findViewById(R.id.tv_dynamic_state));
        // The rows may still be loading, so callers wait on posts(list) before reading them.
        return (ListView) channel.findViewById(R.id.lv_circle);
    }

    /**
     * The adapter can hold items that are not posts (the tests find the first post at position 1),
     * so only DynamicCircleBean items are counted.
     */
    static int posts(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            n += list.getAdapter().getItem(i) instanceof DynamicCircleBean ? 1 : 0;
        }
        return n;
    }

    /** The row of the post with this text, scrolled into view. */
    static View row(ListView list, String content) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Matches on exact content; equals is called on the argument, so a post with null
            // content never matches.
            if (item instanceof DynamicCircleBean && content.equals(((DynamicCircleBean) item).getContent())) {
                final int position = i;
                // getChildAt takes an index among visible children, not an adapter position, so
                // the row is scrolled in and the wait ends only when it is visible. For example,
                // with first visible 3 and position 5 the child index is 2.
                list.setSelection(position);
                TestApp.waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        // Fails the test when no post has that content.
        throw new AssertionError(content + " not listed");
    }

    /** Types into the posts tab's comment input and sends. */
    static void type(ListView list, String text) {
        View tab = list;
        // The comment input is not inside the list, so the walk climbs parents until the view with
        // id r_container and searches there.
        while (tab.getId() != R.id.r_container) {
            tab = (View) tab.getParent();
        }
        View input = tab.findViewById(R.id.ll_dynamic_state_input);
        // The input bar must already be showing, which the tests bring about by tapping a comment
        // icon or a comment line first.
        assertTrue(input.isShown());
        ((EditText) input.findViewById(R.id.ed_emotion)).setText(text);
        TestApp.tap(input.findViewById(R.id.msg_sender));
    }

    private static View menu() {
        // Callers tap a row's more icon or a menu button just before, so the latest popup is the
        // one that tap opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Comments as the merchant on the member's only post, then checks the stored text, the row's
     * count of 1, and that the more menu shows sharing and starts the report screen with the
     * post's id.
     */
    @Test
    public void thePostsTabLetsMeCommentOnAMembersPostShareItAndReportIt() {
        ListView list = openPosts(myChannelWithPosts(1));
        TestApp.waitFor(() -> posts(list) == 1);
        TestApp.click(row(list, "第1条").findViewById(R.id.tv_comment));
        type(list, "真不错");
        // Only one post exists, so the store's first value is that post; the object is read again
        // inside each wait, so later comments show up in it.
        JsonObject post = server.store("dynamic").values().iterator().next();
        TestApp.waitFor(() -> post.getAsJsonArray("comments").size() == 1);
        assertEquals("真不错", post.getAsJsonArray("comments").get(0).getAsJsonObject().get("commentContent").getAsString());
        // The row is looked up again on each poll, since its views can be rebound after the
        // update.
        TestApp.waitFor(() -> "1".equals(((TextView) row(list, "第1条").findViewById(R.id.tv_comment)).getText().toString()));

        TestApp.click(row(list, "第1条").findViewById(R.id.iv_more));
        assertTrue(menu().findViewById(R.id.share_view).isShown());
        TestApp.click(menu().findViewById(R.id.btn_report));
        // The report screen is checked from the intent the channel screen started, without
        // launching it.
        android.content.Intent report = next((android.app.Activity) list.getContext());
        assertEquals(ChannelReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(post.get("dynamicId").getAsString(), report.getStringExtra("id"));
    }

    @Test
    public void aPraiseRaisesTheCountOnceAndASecondTapOnlySaysItIsPraisedAlready() {
        ListView list = openPosts(myChannelWithPosts(1));
        TestApp.waitFor(() -> posts(list) == 1);
        JsonObject post = server.store("dynamic").values().iterator().next();
        TestApp.click(row(list, "第1条").findViewById(R.id.iv_praise));
        TestApp.waitFor(() -> "1".equals(((TextView) row(list, "第1条").findViewById(R.id.tv_praise_num)).getText().toString()));
        // One stored praise entry per praise; the second tap below must leave this at 1.
        assertEquals(1, post.getAsJsonObject("praises").size());

        TestApp.click(row(list, "第1条").findViewById(R.id.iv_praise));
        assertEquals("已赞过", ShadowToast.getTextOfLatestToast());
        // Gives a late reply to the second tap time to reach the row before the count is read
        // again.
        TestApp.sleep(300);
        assertEquals("1", ((TextView) row(list, "第1条").findViewById(R.id.tv_praise_num)).getText().toString());
        assertEquals(1, post.getAsJsonObject("praises").size());
    }

    @Test
    public void aReplyGoesToTheCommentItAnswers() {
        MainFragmentActivity main = myChannelWithPosts(1);
        JsonObject post = server.store("dynamic").values().iterator().next();
        // The member comments from his phone before the tab opens, so the comment is already in
        // the row when it loads.
        wang.call("/createComment", "dynamicId", post.get("dynamicId").getAsString(), "content", "好吃吗");
        ListView list = openPosts(main);
        TestApp.waitFor(() -> posts(list) == 1);
        // Tapping the first comment line makes the next message a reply, recorded with the comment
        // author's id as targetUserId.
        TestApp.click(((ViewGroup) row(list, "第1条").findViewById(R.id.ll_comments)).getChildAt(0));
        type(list, "很好吃");
        TestApp.waitFor(() -> post.getAsJsonArray("comments").size() == 2);
        JsonObject reply = post.getAsJsonArray("comments").get(1).getAsJsonObject();
        assertEquals(wang.id, reply.get("targetUserId").getAsString());
        // The second comment line must read as replier, 回复, target, then the text.
        TestApp.waitFor(() -> "Nick 回复 小王：很好吃".equals(((TextView) ((ViewGroup) row(list, "第1条")
                .findViewById(R.id.ll_comments)).getChildAt(1)).getText().toString()));
    }

    @Test
    public void myPostPublishedInTheChannelComesFirstAndOnlyMyOwnPostOffersDelete() {
        ListView list = postsTabWithAPhotoOnTheDevice();
        publish(list, "我的新品");
        // Waits for two posts on the server and in the list and for state 0 on the new post at
        // position 1; the failed-upload case waits for state 2 instead.
        TestApp.waitFor(() -> server.store("dynamic").size() == 2 && posts(list) == 2
                && ((DynamicCircleBean) list.getAdapter().getItem(1)).getState() == 0);
        // The new post sits at position 1, ahead of the member's post, which moves to position 2.
        assertEquals("我的新品", ((DynamicCircleBean) list.getAdapter().getItem(1)).getContent());

        TestApp.click(row(list, "第1条").findViewById(R.id.iv_more));
        assertFalse(menu().findViewById(R.id.ll_delete).isShown());
        TestApp.click(menu().findViewById(R.id.btn_cancel));
        // Beyond hiding delete in the menu, the server refuses a removeDynamic call for the
        // member's post made from another phone with the merchant's number.
        assertTrue(new OtherPhone(server, "13800000041", null).refused("/removeDynamic", "dynamicId",
                ((DynamicCircleBean) list.getAdapter().getItem(2)).getDynamicId()));

        TestApp.click(row(list, "我的新品").findViewById(R.id.iv_more));
        assertFalse(menu().findViewById(R.id.ll_report).isShown());
        TestApp.click(menu().findViewById(R.id.btn_delete));
        // menu() is read again, so this tap goes to whatever popup the first delete tap left as
        // the latest.
        TestApp.click(menu().findViewById(R.id.btn_delete));
        TestApp.waitFor(() -> server.store("dynamic").size() == 1 && posts(list) == 1);
        // After the delete, the member's post is back at position 1.
        assertEquals("第1条", ((DynamicCircleBean) list.getAdapter().getItem(1)).getContent());
    }

    /** The posts tab of my channel with 小王's one post, once a photo is on my device. */
    private ListView postsTabWithAPhotoOnTheDevice() {
        MainFragmentActivity main = myChannelWithPosts(1);
        // The photo is in place before the tab opens so that publish has a picture to pick.
        DevicePhotos.take("IMG_0001.jpg");
        ListView list = openPosts(main);
        TestApp.waitFor(() -> posts(list) == 1);
        return list;
    }

    /** Publishes a post with the device's newest picture from the posts tab's send button. */
    private static void publish(ListView list, String content) {
        // The list's context is the channel detail screen, which also starts the publish screen.
        ChannelDetailActivity channel = (ChannelDetailActivity) list.getContext();
        // The send button is outside the list, so it is found from the root view; it opens a popup
        // whose picture item starts the publish screen.
        TestApp.tap(list.getRootView().findViewById(R.id.chat_send_activity));
        TestApp.click(menu().findViewById(R.id.send_dynamic_img));
        ChannelPublicPictureActivity publish = open(ChannelPublicPictureActivity.class, next(channel));
        ((EditText) publish.findViewById(R.id.et_content)).setText(content);
        // Picks one picture, then taps the title bar's right text to publish.
        PublishTest.pick(publish, 1);
        TestApp.tap(publish.findViewById(R.id.app_title_right_tv));
    }

    @Test
    public void aPostWhosePictureTheUploadHostRefusesShowsItFailedToSend() {
        ListView list = postsTabWithAPhotoOnTheDevice();
        // the upload token kept since the start is no longer taken
        SApplication.prefs.edit().putString("dynamic_token", "standin:expired:e30=").commit();
        publish(list, "我的新品");
        // State 2 marks a failed send; the row then shows the resend text and the server still
        // holds only the member's post.
        TestApp.waitFor(() -> posts(list) == 2 && ((DynamicCircleBean) list.getAdapter().getItem(1)).getState() == 2);
        assertEquals("发送失败，点击重发", ((TextView) row(list, "我的新品").findViewById(R.id.tv_state)).getText().toString());
        assertEquals(1, server.store("dynamic").size());
    }

    @Test
    public void pagingStopsAtTheLastPage() {
        ListView list = openPosts(myChannelWithPosts(12));
        // The first page shows 10 of the 12 posts; one pull-up loads the last 2.
        TestApp.waitFor(() -> posts(list) == 10);
        pullUp(list);
        TestApp.waitFor(() -> posts(list) == 12);
        // A post made after the last page loaded is not fetched by another pull-up: the count
        // stays 12 and the newest shown is still 第12条.
        wang.call("/createDynamic", "channelId", "5001", "content", "第13条", "dynamicType", 1);
        pullUp(list);
        // Gives a late page time to arrive before the count is checked.
        TestApp.sleep(500);
        TestApp.waitFor(() -> posts(list) == 12);
        assertEquals("第12条", ((DynamicCircleBean) list.getAdapter().getItem(1)).getContent());
    }

    /** Scrolls to the list's end and lets it come to rest, which asks for the next page. */
    private static void pullUp(ListView list) {
        // Selects the last position and waits until it is the last visible one, then calls the
        // list's own scroll listener with SCROLL_STATE_IDLE; the cast requires the list to be a
        // WidgetListView.
        list.setSelection(list.getAdapter().getCount() - 1);
        TestApp.waitFor(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        ((WidgetListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
