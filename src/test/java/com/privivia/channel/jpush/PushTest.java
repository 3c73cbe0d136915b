/*
 * Sends the push SDK's broadcasts to the app's own package, then checks which screen each one
 * starts and what gets logged. push() builds the extras JSON, broadcasts it, idles the main looper
 * so the receiver runs, and takes the next activity the application started. The routing test
 * covers message type, chat type and channelType. The second test logs a member in first, so each
 * started screen can be built and load channel 7001. The last test feeds operation results for
 * tags, alias and mobile number, then reads the log file under AppConstants.LOG_DIR.
 */
package com.privivia.channel.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.ChannelSystemMessageActivity;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.channel.PrivateChatActivity;
import com.privivia.channel.ui.login.LoginActivity;
import com.privivia.channel.ui.samechannel.TP_ChannelDetailActivity;
import com.privivia.channel.ui.smalltownstory.XC_ChannelDetailActivity;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Push messages and tapped notifications (MyReceiver) and push operation results (MyJPushMessageReceiver). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Started by TestApp.begin for each test; it holds the channel and users the pushed screens
     * load.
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

    /** What the push SDK broadcasts to the app's package; the notification's extras under "ext". */
    private static Intent push(String action, String msgType, String type, int channelType) throws Exception {
        // Every push names channel 7001 "Tea room", so assertChannel can check fixed values.
        JSONObject ext = new JSONObject().put("id", "7001").put("msgType", msgType).put("type", type)
                .put("channelType", channelType).put("name", "Tea room");
        SApplication app = SApplication.getInstance();
        // setPackage limits delivery to the app's own package, and the category matches the one
        // the app's receivers are registered with.
        Intent intent = new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.EXTRA", new JSONObject().put("ext", ext).toString());
        app.sendBroadcast(intent);
        // Runs the receiver before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing was started, which the asserts on received messages rely on.
        return shadowOf(app).getNextStartedActivity();
    }

    private static Intent tap(String msgType, String type, int channelType) throws Exception {
        return push("cn.jpush.android.intent.NOTIFICATION_OPENED", msgType, type, channelType);
    }

    private static void assertOpens(Class<?> screen, Intent started) {
        // Compares only the started component's class name.
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private static void assertChannel(Class<?> screen, Intent started) {
        // A channel screen gets the id twice, under id and channel_id, along with the name and a
        // chattype of 2.
        assertOpens(screen, started);
        assertEquals("7001", started.getStringExtra("id"));
        assertEquals("7001", started.getStringExtra("channel_id"));
        assertEquals("Tea room", started.getStringExtra("name"));
        assertEquals(2, started.getIntExtra("chattype", 0));
    }

    @Test
    public void aTappedNotificationOpensTheScreenOfItsMessageAndChatType() throws Exception {
        Intent chat = tap("chat", "chat", 0);
        assertOpens(PrivateChatActivity.class, chat);
        assertEquals("7001", chat.getStringExtra("id"));
        assertEquals("Tea room", chat.getStringExtra("name"));
        // channelType 1 to 3 all open the plain channel screen, while 4, 6 and 5 open the
        // same-topic, story and main screens.
        for (int channelType = 1; channelType <= 3; channelType++) {
            assertChannel(ChannelDetailActivity.class, tap("chat", "groupchat", channelType));
        }
        assertChannel(TP_ChannelDetailActivity.class, tap("chat", "groupchat", 4));
        assertChannel(XC_ChannelDetailActivity.class, tap("chat", "groupchat", 6));
        assertChannel(MainFragmentActivity.class, tap("chat", "groupchat", 5));
        // A headline chat and a system message open the main screen, and a notify message opens
        // the system-message screen.
        assertOpens(MainFragmentActivity.class, tap("chat", "headline", 1));
        assertOpens(ChannelSystemMessageActivity.class, tap("notify", "", 1));
        assertOpens(MainFragmentActivity.class, tap("system", "", 1));
        // A push message, or a notification that is not tapped, opens nothing.
        assertNull(push("cn.jpush.android.intent.MESSAGE_RECEIVED", "chat", "groupchat", 1));
        assertNull(push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "chat", "groupchat", 1));
    }

    /** A member logged in through the login page, with the main screen up. */
    private MainFragmentActivity member(String channelId) {
        // Uses different phones from the members elsewhere in this class. The member's user is
        // added to the channel before login, so the pushed screens find the role.
        String merchant = server.register("13900000001", "secret", "店主");
        JsonObject channel = ChannelRoutes.open(server, channelId, "Tea room", merchant, 30.25, 120.15);
        String me = server.register("13800000021", "secret", "Nick");
        ChannelRoutes.addMember(channel, me, ChannelRoutes.ROLE_MEMBER);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("13800000021");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret");
        TestApp.click(login.findViewById(R.id.btn_login));
        TestApp.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Returns the main screen built from the intent the login started.
        return Robolectric.buildActivity(MainFragmentActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aTappedNotificationOpensTheChannelTheSameTopicTheStoryOrTheMainScreen() throws Exception {
        // The channel id matches the id every push carries, so each started screen finds it on the
        // server.
        member("7001");
        ChannelDetailActivity channel = Robolectric.buildActivity(ChannelDetailActivity.class,
                tap("chat", "groupchat", 1)).setup().get();
        // The role and the channel's details come in two answers (the details start as an empty bean).
        TestApp.waitFor(() -> channel.role == ChannelRoutes.ROLE_MEMBER
                && "Tea room".equals(channel.getChannelDetail().getChannelName()));

        // The same-topic screen opens its tabs as well.
        TP_ChannelDetailActivity same = Robolectric.buildActivity(TP_ChannelDetailActivity.class,
                tap("chat", "groupchat", 4)).setup().get();
        // The tab adapter is set only after the screen's data arrives, so its presence shows the
        // load finished.
        TestApp.waitFor(() -> ((ViewPager) same.findViewById(R.id.vPager)).getAdapter() != null);

        // The small-town story screen opens its tabs once the user's role in it is known.
        XC_ChannelDetailActivity story = Robolectric.buildActivity(XC_ChannelDetailActivity.class,
                tap("chat", "groupchat", 6)).setup().get();
        TestApp.waitFor(() -> ((ViewPager) story.findViewById(R.id.vPager)).getAdapter() != null);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class,
                tap("system", "", 0)).setup().get();
        // The main screen built from a system notification has six tabs.
        assertEquals(6, ((LinearLayout) main.findViewById(R.id.ll_main_tabs)).getChildCount());
    }

    /** An operation result as the push service reports it to the app's package. */
    private static void result(String operation, int code, String alias, String... tags) {
        // Unlike push(), the result travels as plain extras: operation, code, alias and a tag
        // array. A null alias is put all the same.
        SApplication app = SApplication.getInstance();
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("operation", operation).putExtra("code", code)
                .putExtra("alias", alias).putExtra("tags", tags));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagAndAliasResultsAreWrittenToTheAppsLog() throws Exception {
        // External storage is marked mounted so that the log file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Code 0 produces the success lines, and the other codes produce the failed lines checked
        // below.
        result("tag", 0, null, "c7001", "c7002");
        result("check_tag", 0, null, "c7001");
        result("check_tag", 6002, null, "c7001");
        result("alias", 0, "1001");
        result("mobile_number", 6017, null);
        // No user logs in during this test, and the file read is 未登录.txt under LOG_DIR, decoded as
        // UTF-8.
        String log = new String(Files.readAllBytes(new File(AppConstants.LOG_DIR, "未登录.txt").toPath()), "UTF-8");
        // Matched as exact substrings, including the full-width colon and semicolon and the list
        // form of the tags.
        assertTrue(log.contains("JPush:Code：0tags；[c7001, c7002]"));
        assertTrue(log.contains("JPush:check tags success；[c7001]"));
        assertTrue(log.contains("JPush:check tags failed, Code：6002"));
        assertTrue(log.contains("JPush:Code：0Alias；1001"));
        assertTrue(log.contains("JPush:set mobile number failed, Code：6017"));
    }
}
