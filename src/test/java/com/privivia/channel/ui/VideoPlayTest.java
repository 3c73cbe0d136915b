/*
 * Drives ListViewViewpagerActivity under Robolectric, with the server TestApp.begin starts for
 * each test. storyOf registers the video URL with ShadowMediaPlayer and builds a one-video story
 * from JSON. It then launches the pager, with or without a saved Bundle, and drains the main
 * looper. findPlayer searches the view tree for the SurfaceVideoView, and surfaceCreated fires the
 * fake holder's callbacks by hand. The tests check that the first video starts, that pausing
 * before the surface is ready holds playback until resume, and that a restored pager plays again.
 */
package com.privivia.channel.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.privivia.channel.TestApp;
import com.privivia.channel.activity.ListViewViewpagerActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.XC_SmallTownStoryBean;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

import selneza.SurfaceVideoView;

/** Playing videos on Robolectric's media player. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server, which tearDown ends through TestApp.end.
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    private static SurfaceVideoView findPlayer(View view) {
        // Depth-first: the first SurfaceVideoView in child order wins, and null comes back if the
        // tree has none.
        if (view instanceof SurfaceVideoView) {
            return (SurfaceVideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceVideoView found = findPlayer(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The story pager opened on a story of one video at this address, which plays for 8 s. */
    private static ActivityController<ListViewViewpagerActivity> storyOf(String video) {
        return storyOf(video, null);
    }

    /** The same, restored from this saved state when it is not null, as the system does after the process died. */
    private static ActivityController<ListViewViewpagerActivity> storyOf(String video, Bundle savedState) {
        // MediaInfo(8000, 0) gives the source an 8000 ms duration and no preparation delay, so
        // preparing completes as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SApplication.getInstance(), Uri.parse(video)),
                new ShadowMediaPlayer.MediaInfo(8000, 0));
        // One video with the given path, a location and a creation time, which the pager parses
        // for its time label.
        XC_SmallTownStoryBean story = new Gson().fromJson("{\"channelName\":\"小城故事\",\"videoList\":[{\"videoPath\":\""
                + video + "\",\"location\":\"西湖\",\"creatTime\":\"2024-05-01 10:00:00\"}]}", XC_SmallTownStoryBean.class);
        Intent intent = new Intent(SApplication.getInstance(), ListViewViewpagerActivity.class).putExtra("extra_bean", story);
        ActivityController<ListViewViewpagerActivity> controller =
                Robolectric.buildActivity(ListViewViewpagerActivity.class, intent);
        // setup takes the activity through create, start, resume and visible. The Bundle overload
        // also passes the saved state to onCreate, so the fragment manager restores the pages.
        if (savedState == null) {
            controller.setup();
        } else {
            controller.setup(savedState);
        }
        // Runs posted work such as fragment transactions, so the page view and its player exist
        // before the controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The player's surface is ready, as the window would report it. */
    private static void surfaceCreated(SurfaceVideoView player) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(player).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that changes the holder's list does not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void theFirstVideoOfAStoryPlaysByItselfOnTheSurfaceVideoView() {
        ListViewViewpagerActivity pager = storyOf("http://image.media.example/story/v1.mp4").get();

        SurfaceVideoView player = findPlayer(pager.getWindow().getDecorView());
        surfaceCreated(player);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aStoryPausedWhileItsVideoPreparesStaysStillAndPlaysWhenItComesBack() {
        ActivityController<ListViewViewpagerActivity> controller = storyOf("http://image.media.example/story/v2.mp4");
        SurfaceVideoView player = findPlayer(controller.get().getWindow().getDecorView());

        // The user leaves the screen before the surface (and so the video) is ready.
        controller.pause();
        surfaceCreated(player);
        shadowOf(Looper.getMainLooper()).idle();
        // While the screen is paused, the prepared video must not start.
        assertFalse(player.isPlaying());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aStoryPagerTheSystemRestoresShowsItsPageAndPlaysTheSameVideo() {
        String video = "http://image.media.example/story/v3.mp4";
        Bundle saved = new Bundle();
        // Saves a freshly built pager's state. The second build restores from it, and its page
        // reaches pages through the instantiateItem override.
        storyOf(video).saveInstanceState(saved);

        // The process died; the system rebuilds the screen and its pages from the saved state.
        SurfaceVideoView player = findPlayer(storyOf(video, saved).get().getWindow().getDecorView());
        surfaceCreated(player);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
    }
}
