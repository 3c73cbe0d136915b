/*
 * Drives the Find tab's same-topic flows end to end against the server that TestApp.begin starts,
 * then checks both the screens and the server's stores. The first test seeds three heads and picks
 * one. It then dismisses the first-visit guide and joins the one open hot topic. The second test
 * searches a keyword that no channel has and picks a device photo as the cover on the create page.
 * It then follows the create page's result back into the search. Each step reads the intent the
 * last screen launched with ChannelSteps.next and starts that activity with open, so screens are
 * reached in the order the app launches them.
 */
package com.privivia.channel.ui.samechannel;

import static com.privivia.channel.ui.channel.ChannelSteps.delivered;
import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.ui.channel.ChannelChooseImageActivity;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.DevicePhotos;
import com.privivia.channel.ui.channel.ChannelSelectHeadActivity;
import com.privivia.channel.ui.channel.ChannelSteps;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.channel.together.ChannelHotTogetherActivity;
import com.privivia.channel.ui.channel.together.CreateSameChannelActivity;
import com.privivia.channel.ui.channel.together.KeywordsFlow;

import example.api.ApiStandIn;
import example.api.SameChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The Find tab's same-topic entry: a head first, then the hot topics. */
@RunWith(RobolectricTestRunner.class)
public class HotTopicsTest {

    /**
     * Set in setUp and handed back to TestApp.end in tearDown, so each test runs against its own
     * server.
     */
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

    @Test
    public void aNewUserChoosesAHeadThenJoinsAHotTopicFromTheFindTab() {
        // Heads are stored under keys "1" to "3", each headUrl carrying its own number; the test
        // later clicks iv3 and expects "/head/2.png", not "/head/3.png", to be saved.
        for (int i = 1; i <= 3; i++) {
            JsonObject head = new JsonObject();
            head.addProperty("headUrl", "/head/" + i + ".png");
            server.store("head").put(String.valueOf(i), head);
        }
        // Lily registers and opens the topic before Rose logs in, so it already exists when the
        // hot list loads; the later membership check reads this same hotpot object without
        // fetching it again.
        String lily = server.register("13800000031", "secret", "Lily");
        JsonObject hotpot = SameChannelRoutes.open(server, lily, "火锅");
        MainFragmentActivity main = logIn(server, "13800000032", "Rose");
        // Rose's account id, read once logIn has returned; it keys her record in the user store
        // and her entry in the channel's members.
        String me = SApplication.getInstance().getAccountId();

        // Child 3 of the tab bar is clicked to reach the Find tab, whose btn_channel launches the
        // head screen on this first visit.
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        TestApp.click(tabs.getChildAt(3));
        TestApp.click(main.findViewById(R.id.btn_channel));
        ChannelSelectHeadActivity heads = open(ChannelSelectHeadActivity.class, next(main));
        // Waits for the progress bar to leave VISIBLE, so the heads have loaded before one is
        // clicked.
        TestApp.waitFor(() -> heads.findViewById(R.id.ll_progressbar).getVisibility() != android.view.View.VISIBLE);
        TestApp.click(heads.findViewById(R.id.iv3));
        ChannelHotTogetherActivity hot = open(ChannelHotTogetherActivity.class, next(heads));
        // The choice is on the server as soon as the hot screen opens: Rose's user record already
        // carries togetherHead.
        assertEquals("/head/2.png", server.store("user").get(me).get("togetherHead").getAsString());

        // The first visit shows the guide; the keyword cloud floats its topics.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second of main-looper time is advanced first, so the guide dialog is up when it
        // is checked.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestApp.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // After the guide is confirmed, hot_together_sum in the channel_hot preferences reads 1,
        // counting this first visit.
        assertEquals(1, hot.getSharedPreferences("channel_hot", 0).getInt("hot_together_sum", 0));
        assertTrue(((KeywordsFlow) hot.findViewById(R.id.keywordsflow)).getChildCount() > 0);

        ListView topics = (ListView) hot.findViewById(R.id.hot_together_Lv);
        // The list fills asynchronously; exactly one row is expected because only Lily's topic was
        // opened.
        TestApp.waitFor(() -> topics.getAdapter() != null && topics.getAdapter().getCount() == 1);
        TestApp.click(ChannelSteps.shownRow(topics, 0));
        // The row's click launches the channel screen with channel_id set to the topic's id, and
        // by then Rose is already in the server's members.
        Intent channel = next(hot);
        assertEquals(hotpot.get("channelId").getAsString(), channel.getStringExtra("channel_id"));
        assertTrue(hotpot.getAsJsonObject("members").has(me));
        open(ChannelDetailActivity.class, channel);
    }

