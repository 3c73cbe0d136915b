/*
 * Robolectric tests of an activity's detail screen, opened by tapping a row of the channel's
 * activities tab, with the DeviceBack shadow installed. openDetail reuses ActivitiesTabTest's
 * helpers to tap the row, take the intent the tab started, and build the detail screen from it.
 * The tests cover a member reading, commenting, praising and signing up, and the three results
 * pages then counting one person. They also cover a paid sign-up that creates an order and opens
 * the pay screen. The last test has an admin approve and pin a resident's activity, then pass the
 * detail's result back so the tab reloads with it first.
 */
package com.privivia.channel.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.fragment.ActiviteResultFragment;
import com.privivia.channel.pay.PayActivity;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** An activity's detail, from the channel's activities tab, and its results tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBack.class)
public class ActivityDetailTest {

    private ApiStandIn server;
    private JsonObject channel;
    private String boss;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        boss = server.register("13900000001", "secret", "店主");
        channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", boss, 30.25, 120.15);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /**
     * Returns the popup shown last, so it must follow the click that opens the wanted one.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the activity at this position of the tab and opens its detail as the tab starts it. */
    static ActivityDetailActivity openDetail(View tab, int position) {
        ListView list = (ListView) tab.findViewById(R.id.EL_ActivitiesList);
        // Waits until the row exists, i.e. the count is at least position + 1.
        TestApp.waitFor(() -> ActivitiesTabTest.adapter(list).getCount() > position);
        ChannelDetailActivity screen = (ChannelDetailActivity) tab.getContext();
        TestApp.click(ActivitiesTabTest.row(list, position));
        // The tab starts the detail for a result. Robolectric records that start in the plain
        // queue as well, so it is drained there too; otherwise a later next(screen) would return
        // it again.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        // Built from the tab's own intent, so the detail gets exactly the extras the app sets.
        ActivityDetailActivity detail = ChannelSteps.open(ActivityDetailActivity.class, started.intent);
        // A non-empty description shows that the detail's data has loaded.
        TestApp.waitFor(() -> ((TextView) detail.findViewById(R.id.activite_describe)).length() > 0);
        return detail;
    }

