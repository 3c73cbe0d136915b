package com.privivia.channel.ui.samechannel;

import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.adapter.ChatAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.TP_SameChannelBean;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.openfire.XmppConnectionManager;
import com.privivia.channel.ui.channel.ChannelSelectHeadActivity;
import com.privivia.channel.ui.channel.ChannelSettingActivity;
import com.privivia.channel.ui.channel.ChannelSteps;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.channel.OtherDevice;
import com.privivia.channel.ui.channel.OtherPhone;
import com.privivia.channel.ui.channel.together.ChannelHotTogetherActivity;
import com.privivia.channel.ui.channel.together.CreateSameChannelActivity;

import example.api.ApiStandIn;
import example.api.SameChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Same-topic channels: searching, creating, joining and leaving them, and their screen. */
@RunWith(RobolectricTestRunner.class)
public class SameChannelTest {

    private ApiStandIn server;
    /**
     * The account that owns most opened channels; logIn registers a different account for the
     * signed-in user.
     */
    private String lily;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        JsonObject head = new JsonObject();
        // A head the media host serves, as the heads screen loads it.
        server.putFile("common", "head1.png", new byte[]{1});
        head.addProperty("headUrl", "/media/common/head1.png");
        // Stored under key "1" with the same path the media file was put at.
        server.store("head").put("1", head);
        lily = server.register("13800000041", "secret", "Lily");
    }

    @After
    public void tearDown() throws Exception {
        ChannelSteps.quiet();
        TestApp.end(server);
    }

    /** The Find tab's same-topic entry (a head chosen on the first visit), then its search. */
    static TP_ChannelTogetherActivity openSearch(MainFragmentActivity main) {
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        TestApp.click(tabs.getChildAt(3));
        TestApp.click(main.findViewById(R.id.btn_channel));
        Intent intent = next(main);
        // The head picker is started only on the first visit; after choosing a head it starts the
        // hot list itself, so both branches leave intent pointing at the hot list.
        if (intent.getComponent().getClassName().equals(ChannelSelectHeadActivity.class.getName())) {
            ChannelSelectHeadActivity heads = open(ChannelSelectHeadActivity.class, intent);
            // Heads load in the background; clicking before the progress bar hides could hit an
            // empty grid.
            TestApp.waitFor(() -> heads.findViewById(R.id.ll_progressbar).getVisibility() != View.VISIBLE);
            TestApp.click(heads.findViewById(R.id.iv2));
            intent = next(heads);
        }
        ChannelHotTogetherActivity hot = open(ChannelHotTogetherActivity.class, intent);
        // The first visit's guide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // confirm blocks until a dialog with an OK button shows, so this also waits for the guide
        // to appear.
        confirm();
        TestApp.click(hot.findViewById(R.id.et_search));
        return open(TP_ChannelTogetherActivity.class, next(hot));
    }

    /** Types the keyword into the search and waits for that many rows (the list has a head and a foot). */
    static ListView search(TP_ChannelTogetherActivity search, String keyword, int rows) {
        // Lets pending work finish, so an answer to an earlier keyword cannot land after this one
        // and change the row count.
        ChannelSteps.settle();
        ((EditText) search.findViewById(R.id.tp_search_content)).setText(keyword);
        ListView list = (ListView) search.findViewById(R.id.tp_lv_channel);
        // Two extra adapter items for the head and foot: searching with rows 2 waits for a count
        // of 4.
        TestApp.waitFor(() -> list.getAdapter().getCount() == rows + 2);
        return list;
    }

    /** The button of the row that offers to create the keyword, once the list shows it. */
    static View createButton(ListView list) {
        // A one-element array lets the lambda keep the found view, since a lambda cannot assign a
        // local.
        View[] button = new View[1];
        TestApp.waitFor(() -> {
            // Each poll advances the main looper 50 ms, so the list can lay out the row that holds
            // the create button.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            button[0] = list.findViewById(R.id.tp_same_channel_creater);
            // The button must be on screen, not merely present in the hierarchy.
            return button[0] != null && button[0].isShown();
        });
        return button[0];
    }

    /** The found row at that place. */
    static View row(ListView list, int position) {
        // The + 1 skips the list's head, so row 0 is adapter position 1.
        return ChannelSteps.shownRow(list, position + 1);
    }

    @Test
    public void aSearchOffersToCreateTheTopicAndTheCreatorsChannelOpensWithItsThreeTabs() throws Exception {
        // In these cases a keyword that only partly matches a channel name yields two rows, the
        // match plus the create offer, while an exact name yields one.
        SameChannelRoutes.open(server, lily, "火锅团");
        MainFragmentActivity main = logIn(server, "13800000042", "Rose");
        String me = SApplication.getInstance().getAccountId();
        TP_ChannelTogetherActivity search = openSearch(main);
        ListView list = search(search, "火锅", 2);

        TestApp.click(createButton(list));
        Intent intent = next(search);
        JsonObject created = server.store("channel").get(intent.getStringExtra("channel_id"));
        assertEquals("火锅", created.get("channelName").getAsString());
        assertEquals(1, created.getAsJsonObject("members").getAsJsonObject(me).get("roleType").getAsInt());

        OtherPhone tom = new OtherPhone(server, "13800000043", "Tom");
        // The second user joins through the API before the channel screen opens, so the member
        // list loads with two members.
        tom.call("/channel/joinSameTopic", "type", 0, "channelId", intent.getStringExtra("channel_id"));

        TP_ChannelDetailActivity detail = open(TP_ChannelDetailActivity.class, intent);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.vPager);
        assertEquals(3, pager.getAdapter().getCount());
        // The three-tab pager opens on its middle page.
        assertEquals(1, pager.getCurrentItem());
        TestApp.waitFor(() -> detail.getMember(me) != null && detail.getMember(tom.id) != null);
        // Its creator manages a member from the chat: a long press on Tom's avatar.
        OtherDevice phone = new OtherDevice(server, tom.id, "Tom");
        // The live message comes from a separate device that joins the room and speaks; it is
        // closed once the row shows.
        phone.joinRoom(intent.getStringExtra("channel_id"));
        phone.say(intent.getStringExtra("channel_id"), "火锅", "大家好");
        ListView chat = (ListView) detail.findViewById(R.id.chatListView);
        TestApp.waitFor(() -> shownText(chat, "大家好") != null);
        phone.close();
        View row = shownText(chat, "大家好");
        // Climbs from the text view to the list's direct child, the whole chat row, where the
        // sender avatar is found.
        while (row.getParent() != chat) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.iv_sender_avatar).performLongClick();
        // A long press on another member's avatar shows the management popup, whose ten-minute
        // mute button must be visible.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_slient_10m).isShown());
        assertFalse(ShadowToast.showedToast("请求失败（20001）"));
        // Checked at the very end, so the missing list covers every call made during the case.
        assertEquals("[]", server.missing().toString());
    }

    @Test
    public void aFoundChannelIsJoinedAndItsScreenShowsTheMembersTheChatAndThePosts() throws Exception {
        JsonObject hotpot = SameChannelRoutes.open(server, lily, "火锅");
        OtherPhone lilysPhone = new OtherPhone(server, "13800000041", null);
        lilysPhone.call("/createDynamic", "channelId", hotpot.get("channelId").getAsString(), "content", "今晚吃火锅");
        // Lily has an avatar: the member page still loads, and shows it.
        lilysPhone.call("/user/icon/add", "userIcon", ApiStandIn.MEDIA_HOST + "/media/common/head1.png");
        MainFragmentActivity main = logIn(server, "13800000042", "Rose");
        String me = SApplication.getInstance().getAccountId();
        TP_ChannelTogetherActivity search = openSearch(main);
        // enter joins the one found channel and returns the started intent; open brings up the
        // channel screen from it.
        TP_ChannelDetailActivity detail = open(TP_ChannelDetailActivity.class, enter(search, "火锅"));
        assertTrue(hotpot.getAsJsonObject("members").has(me));
        TestApp.waitFor(() -> detail.getMember(me) != null && detail.getMember(lily) != null);
        assertEquals(ApiStandIn.MEDIA_HOST + "/media/common/head1.png", detail.getMember(lily).getUserIcon());
        // My own row offers no 关注: the box the code hides holds the word.
        View members = detail.findViewById(R.id.lv_member);
        // Member rows are tagged with account ids, which lets the signed-in user's own row be
        // found.
        TestApp.waitFor(() -> members.findViewWithTag(me) != null);
        assertFalse(members.findViewWithTag(me).findViewById(R.id.tv_follow_flag).isShown());

        // A live channel shows no "about to be dissolved" banner.
        assertFalse(detail.findViewById(R.id.tp_chat_bg_daojishi_tv).isShown());
        ((EditText) detail.findViewById(R.id.ed_emotion)).setText("我也来[emoji_default_1]");
        TestApp.sleep(400);
        TestApp.tap(detail.findViewById(R.id.msg_sender));
        ListView chat = (ListView) detail.findViewById(R.id.chatListView);
        ChatAdapter messages = (ChatAdapter) ((HeaderViewListAdapter) chat.getAdapter()).getWrappedAdapter();
        // Waits until the newest message reaches state 1 after the send.
        TestApp.waitFor(() -> messages.getCount() > 0 && messages.getMessage(messages.getCount() - 1).getMsgState() == 1);
        assertEquals("我也来[emoji_default_1]", messages.getMessage(messages.getCount() - 1).getContent());
        TextView mine = shownText(chat, "我也来[emoji_default_1]");
        // The content keeps the raw emoji code, while the displayed text renders it as exactly one
        // image span.
        assertEquals(1, ((Spanned) mine.getText()).getSpans(0, mine.length(), ImageSpan.class).length);
        // I have no icon: my avatar keeps the layout's default head.
        View myRow = messages.getView(messages.getCount() - 1, null, chat);
        assertTrue(((ImageView) myRow.findViewById(R.id.iv_sender_avatar)).getDrawable() != null);
        // The local 公告牌 marker leaves no empty row under a time header.
        int board = 0;
        // Scans from index 0 for the first message whose notify type is noticeBoard.
        while (!"noticeBoard".equals(messages.getMessage(board).getNotifyMsgType())) {
            board++;
        }
        // getView with no convert view builds a fresh row, so visibility reflects only this
        // position's data.
        View marker = messages.getView(board, null, chat);
        assertEquals(View.GONE, marker.findViewById(R.id.all_content).getVisibility());
        assertEquals(View.GONE, marker.findViewById(R.id.tv_time).getVisibility());
        // What Lily says there shows as well.
        OtherDevice phone = new OtherDevice(server, lily, "Lily");
        phone.joinRoom(hotpot.get("channelId").getAsString());
        phone.say(hotpot.get("channelId").getAsString(), "火锅", "欢迎");
        TestApp.waitFor(() -> shownText(chat, "欢迎") != null);
        phone.close();

        TestApp.tap(detail.findViewById(R.id.tv_dynamic_state));
        ListView posts = (ListView) detail.findViewById(R.id.lv_circle);
        // The posts list has a head at position 0, which is why the post is read from position 1
        // and the count must exceed 2.
        TestApp.waitFor(() -> posts.getAdapter().getCount() > 2);
        assertEquals("今晚吃火锅", ((DynamicCircleBean) posts.getAdapter().getItem(1)).getContent());
        assertEquals("[]", server.missing().toString());
    }

    /** Joins the one channel the search finds, once the chat connection is up; the screen it starts. */
    private static Intent enter(TP_ChannelTogetherActivity search, String keyword) {
        ListView list = search(search, keyword, 1);
        // Joining also enters the chat room, so the click waits until the connection exists and
        // reports ready.
        TestApp.waitFor(() -> XmppConnectionManager.getInstance().getConnection() != null
                && XmppConnectionManager.getInstance().getConnection().i());
        TestApp.click(row(list, 0));
        return next(search);
    }

    /** A finger drags the chat down from its top and lets go, which asks for the older messages. */
    private static void pullDown(ListView chat) {
        // The drag starts from the top row; scrolling there first makes the list treat the move as
        // a pull.
        chat.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        long t = SystemClock.uptimeMillis();
        // Down at y 10, moves to 100 and 700, and up at 700 over 300 ms: a 690-pixel drag, then
        // idle lets the refresh run.
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 100, 700, 0));
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 700, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's own same-topic page (where she is now, her footprints, her favourites) on that tab. */
    private static ActivityController<TP_MySameChannelActivity> mySameChannel(int tab) {
        // Returns the controller rather than the activity, so a case can drive the screen's
        // lifecycle itself.
        return Robolectric.buildActivity(TP_MySameChannelActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TP_MySameChannelActivity.class).putExtra("showTab", tab)).setup();
    }

    // Here the chat's message handler stamps what arrives with the device clock, which the case moves on.
    @Test
    @Config(instrumentedPackages = "com.privivia.channel.openfire.ChannelMessageHandler")
    public void olderMessagesPulledInFrontLeaveTheTimeHeaderOfAMessageSaidMinutesLater() throws Exception {
        String hotpot = SameChannelRoutes.open(server, lily, "火锅").get("channelId").getAsString();
        MainFragmentActivity main = logIn(server, "13800000042", "Rose");
        TP_ChannelTogetherActivity search = openSearch(main);
        ActivityController<TP_ChannelDetailActivity> first = Robolectric.buildActivity(TP_ChannelDetailActivity.class,
                enter(search, "火锅")).setup();
        ListView firstChat = (ListView) first.get().findViewById(R.id.chatListView);
        OtherDevice phone = new OtherDevice(server, lily, "Lily");
        phone.joinRoom(hotpot);
        // Twenty messages fill one screen's worth of history before the clock moves.
        for (int i = 1; i <= 20; i++) {
            phone.say(hotpot, "火锅", "第" + i + "句");
        }
        TestApp.waitFor(() -> shownText(firstChat, "第20句") != null);
        // Advances the device clock six minutes, so the next message's stamp is six minutes after
        // the twentieth.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        phone.say(hotpot, "火锅", "还有人吗");
        TestApp.waitFor(() -> shownText(firstChat, "还有人吗") != null);
        phone.close();
        first.get().finish();
        // The first screen is torn down so the reopened screen loads its messages from history
        // instead of keeping them in memory.
        first.pause().stop().destroy();

        TP_MySameChannelActivity mine = mySameChannel(0).get();
        TestApp.waitFor(() -> "火锅".equals(((TextView) mine.findViewById(R.id.tp_my_same_channel_name)).getText().toString()));
        TestApp.click(mine.findViewById(R.id.tp_my_channel));
        TP_ChannelDetailActivity detail = open(TP_ChannelDetailActivity.class, next(mine));
        ListView chat = (ListView) detail.findViewById(R.id.chatListView);
        ChatAdapter messages = (ChatAdapter) ((HeaderViewListAdapter) chat.getAdapter()).getWrappedAdapter();
        // The reopened screen first holds 20 messages; pulling down adds older ones at the front,
        // so the count grows while the newest stays last.
        TestApp.waitFor(() -> messages.getCount() == 20);
        pullDown(chat);
        TestApp.waitFor(() -> messages.getCount() > 20);
        assertEquals("还有人吗", messages.getMessage(messages.getCount() - 1).getContent());
        // The newest message keeps its own time header after the older ones are pulled in front of
        // it.
        assertEquals(View.VISIBLE, messages.getView(messages.getCount() - 1, null, chat).findViewById(R.id.tv_time).getVisibility());
    }

    /** The text of the chat row that shows this content (scrolled to the newest), or null while none does. */
    static TextView shownText(ListView chat, String content) {
        // Scrolls to the newest row; only laid-out children are searched, so a message that is
        // scrolled away also returns null.
        chat.setSelection(chat.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < chat.getChildCount(); i++) {
            TextView text = (TextView) chat.getChildAt(i).findViewById(R.id.tv_content);
            if (text != null && content.equals(text.getText().toString())) {
                return text;
            }
        }
        return null;
    }

    /** Confirms the dialog the screen showed last. */
    static void confirm() {
        // Only a showing dialog that has an OK button satisfies the wait.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
        TestApp.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
    }

    @Test
    public void aUserIsInOneSameTopicChannelAtATimeAndLeavesItToJoinOrCreateAnother() {
        JsonObject hotpot = SameChannelRoutes.open(server, lily, "火锅");
        // The second channel has a different owner, so leaving it does not dissolve it.
        JsonObject barbecue = SameChannelRoutes.open(server, server.register("13800000043", "secret", "Tom"), "烧烤");
        MainFragmentActivity main = logIn(server, "13800000042", "Rose");
        String me = SApplication.getInstance().getAccountId();
        TP_ChannelTogetherActivity search = openSearch(main);
        // An exact name matches one row and no create offer.
        TestApp.click(row(search(search, "火锅", 1), 0));
        assertEquals(hotpot.get("channelId").getAsString(), next(search).getStringExtra("channel_id"));

        // Joining a second one asks to leave the first.
        TestApp.click(row(search(search, "烧烤", 1), 0));
        // The leave prompt must be confirmed before the second join goes through.
        confirm();
        assertEquals(barbecue.get("channelId").getAsString(), next(search).getStringExtra("channel_id"));
        assertTrue(barbecue.getAsJsonObject("members").has(me));
        assertFalse(hotpot.getAsJsonObject("members").has(me));

        // So does creating one.
        TestApp.click(createButton(search(search, "烤", 2)));
        confirm();
        JsonObject created = server.store("channel").get(next(search).getStringExtra("channel_id"));
        assertEquals("烤", created.get("channelName").getAsString());
        // Creating moved the user out of the second channel as well.
        assertFalse(barbecue.getAsJsonObject("members").has(me));
    }

    @Test
    public void theCreatePageOfASearchThatFoundNothingAsksToLeaveTheChannelTheUserIsInThenCreates() {
        JsonObject running = SameChannelRoutes.open(server, lily, "夜跑俱乐部");
        MainFragmentActivity main = logIn(server, "13800000042", "Rose");
        String me = SApplication.getInstance().getAccountId();
        TP_ChannelTogetherActivity search = openSearch(main);
        TestApp.click(row(search(search, "夜跑", 1), 0));
        // Consumes the join's started intent, so the later next call returns the create page.
        next(search);
        // The first search's answer, which the list already looked like, has come.
        ChannelSteps.settle();

        EditText box = (EditText) search.findViewById(R.id.tp_search_content);
        box.setText("读书");
        // The IME search action on a keyword with no match starts the create page rather than
        // filling the list.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        CreateSameChannelActivity create = open(CreateSameChannelActivity.class, next(search));
        TestApp.click(create.findViewById(R.id.create_same_channel_create));
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The leave prompt names the channel the user is in, formatted into the string resource.
        assertEquals(search.getString(R.string.tp_withdraw_channel_create, "夜跑俱乐部"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
        confirm();
        JsonObject created = server.store("channel").get(next(search).getStringExtra("channel_id"));
        assertEquals("读书", created.get("channelName").getAsString());
        assertTrue(created.getAsJsonObject("members").has(me));
        assertFalse(running.getAsJsonObject("members").has(me));
    }

    @Test
    public void creatingASecondChannelDissolvesTheOneTheUserCreated() {
        SameChannelRoutes.open(server, lily, "烧烤");
        MainFragmentActivity main = logIn(server, "13800000042", "Rose");
        TP_ChannelTogetherActivity search = openSearch(main);
        // The first create leaves the signed-in user as creator of a channel of their own.
        TestApp.click(createButton(search(search, "烧", 2)));
        String mine = next(search).getStringExtra("channel_id");

        TestApp.click(createButton(search(search, "烤", 2)));
        confirm();
        JsonObject created = server.store("channel").get(next(search).getStringExtra("channel_id"));
        assertEquals("烤", created.get("channelName").getAsString());
        // The user's first channel is gone from the store entirely, not just left.
        assertFalse(server.store("channel").containsKey(mine));
    }

    @Test
    public void aMemberEditsHisCardFromTheChannelsSettings() {
        JsonObject hotpot = SameChannelRoutes.open(server, lily, "火锅");
        MainFragmentActivity main = logIn(server, "13800000042", "Rose");
        TP_ChannelTogetherActivity search = openSearch(main);
        TestApp.click(row(search(search, "火锅", 1), 0));
        TP_ChannelDetailActivity detail = open(TP_ChannelDetailActivity.class, next(search));

        TestApp.tap(detail.findViewById(R.id.btn_setting));
        ChannelSettingActivity settings = open(ChannelSettingActivity.class, next(detail));
        TextView nickname = (TextView) settings.findViewById(R.id.tv_setting_nickname);
        // The nickname field starts as the name logIn registered, once the settings screen has
        // loaded.
        TestApp.waitFor(() -> "Rose".equals(nickname.getText().toString()));
        TestApp.tap(settings.findViewById(R.id.rl_setting_nickname));
        TP_ChannelModifyInfoActivity card = open(TP_ChannelModifyInfoActivity.class, next(settings));
        ((EditText) card.findViewById(R.id.modify_text2)).setText("火锅达人");
        // Saving from the title button finishes the card screen only after the change is stored.
        TestApp.tap(card.findViewById(R.id.app_title_right_tv));
        TestApp.waitFor(card::isFinishing);
        assertEquals("火锅达人", hotpot.getAsJsonObject("members").getAsJsonObject(SApplication.getInstance().getAccountId())
                .get("channelNickName").getAsString());
    }

    /** Rose logs in, who earlier, on her other phone, was in 火锅 and then went to 烧烤: their ids, in that order. */
    private String[] roseWentFromHotpotToBarbecue() {
        String hotpot = SameChannelRoutes.open(server, lily, "火锅").get("channelId").getAsString();
        String barbecue = SameChannelRoutes.open(server, server.register("13800000043", "secret", "Tom"), "烧烤")
                .get("channelId").getAsString();
        logIn(server, "13800000042", "Rose");
        OtherPhone phone = new OtherPhone(server, "13800000042", null);
        phone.call("/channel/joinSameTopic", "type", 0, "channelId", hotpot);
        // The second join moves the account from the first channel to the second.
        phone.call("/channel/joinSameTopic", "type", 1, "channelId", barbecue);
        return new String[]{hotpot, barbecue};
    }

    @Test
    public void mySameTopicChannelShowsWhereIAmMyFootprintsAndMyFavourites() {
        String[] channels = roseWentFromHotpotToBarbecue();
        String hotpot = channels[0];
        String barbecue = channels[1];
        String me = SApplication.getInstance().getAccountId();
        JsonObject favourites = new JsonObject();
        // Favourites map channel id to the time it was kept; the same object is put into the
        // store, so the deletion below can be checked on it.
        favourites.addProperty(hotpot, System.currentTimeMillis());
        server.store("sameTopicFavorite").put(me, favourites);

        TP_MySameChannelActivity mine = mySameChannel(1).get();
        // showTab 1 opens the second page.
        assertEquals(1, ((ViewPager) mine.findViewById(R.id.tp_my_channel_vPager)).getCurrentItem());
        TextView name = (TextView) mine.findViewById(R.id.tp_my_same_channel_name);
        TestApp.waitFor(() -> "烧烤".equals(name.getText().toString()));
        // Two members: the channel's owner and the signed-in user.
        assertEquals("2", ((TextView) mine.findViewById(R.id.tp_my_same_channel_personnum)).getText().toString());
        ListView footprints = (ListView) mine.findViewById(R.id.tp_my_footprint_list);
        TestApp.waitFor(() -> footprints.getAdapter().getCount() == 2);
        // The newest footprint comes first, so the current channel is at position 0.
        assertEquals("烧烤", ((TP_SameChannelBean) footprints.getAdapter().getItem(0)).getChannelName());

        TextView favouriteTab = (TextView) mine.findViewById(R.id.tp_my_channel_collect);
        TestApp.waitFor(() -> "我的收藏(1)".equals(favouriteTab.getText().toString()));
        ListView kept = (ListView) mine.findViewById(R.id.tp_my_collect_channel);
        // The row's swipe menu: delete.
        ViewGroup row = (ViewGroup) ChannelSteps.shownRow(kept, 0);
        // The row's second child holds its swipe menu, and that menu's first child is delete.
        TestApp.click(((ViewGroup) row.getChildAt(1)).getChildAt(0));
        confirm();
        TestApp.waitFor(() -> "我的收藏(0)".equals(favouriteTab.getText().toString()));
        assertEquals(0, favourites.size());

        TestApp.click(mine.findViewById(R.id.tp_my_channel));
        // The current-channel entry opens the channel the user is in now.
        assertEquals(barbecue, next(mine).getStringExtra("channel_id"));
    }

    @Test
    public void leavingMyFootprintsBeforeTheTappedChannelsJoinReturnsOpensNothing() {
        roseWentFromHotpotToBarbecue();
        ActivityController<TP_MySameChannelActivity> mine = mySameChannel(1);
        ListView footprints = (ListView) mine.get().findViewById(R.id.tp_my_footprint_list);
        TestApp.waitFor(() -> footprints.getAdapter().getCount() == 2);

        TestApp.sleep(550);
        footprints.performItemClick(ChannelSteps.shownRow(footprints, 0), 0, 0);
        // She leaves the screen before the join's answer is handled on the main thread.
        mine.pause().stop().destroy();
        ChannelSteps.settle();
        assertNull(shadowOf(mine.get()).getNextStartedActivity());
    }
}
