/*
 * Drives, under Robolectric, the report and shield screens that are reached from another member's
 * page in the channel, against a server whose stores the tests read back. Setup opens the channel
 * and registers the reported user with a birthday and a sex. It adds her and the logged-in user as
 * members, walks from the channel detail's member list to her PersonDetailActivity, and waits
 * until that page shows her name. Both tests start their screen through fromHisPage, so the person
 * field must be set before either runs. tearDown lets pending calls and posted work finish before
 * the server ends.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.google.gson.JsonObject;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Reporting a member of the channel and shielding him, from his page. */
@RunWith(RobolectricTestRunner.class)
public class ChannelReportTest {

    /**
     * Started in setUp and ended in tearDown; its stores are where the tests read what the app
     * sent.
     */
    private ApiStandIn server;
    /**
     * The reported user's id, as register returned it; it is both the intent's id extra and the
     * second half of the shield key.
     */
    private String lily;
    private PersonDetailActivity person;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        JsonObject channel = ChannelSteps.openChannel(server);
        lily = server.register("13800000061", "secret", "Lily");
        // Her personal data, as she filled it in.
        server.store("user").get(lily).addProperty("birthday", "1995-05-01");
        server.store("user").get(lily).addProperty("sex", 2);
        // She becomes a member before anyone logs in, so the member list loaded later already
        // holds her.
        ChannelRoutes.addMember(channel, lily, ChannelRoutes.ROLE_MEMBER);
        MainFragmentActivity main = ChannelSteps.logIn(server, "13800000062", "Rose");
        // The logged-in user is looked up after logIn, because logIn registers him only if he is
        // new; openAsMember then waits until the channel is recorded as joined.
        ChannelRoutes.addMember(channel, server.findUser("13800000062").get("id").getAsString(), ChannelRoutes.ROLE_MEMBER);
        ChannelDetailActivity detail = ChannelSteps.openAsMember(main, "5001");
        // The member list is read only after this click, and its rows arrive asynchronously, hence
        // the wait below.
        TestApp.click(detail.findViewById(R.id.tv_member_info));
        ExpandableListView members = (ExpandableListView) detail.findViewById(R.id.lv_member);
        // Each poll of rowOf idles the main looper for 50 ms, so this wait also lets the list lay
        // its rows out.
        TestApp.waitFor(() -> rowOf(members, "Lily") >= 0);
        int row = rowOf(members, "Lily");
        // performItemClick takes the child at the visible index and the adapter position, which is
        // the first visible position plus that index; with no scrolling both equal row.
        members.performItemClick(members.getChildAt(row), members.getFirstVisiblePosition() + row, 0);
        // open throws if the started intent names any screen other than PersonDetailActivity.
        person = open(PersonDetailActivity.class, next(detail));
        // A non-empty name means her data has loaded before either test starts.
        TestApp.waitFor(() -> !((TextView) person.findViewById(R.id.user_name)).getText().toString().isEmpty());
    }

    /**
     * The screen his page's menu opens (the menu is the profile screen's): report with his id and
     * the person type 3, shield with his id.
     */
    private <T extends android.app.Activity> T fromHisPage(Class<T> screen) {
        // Builds by hand the intent the page's menu would send; the type 3 put here is what the
        // report test reads back as targetType "3".
        return open(screen, new Intent(person, screen).putExtra("id", lily).putExtra("type", 3).putExtra("is_picture", true));
    }

    @After
    public void tearDown() throws Exception {
        // Lets the last HTTP calls and main-thread posts end first, so nothing runs against a
        // server that has already ended.
        ChannelSteps.quiet();
        TestApp.end(server);
    }

    private static int rowOf(ExpandableListView list, String name) {
        // Idles for 50 ms first, so rows posted since the last call are laid out before they are
        // searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Only attached children are searched, so a row scrolled out of view gives -1, and
        // children without the name view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = (TextView) list.getChildAt(i).findViewById(R.id.tv_member_name);
            if (nameView != null && name.equals(nameView.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aMemberIsReportedWithTheChosenReason() {
        // Stores two reasons, ids 1 and 2, each keyed by its id string, so the list must show
        // exactly two rows.
        for (String[] type : new String[][]{{"1", "色情低俗"}, {"2", "广告骚扰"}}) {
            JsonObject reason = new JsonObject();
            reason.addProperty("informTypeId", Integer.parseInt(type[0]));
            reason.addProperty("typeName", type[1]);
            server.store("informType").put(type[0], reason);
        }
        ChannelReportActivity report = fromHisPage(ChannelReportActivity.class);
        ListView reasons = (ListView) report.findViewById(R.id.lv_report);
        TestApp.waitFor(() -> reasons.getAdapter().getCount() == 2);
        // Position 1 is the second stored reason, id 2; shownRow turns that position into the
        // child view that is on screen.
        reasons.performItemClick(ChannelSteps.shownRow(reasons, 1), 1, 1);
        // The title's right text submits the report, and the screen finishes once the server has
        // answered.
        TestApp.tap(report.findViewById(R.id.app_title_right_tv));
        TestApp.waitFor(report::isFinishing);
        // The first inform record is stored under "1"; its informType "2" shows that the clicked
        // second row was sent.
        JsonObject sent = server.store("inform").get("1");
        assertEquals("2", sent.get("informType").getAsString());
        assertEquals("3", sent.get("targetType").getAsString());
        assertEquals(lily, sent.get("targetId").getAsString());
    }

    @Test
    public void shieldingSwitchesAreKeptForThatPerson() {
        ShieldSettingActivity shield = fromHisPage(ShieldSettingActivity.class);
        String me = server.findUser("13800000062").get("id").getAsString();
        // The screen shows what is kept before the user touches it.
        TestApp.waitFor(() -> server.store("shield").containsKey(me + ":" + lily));
        // Lets the load of the kept switches finish, so the click below does not race the screen's
        // first state.
        ChannelSteps.quiet();
        View chat = shield.findViewById(R.id.sv_shield_target_chat);
        // The shield record is keyed by the viewer's id and the target's id joined by a colon; a
        // switch that is turned on is kept as 1.
        TestApp.click(chat);
        TestApp.waitFor(() -> server.store("shield").containsKey(me + ":" + lily)
                && server.store("shield").get(me + ":" + lily).get("targetPrivateChat").getAsInt() == 1);
        // The record already exists at this point, so the wait reads the field directly.
        TestApp.click(shield.findViewById(R.id.sv_shield_my_dynamic));
        TestApp.waitFor(() -> server.store("shield").get(me + ":" + lily).get("myDynamicView").getAsInt() == 1);

        // Opened again, the screen shows what was kept.
        ShieldSettingActivity again = open(ShieldSettingActivity.class, new Intent(shield.getIntent()));
        // The reopened screen's load must answer before its switch can show the kept value.
        ChannelSteps.settle();
        TestApp.waitFor(() -> ((android.widget.Checkable) again.findViewById(R.id.sv_shield_target_chat)).isChecked());
    }
}
