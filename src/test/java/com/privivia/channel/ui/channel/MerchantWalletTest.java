/*
 * Drives the merchant's wallet end to end against the test server. It seeds the channel's account
 * record, opens the wallet with the extras it reads, then follows it into the Alipay-binding and
 * withdraw screens. At each step it checks what the screens show and what they write back into the
 * same account object. Because the test holds that JsonObject while the server works on it, values
 * set before opening appear on screen and the server's later changes can be read back from it.
 * setUp gives each test a fresh server, and tearDown hands that same instance to TestApp.end.
 */
package com.privivia.channel.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;

import example.api.ApiStandIn;
import example.api.WalletRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The merchant's channel wallet (nothing in the app starts it but its own round of
 * screens, so it is opened from its manifest entry with the extras it reads).
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantWalletTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        // A new server is created before each test, and tearDown passes this same instance to
        // TestApp.end.
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /**
     * Reads the text of the view with this id. It throws ClassCastException if that view is not a
     * TextView, and NullPointerException if no such view is in the layout.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The wallet's screens drop a tap within 500 ms of the last one. */
    private static void tap(android.view.View view) {
        // Every tap made through this helper waits first, so taps on these screens that follow one
        // another are spaced apart.
        TestApp.sleep(100);
        TestApp.click(view);
    }

    @Test
    public void theMerchantSeesHisChannelsIncomeSetsHisAlipayAccountAndWithdraws() {
        ChannelSteps.openChannel(server);
        // What the server's settlement booked for the channel.
        JsonObject account = WalletRoutes.channelAccount(server, "5001");
        // Amounts are stored in cents: 50000 shows as ¥500.00, and 30000 and 20000 show as 300.00元
        // and 200.00元 in the assertions below.
        account.addProperty("balance", 50000);
        account.addProperty("activityTotalAmt", 30000);
        account.addProperty("zwwTotalAmt", 20000);
        account.addProperty("securityMobile", ChannelSteps.MERCHANT);
        ChannelSteps.logIn(server, ChannelSteps.MERCHANT, "店主");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EnterpriseWalletActivity.class)
                .putExtra("channel_id", "5001").putExtra("role", 1);
        EnterpriseWalletActivity wallet = Robolectric.buildActivity(EnterpriseWalletActivity.class, start).setup().get();
        // The balance is awaited rather than asserted, because it appears only after the wallet's
        // request comes back; the fields loaded with it are then asserted directly.
        TestApp.waitFor(() -> "¥500.00".equals(text(wallet, R.id.ewa_balance_of_account)));
        assertEquals("湖畔咖啡", text(wallet, R.id.ewa_channel_name));
        assertEquals("300.00元", text(wallet, R.id.ewa_all_activite_returns));
        assertEquals("200.00元", text(wallet, R.id.ewa_all_returns));

        TestApp.tap(wallet.findViewById(R.id.ewa_set_alipay_account_ll));
        // ChannelSteps.next takes the intent the wallet just started, and open builds that screen
        // from it.
        SetCashAccountActivity alipay = ChannelSteps.open(SetCashAccountActivity.class, ChannelSteps.next(wallet));
        assertEquals("139****0001", text(alipay, R.id.sca_security_phone));
        tap(alipay.findViewById(R.id.sca_get_hint_code));
        // The code is read back from the server, which records the one it issued for this phone
        // number.
        TestApp.waitFor(() -> server.smsCode(ChannelSteps.MERCHANT) != null);
        ((EditText) alipay.findViewById(R.id.sca_alipay_account)).setText("shop@example.com");
        // A wrong code (the stand-in's are 100000-999999) is refused, and the right one then binds.
        ((EditText) alipay.findViewById(R.id.sca_hint_code_et)).setText("000000");
        tap(alipay.findViewById(R.id.sca_submit));
        TestApp.waitFor(() -> alipay.getString(R.string.toast_error_10012).equals(ShadowToast.getTextOfLatestToast()));
        // A refused submit must leave the account without an alipayNo.
        assertFalse(account.has("alipayNo"));
        ((EditText) alipay.findViewById(R.id.sca_hint_code_et)).setText(server.smsCode(ChannelSteps.MERCHANT));
        tap(alipay.findViewById(R.id.sca_submit));
        // A successful bind closes the screen, and the wallet then shows the new account once it
        // refreshes.
        TestApp.waitFor(alipay::isFinishing);
        TestApp.waitFor(() -> "shop@example.com".equals(text(wallet, R.id.ewa_set_alipay_account)));

        tap(wallet.findViewById(R.id.channel_setting_participation));
        WithdrawDepositActivity withdraw = ChannelSteps.open(WithdrawDepositActivity.class, ChannelSteps.next(wallet));
        // The withdraw screen offers the whole balance: 50000 cents shown as 500.00元.
        assertEquals("500.00元", text(withdraw, R.id.wd_all_muney));
        ((EditText) withdraw.findViewById(R.id.wd_withdraw_muney)).setText("100");
        // The fee line updates as soon as the amount is typed, before any submit.
        assertEquals("手续费2.00元（费率1%）", text(withdraw, R.id.wd_commission_charges));
        tap(withdraw.findViewById(R.id.wd_submit));
        TestApp.waitFor(withdraw::isFinishing);
        // The balance drops by both the withdrawal and the fee shown above: 50000 − 10000 − 200 =
        // 39800. withdrawalsTotalAmt counts only the 10000 withdrawn.
        assertEquals(39800, account.get("balance").getAsInt());
        assertEquals(10000, account.get("withdrawalsTotalAmt").getAsInt());
    }
}
