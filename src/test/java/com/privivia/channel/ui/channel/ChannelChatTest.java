package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.privivia.channel.unread.ChannelDatabase;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        String merchant = server.register("13900000001", "secret", "店主");
        channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", merchant, 30.25, 120.15);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** The states of the chat messages the app broadcasts, in order. */
    private List<Integer> watchStates() {
        List<Integer> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MessageBean bean = (MessageBean) intent.getSerializableExtra("messagebean");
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
        return messages(list).getMessage(messages(list).getCount() - 1);
    }

    @Test
    public void anotherMembersMessageRaisesTheHomeCountShowsInTheChatAndIsReadWhenOpened() throws Exception {
        MainFragmentActivity main = logIn(server, "13800000022", "Rose");
        ActivityController<ChannelDetailActivity> first = ChatSteps.joinAndOpen(main, channel);
        ChatSteps.close(first);
        String lily = server.register("13800000023", "secret", "Lily");
        ChannelRoutes.addMember(channel, lily, ChannelRoutes.ROLE_MEMBER);
        OtherDevice phone = new OtherDevice(server, lily, "Lily");
        phone.joinRoom("5001");

        phone.say("5001", "湖畔咖啡", "有人吗");
        ListView home = (ListView) main.findViewById(R.id.lv_channel);
        TestApp.waitFor(() -> ((MessageBean) home.getAdapter().getItem(0)).getUnReadCount() == 1);
        assertEquals("有人吗", ((MessageBean) home.getAdapter().getItem(0)).getContent());

        ChannelDetailActivity detail = ChatSteps.openFromHome(main).get();
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        TestApp.waitFor(() -> messages(list).getCount() > 0 && "有人吗".equals(last(list).getContent()));
        assertEquals("Lily", last(list).getSender_name());
        TestApp.waitFor(() -> ((MessageBean) home.getAdapter().getItem(0)).getUnReadCount() == 0);

        phone.say("5001", "湖畔咖啡", "我在门口");
        TestApp.waitFor(() -> "我在门口".equals(last(list).getContent()));
        assertEquals(0, ChannelDatabase.getInstance().countUnreadInChat("5001"));
        phone.close();
    }

    @Test
    public void textWithAnEmojiGoesFromSendingToSent() {
        MainFragmentActivity main = logIn(server, "13800000021", "Rose");
        ChannelDetailActivity detail = ChatSteps.joinAndOpen(main, channel).get();
        List<Integer> states = watchStates();

        EditText input = (EditText) detail.findViewById(R.id.ed_emotion);
        input.setText("早上好");
        input.setSelection(input.length());
        TestApp.click(detail.findViewById(R.id.msg_add_expression));
        ChatSteps.layOut(detail);
        GridView emojis = (GridView) detail.findViewById(R.id.gridview);
        emojis.performItemClick(null, 0, 0);
        assertEquals("早上好[" + emojis.getAdapter().getItem(0).toString().substring(1), input.getText().toString().trim());
        TestApp.click(detail.findViewById(R.id.sender));

        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        TestApp.waitFor(() -> states.size() == 2);
        MessageBean sent = last(list);
        assertEquals("", input.getText().toString());
        assertEquals("早上好[" + emojis.getAdapter().getItem(0).toString().substring(1), sent.getContent().trim());
        assertEquals("[0, 1]", states.toString());
        assertEquals(1, ChannelDatabase.getInstance().queryMessageById(sent.getMessageId()).getMsgState());
    }
}

