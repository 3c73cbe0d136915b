package com.privivia.channel.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A channel's coupons, configured, issued and stopped. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    private ApiStandIn server;
    private MainFragmentActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        main = ChannelSteps.logIn(server, "13800000041", "Boss");
        // The owner id comes from the account just logged in, so the merchant sees the channel as
        // his own.
        ChannelRoutes.open(server, "5001", "老街茶馆", server.findUser("13800000041").get("id").getAsString(), 30.25, 120.15);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** The coupon screen, from the merchant's channel's more settings. */
    private DiscountCouponConfigurationActivity openCoupons() {
        ChannelMoreSettingActivity more = Screens.openMoreSettings(Screens.openChannel(main, "老街茶馆"));
        TestApp.click(more.findViewById(R.id.more_setting_coupon));
        ChannelMoreSettingDiscountCouponActivity coupon = ChannelSteps.open(ChannelMoreSettingDiscountCouponActivity.class, ChannelSteps.next(more));
        TestApp.click(coupon.findViewById(R.id.discount_coupon_configuration));
        return ChannelSteps.open(DiscountCouponConfigurationActivity.class, ChannelSteps.next(coupon));
    }

    /** Face value, minimum spend and the term (the picker's second option, 15 days), then start. */
    private void fillInAndStart(DiscountCouponConfigurationActivity screen) {
        ((EditText) screen.findViewById(R.id.dccc_denomination)).setText("20");
        ((EditText) screen.findViewById(R.id.dccc_minimum_charge)).setText("100");
        TestApp.tap(screen.findViewById(R.id.dccc_validity_date_rr));
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((NumberPicker) picker.getContentView().findViewById(R.id.np_picker)).setValue(1);
        TestApp.click(picker.getContentView().findViewById(R.id.btn_ok));
        TestApp.click(screen.findViewById(R.id.dccc_grant));
        // The left dialog button confirms the start.
        TestApp.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_left));
    }

    @Test
    public void aCouponIsIssuedThenStoppedAndTheScreenShowsEachState() {
        DiscountCouponConfigurationActivity screen = openCoupons();
        fillInAndStart(screen);
        // The screen finishes once the start succeeds.
        TestApp.waitFor(screen::isFinishing);
        // Takes the only voucher stored; an empty store would throw here.
        JsonObject voucher = server.store("voucher").values().iterator().next();
        assertEquals(20.0, voucher.get("amount").getAsDouble(), 0);
        assertEquals(100.0, voucher.get("minMonetary").getAsDouble(), 0);
        assertEquals(15, voucher.get("termType").getAsInt());

        DiscountCouponConfigurationActivity again = openCoupons();
        Button grant = (Button) again.findViewById(R.id.dccc_grant);
        // The shade shows once the reopened screen has loaded an issued coupon.
        TestApp.waitFor(() -> again.findViewById(R.id.dccc_shade).getVisibility() == View.VISIBLE);
        // The stop label carries a one-day count since the start.
        assertEquals("停止发券（已开始1天）", grant.getText().toString());
        assertEquals("15天", ((TextView) again.findViewById(R.id.dccc_validity_date)).getText().toString());
        EditText amount = (EditText) again.findViewById(R.id.dccc_denomination);
        assertEquals("20", amount.getText().toString());
        assertEquals("100", ((EditText) again.findViewById(R.id.dccc_minimum_charge)).getText().toString());
        // a tap on the face value lands on the shade that covers the inputs
        TestApp.tap(amount);
        assertEquals("停止发券后才能再次编辑券的内容", RedPacketTest.toast());

        // A second tap on the grant button, now the stop action, confirmed with the same left
        // button.
        TestApp.click(grant);
        TestApp.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_left));
        TestApp.waitFor(() -> again.findViewById(R.id.dccc_shade).getVisibility() == View.GONE);
        assertEquals("开始发券", grant.getText().toString());
        assertTrue(grant.isEnabled());
        // The voucher object read before is read again, so the server changed it in place to state
        // 0.
        assertEquals(0, voucher.get("state").getAsInt());
    }

    @Test
    public void startingWhileAnotherCouponIsIssuedShowsTheSendFailedDialog() {
        DiscountCouponConfigurationActivity first = openCoupons();
        // Both screens are opened before any start, so the second still shows the form with no
        // coupon issued.
        DiscountCouponConfigurationActivity second = openCoupons();
        fillInAndStart(first);
        TestApp.waitFor(first::isFinishing);

        fillInAndStart(second);
        // Waits for the latest dialog's title to show the failure text.
        TestApp.waitFor(() -> "发送失败".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString()));
        // The refused screen stays open.
        assertFalse(second.isFinishing());
        // The refused start added nothing to the store.
        assertEquals(1, server.store("voucher").size());
    }
}
