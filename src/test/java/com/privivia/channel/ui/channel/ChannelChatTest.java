/*
 * Robolectric tests of chatting in a channel against ApiStandIn, with OtherDevice playing a second
 * member through the chat server. They cover unread counts on the home list, messages sent while
 * the user was offline, extension fields kept through the server, recovery after the connection
 * drops, a failed send retried, and a text with an emoji moving from sending to sent. The server
 * and channel are set up fresh for each test. The reconnect service's controller is kept in a
 * field so the second @After can destroy it. Shared helpers unwrap the chat list's adapter and
 * find the row that shows a given message.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.adapter.ChatMessageAdapter;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.openfire.ReConnectService;
import com.privivia.channel.openfire.XmppConnectionManager;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.thread.MessagePoller;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Chatting in a joined channel: sending, receiving, unread counts. */
@RunWith(RobolectricTestRunner.class)
public class ChannelChatTest {

    private ApiStandIn server;
    private JsonObject channel;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        // The channel's owner; chatting members are added by each test.
        String merchant = server.register("13900000001", "secret", "店主");
        channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", merchant, 30.25, 120.15);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** The states of the chat messages the app broadcasts, in order. */
    private List<Integer> watchStates() {
        // Returned while still live: the receiver appends to it as broadcasts come in, so callers
        // wait on its size.
        List<Integer> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE");
        // Registered on the application, so it hears the broadcasts whichever screen sends them.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MessageBean bean = (MessageBean) intent.getSerializableExtra("messagebean");
                // Records the state of each added or updated message, in arrival order.
                states.add(bean.getMsgState());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return states;
    }

