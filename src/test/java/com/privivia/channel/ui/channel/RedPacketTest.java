/*
 * Robolectric tests of red packets in a channel's chat. They cover grabbing one from its chat
 * bubble, sending one paid from the wallet, the send form's limits on sum and share count, and the
 * form's receiver being removed on close. They also cover repeat and empty grabs, the AR search
 * screen with its gyroscope-driven stars, and refusal away from the channel's site. Packets are
 * mostly sent and paid through the server's routes; only the send test uses the UI. Helpers add
 * members, set the device's GPS fix, log a member into the chat and find a packet's publish
 * message by its id.
 */
package com.privivia.channel.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.adapter.ChatMessageAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.pay.PayActivity;
import com.privivia.channel.ui.red.FindARRedPackageActivity;
import com.privivia.channel.ui.red.RedDetailActivity;
import com.privivia.channel.ui.red.model.RedPacketRecord;
import com.privivia.channel.ui.red.RedEditActivity;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;
import example.api.RedPacketRoutes;
import example.api.WalletRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Red packets in a channel's chat. */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {

    private ApiStandIn server;
    private JsonObject channel;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, with channel 5001 opened in it; every helper here uses that
        // channel.
        server = TestApp.begin();
        channel = ChannelSteps.openChannel(server);
        // The sounds the AR screen plays, as the device's media player finds them.
        for (int sound : new int[]{R.raw.god, R.raw.star}) {
            // The shadow media player knows no data source until it is registered. Each sound gets
            // a 3000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.privivia.channel/" + sound),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    private String member(String phone, String nickName) {
        // Registers the user, adds them as a plain member, and returns the id used by the wallet
        // and packet routes.
        String id = server.register(phone, "secret", nickName);
        ChannelRoutes.addMember(channel, id, ChannelRoutes.ROLE_MEMBER);
        return id;
    }

    /** The device is at the channel's site, as its GPS tells it. */
    private static void onSite() {
        deviceAt(30.25, 120.15);
    }

    private static void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // The fix reaches the app through the shadow LocationManager as a GPS reading taken now.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** A member of the channel, with money in his wallet, on the channel's site, in its chat. */
    private ChannelDetailActivity inTheChat(String phone, String nickName, String balance) {
        // The wallet balance and the device's site are set before login, so the app sees both from
        // the start.
        WalletRoutes.recharged(server, member(phone, nickName), balance);
        onSite();
        MainFragmentActivity main = ChannelSteps.logIn(server, phone, nickName);
        // The app keeps the device's latitude under this getter; the away test waits for 31.23 the
        // same way. Both sides come from the same literal, so exact equality holds.
        TestApp.waitFor(() -> SApplication.getInstance().getChannelLatitude() == 30.25);
        return ChannelSteps.openAsMember(main, "5001");
    }

    /** Waits for the red packet's message in the chat and taps it; the screen that finds it opens. */
    private static FindARRedPackageActivity tapRedPacket(ChannelDetailActivity detail, String rpId) {
        tap(detail, rpId);
        return ChannelSteps.open(FindARRedPackageActivity.class, ChannelSteps.next(detail));
    }

    /** Waits for the red packet's message in the chat and taps it. */
    private static void tap(ChannelDetailActivity detail, String rpId) {
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        // A one-element array, because the lambda may only capture effectively final locals. It
        // holds the row found, or -1 until one is.
        int[] row = {-1};
        TestApp.waitFor(() -> {
            for (int i = 0; i < messages(list).getCount(); i++) {
                MessageBean message = messages(list).getMessage(i);
                // A row matches when it is a publish notice whose extension contains the packet's
                // id; if several match, the last one wins.
                if ("redpacketPublish".equals(message.getNotifyMsgType()) && message.getNotifyExtension().contains(rpId)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        // The row's view is built from the adapter, so no list layout is needed, and only the
        // sender's red packet frame is clicked.
        View bubble = messages(list).getView(row[0], null, list).findViewById(R.id.fl_sender_redpacket);
        // The bubble drops a tap within a second of the last one.
        TestApp.sleep(1000);
        bubble.performClick();
    }

    @Test
    public void aMemberGrabsARedPacketFromTheChatAndSeesWhoGotWhat() {
        String lily = member("13800000032", "Lily");
        ChannelDetailActivity detail = inTheChat("13800000031", "Rose", "0.00");
        // Another member sends 10.00 in 2 shares. paid completes the order, and the packet's id is
        // read from the order record.
        String order = RedPacketRoutes.send(server, lily, "5001", "10.00", 2, "抢红包啦", "2", 1, "1");
        // Lily pays it through WeChat (the test's word for WeChat); it is put out in the chat.
        WalletRoutes.paid(server, order);
        String rpId = server.store("order").get(order).get("rpId").getAsString();

        FindARRedPackageActivity find = tapRedPacket(detail, rpId);
        View ingot = find.findViewById(R.id.yuanbao1);
        // Grabbing works only once the ingot and its prompt both show.
        TestApp.waitFor(() -> ingot.getVisibility() == View.VISIBLE && find.findViewById(R.id.red_prompting).getVisibility() == View.VISIBLE);
        TestApp.click(ingot);
        TextView sum = (TextView) find.findViewById(R.id.sum_tv);
        TestApp.waitFor(() -> "5.00".equals(sum.getText().toString()));
        String rose = server.findUser("13800000031").get("id").getAsString();
        // The grabber started at 0.00, so the 5.00 on screen must equal their whole balance.
        assertEquals("5.00", WalletRoutes.balance(server, rose));

        // Lily grabs the other share; the detail lists both, and they add up to the packet.
        RedPacketRoutes.grab(server, lily, rpId);
        TestApp.click(find.findViewById(R.id.red_status_btn));
        RedDetailActivity records = ChannelSteps.open(RedDetailActivity.class, ChannelSteps.next(find));
        TestApp.waitFor(() -> records.getAdapter().getCount() == 2);
        double total = 0;
        for (int i = 0; i < 2; i++) {
            total += ((RedPacketRecord) records.getAdapter().getItem(i)).getTradeAmount();
        }
        // The two records must add up to the packet's 10.00, within 0.001.
        assertEquals(10.00, total, 0.001);
        ListView rows = (ListView) records.findViewById(R.id.red_detail_lv);
        View first = records.getAdapter().getView(0, null, rows);
        // Built from the records adapter, the first row's count line reads 2 of 2 shares and 10.00
        // of 10.00.
        assertEquals("已领取2/2个，共10.00/10.00元", ((TextView) first.findViewById(R.id.red_detail_num_tv)).getText().toString());
        // The list view's own adapter places its header at position 0. That header shows this
        // viewer's 5.00 and the sender's nickname.
        View header = rows.getAdapter().getView(0, null, rows);
        assertEquals("5.00", ((TextView) header.findViewById(R.id.red_detail_money)).getText().toString());
        assertEquals("Lily 的AR红包", ((TextView) header.findViewById(R.id.red_detail_name_tv)).getText().toString());
    }

    /** The red packet among the chat's functions (under its "+"): the form to send one. */
    private static RedEditActivity redPacketForm(ChannelDetailActivity detail) {
        // get returns the form activity from the controller.
        return redPacketFormScreen(detail).get();
    }

    private static ActivityController<RedEditActivity> redPacketFormScreen(ChannelDetailActivity detail) {
        // The input bar drops a tap within 800 ms of the last one.
        TestApp.sleep(400);
        TestApp.click(detail.findViewById(R.id.msg_other_function));
        GridView functions = (GridView) detail.findViewById(R.id.gv_expand);
        // The + tap must have opened the footer before a function is chosen.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fl_im_footer).getVisibility());
        // The grid drops a tap within 500 ms of the last one.
        TestApp.sleep(100);
        // The third cell, at position 2, is the red packet function.
        TestApp.click(functions.getAdapter().getView(2, null, functions).findViewById(R.id.expend_function_iv));
        // Returns a controller so that a test can drive the form's lifecycle, as the receiver test
        // does when it closes it.
        return ChatSteps.screen(RedEditActivity.class, ChannelSteps.next(detail));
    }

    private static void popupClick(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Clicks a view in the newest popup; called straight after the tap that opened it.
        TestApp.click(popup.getContentView().findViewById(id));
    }

    @Test
    public void aMemberSendsARedPacketFromTheChatPaidFromHisBalance() {
        ChannelDetailActivity detail = inTheChat("13800000031", "Rose", "100.00");
        RedEditActivity form = redPacketForm(detail);
        ((EditText) form.findViewById(R.id.red_sum_et)).setText("20");
        ((EditText) form.findViewById(R.id.red_num_et)).setText("4");
        ((EditText) form.findViewById(R.id.red_edit_theme_et)).setText("周末快乐");
        TestApp.click(form.findViewById(R.id.red_edit_submit_bt));
        PayActivity pay = ChannelSteps.open(PayActivity.class, ChannelSteps.next(form));
        assertEquals("20", ((android.widget.TextView) pay.findViewById(R.id.pay_detail_muney)).getText().toString());

        // Once the balance the screen asked for is in, pay from it.
        TestApp.settle();
        TestApp.tap(pay.findViewById(R.id.pay_fashion_select));
        // The popup shows the 100.00 balance in brackets.
        assertEquals("(100.00)", ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.pay_fashion_overage_tv)).getText().toString());
        popupClick(R.id.pay_fashion_1);
        assertEquals("余额", ((TextView) pay.findViewById(R.id.pay_weixin_tv)).getText().toString());
        TestApp.click(pay.findViewById(R.id.pay_detail_ok));
        // The pay button opens a confirm popup; its ok pays.
        popupClick(R.id.pay_affirm_btn_ok);
        TestApp.waitFor(pay::isFinishing);
        // Paying closes the form as well as the pay screen.
        assertTrue(form.isFinishing());
        // 100.00 minus 20 leaves 80.00.
        assertEquals("80.00", WalletRoutes.balance(server, server.findUser("13800000031").get("id").getAsString()));
        JsonObject packet = server.store("redPacket").values().iterator().next();
        // After payment the stored packet has status 2 and all 4 shares left.
        assertEquals(2, packet.get("rpStatus").getAsInt());
        assertEquals(4, packet.get("remainCount").getAsInt());
        // It shows in the chat.
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        // The newest chat message must be the packet's publish notice.
        TestApp.waitFor(() -> messages(list).getCount() > 0
                && "redpacketPublish".equals(messages(list).getMessage(messages(list).getCount() - 1).getNotifyMsgType()));
    }

    static ChatMessageAdapter messages(ListView list) {
        // The chat list wraps its adapter in a HeaderViewListAdapter, so the ChatMessageAdapter is
        // taken out of it; a list without that wrapper fails the cast.
        return (ChatMessageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The text of the last toast; the app's own toasts show it in their own view. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads tv_toast when the toast has the app's own view. Otherwise it reads the shadow's
        // text, and with no toast at all String.valueOf gives "null".
        TextView own = toast == null || toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.tv_toast);
        return own != null ? own.getText().toString() : String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRedPacketHoldsAtLeastTenAndAtLeastOneAShareAndFrom1To9999Shares() {
        RedEditActivity form = redPacketForm(inTheChat("13800000031", "Rose", "100.00"));
        EditText sum = (EditText) form.findViewById(R.id.red_sum_et);
        EditText count = (EditText) form.findViewById(R.id.red_num_et);
        View submit = form.findViewById(R.id.red_edit_submit_bt);
        // A sum of 5 is under 10, so submit stays off. The message appears only when focus moves
        // to the count field.
        sum.requestFocus();
        sum.setText("5");
        assertFalse(submit.isEnabled());
        count.requestFocus();
        assertEquals("红包总金额不能少于10", toast());

        // A sum of 20 fills the count with 20, one yuan a share.
        sum.setText("20");
        assertEquals("20", count.getText().toString());
        assertTrue(submit.isEnabled());
        // 30 shares of 20 would be under 1 each, so the count falls back to 20.
        count.setText("30");
        assertEquals("每个红包金额不能少于1", toast());
        assertEquals("20", count.getText().toString());
        // No share at all: cleared, and the most shares the sum allows is offered.
        count.setText("0");
        assertEquals("红包个数太多了，每个红包金额不能少于1", toast());
        assertEquals("", count.getText().toString());
        assertEquals("20", count.getHint().toString());
        // A sum for as many shares as it holds yuan, up to 9999 of them.
        sum.setText("20000");
        assertEquals("9999", count.getText().toString());
        count.setText("4");
        // 10000 is over 9999, so the earlier 4 is kept and submit stays on.
        count.setText("10000");
        assertEquals("红包个数不能超过9999个", toast());
        assertEquals("4", count.getText().toString());
        assertTrue(submit.isEnabled());
        // Typing alone never creates a packet.
        assertTrue(server.store("redPacket").isEmpty());
    }

    @Test
    public void aCountThatIsNotAWholeNumberIsRefusedAndTheLastCountKept() {
        RedEditActivity form = redPacketForm(inTheChat("13800000031", "Rose", "100.00"));
        EditText sum = (EditText) form.findViewById(R.id.red_sum_et);
        EditText count = (EditText) form.findViewById(R.id.red_num_et);
        sum.requestFocus();
        sum.setText("20");
        count.requestFocus();
        count.setText("4");

        // A fraction is refused with the prompt for a count, the earlier 4 is kept, and submit
        // stays on.
        count.setText("1.5");
        assertEquals("请输入红包个数", toast());
        assertEquals("4", count.getText().toString());
        assertTrue(form.findViewById(R.id.red_edit_submit_bt).isEnabled());
        assertTrue(server.store("redPacket").isEmpty());
    }

    @Test
    public void aClosedRedPacketFormNoLongerListensForTheOrderQuery() {
        ActivityController<RedEditActivity> form = redPacketFormScreen(inTheChat("13800000031", "Rose", "100.00"));
        Intent query = new Intent("com.privivia.channel.constant.ACTION_QUERY_ORDER");
        // The open form has a receiver registered for the order query action; once the controller
        // closes the form, none remains.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(query));
        ChatSteps.close(form);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(query));
    }

    @Test
    public void aPacketIsGrabbedOnceAndAnEmptyOneSaysItIsAllGrabbed() {
        String lily = member("13800000032", "Lily");
        ChannelDetailActivity detail = inTheChat("13800000031", "Rose", "0.00");
        // The first packet holds 10.00 in 2 shares.
        String first = publish(RedPacketRoutes.send(server, lily, "5001", "10.00", 2, "第一个", "2", 1, "1"));
        FindARRedPackageActivity find = tapRedPacket(detail, first);
        View ingot = find.findViewById(R.id.yuanbao1);
        TestApp.waitFor(() -> ingot.getVisibility() == View.VISIBLE && find.findViewById(R.id.red_prompting).getVisibility() == View.VISIBLE);
        TestApp.click(ingot);
        TestApp.waitFor(() -> "5.00".equals(((TextView) find.findViewById(R.id.sum_tv)).getText().toString()));
        // Finishing this screen makes the next tap open a new one.
        find.finish();

        // Tapped again, it shows what was grabbed and grabs nothing more.
        FindARRedPackageActivity again = tapRedPacket(detail, first);
        // The screen reopens with the earlier 5.00 shown and the tip hidden, and the server still
        // has 1 share left.
        assertEquals("5.00", ((TextView) again.findViewById(R.id.sum_tv)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.sum_ll).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.tip_ll).getVisibility());
        again.finish();
        assertEquals(1, server.store("redPacket").get(first).get("remainCount").getAsInt());

        // A packet Lily's friend grabbed up while Rose looked for it.
        String second = publish(RedPacketRoutes.send(server, lily, "5001", "10.00", 1, "第二个", "2", 2, "1"));
        FindARRedPackageActivity late = tapRedPacket(detail, second);
        View star = late.findViewById(R.id.yuanbao1);
        TestApp.waitFor(() -> star.getVisibility() == View.VISIBLE && late.findViewById(R.id.red_prompting).getVisibility() == View.VISIBLE);
        // The sender takes the only share after the star shows but before it is tapped, so the tap
        // meets an empty packet. The screen then shows the tip and hides the sum.
        RedPacketRoutes.grab(server, lily, second);
        TestApp.click(star);
        TestApp.waitFor(() -> late.findViewById(R.id.tip_ll).getVisibility() == View.VISIBLE);
        assertEquals("已抢完", ((TextView) late.findViewById(R.id.tip_tv)).getText().toString());
        assertEquals(View.GONE, late.findViewById(R.id.sum_ll).getVisibility());
        late.finish();

        // Opened once it is empty, it says so at once.
        FindARRedPackageActivity empty = tapRedPacket(detail, second);
        assertEquals("已抢完", ((TextView) empty.findViewById(R.id.tip_tv)).getText().toString());
        // Only the first grab reached the wallet: 5.00.
        assertEquals("5.00", WalletRoutes.balance(server, server.findUser("13800000031").get("id").getAsString()));
    }

    /** Pays the packet's order as WeChat would (the test's word); returns the packet's id. */
    private String publish(String order) {
        WalletRoutes.paid(server, order);
        return server.store("order").get(order).get("rpId").getAsString();
    }

    @Test
    public void onTheSiteAStarRedPacketIsFoundThroughTheCameraAndItsStarsFollowThePhonesTurn() {
        // The phone has a gyroscope.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        String lily = member("13800000032", "Lily");
        ChannelDetailActivity detail = inTheChat("13800000031", "Rose", "0.00");
        // A packet of 12.00 in 3 shares.
        String rpId = publish(RedPacketRoutes.send(server, lily, "5001", "12.00", 3, "星星", "1", 2, "1"));

        // The chat's AR button shows while the channel has a packet to find.
        View arButton = detail.findViewById(R.id.iv_ar);
        // The chat's AR button appears while the channel has a packet left.
        TestApp.waitFor(() -> arButton.getVisibility() == View.VISIBLE);
        TestApp.sleep(600);
        TestApp.click(arButton);
        FindARRedPackageActivity find = ChannelSteps.open(FindARRedPackageActivity.class, ChannelSteps.next(detail));
        ImageView star = (ImageView) find.findViewById(R.id.yuanbao1);
        TestApp.waitFor(() -> find.findViewById(R.id.red_prompting).getVisibility() == View.VISIBLE);
        // On site, the AR screen stays open instead of turning the member away.
        assertFalse(find.isFinishing());
        // The burst shown, the stars twinkle and move as the phone turns.
        TestApp.waitFor(() -> ((AnimationDrawable) star.getDrawable()).isRunning());
        // Two readings one second apart, with timestamps in nanoseconds; the second turns at 0.1
        // rad/s about the y axis. Over one second that makes 0.1 rad, about 5.73 degrees, and at
        // 30 px per degree the star moves about 171.9 px, checked within 1 px.
        float x = star.getX();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{0f, 0f, 0f}).setTimestamp(1_000_000_000L).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{0f, 0.1f, 0f}).setTimestamp(2_000_000_000L).build());
        assertEquals(x + Math.toDegrees(0.1) * 30, star.getX(), 1);

        TestApp.click(star);
        TextView sum = (TextView) find.findViewById(R.id.sum_tv);
        // The wallet started at 0.00, so the shown sum must equal the balance.
        TestApp.waitFor(() -> sum.getText().length() > 0);
        // Grab records are keyed by the packet's id and the user's id joined by a colon.
        JsonObject grab = server.store("grab").get(rpId + ":" + server.findUser("13800000031").get("id").getAsString());
        assertEquals(WalletRoutes.balance(server, server.findUser("13800000031").get("id").getAsString()), sum.getText().toString());
        // Amounts are counted in hundredths: each share is at least 100, and the three shares of
        // 12.00 total 1200.
        assertTrue(grab.get("amount").getAsLong() >= 100);
        // The grab made the chat ask whether a packet is left; its answer comes before the others grab.
        ChannelSteps.settle();
        // Once the others have grabbed the rest, the button goes.
        RedPacketRoutes.grab(server, lily, rpId);
        RedPacketRoutes.grab(server, server.findUser(ChannelSteps.MERCHANT).get("id").getAsString(), rpId);
        // With every share gone, the AR button hides.
        TestApp.waitFor(() -> arButton.getVisibility() == View.GONE);
        long total = 0;
        for (JsonObject share : server.store("grab").values()) {
            total += share.get("amount").getAsLong();
        }
        assertEquals(1200, total);
    }

    @Test
    public void awayFromTheSiteARedPacketIsNotFound() {
        String lily = member("13800000032", "Lily");
        WalletRoutes.recharged(server, member("13800000031", "Rose"), "0.00");
        // The device is placed at 31.23, 121.47, away from the channel's site at 30.25, 120.15.
        deviceAt(31.23, 121.47);
        MainFragmentActivity main = ChannelSteps.logIn(server, "13800000031", "Rose");
        TestApp.waitFor(() -> SApplication.getInstance().getChannelLatitude() == 31.23);
        ChannelDetailActivity detail = ChannelSteps.openAsMember(main, "5001");
        String rpId = publish(RedPacketRoutes.send(server, lily, "5001", "10.00", 1, "到店领", "2", 1, "1"));
        // The bubble is tapped, but the app answers with a toast asking the member to come to the
        // channel's site.
        tap(detail, rpId);
        TestApp.waitFor(() -> "请到频道所在地抢红包".equals(toast()));
        // No screen is started, and the packet keeps its single share.
        assertNull(shadowOf(detail).peekNextStartedActivity());
        assertEquals(1, server.store("redPacket").get(rpId).get("remainCount").getAsInt());
    }
}
