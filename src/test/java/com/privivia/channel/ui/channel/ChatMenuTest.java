/*
 * Robolectric tests of the chat in channel 5001: the merchant's management menu and the long-press
 * popups on a member's avatar and on a message. setUp starts the server, opens the channel,
 * registers a second user, adds them as a member and connects them through a second device that
 * joins the room. That device sends messages and collects what it receives, and tearDown closes it
 * before ending the server. Checks cover the intents the menu starts, the local message database,
 * the server's member record and notifications seen on the second device.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelChatTest.last;
import static com.privivia.channel.ui.channel.ChannelChatTest.messages;
import static com.privivia.channel.ui.channel.ChannelChatTest.rowOf;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.ui.webview.MerchantsWebViewActivity;
import com.privivia.channel.ui.webview.WebviewActivity;
import com.privivia.channel.unread.ChannelDatabase;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the chat's popups and the merchant's menu in the chat do. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest {

    private ApiStandIn server;
    /**
     * The channel's server record; tests read its members object again inside waits to see a
     * silence take effect.
     */
    private JsonObject channel;
    /**
     * The member's second connection; its received list holds what the room pushed to it.
     */
    private OtherDevice phone;
    /**
     * The member's id as returned by register, also the key of that member in the channel's
     * members object.
     */
    private String lily;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        channel = ChannelSteps.openChannel(server);
        lily = server.register("13800000053", "secret", "Lily");
        ChannelRoutes.addMember(channel, lily, ChannelRoutes.ROLE_MEMBER);
        phone = new OtherDevice(server, lily, "Lily");
        phone.joinRoom("5001");
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
        TestApp.end(server);
    }

    private static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails right here when the tap before opened no popup.
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** Opens the merchant menu of the chat and taps one of its tiles; returns the screen it starts. */
    private static Intent menu(ChannelDetailActivity detail, int tile) {
        // Opens the manage popup again on each call and returns the intent the detail screen
        // started; callers close that screen before the next call.
        TestApp.click(detail.findViewById(R.id.iv_channel_commercial_manage));
        TestApp.click(popup().findViewById(tile));
        return next(detail);
    }

    /** The merchant in his own channel, where Lily said something. */
    private ChannelDetailActivity merchantsChat() {
        MainFragmentActivity main = ChannelSteps.logIn(server, ChannelSteps.MERCHANT, "店主");
        ChatSteps.waitForChat();
        ChannelDetailActivity detail = ChannelSteps.openAsMember(main, "5001");
        // The wait requires this text to be the last message, so an earlier message cannot satisfy
        // it.
        phone.say("5001", "湖畔咖啡", "老板在吗");
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        TestApp.waitFor(() -> messages(list).getCount() > 0 && "老板在吗".equals(last(list).getContent()));
        // Lays the screen out before returning, as callers fetch row views with rowOf.
        ChatSteps.layOut(detail);
        return detail;
    }

    @Test
    public void theMerchantMenuOpensItsPagesAndScreens() {
        ChannelDetailActivity detail = merchantsChat();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_channel_commercial_manage).getVisibility());
        // Parallel to tiles: tile i must open a MerchantsWebViewActivity whose url contains
        // pages[i].
        String[] pages = {"/pd/zhuawawa/html/manage.html", "/award_list/manageList.html", "/sign/sign_set.html",
                "/merchant_services/sellerManual.html"};
        int[] tiles = {R.id.Commercial_popu_game_configuration, R.id.Commercial_popu_game_configuration_history,
                R.id.Commercial_popu_sign_in, R.id.Commercial_popu_operation_manual};
        for (int i = 0; i < tiles.length; i++) {
            Intent page = menu(detail, tiles[i]);
            assertEquals(MerchantsWebViewActivity.class.getName(), page.getComponent().getClassName());
            // The url is the assertion message, so a failure shows what was opened.
            assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains(pages[i]));
            ChatSteps.close(ChatSteps.screen(MerchantsWebViewActivity.class, page));
        }
        // The vote tile opens a plain WebviewActivity whose url carries the channel id, unlike the
        // four pages above.
        Intent vote = menu(detail, R.id.Commercial_popu_vote);
        assertEquals(WebviewActivity.class.getName(), vote.getComponent().getClassName());
        assertTrue(vote.getStringExtra("url").startsWith("https://h5.channelapp.example/addvote?channelId=5001"));
        ChatSteps.close(ChatSteps.screen(WebviewActivity.class, vote));
        Intent activity = menu(detail, R.id.Commercial_popu_activite);
        // The activity tile passes role 1, and the last tile passes the channel id.
        assertEquals(1, activity.getIntExtra("role", -1));
        ChatSteps.close(ChatSteps.screen(ChannelCreateActivities.class, activity));
        Intent more = menu(detail, R.id.Commercial_popu_other);
        assertEquals("5001", more.getStringExtra("channel_id"));
        ChatSteps.close(ChatSteps.screen(ChannelMoreSettingActivity.class, more));
    }

    @Test
    public void clearingTheHistoryFromTheMenuEmptiesTheChatOfEveryMember() {
        ChannelDetailActivity detail = merchantsChat();
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        MessageBean said = last(list);
        TestApp.click(detail.findViewById(R.id.iv_channel_commercial_manage));
        TestApp.click(popup().findViewById(R.id.Commercial_popu_clear));
        // Confirms the clear in its dialog.
        ChannelSteps.confirm(true);
        // Either the chat is empty or its last message is no longer the member's; the message must
        // also be gone from the database, and the second device must get a notify part of type
        // delHistory.
        TestApp.waitFor(() -> messages(list).getCount() == 0 || !"老板在吗".equals(last(list).getContent()));
        assertNull(ChannelDatabase.getInstance().queryMessageById(said.getMessageId()));
        TestApp.waitFor(() -> phone.received.stream().anyMatch(m -> OtherDevice.part(m, "notify") != null
                && "delHistory".equals(OtherDevice.part(m, "notify").a("notifyType"))));
    }

    @Test
    public void aMembersAvatarHeldOpensThePopupThatSilencesHimAndAMessageHeldIsDeleted() {
        ChannelDetailActivity detail = merchantsChat();
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        MessageBean said = last(list);
        // The member page's list answers for the chat once it has loaded (its two groups show).
        ExpandableListView members = (ExpandableListView) detail.findViewById(R.id.lv_member);
        TestApp.waitFor(() -> members.getExpandableListAdapter().getGroupCount() == 2 && detail.getMember(lily) != null);
        // Long-pressing the sender's avatar opens the popup whose silence button sets the member's
        // silentFlag to 2 on the server.
        rowOf(list, said).findViewById(R.id.iv_sender_avatar).performLongClick();
        TestApp.click(popup().findViewById(R.id.btn_slient1));
        TestApp.waitFor(() -> channel.getAsJsonObject("members").getAsJsonObject(lily).get("silentFlag").getAsInt() == 2);

        // Long-pressing the text opens the message popup; its delete drops the row at once and the
        // message from the channel's stored chat messages.
        rowOf(list, said).findViewById(R.id.tv_content).performLongClick();
        TestApp.click(popup().findViewById(R.id.ll_chat_tv_delete));
        assertTrue(messages(list).getCount() == 0 || last(list) != said);
        assertEquals(0, ChannelDatabase.getInstance().queryChatMessages("5001", 0, 20).stream()
                .filter(m -> said.getMessageId().equals(m.getMessageId())).count());
    }

    @Test
    public void aMessageThatArrivesAfterTheMerchantDeletedHisOwnMessagesStillShows() {
        MainFragmentActivity main = ChannelSteps.logIn(server, ChannelSteps.MERCHANT, "店主");
        ChatSteps.waitForChat();
        ChannelDetailActivity detail = ChannelSteps.openAsMember(main, "5001");
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        EditText input = (EditText) detail.findViewById(R.id.ed_emotion);
        input.setText("欢迎光临");
        ChatSteps.tap(detail.findViewById(R.id.msg_sender));
        // last(list) is read right after each send, so the merchant's message must already be
        // listed when the tap returns.
        MessageBean welcome = last(list);
        input.setText("今天有新品");
        ChatSteps.tap(detail.findViewById(R.id.msg_sender));
        MessageBean news = last(list);
        phone.say("5001", "湖畔咖啡", "老板在吗");
        TestApp.waitFor(() -> "老板在吗".equals(last(list).getContent()));
        // shown counts the rows with both merchant messages and the member's one.
        int shown = messages(list).getCount();

        // The merchant deletes both of his messages from their menus.
        ChatSteps.layOut(detail);
        rowOf(list, news).findViewById(R.id.tv_content).performLongClick();
        TestApp.click(popup().findViewById(R.id.ll_chat_tv_delete));
        ChatSteps.layOut(detail);
        rowOf(list, welcome).findViewById(R.id.tv_content).performLongClick();
        TestApp.click(popup().findViewById(R.id.ll_chat_tv_delete));
        // Each delete removes exactly one row.
        assertEquals(shown - 2, messages(list).getCount());

        phone.say("5001", "湖畔咖啡", "我到门口了");
        TestApp.waitFor(() -> "我到门口了".equals(last(list).getContent()));
        // The new message adds one row to shown minus 2, so the deletions stay in effect: with
        // shown 3 the count goes 3, 1, then 2.
        assertEquals(shown - 1, messages(list).getCount());
        assertTrue(!detail.isFinishing());
    }
}
