/*
 * Robolectric tests of a channel's activities tab. Each test gets a fresh ApiStandIn server in
 * which a boss account opens channel 5001. The static helpers are shared with ActivityDetailTest:
 * member logs a user in and adds them to the channel, openTab goes from the search to the tab's
 * fragment view, and row scrolls an item into view and returns its child view. The first test
 * checks the list order, the sign-in header, and praising and deleting the member's own activity
 * through a row's popup. The second checks which web screen a vote row and a game row start.
 */
package com.privivia.channel.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.adapter.ActiviteListAdapter;
import com.privivia.channel.fragment.ActiviteFragment_New;
import com.privivia.channel.ui.webview.GameWebViewActivity;
import com.privivia.channel.ui.webview.WebviewActivity;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A channel's activities tab. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTabTest {

    /**
     * Begun in setUp and ended in tearDown. Fixtures edit the JSON objects it keeps, so tests can
     * change an activity after creating it and read back what the app sent.
     */
    private ApiStandIn server;
    private JsonObject channel;
    /**
     * User id returned by register for the channel's owner, also passed as the creator of fixture
     * activities.
     */
    private String boss;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        boss = server.register("13900000001", "secret", "店主");
        // All fixtures in this class refer to the channel by the id 5001 given here.
        channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", boss, 30.25, 120.15);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** Logs in as a new member of the channel. */
    static MainFragmentActivity member(ApiStandIn server, JsonObject channel, String phone, String nickName) {
        // Membership is added after login. The id is looked up by phone because logIn returns the
        // main screen, not the user.
        MainFragmentActivity main = ChannelSteps.logIn(server, phone, nickName);
        ChannelRoutes.addMember(channel, server.findUser(phone).get("id").getAsString(), ChannelRoutes.ROLE_MEMBER);
        return main;
    }

    /** Opens the channel from the search, then its activities tab. */
    static View openTab(MainFragmentActivity main, JsonObject channel) {
        // The search goes by the name stored in the channel JSON, so it always matches the name
        // the channel was opened with.
        ChannelDetailActivity detail = Screens.openChannel(main, channel.get("channelName").getAsString());
        ChannelSteps.tab(detail.findViewById(R.id.tv_activity));
        // Switching tabs returns nothing, so the tab is found by type among the detail screen's
        // fragments; the first match wins.
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActiviteFragment_New) {
                return fragment.getView();
            }
        }
        // Fails the test with a message instead of returning null to the caller.
        throw new AssertionError("no activities tab");
    }

    static ActiviteListAdapter adapter(ListView list) {
        // The list has header views, so ListView wraps the app's adapter; unwrapped, its positions
        // count items only, without headers.
        return (ActiviteListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The row that shows the item at this position, scrolled into view. */
    static View row(ListView list, int position) {
        // Adapter positions leave out headers but ListView indices include them, e.g. item 1 with
        // one header is list index 2.
        int index = position + list.getHeaderViewsCount();
        list.setSelection(index);
        // setSelection only asks for a scroll, so this waits until layout puts the index inside
        // the visible range before reading children.
        TestApp.waitFor(() -> list.getChildCount() > 0 && index >= list.getFirstVisiblePosition() && index <= list.getLastVisiblePosition());
        // Children are numbered from the first visible row, e.g. index 2 with first visible 1
        // gives child 1.
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    private static PopupWindow popup() {
        // Returns whichever popup was shown last, so call it only after the click that opens the
        // one you want.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void theTabListsPinnedFirstWithTheSignInHeaderAndAMemberPraisesAndDeletesHisOwn() {
        // topFlag 2 pins this activity; the test expects it at position 0.
        Fixtures.activity(server, "5001", boss, "周末读书会", 0).addProperty("topFlag", 2);
        // This fixture is what makes the sign-in header visible.
        Fixtures.signIn(server, "5001");
        // The game is expected as the third item, with activity type 3.
        Fixtures.game(server, "901", "5001", false, 1);
        MainFragmentActivity main = member(server, channel, "13800000051", "Rose");
        String rose = server.findUser("13800000051").get("id").getAsString();
        // Created after the member joined, with the member as creator, so the delete button is
        // offered for it.
        JsonObject own = Fixtures.activity(server, "5001", rose, "咖啡品鉴", 0);
        View tab = openTab(main, channel);
        ListView list = (ListView) tab.findViewById(R.id.EL_ActivitiesList);
        // The item count and the header are checked in one wait, so the asserts below read both in
        // a loaded state.
        TestApp.waitFor(() -> adapter(list).getCount() == 3 && tab.findViewById(R.id.sign_in_title).getVisibility() == View.VISIBLE);
        assertEquals("周末读书会", adapter(list).getActivity(0).getActivityName());
        assertEquals(3, adapter(list).getActivity(2).getActivityType());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.sign_in_title).getVisibility());
        assertTrue(((TextView) tab.findViewById(R.id.sign_in_day)).getText().toString().contains("0"));

        ChannelSteps.settle();
        // Position 1 is the member's own activity: the pinned one is at 0 and the game at 2.
        TestApp.click(row(list, 1).findViewById(R.id.stick_activite_more));
        TestApp.click(popup().getContentView().findViewById(R.id.btn_parise));
        // Both the adapter's count and the server record change: the member's id goes into the
        // activity's praises.
        TestApp.waitFor(() -> adapter(list).getActivity(1).getPraiseNum() == 1);
        assertTrue(own.getAsJsonObject("praises").has(rose));

        // Reopens the row popup; popup() now returns this new one.
        TestApp.click(row(list, 1).findViewById(R.id.stick_activite_more));
        View delete = popup().getContentView().findViewById(R.id.btn_delete);
        // Visible because the member created this activity.
        assertEquals(View.VISIBLE, delete.getVisibility());
        TestApp.click(delete);
        // The confirm button sits in a second popup, which is now the latest.
        TestApp.click(popup().getContentView().findViewById(R.id.btn_ok));
        // The count drops from 3 to 2, and the activity's id must be gone from the server store as
        // well.
        TestApp.waitFor(() -> adapter(list).getCount() == 2);
        assertFalse(server.store("activity").containsKey(own.get("activityId").getAsString()));
    }

    @Test
    public void aRunningGameRowOpensTheGameAndAVoteRowOpensTheVotesPage() {
        JsonObject vote = Fixtures.activity(server, "5001", boss, "下次活动去哪儿", 0);
        // Type 2 marks the row as a vote, which opens its url instead of the game screen.
        vote.addProperty("activityType", 2);
        vote.addProperty("url", "https://h5.channel-app.example/vote?id=" + vote.get("activityId").getAsString());
        Fixtures.game(server, "902", "5001", false, 1);
        View tab = openTab(member(server, channel, "13800000052", "Rose"), channel);
        ListView list = (ListView) tab.findViewById(R.id.EL_ActivitiesList);
        // The vote is at position 0 and the game at 1.
        TestApp.waitFor(() -> adapter(list).getCount() == 2);
        // The fragment's context is the channel screen, whose shadow records the activities it
        // starts.
        ChannelDetailActivity screen = (ChannelDetailActivity) tab.getContext();

        TestApp.click(row(list, 0));
        Intent page = ChannelSteps.next(screen);
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // The url already has a query, so the app appends its token with '&'; startsWith checks
        // that the url is kept whole in front.
        assertTrue(page.getStringExtra("url").startsWith(vote.get("url").getAsString() + "&CHANNEL_TOKEN="));

        TestApp.click(row(list, 1));
        Intent game = ChannelSteps.next(screen);
        assertEquals(GameWebViewActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("902", game.getStringExtra("ACTIVITE_game_id"));
    }
}
