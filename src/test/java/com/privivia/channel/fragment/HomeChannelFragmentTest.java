/*
 * Checks the home tab's chat list, which is built from messages stored in the local channel
 * database before the main screen starts. Setup opens two channels, logs a user in without
 * building the main screen, adds that user to both and writes three messages. Only then is
 * MainFragmentActivity built, and setup waits for two rows. The tests compare row texts and unread
 * counts. They check the order after pinning from the settings screen, and a swipe-and-delete that
 * removes both the row and its stored message.
 */
package com.privivia.channel.fragment;

import static com.privivia.channel.ui.channel.ChannelSteps.shownRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.ui.channel.ChannelSettingActivity;
import com.privivia.channel.ui.channel.ChannelSteps;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.google.gson.JsonObject;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home tab: the channels' chats, newest first, with their last message and unread count. */
@RunWith(RobolectricTestRunner.class)
public class HomeChannelFragmentTest {

    /**
     * Started by TestApp.begin for each test; the channels and users live in it.
     */
    private ApiStandIn server;
    /**
     * Built after the messages are stored, so its first load already sees them.
     */
    private MainFragmentActivity main;
    private ListView home;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        // The first member key of this channel is passed as the owner of the second channel.
        JsonObject coffee = ChannelSteps.openChannel(server);
        JsonObject books = ChannelRoutes.open(server, "5002", "街角书店", coffee.getAsJsonObject("members")
                .keySet().iterator().next(), 30.26, 120.16);
        // Logs in without building the main screen, so the messages below are stored before the
        // home list first loads. The returned intent starts that screen later.
        android.content.Intent mainIntent = ChannelSteps.logInOnly(server, "13800000041", "Rose");
        // The account id is available only after that login, and it is what both channels add as a
        // member.
        String me = SApplication.getInstance().getAccountId();
        ChannelRoutes.addMember(coffee, me, ChannelRoutes.ROLE_MEMBER);
        ChannelRoutes.addMember(books, me, ChannelRoutes.ROLE_MEMBER);
        // What the chat has stored: two messages in the coffee shop (one read), one in the book shop.
        store("5001", "湖畔咖啡", "m1", "早上好", 1000, true);
        // Times rise 1000, 2000, 3000, so the book shop's message is newest and its channel comes
        // first. Of the coffee shop's two messages only this one is unread, which gives that row
        // an unread count of 1.
        store("5001", "湖畔咖啡", "m2", "晚上好", 2000, false);
        store("5002", "街角书店", "m3", "新书到了", 3000, false);
        main = Robolectric.buildActivity(MainFragmentActivity.class, mainIntent).setup().get();
        home = (ListView) main.findViewById(R.id.lv_channel);
        // The three messages collapse into one row per channel.
        TestApp.waitFor(() -> home.getAdapter().getCount() == 2);
    }

    @After
    public void tearDown() throws Exception {
        ChannelSteps.quiet();
        TestApp.end(server);
    }

    /**
     * Chat id and channel id get the same value, chat type is fixed at 2, and the sender is always
     * 2001. Every stored message is therefore a text in that channel from one sender.
     */
    private static void store(String channelId, String name, String id, String text, long time, boolean read) {
        MessageBean message = new MessageBean();
        message.setMessageId(id);
        message.setChatId(channelId);
        message.setChannelId(channelId);
        message.setChannelName(name);
        message.setChatType(2);
        message.setSenderid("2001");
        message.setSender_name("Lily");
        message.setMsgType("chat");
        message.setChatMsgType("text");
        message.setContent(text);
        message.setSender_time(time);
        message.setRead(read);
        ChannelDatabase.getInstance().insertMessage(message);
    }

    /**
     * Reads a text view inside the row laid out for that position.
     */
    private String text(int position, int view) {
        return ((TextView) shownRow(home, position).findViewById(view)).getText().toString();
    }

    @Test
    public void eachChannelShowsItsLastMessageAndUnreadCountTheNewestFirst() {
        assertEquals("街角书店", text(0, R.id.tv_channel_name));
        // The last message shows as sender name, a full-width colon (U+FF1A) and the content.
        assertEquals("Lily\uff1a新书到了", text(0, R.id.tv_lastMsg_from));
        assertEquals("湖畔咖啡", text(1, R.id.tv_channel_name));
        assertEquals("Lily\uff1a晚上好", text(1, R.id.tv_lastMsg_from));
        assertEquals("1", text(1, R.id.tv_channel_unreadMsg));
    }

    @Test
    public void thePinnedChannelComesFirst() {
        ChannelSettingActivity settings = Robolectric.buildActivity(ChannelSettingActivity.class,
                new android.content.Intent().putExtra("channel_id", "5001").putExtra("name", "湖畔咖啡")).setup().get();
        // Pinning channel 5001 in its settings must move it to the top, even though its last
        // message is older.
        TestApp.click(settings.findViewById(R.id.cb_setting_top));
        // Checks the adapter item rather than the row, which may not be laid out again yet.
        TestApp.waitFor(() -> "5001".equals(((MessageBean) home.getAdapter().getItem(0)).getChannelId()));
        assertEquals("湖畔咖啡", text(0, R.id.tv_channel_name));
    }

    @Test
    public void aChatSwipedAsideAndDeletedLeavesTheList() {
        View row = shownRow(home, 0);
        // The gesture runs at the row's vertical middle, from x 300 left to x 50 over 60 ms, with
        // a move at 250 first so the drag starts gradually.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 50, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, y, 0));
        // The row's second child is the menu revealed by the swipe; its first button deletes the
        // chat.
        View menu = ((ViewGroup) row).getChildAt(1);
        TestApp.click(((ViewGroup) menu).getChildAt(0));
        ChannelSteps.confirm(true);
        TestApp.waitFor(() -> home.getAdapter().getCount() == 1);
        assertEquals("湖畔咖啡", text(0, R.id.tv_channel_name));
        // Deleting the chat also removes its stored message m3 from the database.
        assertNull(ChannelDatabase.getInstance().queryMessageById("m3"));
    }
}
