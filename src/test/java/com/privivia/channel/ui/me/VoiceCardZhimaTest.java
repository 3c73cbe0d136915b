/*
 * Tests three screens under Robolectric: recording, playing and deleting a voice introduction in
 * VoiceActivity, the QR card in TwoCodeActivity, and the ZhimaAuthenticationActivity form that
 * opens ZhimaWebviewActivity. Each test logs in the account registered in setUp and checks both
 * the views and the server's user or zhima store. The user record is read through me(). No real
 * audio exists, so twoSeconds registers media info with ShadowMediaPlayer for each path the app
 * will open, and the recording test writes the file's bytes itself.
 */
package com.privivia.channel.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.webview.ZhimaWebviewActivity;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;

/** The voice introduction, my QR card and the Zhima authorisation. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCardZhimaTest {

    private ApiStandIn server;
    /**
     * Server id of the registered user, the key me() looks up.
     */
    private String id;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        id = server.register("13800000041", "secret", "小明");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    private JsonObject me() {
        // Called anew inside each wait, so every check looks up the record again.
        return server.store("user").get(id);
    }

    private static MyPersonDetailActivity profile(MainFragmentActivity main) {
        TestApp.click(main.findViewById(R.id.rl_info_main));
        MyPersonDetailActivity profile = Me.next(main, MyPersonDetailActivity.class);
        // Waiting for the nickname means the profile has loaded before callers tap its rows.
        TestApp.waitFor(() -> "小明".equals(Me.text(profile, R.id.tv_nike_name)));
        return profile;
    }

    /** The device's player knows the sound file as two seconds long. */
    private static void twoSeconds(String path) {
        // Registers a duration of 2000 ms and a preparation delay of 0 for that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private static MotionEvent touch(int action) {
        // Down time and event time are the same, at point (10, 10) with no meta state; used for
        // both ACTION_DOWN and ACTION_UP.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
    }

    @Test
    public void aVoiceRecordedInTheProfileIsUploadedPlayedAndDeleted() throws IOException {
        MainFragmentActivity main = Me.logIn("13800000041", "secret");
        Me.tab(main, 5);
        MyPersonDetailActivity profile = profile(main);
        TestApp.tap(profile.findViewById(R.id.ll_my_voice));
        VoiceActivity recorder = Me.next(profile, VoiceActivity.class);
        View button = recorder.findViewById(R.id.rl_record);
        // Down followed by a long click starts recording, and idling runs what they posted on the
        // main looper.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        button.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // What the microphone records into the recorder's file: two seconds of sound.
        String recorded = com.buihha.audiorecorder.b.a(AppConstants.AUDIO_RECORD_DIR).e();
        // Registered before the bytes are written, so the player reports two seconds for the file.
        twoSeconds(recorded);
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        }
        // Keeps the button held a little over a second before release.
        TestApp.sleep(1300);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.isFinishing());
        TestApp.waitFor(() -> me().has("voice"));
        // The uploaded duration is 2, the two seconds registered with the player, not the 1.3 s
        // the button was held.
        assertEquals(2, me().get("voiceDuration").getAsInt());
        String voice = me().get("voice").getAsString();
        // Playback later opens the file under VOICE_DIR named after the last path segment of the
        // stored voice; for example, a/b/x.amr maps to VOICE_DIR + x.amr.
        twoSeconds(AppConstants.VOICE_DIR + voice.substring(voice.lastIndexOf('/') + 1));

        MyPersonDetailActivity again = profile(main);
        TestApp.tap(again.findViewById(R.id.ll_my_voice));
        VoiceActivity player = Me.next(again, VoiceActivity.class);
        ImageView icon = (ImageView) player.findViewById(R.id.iv_record);
        // An AnimationDrawable on the icon and a time starting with 00:0 show that playback has
        // begun.
        TestApp.waitFor(() -> icon.getDrawable() instanceof AnimationDrawable);
        TestApp.waitFor(() -> Me.text(player, R.id.tv_record).startsWith("00:0"));

        TestApp.tap(player.findViewById(R.id.app_title_right_tv));
        TestApp.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok));
        // Deletion is confirmed in a popup, then removes the field on the server and closes the
        // player.
        TestApp.waitFor(() -> !me().has("voice") && player.isFinishing());
    }

    @Test
    public void myQrCardShowsTheCodeOfMyProfile() {
        MainFragmentActivity main = Me.logIn("13800000041", "secret");
        Me.tab(main, 5);
        // Waits until the app-wide QR code is set before opening the card.
        TestApp.waitFor(() -> com.privivia.channel.base.SApplication.getInstance().getTwoCode() != null);
        TestApp.tap(main.findViewById(R.id.iv_twocode));
        TwoCodeActivity card = Me.next(main, TwoCodeActivity.class);
        ImageView code = (ImageView) card.findViewById(R.id.iv_code);
        TestApp.waitFor(() -> code.getDrawable() != null);
        assertEquals("小明", Me.text(card, R.id.tv_nickname));
        // With the code drawn, the progress bar is gone.
        assertEquals(View.GONE, card.findViewById(R.id.ll_progressbar).getVisibility());
    }

    @Test
    public void zhimaAuthorisationTakesANameAndIdCardAndOpensItsPage() {
        MyPersonDetailActivity profile = Me.profile("13800000041", "secret", "小明");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.go_renzheng).getVisibility());
        TestApp.click(profile.findViewById(R.id.go_renzheng));
        ZhimaAuthenticationActivity form = Me.next(profile, ZhimaAuthenticationActivity.class);
        ((EditText) form.findViewById(R.id.et_name)).setText("王小明");
        ((EditText) form.findViewById(R.id.et_idcard)).setText("12345");
        TestApp.click(form.findViewById(R.id.renzheng));
        // A five-digit id card is rejected on the phone with a toast, and no activity starts.
        assertEquals("请填写正确的身份证号", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(form).peekNextStartedActivity() != null);
        ((EditText) form.findViewById(R.id.et_idcard)).setText("110101199001011234");
        TestApp.click(form.findViewById(R.id.renzheng));
        ZhimaWebviewActivity page = Me.next(form, ZhimaWebviewActivity.class);
        // Takes the only record in the zhima store; this test creates just one.
        JsonObject certify = server.store("zhima").values().iterator().next();
        assertEquals("110101199001011234", certify.get("idCard").getAsString());
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // The url is passed as the message, so a failure shows the address that was loaded.
        assertTrue(url, url.contains("certifyId="));
    }
}
