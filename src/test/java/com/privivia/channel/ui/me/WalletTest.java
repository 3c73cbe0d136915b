/*
 * Tests the wallet reached from the Me tab under Robolectric: the balance and red packet records,
 * setting and resetting a pay password, withdrawals and their limits, and SMS verification. Server
 * state is prepared through WalletRoutes, ChannelRoutes and RedPacketRoutes before a screen opens,
 * and results are read back from the account store or WalletRoutes.balance. Repeat-guarded buttons
 * are pressed through tap(), which retries until a condition holds. The pay-password screens first
 * need the login-password dialog answered through loginPassword().
 */
package com.privivia.channel.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.privivia.channel.R;
import com.google.gson.JsonObject;
import com.privivia.channel.TestApp;
import com.privivia.channel.activity.AddCardActivity;
import com.privivia.channel.activity.ReSetPayPasswordActivity;
import com.privivia.channel.activity.SetPayPasswordActivity;
import com.privivia.channel.activity.WithdrawalsActivity;
import com.privivia.channel.bean.ReceviceRedPackageDetails;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.channel.PhoneNumberVerifyActivity;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;
import example.api.RedPacketRoutes;
import example.api.WalletRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My wallet from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private ApiStandIn server;
    /**
     * My server id; the account store is keyed by it.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        me = server.register("13800000071", "secret", "小明");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /**
     * Logs in the given phone with the shared password and opens MyWalletActivity from the Me tab.
     */
    static MyWalletActivity wallet(String phone) {
        MainFragmentActivity main = Me.logIn(phone, "secret");
        Me.tab(main, 5);
        TestApp.click(main.findViewById(R.id.rl_my_wallet));
        return Me.next(main, MyWalletActivity.class);
    }

    @Test
    public void myWalletShowsTheBalanceAndTheRedPacketsISentAndGot() {
        String merchant = server.register("13900000001", "secret", "店主");
        JsonObject channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", merchant, 30.25, 120.15);
        ChannelRoutes.addMember(channel, me, ChannelRoutes.ROLE_MEMBER);
        WalletRoutes.recharged(server, me, "50.00");
        // I put out a packet (paid through WeChat), and grabbed the merchant's.
        WalletRoutes.paid(server, RedPacketRoutes.send(server, me, "5001", "20.00", 2, "周末快乐", "2", 1, "1"));
        // A single 10.00 packet, so my grab takes all of it.
        String order = RedPacketRoutes.send(server, merchant, "5001", "10.00", 1, "开业大吉", "2", 1, "1");
        WalletRoutes.paid(server, order);
        // The order record carries the rpId that grab needs.
        RedPacketRoutes.grab(server, me, server.store("order").get(order).get("rpId").getAsString());

        MyWalletActivity wallet = wallet("13800000071");
        TestApp.waitFor(() -> "60.00".equals(Me.text(wallet, R.id.wallet_balance)));
        ListView records = (ListView) wallet.findViewById(R.id.wallet_record_lv);
        TestApp.waitFor(() -> records.getAdapter().getCount() == 1);
        View sent = records.getAdapter().getView(0, null, records);
        assertEquals("湖畔咖啡", text(sent, R.id.business_name));
        assertEquals("2个/20.00元", text(sent, R.id.redPackets));
        assertEquals("被领走0个  0.00元", text(sent, R.id.already_use));

        TestApp.click(wallet.findViewById(R.id.wallet_receive_tab));
        // The list changes asynchronously when the tab switches, so the item type is checked too;
        // otherwise the old sent row would also match a count of 1.
        TestApp.waitFor(() -> records.getAdapter().getCount() == 1
                && records.getAdapter().getItem(0) instanceof ReceviceRedPackageDetails);
        View got = records.getAdapter().getView(0, null, records);
        assertEquals("店主", text(got, R.id.received_activities_busniess));
        assertEquals("10.00元", text(got, R.id.received_activities_money));
        assertEquals("没有更多了", Me.text(wallet, R.id.wallet_more));
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A tap on a button whose click runs the app's 400 ms repeat guard and then a 500 ms one: when the
     * two fall in different milliseconds the tap does nothing, and a person taps again.
     */
    static void tap(View button, BooleanSupplier done) {
        // Up to five clicks; after each, idles the main looper every 20 ms for up to two seconds
        // and stops as soon as done holds. If every attempt fails, waitFor below reports it.
        for (int i = 0; i < 5 && !done.getAsBoolean(); i++) {
            TestApp.click(button);
            long end = System.currentTimeMillis() + 2000;
            while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                TestApp.sleep(20);
            }
        }
        TestApp.waitFor(done);
    }

    /** Types the login password into the dialog the pay-password screens open first, and confirms. */
    static Dialog loginPassword(String password, Predicate<Dialog> done) {
        // The screen opens it half a second after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_login_password)).setText(password);
        // done receives the dialog, so callers can wait for either the refusal prompt or
        // dismissal.
        tap(dialog.findViewById(R.id.btn_confirm), () -> done.test(dialog));
        return dialog;
    }

    private static boolean refused(Dialog dialog) {
        return "登录密码不正确".equals(((android.widget.TextView) dialog.findViewById(R.id.txt_prompt)).getText().toString());
    }

    @Test
    public void withdrawingWithNoPayPasswordSetsOneAfterTheLoginPasswordThenOpensTheWithdrawal() {
        MyWalletActivity wallet = wallet("13800000071");
        TestApp.click(wallet.findViewById(R.id.wallet_withdraw));
        SetPayPasswordActivity set = Me.next(wallet, SetPayPasswordActivity.class);
        // A wrong login password keeps the dialog showing the refusal prompt; the second call then
        // types into the latest dialog.
        loginPassword("wrong", WalletTest::refused);
        loginPassword("secret", dialog -> !dialog.isShowing());
        ((EditText) set.findViewById(R.id.verify_password)).setText("12345");
        // Five digits are refused on the phone with a toast.
        tap(set.findViewById(R.id.btn_confirm), () -> "支付密码不足6位".equals(toast()));
        ((EditText) set.findViewById(R.id.verify_password)).setText("135790");
        // Six digits are accepted; the next screen is AddCardActivity and the server stores the
        // new password.
        tap(set.findViewById(R.id.btn_confirm), () -> shadowOf(set).peekNextStartedActivity() != null);
        Me.next(set, AddCardActivity.class);
        assertEquals("135790", server.store("account").get(me).get("payPassword").getAsString());
    }

    private AddCardActivity withdrawal(String balance) {
        // The balance and pay password are written on the server before the wallet opens, so the
        // withdraw button goes straight to AddCardActivity.
        WalletRoutes.recharged(server, me, balance);
        server.store("account").get(me).addProperty("payPassword", "135790");
        MyWalletActivity wallet = wallet("13800000071");
        TestApp.click(wallet.findViewById(R.id.wallet_withdraw));
        AddCardActivity withdraw = Me.next(wallet, AddCardActivity.class);
        // Compares exact strings, so the balance passed in must use the two-decimal form the
        // screen shows.
        TestApp.waitFor(() -> balance.equals(Me.text(withdraw, R.id.txt_balance)));
        return withdraw;
    }

    /** The text of the last toast; the app's own toasts show it in their own view. */
    static String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        android.widget.TextView own = toast == null || toast.getView() == null ? null
                : (android.widget.TextView) toast.getView().findViewById(R.id.tv_toast);
        // Unlike the SettingsTest version, String.valueOf turns a missing text into the string
        // "null" rather than null.
        return own != null ? own.getText().toString() : String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static String tryAmount(AddCardActivity withdraw, String amount) {
        ((EditText) withdraw.findViewById(R.id.edt_money_number)).setText(amount);
        // Returns the latest toast, which may be an earlier one if this click shows none.
        TestApp.click(withdraw.findViewById(R.id.btn_withdrawals));
        return toast();
    }

    private static void payPassword(String password) {
        // Nothing is pressed after typing; the tests rely on the popup acting on the entered text.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.verify_password)).setText(password);
    }

    @Test
    public void aWithdrawalAsksThePayPasswordAndTakesTheAmountFromTheBalance() {
        AddCardActivity withdraw = withdrawal("1000.00");
        // Today's allowance reads 500.0, the figure the limit message quotes.
        assertEquals("500.0", Me.text(withdraw, R.id.txt_today));
        tryAmount(withdraw, "100");
        payPassword("111111");
        // The stand-in refuses it; the app shows the server's answer and stays.
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(withdraw.isFinishing());
        // The refused attempt leaves the balance untouched.
        assertEquals("1000.00", WalletRoutes.balance(server, me));
        payPassword("135790");
        TestApp.waitFor(withdraw::isFinishing);
        assertEquals("提现申请已提交", toast());
        // 1000.00 minus 100 leaves 900.00.
        assertEquals("900.00", WalletRoutes.balance(server, me));
    }

    @Test
    public void withdrawAllTakesTheWholeBalanceWithoutTypingAnAmount() {
        AddCardActivity withdraw = withdrawal("150.00");
        TestApp.click(withdraw.findViewById(R.id.txt_all_withdrawals));
        payPassword("135790");
        TestApp.waitFor(withdraw::isFinishing);
        assertEquals("提现申请已提交", toast());
        // All of 150.00 is taken, leaving 0.00.
        assertEquals("0.00", WalletRoutes.balance(server, me));
    }

    @Test
    public void aWithdrawalStaysWithinTheBalanceTheDaysAllowanceTheLimitsAndOnceADay() {
        AddCardActivity withdraw = withdrawal("1000.00");
        // Checks run in order against a balance of 1000 and an allowance of 500: 1200 exceeds the
        // balance, 600 the allowance, 300 the per-withdrawal maximum of 200, and 0.5 falls under
        // the minimum of 1.
        assertEquals("余额不足", tryAmount(withdraw, "1200"));
        assertEquals("今日可提现金额为500.0居民币", tryAmount(withdraw, "600"));
        assertEquals("提现金额应为1-200居民币", tryAmount(withdraw, "300"));
        assertEquals("提现金额应为1-200居民币", tryAmount(withdraw, "0.5"));
        // 200 passes all three checks.
        tryAmount(withdraw, "200");
        payPassword("135790");
        TestApp.waitFor(withdraw::isFinishing);
        // A fresh screen reloads the balance: 1000.00 minus 200 gives 800.00.
        AddCardActivity again = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        TestApp.waitFor(() -> "800.00".equals(Me.text(again, R.id.txt_balance)));
        // 10 is within every limit, yet the single withdrawal for the day is already used.
        assertEquals("今日已经提现1次", tryAmount(again, "10"));
    }

    @Test
    public void thePayPasswordIsResetFromTheSettingsAfterTheLoginPasswordAndTheOldPayPassword() {
        // The zero recharge comes before the account record for me is written to, the same order
        // as in withdrawal().
        WalletRoutes.recharged(server, me, "0.00");
        server.store("account").get(me).addProperty("payPassword", "135790");
        MainFragmentActivity main = Me.logIn("13800000071", "secret");
        Me.tab(main, 5);
        TestApp.click(main.findViewById(R.id.my_setting));
        SettingActivity settings = Me.next(main, SettingActivity.class);
        TestApp.click(settings.findViewById(R.id.btn_set_now));
        ReSetPayPasswordActivity reset = Me.next(settings, ReSetPayPasswordActivity.class);
        // Reset also asks for the login password first, through the same dialog.
        loginPassword("secret", dialog -> !dialog.isShowing());
        assertEquals("请输入原支付密码", Me.text(reset, R.id.tv_tip));
        View failure = reset.findViewById(R.id.tv_failure);
        assertEquals(View.INVISIBLE, failure.getVisibility());

        // A wrong pay password is refused.
        ((EditText) reset.findViewById(R.id.verify_password)).setText("111111");
        // A wrong old pay password shows tv_failure, clears the field and stays on the same step.
        tap(reset.findViewById(R.id.btn_confirm), () -> failure.getVisibility() == View.VISIBLE);
        assertEquals("", Me.text(reset, R.id.verify_password));
        assertEquals("请输入原支付密码", Me.text(reset, R.id.tv_tip));

        ((EditText) reset.findViewById(R.id.verify_password)).setText("135790");
        // The right old pay password moves to the step that asks for a new six-digit password.
        tap(reset.findViewById(R.id.btn_confirm), () -> "请设置6位数字支付密码".equals(Me.text(reset, R.id.tv_tip)));
        ((EditText) reset.findViewById(R.id.verify_password)).setText("246800");
        tap(reset.findViewById(R.id.btn_confirm), reset::isFinishing);
        assertEquals("修改成功", toast());
        // The new password is stored on the server once the screen finishes.
        assertEquals("246800", server.store("account").get(me).get("payPassword").getAsString());
    }

    @Test
    public void thePhoneIsVerifiedWithTheSmsCodeBeforeThePayPasswordIsReset() {
        Me.logIn("13800000071", "secret");
        PhoneNumberVerifyActivity verify = Robolectric.buildActivity(PhoneNumberVerifyActivity.class).setup().get();
        // The number shows masked, with its middle four digits as stars.
        TestApp.waitFor(() -> Me.text(verify, R.id.phone_number).endsWith("138****0071"));
        TestApp.click(verify.findViewById(R.id.btn_reget));
        TestApp.waitFor(() -> server.smsCode("13800000071") != null);
        ((EditText) verify.findViewById(R.id.edt_code)).setText("000000".equals(server.smsCode("13800000071")) ? "111111" : "000000");
        TestApp.click(verify.findViewById(R.id.btn_ok_txt));
        // Waits for a toast other than the send confirmation, which is the refusal of the wrong
        // code.
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null && !"发送成功".equals(toast()));
        assertFalse(verify.isFinishing());
        ((EditText) verify.findViewById(R.id.edt_code)).setText(server.smsCode("13800000071"));
        TestApp.click(verify.findViewById(R.id.btn_ok_txt));
        Intent reset = Me.next(verify);
        assertEquals(ReSetPayPasswordActivity.class.getName(), reset.getComponent().getClassName());
        // The verified code is passed to ReSetPayPasswordActivity as the code extra.
        assertEquals(server.smsCode("13800000071"), reset.getStringExtra("code"));
        assertTrue(verify.isFinishing());
    }

    @Test
    public void confirmingWhenThePhoneNumberFailedToLoadAsksToRetryAndKeepsTheScreen() {
        Me.logIn("13800000071", "secret");
        // The session has run out when the screen opens, so the phone number does not load.
        server.expireTokens();
        PhoneNumberVerifyActivity verify = Robolectric.buildActivity(PhoneNumberVerifyActivity.class).setup().get();
        // Lets the failed phone-number request finish before the screen is checked.
        TestApp.settle();
        assertFalse(Me.text(verify, R.id.phone_number).contains("0071"));
        ((EditText) verify.findViewById(R.id.edt_code)).setText("123456");
        TestApp.click(verify.findViewById(R.id.btn_ok_txt));
        // Confirming without a loaded number shows this toast and keeps the screen open.
        assertEquals("手机号获取失败，请返回重试", toast());
        assertFalse(verify.isFinishing());
    }

    @Test
    public void theCardWithdrawalScreenTakesThePayPasswordInADialog() {
        // Nothing in the app starts it: it is opened from its manifest entry (it reads no extras).
        WithdrawalsActivity screen = Robolectric.buildActivity(WithdrawalsActivity.class).setup().get();
        TestApp.click(screen.findViewById(R.id.withdrawals_submint));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_pay_pwd)).setText("135790");
        TestApp.click(dialog.findViewById(R.id.btn_pay_submint));
        // Submitting in the dialog dismisses it; nothing else is checked.
        assertFalse(dialog.isShowing());
    }
}
