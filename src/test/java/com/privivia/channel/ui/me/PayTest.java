/*
 * Tests recharging the wallet through WeChat. recharge walks from the wallet through the amount
 * screen to the pay screen. sentToWeChat taps pay, waits for the request that WeChatApp records,
 * and checks the server's new order. weChatAnswers builds the pay entry screen and hands it a
 * response. A recharge counts only once the server has marked the order paid; a success answer
 * from WeChat alone ends with a failure toast and an unchanged balance.
 */
package com.privivia.channel.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.pay.PayActivity;
import com.privivia.channel.pay.PayMoneySelectActivity;
import com.privivia.channel.wxapi.WXPayEntryActivity;
import com.privivia.channel.wxapi.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import example.api.ApiStandIn;
import example.api.WalletRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Recharging the wallet through WeChat. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private ApiStandIn server;
    private String me;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        me = server.register("13800000041", "secret", "小明");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /**
     * Set by recharge so the first test can check that the amount screen also closes after a paid
     * order.
     */
    private PayMoneySelectActivity select;

    /** From my wallet's recharge, the amount typed, to the pay screen. */
    private PayActivity recharge(MyWalletActivity wallet, String amount) {
        TestApp.click(wallet.findViewById(R.id.wallet_recharge));
        select = Me.next(wallet, PayMoneySelectActivity.class);
        ((EditText) select.findViewById(R.id.pay_manner_select_et)).setText(amount);
        TestApp.click(select.findViewById(R.id.pay_manner_select_ok));
        PayActivity pay = Me.next(select, PayActivity.class);
        // The pay screen shows the amount exactly as typed, with WeChat as the way to pay.
        assertEquals(amount, Me.text(pay, R.id.pay_detail_muney));
        assertEquals("微信", Me.text(pay, R.id.pay_weixin_tv));
        return pay;
    }

    /** The app's request goes out to WeChat through its SDK; the order it pays is unpaid so far. */
    private JsonObject sentToWeChat(PayActivity pay) {
        TestApp.click(pay.findViewById(R.id.pay_detail_ok));
        // A one-element array lets the waitFor lambda store the request it found, since a lambda
        // cannot assign a local variable.
        Intent[] request = new Intent[1];
        TestApp.waitFor(() -> (request[0] = WeChatApp.lastRequest()) != null);
        JsonObject order = server.store("order").values().iterator().next();
        // The order is the only one in the store. Its prepay id sent to WeChat is "wx" followed by
        // the order code.
        assertEquals("wx" + order.get("orderCode").getAsString(), request[0].getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals(0, order.get("payFlag").getAsInt());
        return order;
    }

    /** WeChat hands its answer to the app's pay entry screen, as the WeChat app does. */
    private static void weChatAnswers(int errCode) {
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp answer = new PayResp();
        answer.errCode = errCode;
        entry.onResp(answer);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aRechargeGoesToWeChatAndCountsOnceWeChatHasPaidIt() throws Exception {
        WeChatApp.install();
        MyWalletActivity wallet = WalletTest.wallet("13800000041");
        TestApp.waitFor(() -> "0.00".equals(Me.text(wallet, R.id.wallet_balance)));
        PayActivity pay = recharge(wallet, "30");
        JsonObject order = sentToWeChat(pay);
        // The amount is stored in hundredths, so 30 typed becomes 3000.
        assertEquals(3000, order.get("amount").getAsLong());

        // The server marks the order paid before WeChat's answer arrives, so the app's check after
        // the answer finds it paid.
        WalletRoutes.paid(server, order.get("orderCode").getAsString());
        weChatAnswers(BaseResp.ErrCode.ERR_OK);
        TestApp.waitFor(pay::isFinishing);
        // Both the pay screen and the amount screen close once the paid answer is handled.
        assertTrue(select.isFinishing());
        TestApp.waitFor(() -> "30.00".equals(Me.text(wallet, R.id.wallet_balance)));
    }

    @Test
    public void anOrderWeChatHasNotPaidStaysUnpaid() throws Exception {
        MyWalletActivity wallet = WalletTest.wallet("13800000041");
        // WeChatApp.install is not called yet here, so the pay tap below meets a device without
        // WeChat.
        PayActivity pay = recharge(wallet, "30");
        // No WeChat on the device: nothing is ordered.
        TestApp.click(pay.findViewById(R.id.pay_detail_ok));
        assertEquals("请先安装微信", WalletTest.toast());
        assertTrue(server.store("order").isEmpty());

        // After installing, the same pay screen is tapped again and now sends its request.
        WeChatApp.install();
        JsonObject order = sentToWeChat(pay);
        // WeChat's app says it is done, but the server has not been paid.
        weChatAnswers(BaseResp.ErrCode.ERR_OK);
        TestApp.waitFor(pay::isFinishing);
        assertEquals("支付失败", WalletTest.toast());
        // The order object read earlier still shows payFlag 0, and the server reports a balance of
        // 0.00 for my account.
        assertEquals(0, order.get("payFlag").getAsInt());
        assertEquals("0.00", WalletRoutes.balance(server, me));
    }
}
