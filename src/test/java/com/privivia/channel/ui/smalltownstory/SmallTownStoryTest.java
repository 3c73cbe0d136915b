/*
 * Drives the small-town story screens end to end against an ApiStandIn server that setUp starts
 * and tearDown ends around every test. The story helper seeds other users' stories on that server.
 * deviceAt places the device and must run before the map activity is built, or before its location
 * button is tapped, so the map searches around that point. The map SDK draws nothing here, so
 * markers and tap reach into the BaiduMap object by reflection, reading its overlays and calling
 * its click listener. Later steps follow the intents each screen starts, through ChannelSteps.next
 * and open.
 */
package com.privivia.channel.ui.smalltownstory;

import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.activity.ListViewViewpagerActivity;
import com.privivia.channel.adapter.ChatMessageAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.ui.channel.ChannelSteps;
import com.privivia.channel.view.MovieRecorderView;
import com.privivia.channel.openfire.XmppConnectionManager;

import example.api.ApiStandIn;
import example.api.StoryRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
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
        // ChannelSteps.quiet runs while the server is still up; TestApp.end comes last.
        ChannelSteps.quiet();
        TestApp.end(server);
    }

    /** The device knows where it is, as its GPS would tell it (the app may ask it). */
    static void deviceAt(double latitude, double longitude) {
        // The permission is granted on the application's shadow before the fix is simulated, so
        // the map can read the location whenever it asks for it.
        shadowOf(SApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) SApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // The fix is pushed through Robolectric's LocationManager shadow. Calling deviceAt again
        // replaces the last known place, which the map-widening test relies on.
        shadowOf(manager).simulateLocation(fix);
    }

    /** Another user's story where he is, its clip's cover a picture on the media host. */
    static JsonObject story(ApiStandIn server, String phone, String nickName, double lat, double lon) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40×30 bitmap compressed to JPEG gives a small, valid cover image with no asset file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The file name carries the phone number, so two stories seeded in one test get separate
        // clip files.
        String clip = server.putFile("dynamic", "clip" + phone, jpeg.toByteArray());
        // Registers the owner and opens a story at the given point. The returned JSON is what
        // tests later read channelId and members from.
        return StoryRoutes.open(server, server.register(phone, "secret", nickName), lat, lon, clip);
    }

    /** The story markers the map shows (the map draws nothing: its overlays are read). */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(XC_SmallTownStoryActivity activity) throws ReflectiveOperationException {
        BaiduMap map = ((MapView) activity.findViewById(R.id.bmap_View)).getMap();
        // BaiduMap has no public getter for its overlays, so the private field is read directly;
        // if the SDK renames it, every map test fails here.
        Field field = BaiduMap.class.getDeclaredField("overlays");
        field.setAccessible(true);
        List<Marker> markers = new ArrayList<>();
        // The loop runs over a copy, so overlays the map adds while this runs cannot break the
        // iteration.
        for (Overlay overlay : new ArrayList<>((List<Overlay>) field.get(map))) {
            // Only markers whose "info" bean has a channel id count as stories. Any other marker
            // that carries info with a null channelId is left out. Every marker is expected to
            // carry an "info" entry.
            if (overlay instanceof Marker && ((XC_SmallTownStoryBean) ((Marker) overlay).getExtraInfo().get("info")).getChannelId() != null) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    /** A tap on the marker, as the map hands it to its listener. */
    static void tap(XC_SmallTownStoryActivity activity, Marker marker) throws ReflectiveOperationException {
        BaiduMap map = ((MapView) activity.findViewById(R.id.bmap_View)).getMap();
        // The listener is whatever the activity set on the map. Calling it directly stands in for
        // a touch, which the map cannot route because it draws nothing.
        Field field = BaiduMap.class.getDeclaredField("markerClickListener");
        field.setAccessible(true);
        ((BaiduMap.OnMarkerClickListener) field.get(map)).onMarkerClick(marker);
    }

    @Test
    public void aStoryNearbyShowsOnTheMapItsVideosPlayAndItsChannelJoinedIsInMyStories() throws Exception {
        // The story sits 0.01° north and 0.01° east of the device. That is about 1.1 km by 1.0 km
        // at latitude 30°, roughly 1.5 km away, well inside the first search radius.
        JsonObject lily = story(server, "13800000051", "Lily", 30.26, 120.16);
        logIn(server, "13800000052", "Rose");
        // The channel join below needs the chat connection, so the test waits until the connection
        // exists and its i() returns true.
        TestApp.waitFor(() -> XmppConnectionManager.getInstance().getConnection() != null
                && XmppConnectionManager.getInstance().getConnection().i());
        deviceAt(30.25, 120.15);
        XC_SmallTownStoryActivity map = Robolectric.buildActivity(XC_SmallTownStoryActivity.class).setup().get();
        // Before any join, the list of my stories holds one row, the today's-hot-spots entry, so
        // the join is seen as the count going from 1 to 2.
        ListView mine = (ListView) map.findViewById(R.id.samell_town_story_channel_list);
        TestApp.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
        TestApp.waitFor(() -> {
            try {
                return markers(map).size() == 1;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });

        // The marker is read afresh after the wait; the tap then goes to the activity's own
        // listener.
        tap(map, markers(map).get(0));
        // Not on Wi-Fi: play on anyway.
        ChannelSteps.confirm(true);
        // next(map) takes the intent the tap started, and open builds the video pager from it.
        ListViewViewpagerActivity videos = open(ListViewViewpagerActivity.class, next(map));
        TestApp.tap(videos.findViewById(R.id.video_channel));
        Intent channel = next(videos);
        assertEquals(lily.get("channelId").getAsString(), channel.getStringExtra("channel_id"));
        // The story JSON returned at seeding time is expected to list the current account among
        // its members by this point.
        assertTrue(lily.getAsJsonObject("members").has(SApplication.getInstance().getAccountId()));
        open(XC_ChannelDetailActivity.class, channel);
        // The same ListView from the map activity is watched, so the row appears without
        // rebuilding the map.
        TestApp.waitFor(() -> mine.getAdapter().getCount() == 2);
    }

    /** The stories on the map, waited for until there are that many. */
    static List<Marker> markers(XC_SmallTownStoryActivity map, int count) {
        // Waits for an exact count, not a minimum, so an extra marker keeps the wait going until
        // TestApp.waitFor gives up.
        TestApp.waitFor(() -> {
            try {
                return markers(map).size() == count;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // The list is read again after the wait so the caller gets the markers as they stand.
        // Reflection errors become AssertionError, so callers need no throws clause.
        try {
            return markers(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theMapWidensToTwentyKilometresWhenNoStoryIsWithinTenAndShowsNoneFurther() throws Exception {
        // About 15 and 30 km north of the device.
        JsonObject near = story(server, "13800000053", "Lily", 30.385, 120.15);
        // At 0.27° north this story is about 30 km away: beyond even the widened 20 km radius, so
        // it must never appear.
        story(server, "13800000054", "Tom", 30.52, 120.15);
        logIn(server, "13800000052", "Rose");
        deviceAt(30.25, 120.15);
        XC_SmallTownStoryActivity map = Robolectric.buildActivity(XC_SmallTownStoryActivity.class).setup().get();
        // Exactly one marker is expected: the ~15 km story, found only once the search widens past
        // 10 km.
        List<Marker> shown = markers(map, 1);
        assertEquals(near.get("channelId").getAsString(),
                ((XC_SmallTownStoryBean) shown.get(0).getExtraInfo().get("info")).getChannelId());
        // After things settle the count is checked again, so a later refresh that pulled in the 30
        // km story would still fail the test.
        ChannelSteps.settle();
        assertEquals(1, markers(map).size());

        // Nothing within twenty kilometres: the map says so.
        deviceAt(31.5, 121.5);
        // The new point is about 1.25° north and 1.35° east of both stories, well over 100 km
        // away. The location button makes the map search again there.
        TestApp.tap(map.findViewById(R.id.samell_town_story_location));
        // The map reports the empty search as a toast, and the test waits for its exact text.
        TestApp.waitFor(() -> "没有新的小城故事，快来创建一个吧".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRecordedClipIsPublishedAsMyStoryWhereIAm() throws Exception {
        logIn(server, "13800000052", "Rose");
        deviceAt(30.25, 120.15);
        XC_SmallTownStoryActivity map = Robolectric.buildActivity(XC_SmallTownStoryActivity.class).setup().get();
        ListView mine = (ListView) map.findViewById(R.id.samell_town_story_channel_list);
        // Waiting for the first row ensures the map has finished its initial load before shooting
        // starts.
        TestApp.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);

        TestApp.tap(map.findViewById(R.id.samell_town_story_shoot));
        // record is kept because the result must later be delivered against this same intent.
        Intent record = next(map);
        XC_ChannelVideoActivity recorder = open(XC_ChannelVideoActivity.class, record);
        MovieRecorderView camera = (MovieRecorderView) recorder.findViewById(R.id.movieRecorderView);
        // Robolectric never creates a real surface, so each registered callback is told
        // surfaceCreated by hand. The list is copied in case a callback changes the registrations.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(camera.getSurfaceview()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Held for six seconds (the recorder's clock); the device's recorder writes the clip.
        View button = recorder.findViewById(R.id.rb_start_video);
        long down = SystemClock.uptimeMillis();
        // The press starts recording; the same down time is reused for the release so both events
        // form one gesture.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling the main looper for 6000 ms advances the recorder's timers as if the button were
        // held that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        // No real recorder writes the file here, so a few bytes are written to the path the view
        // recorded to before the release reads it.
        Files.write(camera.getmRecordFile().toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The release happens after the file exists, so the send step finds a clip to upload.
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        TestApp.tap(recorder.findViewById(R.id.video_send));
        TestApp.waitFor(recorder::isFinishing);
        // The recorder's result is handed back to the map by hand, matched to the request that
        // started it, as the framework would do on return.
        shadowOf(map).receiveResult(record, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());

        // The story just published joins the list of my stories next to the hot-spots row.
        TestApp.waitFor(() -> mine.getAdapter().getCount() == 2);
        // The published story is looked up in the server's channel store by channelType 6, not by
        // id, since the test never learns its id.
        JsonObject story = server.store("channel").values().stream()
                .filter(c -> c.has("channelType") && c.get("channelType").getAsInt() == 6).findFirst().get();
        // The story's latitude must be the device's 30.25, showing it was placed where the user
        // stood.
        assertEquals(30.25, story.get("localtionLat").getAsDouble(), 1e-6);
        // The publisher is recorded in the story's members with roleType 1.
        assertEquals(1, story.getAsJsonObject("members").getAsJsonObject(SApplication.getInstance().getAccountId())
                .get("roleType").getAsInt());
        // The test ends by requiring that the server's missing() list is empty.
        assertEquals("[]", server.missing().toString());
    }

    /** The map's list of my stories, its first row today's hot spots; with no story of mine it opens from its button. */
    static XC_TodayHotSpotsActivity openHotSpots() {
        XC_SmallTownStoryActivity map = Robolectric.buildActivity(XC_SmallTownStoryActivity.class).setup().get();
        ListView mine = (ListView) map.findViewById(R.id.samell_town_story_channel_list);
        TestApp.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
        // The list of my stories starts hidden; the menu button toggles it into view.
        assertFalse(mine.isShown());
        TestApp.tap(map.findViewById(R.id.samell_town_story_menu_ll));
        assertTrue(mine.isShown());
        // shownRow picks row 0 from the visible list, the hot-spots entry.
        TestApp.click(ChannelSteps.shownRow(mine, 0));
        return open(XC_TodayHotSpotsActivity.class, next(map));
    }

    @Test
    public void todaysHotSpotsShowTheNewestStoryWhichPlaysAndWhoseChatIsJoined() {
        story(server, "13800000051", "Lily", 30.26, 120.16);
        TestApp.sleep(5); // the clips' times are in milliseconds: Tom's comes later
        // Being seeded second, and at least 5 ms later, this story must be the newest one.
        JsonObject newest = story(server, "13800000053", "Tom", 30.27, 120.17);
        logIn(server, "13800000052", "Rose");
        deviceAt(30.25, 120.15);
        XC_TodayHotSpotsActivity hot = openHotSpots();
        TextView name = (TextView) hot.findViewById(R.id.xc_hot_spots_time);
        // The view with id xc_hot_spots_time is where the newest story's owner nickname shows.
        TestApp.waitFor(() -> "Tom".equals(name.getText().toString()));
        RecyclerView rest = (RecyclerView) hot.findViewById(R.id.hot_spots_recyclerView);
        // The recycler below the header holds the other story only, so the newest one is not
        // listed twice.
        assertEquals(1, rest.getAdapter().getItemCount());

        TestApp.tap(hot.findViewById(R.id.xc_hot_spots_rl));
        // The same Wi-Fi confirmation as on the map is accepted before playback starts.
        ChannelSteps.confirm(true);
        Intent play = next(hot);
        // The bean passed to the player carries the owner's nickname as its channel name.
        assertEquals("Tom", ((XC_SmallTownStoryBean) play.getSerializableExtra("extra_bean")).getChannelName());
        open(ListViewViewpagerActivity.class, play);

        TestApp.tap(hot.findViewById(R.id.xc_today_hot_spots_hot_chat));
        Intent channel = next(hot);
        assertEquals(newest.get("channelId").getAsString(), channel.getStringExtra("channel_id"));
        // Joining the chat adds the current account to the newest story's members.
        assertTrue(newest.getAsJsonObject("members").has(SApplication.getInstance().getAccountId()));
    }

    @Test
    public void aStorysChannelShowsItsResidentsItsChatAndItsClips() {
        JsonObject lily = story(server, "13800000051", "Lily", 30.26, 120.16);
        logIn(server, "13800000052", "Rose");
        // The account id is read after login, since getMember lookups below compare against it.
        String me = SApplication.getInstance().getAccountId();
        TestApp.waitFor(() -> XmppConnectionManager.getInstance().getConnection() != null
                && XmppConnectionManager.getInstance().getConnection().i());
        deviceAt(30.25, 120.15);
        XC_TodayHotSpotsActivity hot = openHotSpots();
        TextView name = (TextView) hot.findViewById(R.id.xc_hot_spots_time);
        TestApp.waitFor(() -> "Lily".equals(name.getText().toString()));
        TestApp.click(hot.findViewById(R.id.xc_today_hot_spots_hot_chat));
        XC_ChannelDetailActivity detail = open(XC_ChannelDetailActivity.class, next(hot));
        // The pager must have its adapter before member lookups, which depend on the detail screen
        // being loaded.
        TestApp.waitFor(() -> detail.findViewById(R.id.vPager) != null
                && ((ViewPager) detail.findViewById(R.id.vPager)).getAdapter() != null);
        // The other resident is the story's one member that is not the current account, taken from
        // the seeded JSON.
        TestApp.waitFor(() -> detail.getMember(me) != null && detail.getMember(lily.getAsJsonObject("members")
                .keySet().stream().filter(id -> !id.equals(me)).findFirst().get()) != null);

        // The countdown text view stays hidden in this channel.
        assertFalse(detail.findViewById(R.id.tp_chat_bg_daojishi_tv).isShown());
        ((EditText) detail.findViewById(R.id.ed_emotion)).setText("路过");
        TestApp.sleep(400);
        TestApp.click(detail.findViewById(R.id.msg_sender));
        ListView chat = (ListView) detail.findViewById(R.id.chatListView);
        // The chat ListView has header views, so its adapter is a HeaderViewListAdapter around the
        // ChatMessageAdapter.
        ChatMessageAdapter messages = (ChatMessageAdapter) ((HeaderViewListAdapter) chat.getAdapter()).getWrappedAdapter();
        // The wait ends only when the last message's msgState has become 1, not merely when it is
        // listed.
        TestApp.waitFor(() -> messages.getCount() > 0 && messages.getMessage(messages.getCount() - 1).getMsgState() == 1);
        assertEquals("路过", messages.getMessage(messages.getCount() - 1).getContent());

        // Switching to the clips tab fills lv_circle.
        TestApp.click(detail.findViewById(R.id.tv_dynamic_state));
        ListView clips = (ListView) detail.findViewById(R.id.lv_circle);
        TestApp.waitFor(() -> clips.getAdapter().getCount() > 2);
        // Row 1, not row 0, is checked for dynamicType 2; the wait for more than two rows makes
        // sure it exists.
        assertEquals(2, ((DynamicCircleBean) clips.getAdapter().getItem(1)).getDynamicType());
        assertEquals("[]", server.missing().toString());
    }
}
