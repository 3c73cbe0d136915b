/*
 * Exercises ChannelDatabase's message, unread and fan queries directly on a database reset before
 * each test. The message helper both builds and inserts a MessageBean, so each call adds one row.
 * Its time doubles as sender time and as part of the message id, which keeps ids unique per chat.
 * The assertions compare sender times, or chat ids, in the order the queries return them.
 */
package com.privivia.channel.unread;

import static org.junit.Assert.assertEquals;

import com.privivia.channel.TestApp;
import com.privivia.channel.bean.HomeContactBean;
import com.privivia.channel.bean.MessageBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelDatabaseTest {

    private ChannelDatabase db;

    @Before
    public void setUp() {
        // The reset runs before getInstance, and every count below assumes the database starts
        // empty.
        TestApp.reset(ChannelDatabase.class);
        db = ChannelDatabase.getInstance();
    }

    private MessageBean message(String chatId, int chatType, long time, boolean read) {
        MessageBean bean = new MessageBean();
        // Ids are chatId-time, so each (chat, time) pair in these tests is unique.
        bean.setMessageId(chatId + "-" + time);
        bean.setChatId(chatId);
        // Only channel chats (type 2) get a channel id, which lets countUnreadForChannel match
        // them. Type-1 chats leave it null.
        bean.setChannelId(chatType == 2 ? chatId : null);
        bean.setChatType(chatType);
        bean.setMsgType("chat");
        bean.setSender_time(time);
        bean.setContent("text " + time);
        bean.setRead(read);
        db.insertMessage(bean);
        return bean;
    }

    private static List<Long> times(List<MessageBean> messages) {
        List<Long> list = new ArrayList<>();
        for (MessageBean bean : messages) {
            list.add(bean.getSender_time());
        }
        return list;
    }

    @Test
    public void aChatIsReadBackByPagesOldestFirst() {
        for (long t = 1; t <= 5; t++) {
            message("room", 2, t, true);
        }
        message("other", 2, 6, true);
        // Offsets count back from the newest message, but each page comes back oldest first:
        // offset 0 of five gives 4,5; offset 2 gives 2,3; offset 4 gives only 1. The message in
        // "other" never appears.
        assertEquals(Arrays.asList(4L, 5L), times(db.queryChatMessages("room", 0, 2)));
        assertEquals(Arrays.asList(2L, 3L), times(db.queryChatMessages("room", 2, 2)));
        assertEquals(Arrays.asList(1L), times(db.queryChatMessages("room", 4, 2)));
    }

    @Test
    public void unreadCountsFallWhenAChatIsMarkedRead() {
        message("room", 2, 1, false);
        message("room", 2, 2, false);
        message("room", 2, 3, true);
        message("other", 2, 4, false);
        assertEquals(2, db.countUnreadInChat("room"));
        // Both unread messages of "room" count for the channel too, because its channel id equals
        // its chat id.
        assertEquals(2, db.countUnreadForChannel("room"));

        db.markChatMessagesRead("room");
        assertEquals(0, db.countUnreadInChat("room"));
        // Marking one chat read leaves other chats' unread messages untouched.
        assertEquals(1, db.countUnreadInChat("other"));
    }

    @Test
    public void recentSessionsHoldOneRowPerChatWithItsNewestMessage() {
        message("alice", 1, 1, true);
        message("bob", 1, 2, true);
        message("alice", 1, 3, true);
        message("room", 2, 4, true);
        List<MessageBean> sessions = db.queryRecentChatSessions();
        // Only the two type-1 chats become sessions; the type-2 "room" message is not among them.
        assertEquals(2, sessions.size());
        assertEquals("alice", sessions.get(0).getChatId());
        // The newer of alice's two messages (time 3) is kept, and alice comes before bob's time-2
        // session.
        assertEquals(3L, sessions.get(0).getSender_time());
        assertEquals("bob", sessions.get(1).getChatId());
    }

    @Test
    public void fansAreReplacedAsASet() {
        db.replaceFans(Arrays.asList(fan("1"), fan("2")));
        db.replaceFans(Arrays.asList(fan("3")));
        // The second call drops fans 1 and 2 rather than adding to them.
        assertEquals(Arrays.asList("3"), db.queryFanIds());
    }

    private static HomeContactBean fan(String id) {
        HomeContactBean bean = new HomeContactBean();
        bean.setMemberID(id);
        bean.setMemberName("fan " + id);
        return bean;
    }
}
