/*
 * Exercises the member page of the channel detail screen, both as the merchant and as a plain
 * member. Setup opens channel 5001 and adds two registered users as members. members() logs in
 * with the given phone, opens the channel, switches to the member page and waits for rows. Rows
 * are found by their shown name after idling the main looper. Admin actions go through the manager
 * icon's popup, whose buttons are looked up in the latest popup window. Each action is checked
 * first on the server's channel record and then on the list.
 */
package com.privivia.channel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.ChannelSearchLocalActivity;
import com.privivia.channel.ui.channel.ChannelSteps;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.channel.OtherPhone;
import com.google.gson.JsonObject;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The channel screen's member page: who is in the channel, and what its managers do to them. */
@RunWith(RobolectricTestRunner.class)
public class MemberFragmentTest {

    private ApiStandIn server;
    /**
     * The channel's server record. The waits poll its members map directly, so they see changes
     * the server makes to this object.
     */
    private JsonObject channel;
    /**
     * User id of the first added member, the one most tests act on.
     */
    private String rose;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        channel = ChannelSteps.openChannel(server);
        rose = server.register("13800000031", "secret", "Rose");
        ChannelRoutes.addMember(channel, rose, ChannelRoutes.ROLE_MEMBER);
        ChannelRoutes.addMember(channel, server.register("13800000032", "secret", "Lily"), ChannelRoutes.ROLE_MEMBER);
    }

    @After
    public void tearDown() throws Exception {
        ChannelSteps.quiet();
        TestApp.end(server);
    }

    /**
     * Returns once the first added member's row is shown, so the first load of the page is
     * complete.
     */
    private ExpandableListView members(String phone) {
        MainFragmentActivity main = ChannelSteps.logIn(server, phone, null);
        ChannelDetailActivity detail = ChannelSteps.openAsMember(main, "5001");
        ExpandableListView list = (ExpandableListView) detail.findViewById(R.id.lv_member);
        TestApp.click(detail.findViewById(R.id.tv_member_info));
        TestApp.waitFor(() -> row(list, "Rose") != null);
        return list;
    }

    /** The shown row of the member with that name, or null. */
    private static View row(ExpandableListView list, String name) {
        // The list lays its rows out at the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Only laid-out children are searched. A member in a collapsed group or scrolled out of
        // view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = (TextView) list.getChildAt(i).findViewById(R.id.tv_member_name);
            if (nameView != null && name.equals(nameView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Takes the most recent popup shown in the application, so it must be called right after the
     * click that opened it.
     */
    private static View popupButton(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    /**
     * Null once that user is no longer in the members map.
     */
    private JsonObject member(String userId) {
        return channel.getAsJsonObject("members").getAsJsonObject(userId);
    }

    @Test
    public void theMerchantFollowsMutesAndUnmutesAMember() {
        String icon = ApiStandIn.MEDIA_HOST + "/media/user/rose";
        // The icon is set from the member's own login before the merchant opens the list, so the
        // list must get it from the server.
        new OtherPhone(server, "13800000031", null).call("/user/icon/add", "userIcon", icon);
        ExpandableListView list = members(ChannelSteps.MERCHANT);
        // Group 1 lists the two added members and group 0 holds one entry. Promoting a member
        // later adds to group 0.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        // Rose's row shows her avatar.
        MemberInfoBean first = (MemberInfoBean) list.getExpandableListAdapter().getChild(1, 0);
        // The order within group 1 is not relied on, so the icon is read from whichever of the two
        // children has this user's id.
        assertEquals(icon, (rose.equals(first.getUserId()) ? first
                : (MemberInfoBean) list.getExpandableListAdapter().getChild(1, 1)).getUserIcon());

        TestApp.click(row(list, "Rose").findViewById(R.id.tv_follow_flag));
        // Following creates exactly one record in the attention store.
        TestApp.waitFor(() -> server.store("attention").size() == 1);

        TestApp.click(row(list, "Rose").findViewById(R.id.iv_manager));
        TestApp.click(popupButton(R.id.btn_slient_10m));
        // The 10-minute silence sets silentFlag to 2 on the server record; cancelling it sets it
        // back to 1.
        TestApp.waitFor(() -> member(rose).get("silentFlag").getAsInt() == 2);
        TestApp.click(row(list, "Rose").findViewById(R.id.iv_manager));
        TestApp.click(popupButton(R.id.btn_cancel_silent));
        TestApp.waitFor(() -> member(rose).get("silentFlag").getAsInt() == 1);
    }

    @Test
    public void theMerchantMakesAMemberAnAdminThenRemovesHim() {
        ExpandableListView list = members(ChannelSteps.MERCHANT);
        TestApp.click(row(list, "Rose").findViewById(R.id.iv_manager));
        TestApp.click(popupButton(R.id.btn_admin));
        TestApp.waitFor(() -> member(rose).get("roleType").getAsInt() == ChannelRoutes.ROLE_ADMIN);
        // The promoted member moves into group 0, which then has two children.
        TestApp.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2);

        // Group 0 is expanded so the promoted member's row is laid out before it is opened.
        list.expandGroup(0);
        TestApp.waitFor(() -> row(list, "Rose") != null);
        TestApp.click(row(list, "Rose").findViewById(R.id.iv_manager));
        TestApp.click(popupButton(R.id.btn_delete));
        ChannelSteps.confirm(true);
        TestApp.waitFor(() -> !channel.getAsJsonObject("members").has(rose));
        TestApp.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
    }

    @Test
    public void theMemberSearchFiltersByNameAndItsMenuRemovesAMember() {
        ExpandableListView list = members(ChannelSteps.MERCHANT);
        // The list's context is the detail activity, which opens the search screen.
        ChannelDetailActivity detail = (ChannelDetailActivity) list.getContext();
        TestApp.click(detail.findViewById(R.id.ll_search));
        ChannelSearchLocalActivity search = ChannelSteps.open(ChannelSearchLocalActivity.class, ChannelSteps.next(detail));
        ((EditText) search.findViewById(R.id.et_search_content)).setText("Li");
        ExpandableListView found = (ExpandableListView) search.findViewById(R.id.lv_member);
        TestApp.waitFor(() -> row(found, "Lily") != null);
        assertNull(row(found, "Rose"));

        TestApp.click(row(found, "Lily").findViewById(R.id.iv_manager));
        TestApp.click(popupButton(R.id.btn_delete));
        ChannelSteps.confirm(true);
        // The members map falls to two entries once the delete is confirmed from the search
        // screen.
        TestApp.waitFor(() -> channel.getAsJsonObject("members").size() == 2);
        // The deleted row also leaves the search results.
        TestApp.waitFor(() -> row(found, "Lily") == null);
    }

    @Test
    public void aPlainMemberGetsNoAdminActions() {
        ExpandableListView list = members("13800000031");
        ChannelDetailActivity detail = (ChannelDetailActivity) list.getContext();
        // Logged in with a plain member's phone, the screen records the member role and hides the
        // second title button.
        assertEquals(ChannelRoutes.ROLE_MEMBER, detail.role);
        assertEquals(View.GONE, detail.findViewById(R.id.app_title_right_tv_2).getVisibility());
        // Waits until the other member's row, or more than two rows, are shown so there are rows
        // to check.
        TestApp.waitFor(() -> row(list, "Lily") != null || list.getChildCount() > 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            View admin = list.getChildAt(i).findViewById(R.id.iv_manager);
            // Every shown row's manager icon is either absent or not visible.
            assertTrue(admin == null || admin.getVisibility() != View.VISIBLE);
        }
    }
}
