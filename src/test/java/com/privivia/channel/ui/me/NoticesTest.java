/*
 * Tests the message notice screen, feedback and my posts. Notices are fed in the way the chat
 * connection would feed them. Server messages are parsed from XML and passed to
 * ChannelMessageHandler, and her private message is written straight into ChannelDatabase.
 * MessageNoticeActivity is then built and reads what was stored. The second test seeds a channel
 * and a post, then drives feedback and my posts from the Me tab.
 */
package com.privivia.channel.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.ui.channel.OtherPhone;
import com.privivia.channel.fragment.DynamicFragment;
import com.privivia.channel.openfire.ChannelMessageHandler;
import com.privivia.channel.ui.channel.ChannelSystemMessageActivity;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.channel.PrivateChatActivity;
import com.privivia.channel.unread.ChannelDatabase;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Message notices, my posts and feedback. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    private ApiStandIn server;
    /**
     * The ids of the two registered accounts. her appears as the sender in every notice and
     * message, and me is the reader whose read marks are checked.
     */
    private String me;
    private String her;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        me = server.register("13800000091", "secret", "小明");
        her = server.register("13800000092", "secret", "小红");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** The server's notice of her comment or praise on my post, as the chat connection hands it on. */
    private void notice(String type, String id, String content) {
        // The post id is "d" followed by the notice id, so notice "c1" points at post "dc1", which
        // the read check later finds under me + ":dc1". commentType is praise only for
        // dynamicPraise and comment for every other type.
        new ChannelMessageHandler().a(org.a.a.c.f.fromXml("<message type=\"chat\" id=\"" + id + "\"><body>" + content
                + "</body><msgType><msgType>notify</msgType></msgType><notify><notifyType>" + type + "</notifyType>"
                + "<fromUserId>" + her + "</fromUserId><fromUserName>小红</fromUserName><channelId>5001</channelId>"
                + "<dynamicId>d" + id + "</dynamicId><dynamicType>1</dynamicType>"
                + "<commentType>" + ("dynamicPraise".equals(type) ? "praise" : "comment") + "</commentType>"
                + "<sendTime>" + System.currentTimeMillis() + "</sendTime><channelType>0</channelType></notify></message>"));
    }

    /** Her private message to me, as the chat connection stores it. */
    private void privateMessage() {
        // Stored directly in the database, bypassing the handler, as a chat of type 1 from her
        // with a single text line.
        MessageBean chat = new MessageBean();
        chat.setMessageId("p1");
        chat.setChatId(her);
        chat.setChatName("小红");
        chat.setChatType(1);
        chat.setSenderid(her);
        chat.setSender_name("小红");
        chat.setMsgType("chat");
        chat.setChatMsgType("text");
        chat.setContent("在吗");
        chat.setSender_time(1);
        ChannelDatabase.getInstance().insertMessage(chat);
    }

    /** A system notice from the server (a channel's activity stopped), as the chat connection hands it on. */
    private static void systemNotice() {
        // A verifyStop notice names only a channel, with no sender, unlike the comment and praise
        // notices.
        new ChannelMessageHandler().a(org.a.a.c.f.fromXml("<message type=\"chat\" id=\"s1\"><body>活动已停止</body>"
                + "<msgType><msgType>notify</msgType></msgType><notify><notifyType>verifyStop</notifyType>"
                + "<channelId>5001</channelId><sendTime>" + System.currentTimeMillis() + "</sendTime>"
                + "<channelType>0</channelType></notify></message>"));
    }

    private static String text(MessageNoticeActivity notices, int id) {
        return Me.text(notices, id);
    }

    @Test
    public void commentsPraisesPrivateMessagesAndSystemNoticesAreShownAndRead() {
        // The notices are handed on only after logging in, so they arrive while my account is the
        // current one.
        Me.logIn("13800000091", "secret");
        notice("dynamicComment", "c1", "写得好");
        notice("dynamicPraise", "z1", "赞");
        privateMessage();
        systemNotice();
        MessageNoticeActivity notices = Robolectric.buildActivity(MessageNoticeActivity.class).setup().get();
        // Each tab label carries its count: one comment and one praise were sent.
        assertEquals("评论(1)", text(notices, R.id.tv_notice_tab_comment));
        assertEquals("赞(1)", text(notices, R.id.tv_notice_tab_praise));

        TestApp.click(notices.findViewById(R.id.tv_notice_tab_comment));
        ListView comments = (ListView) notices.findViewById(R.id.lv_comment_list);
        // Header and footer views are subtracted, so only real notice rows are counted.
        assertEquals(1, comments.getAdapter().getCount() - comments.getHeaderViewsCount() - comments.getFooterViewsCount());
        TestApp.sleep(550);
        // Adapter positions count the header views first, so the first real row sits at the header
        // count.
        int row = comments.getHeaderViewsCount();
        comments.performItemClick(comments.getChildAt(row), row, 0);
        // Opening the comment marks it read on the server, under my id and the post id joined by a
        // colon.
        TestApp.waitFor(() -> server.store("messageRead").containsKey(me + ":dc1"));
        assertEquals("0", ChannelDatabase.getInstance().queryPostNotices(14, 0, 20).get(0).getIsRead());

        TestApp.click(notices.findViewById(R.id.tv_notice_tab_hi));
        ListView hi = (ListView) notices.findViewById(R.id.lv_hi_list);
        // The list holds two rows. The system notice is at position 0 and her private message at
        // 1, as the clicks below rely on.
        TestApp.waitFor(() -> hi.getAdapter().getCount() == 2);
        TestApp.sleep(550);
        // getView builds a view for the row, and its position is also passed as the row id.
        hi.performItemClick(hi.getAdapter().getView(1, null, hi), 1, 1);
        Intent chat = Me.next(notices);
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(her, chat.getStringExtra("id"));
        assertEquals("小红", chat.getStringExtra("name"));
        TestApp.sleep(550);
        hi.performItemClick(hi.getAdapter().getView(0, null, hi), 0, 0);
        ChannelSystemMessageActivity system = Me.next(notices, ChannelSystemMessageActivity.class);
        ListView systemList = (ListView) system.findViewById(R.id.lv_system_message_list);
        boolean shown = false;
        // The system screen's rows are searched for a MessageBean carrying the stopped-activity
        // text, wherever it sits in the list.
        for (int i = 0; i < systemList.getAdapter().getCount(); i++) {
            Object item = systemList.getAdapter().getItem(i);
            shown |= item instanceof MessageBean && "活动已停止".equals(((MessageBean) item).getContent());
        }
        assertTrue(shown);
        // Once every kind of notice has been opened, the database counts no unread notify
        // messages.
        assertEquals(0, ChannelDatabase.getInstance().countUnreadNotifyMessages());
    }

    @Test
    public void feedbackAndMyPostsOpenFromTheMeTab() {
        ChannelRoutes.open(server, "7004", "咖啡馆", me, 30.2, 120.1);
        new OtherPhone(server, "13800000091", null).call("/createDynamic", "channelId", "7004", "content", "开业了", "dynamicType", 1);
        MainFragmentActivity main = Me.logIn("13800000091", "secret");
        Me.tab(main, 5);
        TestApp.click(main.findViewById(R.id.my_tucao));
        MyFeedbackActivity feedback = Me.next(main, MyFeedbackActivity.class);
        // Sending with an empty box shows the hint toast and leaves the screen open.
        TestApp.tap(feedback.findViewById(R.id.app_title_right_tv));
        assertEquals(SApplication.getInstance().getString(R.string.hint_feedback), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("希望多些活动");
        TestApp.tap(feedback.findViewById(R.id.app_title_right_tv));
        // With text in the box, the screen finishes after sending; the server's feedback store
        // then holds that text.
        TestApp.waitFor(feedback::isFinishing);
        assertEquals("希望多些活动", server.store("feedback").values().iterator().next().get("content").getAsString());
        assertEquals(SApplication.getInstance().getString(R.string.toast_feedback_success), ShadowToast.getTextOfLatestToast());

        TestApp.click(main.findViewById(R.id.ll_dynamic));
        MyDynamicActivity posts = Me.next(main, MyDynamicActivity.class);
        // MyDynamicActivity hosts a DynamicFragment in its container, and the list is that
        // fragment's.
        assertTrue(posts.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_container) instanceof DynamicFragment);
        ListView list = (ListView) posts.findViewById(R.id.lv_circle);
        // Waits for an adapter with at least one real row beyond the headers and footers; the
        // first real row is the seeded post.
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals("开业了", ((DynamicCircleBean) list.getAdapter().getItem(list.getHeaderViewsCount())).getContent());
    }
}
