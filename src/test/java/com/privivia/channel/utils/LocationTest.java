/*
 * Checks that a known GPS fix reaches the app and changes what the home tab shows. The test logs
 * in through the real login screen and keeps the intent it starts. It then seeds one channel with
 * coordinates and one chat message for it, places the device, and only then builds the main
 * activity from that intent. Waiting for both the adapter and a laid-out row lets the distance
 * text of the first child be read.
 */
package com.privivia.channel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.login.LoginActivity;
import com.privivia.channel.unread.ChannelDatabase;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The device's place, through the location stand-in on Robolectric's location manager. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /**
     * Waits for the started intent, then pops it, so each call returns the next screen in order.
     */
    private static Intent next(Activity activity) {
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The device knows where it is, as its GPS would tell it. */
    private static void deviceAt(double latitude, double longitude) {
        // Unlike the map tests' helper, this one grants no permission and only simulates the fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) SApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    @Test
    public void theDevicesPlaceIsAnnouncedAndTheHomeTabShowsHowFarItsChannelsAre() {
        server.register("13800000005", "secret5", "Nick");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("13800000005");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret5");
        TestApp.click(login.findViewById(R.id.btn_login));
        Intent mainIntent = next(login);

        ChannelBean channel = new ChannelBean();
        channel.setId("5001");
        channel.setName("西湖");
        channel.setLocaltionLat(30.28);
        channel.setLocationLon(120.16);
        // The channel is saved locally with coordinates, so the home tab can compute a distance to
        // it.
        ChannelDatabase.getInstance().saveChannel(channel, 0);
        MessageBean chat = new MessageBean();
        chat.setMessageId("m1");
        chat.setChatId("5001");
        chat.setChannelId("5001");
        // A type-2 chat message with the channel's id gives the home tab a channel row to list.
        chat.setChatType(2);
        chat.setSenderid("2001");
        chat.setMsgType("chat");
        chat.setChatMsgType("text");
        chat.setContent("hello");
        chat.setSender_time(1);
        ChannelDatabase.getInstance().insertMessage(chat);
        // The fix is set before the main activity is built, so its first location read sees it.
        deviceAt(30.27, 120.16);

        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, mainIntent).setup().get();
        ListView channels = (ListView) main.findViewById(R.id.lv_channel);
        // The child count is waited on too, because getChildAt(0) below needs the row laid out,
        // not just present in the adapter.
        TestApp.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() == 1 && channels.getChildCount() == 1);
        assertTrue(shadowOf(SApplication.getInstance()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.privivia.channel.constant.ACTION_LOCATION".equals(i.getAction())));
        // The fix's latitude is stored on the application after it is announced.
        assertEquals(30.27, SApplication.getInstance().getChannelLatitude(), 1e-9);
        // The device is 0.01° south of the channel at the same longitude, about 1.11 km, so the
        // row shows "1.1" through the tv_distance string.
        assertEquals(SApplication.getInstance().getString(R.string.tv_distance, "1.1"),
                ((TextView) channels.getChildAt(0).findViewById(R.id.tv_distance)).getText().toString());
    }
}