    /** The messages the chat list shows. */
    static ChatMessageAdapter messages(ListView list) {
        return (ChatMessageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static MessageBean last(ListView list) {
        // Index count-1 is the newest message; callers wait for a non-empty list before calling
        // this.
        return messages(list).getMessage(messages(list).getCount() - 1);
    }

    @Test
    public void anotherMembersMessageRaisesTheHomeCountShowsInTheChatAndIsReadWhenOpened() throws Exception {
        MainFragmentActivity main = logIn(server, "13800000022", "Rose");
        ActivityController<ChannelDetailActivity> first = ChatSteps.joinAndOpen(main, channel);
        // The chat is closed so the next message arrives while it isn't showing, and is counted as
        // unread.
        ChatSteps.close(first);
        String lily = server.register("13800000023", "secret", "Lily");
        ChannelRoutes.addMember(channel, lily, ChannelRoutes.ROLE_MEMBER);
        OtherDevice phone = new OtherDevice(server, lily, "Lily");
        // The second member must be in the room before saying anything.
        phone.joinRoom("5001");

        phone.say("5001", "湖畔咖啡", "有人吗");
        ListView home = (ListView) main.findViewById(R.id.lv_channel);
        // The channel is the home list's first entry; its unread count rises to 1.
        TestApp.waitFor(() -> ((MessageBean) home.getAdapter().getItem(0)).getUnReadCount() == 1);
        assertEquals("有人吗", ((MessageBean) home.getAdapter().getItem(0)).getContent());

        ChannelDetailActivity detail = ChatSteps.openFromHome(main).get();
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        TestApp.waitFor(() -> messages(list).getCount() > 0 && "有人吗".equals(last(list).getContent()));
        assertEquals("Lily", last(list).getSender_name());
        // Opening the chat resets the channel's unread count to 0.
        TestApp.waitFor(() -> ((MessageBean) home.getAdapter().getItem(0)).getUnReadCount() == 0);

        phone.say("5001", "湖畔咖啡", "我在门口");
        TestApp.waitFor(() -> "我在门口".equals(last(list).getContent()));
        // A message that arrives while the chat is open isn't counted as unread in the database.
        assertEquals(0, ChannelDatabase.getInstance().countUnreadInChat("5001"));
        phone.close();
    }

    @Test
    public void whatWasSaidWhileTheUserWasAwayArrivesWhenHeLogsIn() throws Exception {
        String rose = server.register("13800000029", "secret", "Rose");
        ChannelRoutes.addMember(channel, rose, ChannelRoutes.ROLE_MEMBER);
        // Rose was in the channel's room on her phone before, and is offline now.
        OtherDevice before = new OtherDevice(server, rose, "Rose");
        // The user joins the room on another device and goes offline, so the server knows her as a
        // room member while the app is logged out.
        before.joinRoom("5001");
        before.close();
        String lily = server.register("13800000030", "secret", "Lily");
        ChannelRoutes.addMember(channel, lily, ChannelRoutes.ROLE_MEMBER);
        OtherDevice phone = new OtherDevice(server, lily, "Lily");
        phone.joinRoom("5001");
        phone.say("5001", "湖畔咖啡", "明天见");

        MainFragmentActivity main = logIn(server, "13800000029", "Rose");
        ListView home = (ListView) main.findViewById(R.id.lv_channel);
        // After login the home list holds exactly this channel, with the one offline message
        // unread.
        TestApp.waitFor(() -> home.getAdapter().getCount() == 1
                && ((MessageBean) home.getAdapter().getItem(0)).getUnReadCount() == 1);
        assertEquals("明天见", ((MessageBean) home.getAdapter().getItem(0)).getContent());
        phone.close();
    }

    @Test
    public void theExtensionFieldsOfAMessageSurviveTheRoundTripThroughTheChatServer() throws Exception {
        MainFragmentActivity main = logIn(server, "13800000027", "Rose");
        ChannelDetailActivity detail = ChatSteps.joinAndOpen(main, channel).get();
        String lily = server.register("13800000028", "secret", "Lily");
        ChannelRoutes.addMember(channel, lily, ChannelRoutes.ROLE_MEMBER);
        OtherDevice phone = new OtherDevice(server, lily, "Lily");
        phone.joinRoom("5001");

        // Sends with extension fields: type img, a media URL and a file size; the returned id
        // locates the stored row.
        String id = phone.send("5001", "湖畔咖啡", "[图片]", "img", ApiStandIn.MEDIA_HOST + "/media/chat/abc", 2048.0);
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        TestApp.waitFor(() -> ChannelDatabase.getInstance().queryMessageById(id) != null);
        MessageBean stored = ChannelDatabase.getInstance().queryMessageById(id);
        assertEquals("img", stored.getChatMsgType());
        assertEquals(ApiStandIn.MEDIA_HOST + "/media/chat/abc", stored.getFilePath());
        assertEquals(2048.0f, stored.getFileSize(), 0);
        assertEquals("湖畔咖啡", stored.getChannelName());
        assertEquals(2, stored.getChannelType());
        assertEquals("Lily", stored.getSender_name());
        assertEquals(OtherDevice.ICON, stored.getSender_icon());
        assertEquals("1", stored.getIsSite());
        // Latitude and longitude match the coordinates the channel was opened with in setUp.
        assertEquals(30.25, stored.getLat(), 1e-9);
        assertEquals(120.15, stored.getLon(), 1e-9);
        assertEquals(lily, stored.getSenderid());
        assertEquals("5001", stored.getChatId());
        // After storage the same message also shows as the list's last row.
        TestApp.waitFor(() -> id.equals(last(list).getMessageId()));
        phone.close();
    }

    /** The heartbeat service the app started at login, created as the host creates a started service. */
    private ServiceController<ReConnectService> startedReconnectService() {
        Intent started;
        // Skips other started services until ReConnectService's intent turns up.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !ReConnectService.class.getName().equals(started.getComponent().getClassName()));
        // Creates the service and starts it with flags 0 and start id 1, as the host does for a
        // first start.
        reconnect = Robolectric.buildService(ReConnectService.class, started).create().startCommand(0, 1);
        return reconnect;
    }

    /**
     * Set only by startedReconnectService, so stopService destroys nothing in tests that never
     * started the service.
     */
    private ServiceController<ReConnectService> reconnect;

    @After
    public void stopService() {
        if (reconnect != null) {
            reconnect.destroy();
        }
    }

    /** The app's chat connection closes under it (the network went away). */
    private static void dropChatConnection() {
        // Uses the connection manager's shared instance, so it acts on the same connection the
        // app's screens use.
        XmppConnectionManager.getInstance().getConnection().q();
    }

    @Test
    public void afterADroppedConnectionTheServiceLogsInAgainFetchesWhatCameMeanwhileAndMessagesFlow() throws Exception {
        MainFragmentActivity main = logIn(server, "13800000024", "Rose");
        ChannelDetailActivity detail = ChatSteps.joinAndOpen(main, channel).get();
        String lily = server.register("13800000025", "secret", "Lily");
        ChannelRoutes.addMember(channel, lily, ChannelRoutes.ROLE_MEMBER);
        OtherDevice phone = new OtherDevice(server, lily, "Lily");
        phone.joinRoom("5001");
        ListView list = (ListView) detail.findViewById(R.id.chatListView);

        dropChatConnection();
        // Said while the app's connection is down and before the service starts, so it can reach
        // the list only through what the service fetches after it logs in again.
        phone.say("5001", "湖畔咖啡", "刚才断线时说的");
        startedReconnectService();
        TestApp.waitFor(() -> messages(list).getCount() > 0 && "刚才断线时说的".equals(last(list).getContent()));

        // A message said after reconnecting must arrive live, not just through the fetch.
        phone.say("5001", "湖畔咖啡", "现在呢");
        TestApp.waitFor(() -> "现在呢".equals(last(list).getContent()));
        phone.close();
    }

    @Test
    public void aSendThatFailsStaysFailedUntilItIsSentAgain() throws Exception {
        MainFragmentActivity main = logIn(server, "13800000026", "Rose");
        ChannelDetailActivity detail = ChatSteps.joinAndOpen(main, channel).get();
        // The poller gives a message 20 s to be confirmed; the test gives it 1 s.
        Field timeout = MessagePoller.class.getDeclaredField("timeoutMs");
        timeout.setAccessible(true);
        // Set on the poller singleton, so the shorter timeout holds for the rest of the test.
        timeout.setInt(MessagePoller.getInstance(), 1000);
        ListView list = (ListView) detail.findViewById(R.id.chatListView);

        dropChatConnection();
        ((EditText) detail.findViewById(R.id.ed_emotion)).setText("发得出去吗");
        ChatSteps.tap(detail.findViewById(R.id.msg_sender));
        // Read right after the tap, so this is the new message's bean still awaiting confirmation.
        MessageBean sent = last(list);
        // After the shortened timeout the database marks the message with state 2, which this test
        // treats as failed.
        TestApp.waitFor(() -> ChannelDatabase.getInstance().queryMessageById(sent.getMessageId()).getMsgState() == 2);
        // Lays out the chat so the message's row exists before it is looked up.
        ChatSteps.layOut(detail);
        View retry = rowOf(list, sent).findViewById(R.id.iv_error);
        TestApp.waitFor(() -> retry.getVisibility() == View.VISIBLE);

        startedReconnectService();
        // Waits for the chat connection to return before retrying, so the resend can succeed.
        ChatSteps.waitForChat();
        TestApp.click(retry);
        TestApp.waitFor(() -> ChannelDatabase.getInstance().queryMessageById(sent.getMessageId()).getMsgState() == 1);
        // Both the error icon and the in-memory bean must change, not only the database row.
        TestApp.waitFor(() -> retry.getVisibility() != View.VISIBLE && sent.getMsgState() == 1);
        // The retry must not create a second channel on the server.
        assertEquals(1, server.store("channel").size());
    }

    /** The list row showing this message. */
    static View rowOf(ListView list, MessageBean message) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Maps a child index to an adapter position, e.g. first visible 3, one header, child 0
            // gives position 2.
            int position = list.getFirstVisiblePosition() + i - list.getHeaderViewsCount();
            // Compares by identity, so the message must be the same bean object the adapter holds,
            // as last() returns.
            if (position >= 0 && position < messages(list).getCount() && messages(list).getMessage(position) == message) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("not shown: " + message.getContent());
    }

    @Test
    public void textWithAnEmojiGoesFromSendingToSent() {
        MainFragmentActivity main = logIn(server, "13800000021", "Rose");
        ChannelDetailActivity detail = ChatSteps.joinAndOpen(main, channel).get();
        // The emoji panel has four pages.
        assertEquals(4, ((ViewPager) detail.findViewById(R.id.vPager)).getAdapter().getCount());
        List<Integer> states = watchStates();

        EditText input = (EditText) detail.findViewById(R.id.ed_emotion);
        input.setText("早上好");
        // The cursor goes to the end so the emoji is inserted after the text.
        input.setSelection(input.length());
        ChatSteps.tap(detail.findViewById(R.id.msg_add_expression));
        ChatSteps.layOut(detail);
        GridView emojis = (GridView) detail.findViewById(R.id.gridview);
        // Clicks emoji 0 with no view, which goes to the grid's item listener.
        emojis.performItemClick(null, 0, 0);
        // The expected text is the item's text with its first character replaced by '[', appended
        // to the typed words.
        assertEquals("早上好[" + emojis.getAdapter().getItem(0).toString().substring(1), input.getText().toString().trim());
        ChatSteps.tap(detail.findViewById(R.id.sender));

        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        // Two broadcasts are expected: one when the message is added and one when it is updated.
        TestApp.waitFor(() -> states.size() == 2);
        MessageBean sent = last(list);
        assertEquals("", input.getText().toString());
        assertEquals("早上好[" + emojis.getAdapter().getItem(0).toString().substring(1), sent.getContent().trim());
        // State 0 at add and 1 at update: sending first, then sent.
        assertEquals("[0, 1]", states.toString());
        assertEquals(1, ChannelDatabase.getInstance().queryMessageById(sent.getMessageId()).getMsgState());
    }
}