    /**
     * Reads text under any view, such as a fragment's page; the overload below reads from a
     * screen.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aMemberReadsCommentsPraisesSignsUpAndTheResultsShowWhoDid() {
        JsonObject activity = Fixtures.activity(server, "5001", boss, "咖啡品鉴", 0);
        JsonArray images = new JsonArray();
        // One image URL, so ll_image is expected to hold exactly one child.
        images.add(ApiStandIn.MEDIA_HOST + "/media/activity/cup");
        activity.add("images", images);
        MainFragmentActivity main = ActivitiesTabTest.member(server, channel, "13800000071", "Rose");
        String rose = server.findUser("13800000071").get("id").getAsString();
        String icon = ApiStandIn.MEDIA_HOST + "/media/user/rose";
        // Sets the member's avatar on the server from a second client, so the comment row can show
        // it without going through the app's upload screens.
        new OtherPhone(server, "13800000071", null).call("/user/icon/add", "userIcon", icon);
        View tab = ActivitiesTabTest.openTab(main, channel);
        ActivityDetailActivity detail = openDetail(tab, 0);

        assertEquals("咖啡品鉴", text(detail, R.id.tv_activite_name));
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.ll_image)).getChildCount());
        // Opening the detail alone records the member as a reader of the activity.
        assertTrue(activity.getAsJsonObject("readers").has(rose));

        View input = detail.findViewById(R.id.ll_avtivite_input);
        ((EditText) input.findViewById(R.id.ed_emotion)).setText("下周还有吗？");
        TestApp.tap(input.findViewById(R.id.msg_sender));
        // The count label changes to "1" only after the server accepts the comment, which the next
        // line checks in the store.
        TestApp.waitFor(() -> "1".equals(text(detail, R.id.activite_comment_num)));
        assertEquals("下周还有吗？", activity.getAsJsonArray("comments").get(0).getAsJsonObject().get("commentContent").getAsString());
        // My comment's row shows my avatar.
        ListView comments = (ListView) detail.findViewById(R.id.list_activite);
        // Position 1 of the comments adapter holds the new comment, whose bean carries the avatar
        // URL set above.
        assertEquals(icon, ((ActiviteBean) comments.getAdapter().getItem(1)).getCommentBean().getUserIcon());

        TestApp.click(detail.findViewById(R.id.tv_activite_isPraise));
        TestApp.waitFor(() -> activity.getAsJsonObject("praises").has(rose));
        // Signing up for a free activity is recorded straight in the activity's applies.
        TestApp.click(detail.findViewById(R.id.tv_member_info_join));
        TestApp.waitFor(() -> activity.getAsJsonObject("applies").has(rose));
        // The join button's text changes to the success string once the sign-up has gone through.
        TestApp.waitFor(() -> detail.getString(R.string.tv_sign_Success).equals(text(detail, R.id.tv_member_info_join)));

        TestApp.click(detail.findViewById(R.id.go_into_detailed));
        // The results screen is built from the intent the detail started.
        ActivityResultActivity results = ChannelSteps.open(ActivityResultActivity.class, ChannelSteps.next(detail));
        // Counts only the results pages, so that other fragments don't change the total.
        int pages = 0;
        for (Fragment fragment : results.getSupportFragmentManager().getFragments()) {
            // Glide's own fragment, which loads my avatar, stands among the pages.
            if (!(fragment instanceof ActiviteResultFragment)) {
                continue;
            }
            View page = fragment.getView();
            // The list's count holds its header and footer too: the page's own count tells its answer came.
            TestApp.waitFor(() -> text(page, R.id.tvMemberCount).startsWith("已有1人"));
            assertTrue(((ListView) page.findViewById(R.id.lv_activite_result)).getAdapter().getCount() >= 1);
            pages++;
        }
        // The results screen holds three result pages, each showing the one person who signed up.
        assertEquals(3, pages);
    }

    @Test
    public void aPaidSignUpOpensThePayScreenWithItsOrder() {
        // Price 30, so signing up goes to payment instead of joining straight away.
        Fixtures.activity(server, "5001", boss, "拉花课", 30);
        View tab = ActivitiesTabTest.openTab(ActivitiesTabTest.member(server, channel, "13800000072", "Rose"), channel);
        ActivityDetailActivity detail = openDetail(tab, 0);
        // The price is shown as a decimal string.
        assertEquals("30.0", text(detail, R.id.activite_monney));

        TestApp.click(detail.findViewById(R.id.tv_member_info_join));
        Intent pay = ChannelSteps.next(detail);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // Takes the only order in the store, created by the join tap.
        JsonObject order = server.store("order").values().iterator().next();
        assertEquals(order.get("orderCode").getAsString(), pay.getStringExtra("orderCode"));
        // 3000 is 30 times 100: the order stores the amount in hundredths of the price, while the
        // "muney" extra carries the shown text "30.0".
        assertEquals(3000, order.get("amount").getAsLong());
        assertEquals("30.0", pay.getStringExtra("muney"));
        assertEquals(2, pay.getIntExtra("payMode", 0));
    }

    @Test
    public void aManagerApprovesAResidentsActivityAndPinsItToTheTopOfTheList() {
        String resident = server.register("13800000073", "secret", "Lily");
        ChannelRoutes.addMember(channel, resident, ChannelRoutes.ROLE_MEMBER);
        Fixtures.activity(server, "5001", boss, "周末读书会", 0);
        // Unverified, with createTime 1000; the test expects it at position 1 of the tab before it
        // is pinned.
        JsonObject waiting = Fixtures.activity(server, "5001", resident, "跳蚤市场", 0);
        waiting.addProperty("verified", 0);
        waiting.addProperty("createTime", 1000);
        // The admin logs in first and gets ROLE_ADMIN afterwards, as member() does for plain
        // members.
        MainFragmentActivity main = ChannelSteps.logIn(server, "13800000074", "Admin");
        ChannelRoutes.addMember(channel, server.findUser("13800000074").get("id").getAsString(), ChannelRoutes.ROLE_ADMIN);
        View tab = ActivitiesTabTest.openTab(main, channel);
        ListView list = (ListView) tab.findViewById(R.id.EL_ActivitiesList);
        ActivityDetailActivity detail = openDetail(tab, 1);
        assertEquals("跳蚤市场", text(detail, R.id.tv_activite_name));

        // The verify label shows the approve prompt for an unverified activity seen by an admin.
        TestApp.waitFor(() -> "点此审核".equals(text(detail, R.id.activite_verify_tv)));
        TestApp.click(detail.findViewById(R.id.activite_verify_tv));
        // In this popup btn_cancel is the approving button: verified becomes 1 in the store.
        TestApp.click(popup().getContentView().findViewById(R.id.btn_cancel));
        TestApp.waitFor(() -> "活动已开启".equals(text(detail, R.id.activite_verify_tv)));
        assertEquals(1, waiting.get("verified").getAsInt());

        // The title's right button opens the manage popup; btn_top_img pins the activity, setting
        // topFlag 2.
        TestApp.tap(detail.findViewById(R.id.app_title_right_tv));
        TestApp.click(popup().getContentView().findViewById(R.id.btn_top_img));
        TestApp.waitFor(() -> waiting.get("topFlag").getAsInt() == 2);
        // Waits for the request's dialog to close so the detail is left only after the pin
        // finished.
        TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        TestApp.click(detail.findViewById(R.id.app_title_left_tv));
        assertTrue(detail.isFinishing());
        ChannelDetailActivity screen = (ChannelDetailActivity) tab.getContext();
        // Robolectric doesn't deliver results between screens by itself, so the detail's result
        // code and intent are handed to the channel screen by hand; this makes the tab reload.
        shadowOf(screen).receiveResult(new Intent(screen, ActivityDetailActivity.class), shadowOf(detail).getResultCode(),
                shadowOf(detail).getResultIntent());
        // After the reload the pinned activity is first and the count is unchanged at 2.
        TestApp.waitFor(() -> ActivitiesTabTest.adapter(list).getCount() == 2
                && "跳蚤市场".equals(ActivitiesTabTest.adapter(list).getActivity(0).getActivityName()));
    }
}
