package com.privivia.channel.map;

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

import com.baidu.mapapi.search.core.PoiInfo;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.ui.channel.ChannelCreateActivities;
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

/** The map picker and the device's place, from the location stand-in on Robolectric's location manager. */
@RunWith(RobolectricTestRunner.class)
public class MapAndLocationTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    private static Intent next(Activity activity) {
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The device knows where it is, as its GPS would tell it. */
    private static void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) SApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    @Test
    public void thePlacePickedOnTheMapGoesBackToTheActivityForm() {
        deviceAt(30.27, 120.16);
        Intent formIntent = new Intent(SApplication.getInstance(), ChannelCreateActivities.class)
                .putExtra("channel_id", "5001").putExtra("role", 1);
        ChannelCreateActivities form = Robolectric.buildActivity(ChannelCreateActivities.class, formIntent).setup().get();
        TestApp.click(form.findViewById(R.id.ll_map));
        Intent mapIntent = next(form);
        BaiduMapActivity map = Robolectric.buildActivity(BaiduMapActivity.class, mapIntent).setup().get();

        ListView places = (ListView) map.findViewById(R.id.bmap_listview);
        TestApp.waitFor(() -> places.getAdapter().getCount() > 0
                && ((PoiInfo) places.getAdapter().getItem(0)).location.latitude == 30.27);
        PoiInfo here = (PoiInfo) places.getAdapter().getItem(0);
        assertEquals("北纬30.27000° 东经120.16000°", here.address);
        places.performItemClick(null, 0, 0);
        TestApp.click(map.findViewById(R.id.app_title_right_tv));
        assertTrue(map.isFinishing());

        shadowOf(form).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        assertEquals(here.name, ((TextView) form.findViewById(R.id.tv_activities_set_add_map)).getText().toString());
        assertEquals(here.address, ((TextView) form.findViewById(R.id.ed_activities_input__detail_addr)).getText().toString());
        assertEquals("30.27", form.getParam(82));
        assertEquals("120.16", form.getParam(81));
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
        ChannelDatabase.getInstance().saveChannel(channel, 0);
        MessageBean chat = new MessageBean();
        chat.setMessageId("m1");
        chat.setChatId("5001");
        chat.setChannelId("5001");
        chat.setChatType(2);
        chat.setSenderid("2001");
        chat.setMsgType("chat");
        chat.setChatMsgType("text");
        chat.setContent("hello");
        chat.setSender_time(1);
        ChannelDatabase.getInstance().insertMessage(chat);
        deviceAt(30.27, 120.16);

        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, mainIntent).setup().get();
        ListView channels = (ListView) main.findViewById(R.id.lv_channel);
        TestApp.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() == 1 && channels.getChildCount() == 1);
        assertTrue(shadowOf(SApplication.getInstance()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.privivia.channel.constant.ACTION_LOCATION".equals(i.getAction())));
        assertEquals(30.27, SApplication.getInstance().getChannelLatitude(), 1e-9);
        assertEquals(SApplication.getInstance().getString(R.string.tv_distance, "1.1"),
                ((TextView) channels.getChildAt(0).findViewById(R.id.tv_distance)).getText().toString());
    }
}
