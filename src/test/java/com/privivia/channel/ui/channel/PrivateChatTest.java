/*
 * Follows a private chat that starts in a channel room. Lily is added as a member and joins the
 * room from an OtherDevice, and Rose logs into the app and opens the channel. Lily's room message
 * gives Rose an avatar to tap, and the profile's chat button opens the private chat. Rose's
 * message must reach Lily's device and reach state 1 both on screen and in ChannelDatabase. Lily's
 * reply must then appear as the newest row, with her id as its sender.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelChatTest.last;
import static com.privivia.channel.ui.channel.ChannelChatTest.messages;
import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.unread.ChannelDatabase;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.a.a.c.e;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Private chat with a channel member, opened from his avatar in the channel's chat. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    @Test
    public void aMemberTappedInTheChatGetsAPrivateMessageThatEndsSentAndAnswers() throws Exception {
        String merchant = server.register("13900000001", "secret", "店主");
        JsonObject channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", merchant, 30.25, 120.15);
        String lily = server.register("13800000033", "secret", "Lily");
        ChannelRoutes.addMember(channel, lily, ChannelRoutes.ROLE_MEMBER);
        OtherDevice phone = new OtherDevice(server, lily, "Lily");
        phone.joinRoom("5001");
        MainFragmentActivity main = logIn(server, "13800000032", "Rose");
        ChannelDetailActivity detail = ChatSteps.joinAndOpen(main, channel).get();
        phone.say("5001", "湖畔咖啡", "有人吗");
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        // The chat list fills asynchronously, so the wait checks both that rows exist and that the
        // newest is Lily's text.
        TestApp.waitFor(() -> messages(list).getCount() > 0 && "有人吗".equals(last(list).getContent()));

        // A ListView has child views only for rows that have been laid out, so a layout pass comes
        // before indexing children.
        ChatSteps.layOut(detail);
        // Header views sit ahead of the messages, and getChildAt counts from the first visible
        // row. With 5 messages, 1 header and first visible position 2, row is 5 and the child
        // index is 3.
        int row = messages(list).getCount() - 1 + list.getHeaderViewsCount();
        TestApp.click(list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.iv_sender_avatar));
        PersonDetailActivity profile = ChatSteps.screen(PersonDetailActivity.class, next(detail)).get();
        TestApp.waitFor(() -> "Lily".equals(((TextView) profile.findViewById(R.id.user_name)).getText().toString()));
        TestApp.click(profile.findViewById(R.id.chat_her));
        PrivateChatActivity chat = ChatSteps.screen(PrivateChatActivity.class, next(profile)).get();

        ((EditText) chat.findViewById(R.id.ed_emotion)).setText("你好，Lily");
        ChatSteps.tap(chat.findViewById(R.id.msg_sender));
        // Lily's device must have received the text before Rose's own row is checked.
        TestApp.waitFor(() -> phone.received.stream().anyMatch(m -> "你好，Lily".equals(m.d())));
        ListView chatList = (ListView) chat.findViewById(R.id.chatListView);
        MessageBean mine = last(chatList);
        assertEquals("你好，Lily", mine.getContent());
        // The on-screen row must reach state 1, and the copy stored under the same message id must
        // agree.
        TestApp.waitFor(() -> mine.getMsgState() == 1);
        assertEquals(1, ChannelDatabase.getInstance().queryMessageById(mine.getMessageId()).getMsgState());

        // The private reply is addressed to Rose's id on the server, so it should arrive in the
        // open chat.
        phone.tell(server.findUser("13800000032").get("id").getAsString(), "你好");
        TestApp.waitFor(() -> "你好".equals(last(chatList).getContent()));
        assertEquals(lily, last(chatList).getSenderid());
        phone.close();
    }
}
