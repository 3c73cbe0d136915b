/*
 * Drives the QR capture screen and the camera tab under Robolectric against a server started per
 * test, feeding them real zxing results rather than camera frames. Each test builds a screen and
 * fires surfaceCreated on its preview so the camera path starts. It then posts a decoded code to
 * the screen's handler through scan and idles the main looper so the routing runs. Assertions read
 * the latest toast, the next started activity or result intent, and the server's stores. Nothing
 * runs on its own here, so every helper idles the main looper by hand before the test reads any
 * state.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.code.scan.CaptureActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.fragment.CameraFragment;
import com.privivia.channel.bean.SignInSuccessBean;
import com.privivia.channel.ui.me.PersonDetailActivity;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** Scanning QR codes: the capture screen and the camera tab route a code by its prefix. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    /** DecodeHandler's message for a frame that held a code. */
    private static final int DECODE_SUCCEEDED = 3;

    /**
     * A new one for each test, holding the users, channels and stores the assertions read back.
     */
    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, because JUnit always runs @After methods, so no server
        // state carries into the next test.
        TestApp.end(server);
    }

    /** A real QR code of this text, drawn and read back with zxing, as the camera would see it. */
    static Result decoded(String text) throws Exception {
        // The pixel array below is sized from the matrix's own width and height, not from 240, so
        // it fits whatever size the writer returns.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Row-major indexing, y times width plus x. Set modules become opaque black and
                // the rest opaque white, giving the luminance source full contrast. For example,
                // in a 240-wide matrix the module at x 5, y 2 lands at index 485.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        RGBLuminanceSource source = new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels);
        // Decoding the drawn image gives a Result with its real text, format and points, as a
        // camera decode would. A decode failure throws and fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
    }

    /** The device has made the preview surface (Robolectric makes none by itself): the camera opens. */
    static void surfaceCreated(SurfaceView view) {
        // The shadow's holder keeps the callbacks the view registered, which is how the screen's
        // surface callback is reached.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks during surfaceCreated
        // does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Runs whatever the callbacks posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a decoded code to the screen's decode handler, as its decode thread does. */
    static void scan(ResultHandler screen, String text) throws Exception {
        Result result = decoded(text);
        // Checks the helper itself: if zxing read back other text, later failures would be about
        // the helper and not the screen.
        assertEquals(text, result.getText());
        // A blank frame travels with the result in the message's object array.
        Bitmap frame = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // The target handler is whatever getParam(125) returns, cast to Handler. sendToTarget only
        // queues the message, so the idle below is what runs the routing.
        Message.obtain((Handler) screen.getParam(125), DECODE_SUCCEEDED, new Object[]{result, frame}).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone is at this place, as its GPS tells it. */
    static void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Robolectric makes this fix the GPS provider's last known location and hands it to
        // listeners registered for that provider.
        shadowOf((LocationManager) SApplication.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private static String text(int resId) {
        // Reads the app's own resources, so assertions follow the app's text and do not copy it.
        return SApplication.getInstance().getString(resId);
    }

    @Test
    public void aCodeIsRoutedByItsPrefixAndAnyOtherCodeIsRefused() throws Exception {
        // setup takes the activity through create, start and resume, but no preview surface exists
        // until surfaceCreated is called on the next line.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        surfaceCreated((SurfaceView) scanner.findViewById(R.id.preview_view));

        // Text with no known prefix gets the generic code error. A URL on another host gets the
        // channel code error. Neither closes the scanner.
        scan(scanner, "abc");
        assertEquals(text(R.string.toast_two_code_error), ShadowToast.getTextOfLatestToast());
        scan(scanner, "https://shop.example/channel/qrcode?channelId=1");
        assertEquals(text(R.string.toast_channel_code_error), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());

        // With is_sign set, the same screen expects a sign-in code, so a game code is refused with
        // the sign error and no result is returned to the caller.
        Intent signing = new Intent(SApplication.getInstance(), CaptureActivity.class)
                .putExtra("is_sign", true).putExtra("id", "5001");
        CaptureActivity signScanner = Robolectric.buildActivity(CaptureActivity.class, signing).setup().get();
        surfaceCreated((SurfaceView) signScanner.findViewById(R.id.preview_view));
        scan(signScanner, "https://api.service.example/game/qr/abc");
        assertEquals(text(R.string.toast_sign_code_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(signScanner).getResultIntent());
    }

    @Test
    public void theCameraTabJoinsTheChannelWhoseCodeItScansAtTheSite() throws Exception {
        String merchant = server.register("13900000001", "secret", "店主");
        JsonObject channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", merchant, 30.25, 120.15);
        // The device is placed at the channel's own coordinates, so the join happens at the site.
        deviceAt(30.25, 120.15);
        MainFragmentActivity main = ChannelSteps.logIn(server, "13800000012", "Rose");
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        // The child at index 2 is the tab that shows the CameraFragment found below.
        TestApp.click(tabs.getChildAt(2));
        // Keeps the last CameraFragment among the manager's fragments. If there is none, cameraTab
        // stays null and the getView call throws.
        CameraFragment cameraTab = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CameraFragment) {
                cameraTab = (CameraFragment) fragment;
            }
        }
        surfaceCreated((SurfaceView) cameraTab.getView().findViewById(R.id.preview_view));

        // twoCode is the join code the server stored for the channel.
        scan(cameraTab, channel.get("twoCode").getAsString());
        // next takes the activity the camera tab started from the main activity.
        Intent detail = next(main);
        assertEquals(ChannelDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5001", detail.getStringExtra("channel_id"));
        // The server's members object is keyed by user id, so has proves the join was recorded.
        assertTrue(channel.getAsJsonObject("members").has(server.findUser("13800000012").get("id").getAsString()));
    }

    @Test
    public void scanningAUsersCodeMakesHimAFriendAndOpensHisPage() throws Exception {
        String merchant = server.register("13900000001", "secret", "店主");
        ChannelRoutes.open(server, "5001", "湖畔咖啡", merchant, 30.25, 120.15);
        String friend = server.register("13800000013", "secret", "小明");
        MainFragmentActivity main = ChannelSteps.logIn(server, "13800000012", "Rose");
        ChannelDetailActivity tourist = Screens.openChannel(main, "湖畔咖啡");
        // Tapping the sender button and confirming the dialog leads to the scanner, whose intent
        // next takes from the channel screen.
        TestApp.click(tourist.findViewById(R.id.btn_msg_sender));
        ChannelSteps.confirm(true);
        CaptureActivity scanner = open(CaptureActivity.class, next(tourist));
        surfaceCreated((SurfaceView) scanner.findViewById(R.id.preview_view));

        // The code his QR card shows (UserRoutes' /user/summary gives it).
        scan(scanner, "https://api.service.example/user/qr/" + friend);
        // The success mark is drawn (the clock moves on) before his page opens.
        TestApp.waitFor(() -> {
            // Each poll moves the main looper's clock on 100 ms, so delayed posts come due, until
            // an activity start is queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(scanner).peekNextStartedActivity() != null;
        });
        Intent page = next(scanner);
        assertEquals(PersonDetailActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(friend, page.getStringExtra("id"));
        // Follow relations are stored under the follower's id, then '>', then the followed user's
        // id.
        assertTrue(server.store("attention").containsKey(server.findUser("13800000012").get("id").getAsString() + ">" + friend));
    }

    /** The activities tab of a channel with a sign-in, opened by a member at its site. */
    private View checkInTab(JsonObject channel) {
        // Gives channel 5001 a sign-in and puts the device on its site before the member logs in,
        // so the app's first fix is on site.
        Fixtures.signIn(server, "5001");
        deviceAt(30.25, 120.15);
        MainFragmentActivity main = ActivitiesTabTest.member(server, channel, "13800000012", "Rose");
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        // Uses the child count, so the last tab is chosen however many tabs there are.
        TestApp.click(tabs.getChildAt(tabs.getChildCount() - 1));
        View tab = ActivitiesTabTest.openTab(main, channel);
        // The sign-in title shows once the channel's sign-in has loaded into the tab.
        TestApp.waitFor(() -> tab.findViewById(R.id.sign_in_title).getVisibility() == View.VISIBLE);
        return tab;
    }

    @Test
    public void checkingInLocatesThePhoneAgainThenTheScannedSiteCodeSignsIn() throws Exception {
        String boss = server.register("13900000001", "secret", "店主");
        JsonObject channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", boss, 30.25, 120.15);
        View tab = checkInTab(channel);
        // Baseline: the app has stored the first fix, 30.25.
        assertEquals(30.25, SApplication.getInstance().getChannelLatitude(), 1e-9);

        // The phone has moved a little since the app located it.
        deviceAt(30.251, 120.15);
        ChannelDetailActivity detail = (ChannelDetailActivity) tab.getContext();
        TestApp.click(tab.findViewById(R.id.iv_sign));
        // The sign tap starts the scanner for a result, so it is read from the for-result queue
        // and not from the plain started activities.
        TestApp.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult scan = shadowOf(detail).getNextStartedActivityForResult();
        CaptureActivity scanner = open(CaptureActivity.class, scan.intent);
        // The relocation broadcast shows the scanner asked for a new fix. Without it, the stored
        // position would stay at 30.25.
        TestApp.waitFor(() -> shadowOf(SApplication.getInstance()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.privivia.channel.constant.ACTION_RELOCATION".equals(i.getAction())));
        // The stored latitude now follows the moved phone: 30.251, not 30.25.
        assertEquals(30.251, SApplication.getInstance().getChannelLatitude(), 1e-9);

        surfaceCreated((SurfaceView) scanner.findViewById(R.id.preview_view));
        scan(scanner, "https://api.service.example/channel/qr/site-token");
        TestApp.waitFor(scanner::isFinishing);
        // The result intent carries a SignInSuccessBean under is_sign, the same key the request
        // used as a flag. A first sign-in counts 1.
        SignInSuccessBean signed = (SignInSuccessBean) shadowOf(scanner).getResultIntent().getSerializableExtra("is_sign");
        assertEquals(1, signed.getSignCnt());
    }

    @Test
    public void theScannerScansAgainAfterItWasPausedWithItsSurfaceKept() throws Exception {
        // Keeps the controller so the same activity can be paused and resumed later without being
        // rebuilt.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity scanner = controller.get();
        surfaceCreated((SurfaceView) scanner.findViewById(R.id.preview_view));

        // A dialog or the notification shade covers it for a moment; the surface stays.
        controller.pause().resume();
        // Runs what resume posted. The surface is not created again, so scanning must work with
        // the surface kept from before the pause.
        shadowOf(Looper.getMainLooper()).idle();

        scan(scanner, "abc");
        // The generic error toast proves a decode result is still handled after resume.
        assertEquals(text(R.string.toast_two_code_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChannelsJoinCodeScannedToCheckInIsRefusedAndTheScannerGoesOn() throws Exception {
        String boss = server.register("13900000001", "secret", "店主");
        JsonObject channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", boss, 30.25, 120.15);
        View tab = checkInTab(channel);
        ChannelDetailActivity detail = (ChannelDetailActivity) tab.getContext();
        TestApp.click(tab.findViewById(R.id.iv_sign));
        TestApp.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        CaptureActivity scanner = open(CaptureActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent);
        surfaceCreated((SurfaceView) scanner.findViewById(R.id.preview_view));

        // The join code on the table, not the sign-in code.
        scan(scanner, channel.get("twoCode").getAsString());

        // While scanning to check in, the channel's join code is refused with the sign error.
        assertEquals(text(R.string.toast_sign_code_error), ShadowToast.getTextOfLatestToast());
        // The scanner stays open and no result goes back, so the member can still scan the right
        // code.
        assertFalse(scanner.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(scanner).getResultIntent());
    }
}
