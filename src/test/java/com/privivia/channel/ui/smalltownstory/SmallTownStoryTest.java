package com.privivia.channel.ui.smalltownstory;

import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.activity.ListViewViewpagerActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.ui.channel.ChannelSteps;
import com.privivia.channel.openfire.XmppConnectionManager;

import example.api.ApiStandIn;
import example.api.StoryRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Small-town stories: the map of the stories nearby, my stories, today's hot spots, a story's channel. */
@RunWith(RobolectricTestRunner.class)
public class SmallTownStoryTest {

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

    /** The device knows where it is, as its GPS would tell it. */
    static void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) SApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    /** Another user's story where he is, its clip's cover a picture on the media host. */
    static JsonObject story(ApiStandIn server, String phone, String nickName, double lat, double lon) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String clip = server.putFile("dynamic", "clip" + phone, jpeg.toByteArray());
        return StoryRoutes.open(server, server.register(phone, "secret", nickName), lat, lon, clip);
    }

    /** The story markers the map shows (the map draws nothing: its overlays are read). */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(XC_SmallTownStoryActivity activity) throws ReflectiveOperationException {
        BaiduMap map = ((MapView) activity.findViewById(R.id.bmap_View)).getMap();
        Field field = BaiduMap.class.getDeclaredField("overlays");
        field.setAccessible(true);
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : new ArrayList<>((List<Overlay>) field.get(map))) {
            if (overlay instanceof Marker && ((XC_SmallTownStoryBean) ((Marker) overlay).getExtraInfo().get("info")).getChannelId() != null) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    /** A tap on the marker, as the map hands it to its listener. */
    static void tap(XC_SmallTownStoryActivity activity, Marker marker) throws ReflectiveOperationException {
        BaiduMap map = ((MapView) activity.findViewById(R.id.bmap_View)).getMap();
        Field field = BaiduMap.class.getDeclaredField("markerClickListener");
        field.setAccessible(true);
        ((BaiduMap.OnMarkerClickListener) field.get(map)).onMarkerClick(marker);
    }

    @Test
    public void aStoryNearbyShowsOnTheMapItsVideosPlayAndItsChannelJoinedIsInMyStories() throws Exception {
        JsonObject lily = story(server, "13800000051", "Lily", 30.26, 120.16);
        logIn(server, "13800000052", "Rose");
        TestApp.waitFor(() -> XmppConnectionManager.getInstance().getConnection() != null
                && XmppConnectionManager.getInstance().getConnection().i());
        deviceAt(30.25, 120.15);
        XC_SmallTownStoryActivity map = Robolectric.buildActivity(XC_SmallTownStoryActivity.class).setup().get();
        ListView mine = (ListView) map.findViewById(R.id.samell_town_story_channel_list);
        TestApp.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
        TestApp.waitFor(() -> {
            try {
                return markers(map).size() == 1;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });

        tap(map, markers(map).get(0));
        // Not on Wi-Fi: play on anyway.
        ChannelSteps.confirm(true);
        ListViewViewpagerActivity videos = open(ListViewViewpagerActivity.class, next(map));
        TestApp.click(videos.findViewById(R.id.video_channel));
        Intent channel = next(videos);
        assertEquals(lily.get("channelId").getAsString(), channel.getStringExtra("channel_id"));
        assertTrue(lily.getAsJsonObject("members").has(SApplication.getInstance().getAccountId()));
        open(XC_ChannelDetailActivity.class, channel);
        TestApp.waitFor(() -> mine.getAdapter().getCount() == 2);
    }
}
