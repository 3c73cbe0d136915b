/*
 * Each test registers a channel owner, opens channel 5001 at fixed coordinates and stores a
 * sign-in fixture for it. It then logs a member in with the device placed at those same
 * coordinates. Checking in clicks the sign button and takes the scan the detail started for a
 * result. It then feeds a decoded code to a real CaptureActivity and hands that activity's result
 * back to the detail. The outcome is read from the gift screen the detail starts next, from the
 * sign dialog, or from a toast.
 */
package com.privivia.channel.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.code.scan.CaptureActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.view.SignInView;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in at the site, the sign dialog, the sign-in gifts. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private ApiStandIn server;
    private JsonObject channel;
    private JsonObject sign;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        String boss = server.register("13900000001", "secret", "店主");
        // These coordinates must match the location that atTheSite simulates, which is what places
        // the member at the site.
        channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", boss, 30.25, 120.15);
        // The returned object is the live fixture record; a test edits its users map to give a
        // member an earlier sign-in.
        sign = Fixtures.signIn(server, "5001");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** A member logs in with his phone at the site and looks at the Me tab (which lists his channels). */
    private MainFragmentActivity atTheSite(String phone) {
        Location site = new Location(LocationManager.GPS_PROVIDER);
        site.setLatitude(30.25);
        site.setLongitude(120.15);
        site.setTime(System.currentTimeMillis());
        // The permission is granted and the location simulated before login, so the app can read
        // the position once it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(site);
        MainFragmentActivity main = ActivitiesTabTest.member(server, channel, phone, "Rose");
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        TestApp.click(tabs.getChildAt(tabs.getChildCount() - 1));
        return main;
    }

    private View signInHeader(MainFragmentActivity main) {
        View tab = ActivitiesTabTest.openTab(main, channel);
        // The tab is ready once the sign-in title is visible; the header's buttons are used only
        // after that.
        TestApp.waitFor(() -> tab.findViewById(R.id.sign_in_title).getVisibility() == View.VISIBLE);
        return tab;
    }

    /** Taps the check-in button and scans the sign-in code at the site; the result goes back to the tab. */
    private ChannelDetailActivity checkIn(View tab) {
        // The tab's views belong to the channel detail activity, so their context is that
        // activity.
        ChannelDetailActivity detail = (ChannelDetailActivity) tab.getContext();
        TestApp.click(tab.findViewById(R.id.iv_sign));
        TestApp.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult scan = shadowOf(detail).getNextStartedActivityForResult();
        // Also takes the same start off Robolectric's plain started-activity list, so the next
        // started activity looked up afterwards is the one that follows the scan.
        shadowOf(detail).getNextStartedActivity();
        CaptureActivity scanner = ChannelSteps.open(CaptureActivity.class, scan.intent);
        scanner.handleDecode(new Result("https://api.service.example/channel/qr/site-token", null, null, BarcodeFormat.QR_CODE), null);
        // The scanner's result code and intent are read only after it finishes, then passed back
        // to the detail as the scan's result.
        TestApp.waitFor(scanner::isFinishing);
        shadowOf(detail).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return detail;
    }

    @Test
    public void theFirstCheckInWinsThePrizeAndOpensTheGiftWithItsTicket() {
        View tab = signInHeader(atTheSite("13800000061"));
        ChannelDetailActivity detail = checkIn(tab);

        SignInGiftActivity gift = ChannelSteps.open(SignInGiftActivity.class, ChannelSteps.next(detail));
        assertEquals("一杯咖啡", ((TextView) gift.findViewById(R.id.sign_gift_name)).getText().toString());
        // Takes the first stored ticket as the one this check-in won.
        String ticket = server.store("signTicket").values().iterator().next().get("ticketCode").getAsString();
        assertEquals("兑换码：" + ticket, ((TextView) gift.findViewById(R.id.sign_gift_ticket_code)).getText().toString());
        assertFalse(tab.findViewById(R.id.iv_sign).isEnabled());
    }

    @Test
    public void aCheckInWithoutAPrizeShowsTheSignDialogAndAPrizeToComeShowsWhatItIs() {
        MainFragmentActivity main = atTheSite("13800000062");
        // Signed in once on an earlier day.
        JsonObject before = new JsonObject();
        // With a count of 1 from an earlier day, this check-in raises the count to 2, which the
        // dialog shows and the record holds afterwards.
        before.addProperty("count", 1);
        before.addProperty("lastDay", "2000-01-01");
        before.add("tickets", new JsonObject());
        // The record is keyed by the member's user id, which is looked up by phone.
        sign.getAsJsonObject("users").add(server.findUser("13800000062").get("id").getAsString(), before);
        View tab = signInHeader(main);
        ChannelDetailActivity detail = checkIn(tab);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("已签到2次", ((TextView) dialog.findViewById(R.id.tv_sign_day)).getText().toString());
        assertEquals("周末签到有礼", ((TextView) dialog.findViewById(R.id.tv_sign_title)).getText().toString());
        TestApp.click(dialog.findViewById(R.id.btn_sign_ok));
        assertFalse(dialog.isShowing());
        assertEquals(2, before.get("count").getAsInt());

        // The last node (the second prize) tapped.
        SignInView nodes = (SignInView) tab.findViewById(R.id.sign_in_view);
        float density = nodes.getResources().getDisplayMetrics().density;
        // The touch point is 20 dp left of the padded right edge and 20 dp down, where the last
        // node sits; a down and an up 50 ms later make one tap.
        float x = nodes.getWidth() - nodes.getPaddingRight() - 20 * density;
        long now = SystemClock.uptimeMillis();
        nodes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 20 * density, 0));
        nodes.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 20 * density, 0));
        SignInGiftActivity gift = ChannelSteps.open(SignInGiftActivity.class, ChannelSteps.next(detail));
        assertEquals("咖啡豆一袋", ((TextView) gift.findViewById(R.id.sign_gift_name)).getText().toString());
        // A prize that is not yet won opens its gift screen without a ticket code.
        assertEquals(View.GONE, gift.findViewById(R.id.sign_gift_ticket_code).getVisibility());
    }

    @Test
    public void aChannelWithoutASiteSaysToCheckInThereWhenTheCheckInButtonIsTapped() {
        // Blank coordinates leave the channel with no site, so tapping the sign button shows a
        // toast instead of starting a scan.
        channel.addProperty("localtionLat", "");
        channel.addProperty("locationLon", "");
        View tab = signInHeader(atTheSite("13800000063"));
        ChannelDetailActivity detail = (ChannelDetailActivity) tab.getContext();

        TestApp.click(tab.findViewById(R.id.iv_sign));
        assertEquals(detail.getString(R.string.toast_join_site_sign), ShadowToast.getTextOfLatestToast());
    }
}
