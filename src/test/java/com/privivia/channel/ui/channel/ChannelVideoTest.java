/*
 * Robolectric tests of the video recorder screen and the local video picker, checking what each
 * sends back to the profile. Helpers build ChannelVideoActivity, fire its preview surface's
 * callbacks, and hold the record button with touch events while the main looper's clock advances,
 * writing bytes into the recorder's file before the release. Results are read from the app's
 * broadcasts with the video-path action, whose path and is_delete extras are asserted. Tests
 * started from the profile leave its upload running, so tearDown waits for its toast before ending
 * the server.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.ui.VideoActivity;
import com.privivia.channel.ui.me.MyPersonDetailActivity;
import com.privivia.channel.view.MovieRecorderView;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Recording a clip (at least a second), picking a local one instead, from the profile that asks for it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelVideoTest {

    /**
     * The broadcast action that the recorder and the picker send the chosen file with; sentPaths
     * filters on it.
     */
    private static final String VIDEO_PATH = "com.privivia.channel.constant.ACTION_VIDEO_PATH";

    private ApiStandIn server;
    /**
     * Set by recorderFromTheProfile and left null when a test opens the recorder directly, so
     * tearDown knows whether an upload is pending.
     */
    private MyPersonDetailActivity profile;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        // The profile uploads what it got; its answer must not reach a later case.
        if (profile != null) {
            // String.valueOf turns a missing toast into the text "null", so the wait keeps polling
            // instead of failing on null.
            TestApp.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上传"));
        }
        TestApp.end(server);
    }

    /** Login, the "me" tab, the profile, and its "my video" row: the recorder it opens. */
    private Intent recorderFromTheProfile() {
        MainFragmentActivity main = ChannelSteps.logIn(server, "13800000005", "Nick");
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        // The tab bar's last child is the "me" tab.
        TestApp.click(tabs.getChildAt(tabs.getChildCount() - 1));
        TestApp.click(main.findViewById(R.id.rl_info_main));
        // Built from the intent the main screen started, so the profile gets the extras the app
        // put there.
        profile = Robolectric.buildActivity(MyPersonDetailActivity.class, next(main)).setup().get();
        TestApp.tap(profile.findViewById(R.id.ll_my_video));
        // Returns the recorder's intent without launching it; openRecorder builds the activity
        // from it.
        return next(profile);
    }

    /** The device has made the preview surface (Robolectric makes none by itself). */
    static void surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks does not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    private static ChannelVideoActivity openRecorder(Intent intent) {
        // Builds the recorder, fires surfaceCreated on its preview, then idles the main looper so
        // work posted from that callback runs before the test touches the screen.
        ChannelVideoActivity recorder = Robolectric.buildActivity(ChannelVideoActivity.class, intent).setup().get();
        surfaceCreated(((MovieRecorderView) recorder.findViewById(R.id.movieRecorderView)).getSurfaceview());
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    /** Holds the record button down for this long (the recorder's clock), then lets go. */
    private static void hold(ChannelVideoActivity recorder, long millis) throws IOException {
        View button = recorder.findViewById(R.id.btn_video);
        // Both events share this down time; the up event's time is read after the clock has moved
        // on by millis.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The looper's clock is what the hold is measured by: 900 ms is turned away as too short,
        // while 1000 and 1200 ms are kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // What the device's recorder writes (Robolectric's writes nothing).
        File clip = ((MovieRecorderView) recorder.findViewById(R.id.movieRecorderView)).getmRecordFile();
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Runs what the release posted, such as the finish or the toast, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Intent> sentPaths() {
        List<Intent> sent = new ArrayList<>();
        // Broadcasts stay recorded for the whole test in sending order, so a second clip adds a
        // second entry.
        for (Intent intent : shadowOf(SApplication.getInstance()).getBroadcastIntents()) {
            if (VIDEO_PATH.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @Test
    public void aClipHeldForASecondGoesBackToTheProfileThatAskedForIt() throws IOException {
        ChannelVideoActivity recorder = openRecorder(recorderFromTheProfile());
        hold(recorder, 1200);

        assertTrue(recorder.isFinishing());
        assertEquals(1, sentPaths().size());
        String path = sentPaths().get(0).getStringExtra("path");
        // The recorded file lies under PHOTO_DIR and comes back flagged is_delete.
        assertTrue(path.startsWith(AppConstants.PHOTO_DIR));
        assertTrue(sentPaths().get(0).getBooleanExtra("is_delete", false));
    }

    @Test
    public void aClipShorterThanASecondIsThrownAwayWithTheCodesAnswer() throws IOException {
        // Opened directly with is_delete set, without the profile, so tearDown has no upload to
        // wait for.
        Intent intent = new Intent(SApplication.getInstance(), ChannelVideoActivity.class).putExtra("is_delete", true);
        ChannelVideoActivity recorder = openRecorder(intent);
        hold(recorder, 900);
        assertEquals(SApplication.getInstance().getString(R.string.toast_too_shot), ShadowToast.getTextOfLatestToast());
        assertFalse(recorder.isFinishing());
        assertTrue(sentPaths().isEmpty());

        // A fresh recorder with the same intent sends on a 1000 ms hold, so one second is enough.
        ChannelVideoActivity again = openRecorder(intent);
        hold(again, 1000);
        assertEquals(1, sentPaths().size());
    }

    @Test
    public void aLocalVideoPickedInsteadOfRecordingGoesBackToo() throws Exception {
        // A timestamped name so the file is new; it is created empty before the picker scans the
        // folder.
        File earlier = new File(AppConstants.PHOTO_DIR, "video_" + System.currentTimeMillis() + ".mp4");
        earlier.getParentFile().mkdirs();
        assertTrue(earlier.createNewFile());
        Intent recorderIntent = recorderFromTheProfile();
        ChannelVideoActivity recorder = openRecorder(recorderIntent);
        TestApp.click(recorder.findViewById(R.id.iv_more));
        Intent pickerIntent = next(recorder);
        ChannelSelectVideoActivity picker = Robolectric.buildActivity(ChannelSelectVideoActivity.class, pickerIntent).setup().get();
        android.widget.GridView grid = (android.widget.GridView) picker.findViewById(R.id.gridview);
        // The search below starts at cell 1, so cell 0 is never compared with the file.
        TestApp.waitFor(() -> grid.getAdapter().getCount() > 1);
        int cell = 1;
        // The walk has no bound, so the file must be among the listed cells.
        while (!earlier.getAbsolutePath().equals(grid.getAdapter().getItem(cell))) {
            cell++;
        }
        TestApp.click(grid.getAdapter().getView(cell, null, grid));

        assertTrue(picker.isFinishing());
        assertEquals(earlier.getAbsolutePath(), sentPaths().get(0).getStringExtra("path"));
        assertTrue(sentPaths().get(0).getBooleanExtra("is_delete", false));
        // After the picker finishes, the recorder gets a canceled result for the picker's request
        // and still finishes.
        shadowOf(recorder).receiveResult(pickerIntent, Activity.RESULT_CANCELED, null);
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void theRecordedClipBecomesMyVideoAndPlaysFromTheProfile() throws IOException {
        ChannelVideoActivity recorder = openRecorder(recorderFromTheProfile());
        hold(recorder, 1200);
        // Waits for the profile's upload toast, then checks that the user's record on the server
        // gained a vcr field.
        TestApp.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.store("user").get(server.findUser("13800000005").get("id").getAsString()).has("vcr"));

        // With a video uploaded, the same row now starts the player, which plays myvcr.mp4 from
        // VIDEO_DIR.
        TestApp.tap(profile.findViewById(R.id.ll_my_video));
        Intent playIntent = next(profile);
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, playIntent).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.videoview);
        TestApp.waitFor(() -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.START);
        assertEquals(new File(AppConstants.VIDEO_DIR, "myvcr.mp4").getAbsolutePath(), shadowOf(video).getVideoURIString());
    }
}
