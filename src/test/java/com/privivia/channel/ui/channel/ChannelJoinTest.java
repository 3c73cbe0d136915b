/*
 * Exercises channel search, tourist entry, joining by QR code and the channel lists end to end
 * under Robolectric. Each test runs against a server from TestApp.begin. ChannelSteps supplies
 * shared steps: logIn returns the main screen, next gives the intent a screen started, and open
 * launches the activity for it. Most tests create channel 5001 through openChannel, then check
 * both what the screens show and the JSON the server stores. TestApp.waitFor polls until
 * asynchronous calls have landed, and tearDown quiets ChannelSteps before the server ends.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static com.privivia.channel.ui.channel.ChannelSteps.openFromSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.openfire.XmppConnectionManager;
import com.privivia.channel.ui.WelcomeActivity;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.code.scan.CaptureActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Finding a channel and joining it, as a tourist and as a member. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJoinTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        ChannelSteps.quiet();
        TestApp.end(server);
    }

    /**
     * Set by openChannel. Holds the channel's server-side JSON, read later for its tourists,
     * members and twoCode.
     */
    private JsonObject channel;

    private void openChannel() {
        channel = ChannelSteps.openChannel(server);
    }

    @Test
    public void aChannelFoundBySearchOpensAsATouristWithItsFourTabs() {
        openChannel();
        MainFragmentActivity main = logIn(server, "13800000011", "Nick");
        // Only what the channel screen calls counts: the main screen's own calls end first.
        ChannelSteps.settle();
        // Clearing the list after settle means the last check sees only what was recorded once the
        // channel screen opened.
        server.missing().clear();

        ChannelDetailActivity detail = openFromSearch(main);
        assertTrue(detail.getIntent().getBooleanExtra("isTourist", false));
        // A tourist still gets all four tabs in the pager adapter.
        assertEquals(4, ((ViewPager) detail.findViewById(R.id.vPager)).getAdapter().getCount());
        // Waits for role 0 and for the detail data of channel 5001 to be loaded.
        TestApp.waitFor(() -> detail.role == 0 && "5001".equals(detail.getChannelDetail().getChannelId()));
        // The server recorded this user's id among the channel's tourists.
        assertTrue(server.store("channel").get("5001").getAsJsonObject("tourists").has(
                server.findUser("13800000011").get("id").getAsString()));
        assertEquals("[]", server.missing().toString());
    }

    @Test
    public void aVisitorOpensAChannelFoundBySearchAsATourist() {
        openChannel();
        // A fixed device id, under which the server later lists the visitor as device_ followed by
        // that id.
        shadowOf(SApplication.getInstance().getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        // A second start (the guide seen) with no account: the main screen of a visitor.
        SApplication.getInstance().getSharedPreferences("APP_SETTING", 0).edit().putInt("VersonCode", 1).commit();
        // setup runs the welcome screen fully; next(welcome) is the intent it started.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        MainFragmentActivity main = open(MainFragmentActivity.class, next(welcome));

        ChannelDetailActivity detail = openFromSearch(main);
        assertTrue(detail.getIntent().getBooleanExtra("isTourist", false));
        assertTrue(channel.getAsJsonObject("tourists").has("device_860000000000001"));
        // The server knows the visitor by his device in what the main and channel screens ask too.
        ChannelSteps.quiet();
        // No server-exception toast appeared while the main and channel screens made their calls.
        assertFalse(ShadowToast.showedToast(SApplication.getInstance().getString(R.string.toast_server_exception)));
    }

    @Test
    public void scanningTheChannelsCodeJoinsItAsAMemberAndItShowsOnTheHomeList() {
        openChannel();
        MainFragmentActivity main = logIn(server, "13800000012", "Rose");
        ChannelDetailActivity tourist = openFromSearch(main);

        // As a tourist, the send button followed by a confirmed dialog leads to the scanner.
        TestApp.click(tourist.findViewById(R.id.btn_msg_sender));
        ChannelSteps.confirm(true);
        CaptureActivity scanner = open(CaptureActivity.class, next(tourist));
        // Hands the channel's twoCode to the scanner as a decoded QR result, as if it had been
        // scanned.
        scanner.handleDecode(new Result(channel.get("twoCode").getAsString(), null, null, BarcodeFormat.QR_CODE), null);

        Intent memberIntent = next(scanner);
        // The intent the scanner starts opens the channel as a member.
        assertFalse(memberIntent.getBooleanExtra("isTourist", false));
        ChannelDetailActivity member = open(ChannelDetailActivity.class, memberIntent);
        TestApp.waitFor(() -> member.role == ChannelRoutes.ROLE_MEMBER);
        String me = server.findUser("13800000012").get("id").getAsString();
        // The server now lists this user among the channel's members.
        assertTrue(channel.getAsJsonObject("members").has(me));
        assertTrue(new org.a.b.a.d(XmppConnectionManager.getInstance().getConnection(),
                "5001@conference." + server.chatService()).b());

        // Before anyone speaks: the row and the channel it opens are named from the joined card, with its members.
        ListView home = (ListView) main.findViewById(R.id.lv_channel);
        TestApp.waitFor(() -> home.getAdapter().getCount() == 1 && "湖畔咖啡".equals(
                ((TextView) ChannelSteps.shownRow(home, 0).findViewById(R.id.tv_channel_name)).getText().toString()));
        // The row's member count equals the number of members the server stores, compared as text.
        assertEquals(String.valueOf(channel.getAsJsonObject("members").size()),
                ((TextView) ChannelSteps.shownRow(home, 0).findViewById(R.id.tv_channel_member_count)).getText().toString());
        TestApp.sleep(550);
        // Clicking the first row must reopen channel 5001 as a member, titled with the channel's
        // name.
        home.performItemClick(home.getChildAt(0), 0, 0);
        Intent again = next(main);
        assertEquals("5001", again.getStringExtra("channel_id"));
        assertFalse(again.getBooleanExtra("isTourist", true));
        ChannelDetailActivity reopened = open(ChannelDetailActivity.class, again);
        assertEquals("湖畔咖啡", ((TextView) reopened.findViewById(R.id.app_title)).getText().toString());
    }

    /** Logs in, opens the home's search and types the keyword; returns once this many people are found. */
    private ChannelSearchActivity searchPeople(String phone, String keyword, int found) {
        MainFragmentActivity main = logIn(server, phone, "Rose");
        TestApp.click(main.findViewById(R.id.ll_search));
        ChannelSearchActivity search = open(ChannelSearchActivity.class, next(main));
        ((EditText) search.findViewById(R.id.et_search_content)).setText(keyword);
        ListView people = (ListView) search.findViewById(R.id.lv_channle_search_member);
        // Waits until the people list holds exactly found rows; any other count keeps it waiting.
        TestApp.waitFor(() -> people.getAdapter().getCount() == found);
        return search;
    }

    private static void touch(View view, int action, float y) {
        // Down time and event time are both now; x stays 100, and only y varies.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
        // 100 ms of main-looper time after each event lets scrolling and posted work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A slow drag of the finger from one height to another, lifted where it stopped. */
    private static void drag(View view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, from);
        // Four equal moves: for example, from 400 to 100 the finger passes 325, 250, 175 and 100.
        for (int step = 1; step <= 4; step++) {
            touch(view, MotionEvent.ACTION_MOVE, from + (to - from) * step / 4);
        }
        touch(view, MotionEvent.ACTION_UP, to);
    }

    @Test
    public void aPersonFoundBySearchOpensHisPage() {
        String lily = server.register("13800000013", "secret", "Lily");
        ChannelSearchActivity search = searchPeople("13800000014", "Lil", 1);
        ListView people = (ListView) search.findViewById(R.id.lv_channle_search_member);
        TestApp.sleep(550);
        people.performItemClick(ChannelSteps.shownRow(people, 0), 0, 0);
        Intent person = next(search);
        assertEquals(PersonDetailActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(lily, person.getStringExtra("id"));
    }

    @Test
    public void aDragFromTheTopOfTheResultsAfterADragInTheMiddleStartsWithoutAJump() {
        // Registers 30 users, Lily10 to Lily39, with phones 13900000010 to 13900000039. The
        // keyword Lily then finds 30 people, enough for the results to scroll.
        for (int i = 10; i < 40; i++) {
            server.register("139000000" + i, "secret", "Lily" + i);
        }
        ScrollView results = (ScrollView) searchPeople("13800000016", "Lily", 30).findViewById(R.id.sl_channel_search_result);
        View content = results.getChildAt(0);
        // Two drags in the middle of the results: the finger moves up 300 px, then up 100 px.
        drag(results, 400, 100);
        drag(results, 300, 200);
        // Back at the top, the first move of a new drag leaves the results where they lie.
        results.scrollTo(0, 0);
        touch(results, MotionEvent.ACTION_DOWN, 300);
        touch(results, MotionEvent.ACTION_MOVE, 280);
        touch(results, MotionEvent.ACTION_MOVE, 260);
        // A new touch at the top followed by two 20 px moves upward must leave the content's top
        // at 0.
        assertEquals(0, content.getTop());
    }

    @Test
    public void myChannelsListOpensFromTheMeTabAndOpensAChannel() {
        openChannel();
        MainFragmentActivity main = logIn(server, "13800000015", "Rose");
        // Adds the user as a member on the server after logging in, so the list reached from the
        // me tab holds one channel.
        ChannelRoutes.addMember(channel, server.findUser("13800000015").get("id").getAsString(), ChannelRoutes.ROLE_MEMBER);
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        // The last tab of the main bar is clicked to reach the me tab.
        TestApp.click(tabs.getChildAt(tabs.getChildCount() - 1));
        TestApp.click(main.findViewById(R.id.my_pindao));
        ChannelListActivity list = open(ChannelListActivity.class, next(main));
        ListView channels = (ListView) list.findViewById(R.id.lv_channel);
        TestApp.waitFor(() -> channels.getAdapter().getCount() == 1);
        channels.performItemClick(ChannelSteps.shownRow(channels, 0), 0, 0);
        Intent detail = next(list);
        assertEquals("5001", detail.getStringExtra("channel_id"));
        // A channel opened from this list is opened as a member, not as a tourist.
        assertFalse(detail.getBooleanExtra("isTourist", true));
        open(ChannelDetailActivity.class, detail);
    }
}