    @Test
    public void aSearchThatFindsNothingOffersTheCreatePageWhichCreatesTheChannelWithItsCover() throws Exception {
        JsonObject head = new JsonObject();
        head.addProperty("headUrl", "/head/1.png");
        // A single stored head, for openSearch to choose if the head screen comes up on this first
        // visit.
        server.store("head").put("1", head);
        MainFragmentActivity main = logIn(server, "13800000033", "Rose");
        TP_ChannelTogetherActivity search = SameChannelTest.openSearch(main);
        EditText box = (EditText) search.findViewById(R.id.tp_search_content);
        box.setText("烧烤");
        // Pressing the action key on a keyword that lists no channel launches
        // CreateSameChannelActivity instead of showing rows.
        TestApp.pressActionKey(box);
        Intent page = next(search);
        CreateSameChannelActivity create = open(CreateSameChannelActivity.class, page);

        // A photo on the phone is the cover.
        DevicePhotos.take("IMG_0002.jpg");
        TestApp.click(create.findViewById(R.id.create_same_channel_select_img));
        Intent choose = next(create);
        ChannelChooseImageActivity chooser = open(ChannelChooseImageActivity.class, delivered(choose));
        GridView photos = (GridView) chooser.findViewById(R.id.id_gridView);
        // The grid is expected to hold two cells once the photo is on the device; the select box
        // clicked is in the second cell.
        TestApp.waitFor(() -> photos.getAdapter() != null && photos.getChildCount() == 2);
        TestApp.click(photos.getChildAt(1).findViewById(R.id.ll_item_select));
        TestApp.click(chooser.findViewById(R.id.btn_complete));
        // Robolectric does not pass a finished activity's result back by itself, so the chooser's
        // result is fed to the create page by hand, under the same intent that launched the
        // chooser.
        shadowOf(create).receiveResult(choose, Activity.RESULT_OK, delivered(shadowOf(chooser).getResultIntent()));

        TestApp.tap(create.findViewById(R.id.create_same_channel_create));
        // A one-element array lets the lambda hand out its match; each poll scans the channel
        // store for a channel named with the keyword until one appears.
        JsonObject[] created = new JsonObject[1];
        TestApp.waitFor(() -> {
            server.store("channel").values().stream().filter(c -> "烧烤".equals(c.get("channelName").getAsString()))
                    .forEach(c -> created[0] = c);
            return created[0] != null;
        });
        assertTrue(created[0].getAsJsonObject("members").has(SApplication.getInstance().getAccountId()));
        // The cover was uploaded: channelImg points under /media/dynamic/ on the media host, not
        // at the device's file.
        assertTrue(created[0].get("channelImg").getAsString().startsWith(ApiStandIn.MEDIA_HOST + "/media/dynamic/"));
        // The page closes and hands the channel back: the search enters it.
        TestApp.waitFor(create::isFinishing);
        // The same hand-off as with the chooser: the create page's result code and intent go to
        // the search, which then launches the new channel's detail screen.
        shadowOf(search).receiveResult(page, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        Intent entered = next(search);
        assertEquals(TP_ChannelDetailActivity.class.getName(), entered.getComponent().getClassName());
        assertEquals(created[0].get("channelId").getAsString(), entered.getStringExtra("channel_id"));
    }

}
