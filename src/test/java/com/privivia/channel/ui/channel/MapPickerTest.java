/*
 * Drives the activity form's map picker in Robolectric. activityForm sets a simulated GPS fix,
 * logs in, opens a channel the user owns and goes through more settings to the activity form. One
 * test picks the first listed place and hands the map's result back to the form with
 * receiveResult. The other searches, then taps with tapAt at the spot where a listed row used to
 * be.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.map.BaiduMapActivity;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map picker of the activity form (a merchant's channel, more settings, activity, configure). */
@RunWith(RobolectricTestRunner.class)
public class MapPickerTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** The activity form of the user's own channel, with the phone where its GPS says. */
    private ChannelCreateActivities activityForm() {
        // Robolectric's location manager stands in for the GPS.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix, 30.27 and 120.16, is not the channel's spot, 30.25 and 120.15, so a listed
        // place at 30.27 shows that the map followed the phone.
        fix.setLatitude(30.27);
        fix.setLongitude(120.16);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) SApplication.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        MainFragmentActivity main = ChannelSteps.logIn(server, "13800000041", "Boss");
        ChannelRoutes.open(server, "5001", "老街茶馆", server.findUser("13800000041").get("id").getAsString(), 30.25, 120.15);
        // The Screens helpers open the channel by its name, then its more-settings page.
        ChannelMoreSettingActivity more = Screens.openMoreSettings(Screens.openChannel(main, "老街茶馆"));
        TestApp.click(more.findViewById(R.id.more_setting_activity));
        ChannelMoreSettingActivateyActivity activities = open(ChannelMoreSettingActivateyActivity.class, next(more));
        TestApp.click(activities.findViewById(R.id.activate_configuration));
        return open(ChannelCreateActivities.class, next(activities));
    }

    @Test
    public void thePlacePickedOnTheMapGoesBackToTheActivityForm() {
        ChannelCreateActivities form = activityForm();

        TestApp.click(form.findViewById(R.id.ll_map));
        Intent mapIntent = next(form);
        BaiduMapActivity map = open(BaiduMapActivity.class, mapIntent);
        ListView places = (ListView) map.findViewById(R.id.bmap_listview);
        // The map is moved to the phone's place, and the geocoder answers for it.
        TestApp.waitFor(() -> places.getAdapter().getCount() > 0
                && ((PoiInfo) places.getAdapter().getItem(0)).location.latitude == 30.27);
        PoiInfo here = (PoiInfo) places.getAdapter().getItem(0);
        // The address for the fix reads its latitude and longitude, each with five decimals.
        assertEquals("北纬30.27000° 东经120.16000°", here.address);
        // Picking row 0 and then tapping the title's right button ends the map with a result.
        places.performItemClick(null, 0, 0);
        TestApp.tap(map.findViewById(R.id.app_title_right_tv));
        assertTrue(map.isFinishing());

        // The map's result is delivered to the form as Android would on return.
        shadowOf(form).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        assertEquals(here.name, ((TextView) form.findViewById(R.id.tv_activities_set_add_map)).getText().toString());
        assertEquals(here.address, ((TextView) form.findViewById(R.id.ed_activities_input__detail_addr)).getText().toString());
        // getParam gives back the picked coordinates as text, 30.27 and 120.16.
        assertEquals("30.27", form.getParam(82));
        assertEquals("120.16", form.getParam(81));
    }

    /** A finger's tap at this point of the window, on whatever the screen shows there now. */
    private static void tapAt(View screen, float x, float y) {
        // Both events share the same down time, and the up comes 50 ms later at the same point, so
        // this is a plain tap and not a move.
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs whatever the tap posted to the main looper, such as a click handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSearchWhileAPlaceIsListedEmptiesTheListAndATapWhereThePlaceWasKeepsThePickerOpen() {
        ChannelCreateActivities form = activityForm();
        TestApp.click(form.findViewById(R.id.ll_map));
        BaiduMapActivity map = open(BaiduMapActivity.class, next(form));
        ListView places = (ListView) map.findViewById(R.id.bmap_listview);
        TestApp.waitFor(() -> places.getAdapter().getCount() > 0);
        // shownRow gives the laid-out row at position 0; its place in the window is saved before
        // the search empties the list.
        View place = ChannelSteps.shownRow(places, 0);
        int[] at = new int[2];
        place.getLocationInWindow(at);

        ((EditText) map.findViewById(R.id.edt_city)).setText("杭州");
        ((EditText) map.findViewById(R.id.edt_address)).setText("西湖");
        TestApp.sleep(450); // the search drops a tap within 1 s of the last click
        TestApp.tap(map.findViewById(R.id.iv_search));
        // The search finds nothing here; a finger then lands where the place was listed.
        assertEquals(0, places.getAdapter().getCount());
        // The centre of the old row: its left plus half its width, its top plus half its height.
        tapAt(places.getRootView(), at[0] + place.getWidth() / 2f, at[1] + place.getHeight() / 2f);
        // No rows came back after the tap and the map stays open, so nothing was picked.
        assertEquals(0, places.getChildCount());
        assertFalse(map.isFinishing());
    }
}
