/*
 * Checks that the Me tab's list of activities holds only those the user posted or applied for, and
 * that tapping a row opens its detail. The test registers a channel owner and logs Rose in, then
 * seeds three activities: one by the owner with Rose in its applies map, one Rose posted in
 * another channel, and one by the owner that Rose has no part in. The list is reached through the
 * last main tab and the activities entry. It is read from the view of the MyActiviteFragment_New
 * among the screen's fragments.
 */
package com.privivia.channel.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.adapter.ActiviteListAdapter;
import com.privivia.channel.fragment.MyActiviteFragment_New;
import com.privivia.channel.ui.me.MyActivitiesActivity;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** My activities, from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class MyActivitiesTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    @Test
    public void myActivitiesListWhatIPostedOrSignedUpForAndOpenTheirDetail() {
        String boss = server.register("13900000001", "secret", "店主");
        ChannelRoutes.open(server, "5001", "湖畔咖啡", boss, 30.25, 120.15);
        MainFragmentActivity main = ChannelSteps.logIn(server, "13800000081", "Rose");
        String rose = server.findUser("13800000081").get("id").getAsString();
        // Putting Rose's id into applies is what counts this activity as one she signed up for.
        // The third activity has no such entry, so it must stay out of the list.
        Fixtures.activity(server, "5001", boss, "咖啡品鉴", 0).getAsJsonObject("applies").addProperty(rose, 1);
        Fixtures.activity(server, "5002", rose, "读书会", 0);
        Fixtures.activity(server, "5001", boss, "拉花课", 0);

        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        // The Me tab is taken as the last child of the tab bar.
        TestApp.click(tabs.getChildAt(tabs.getChildCount() - 1));
        TestApp.click(main.findViewById(R.id.ll_activity));
        MyActivitiesActivity mine = ChannelSteps.open(MyActivitiesActivity.class, ChannelSteps.next(main));
        View page = null;
        // The loop keeps the view of the last MyActiviteFragment_New it finds. If none is
        // attached, page stays null and the findViewById below throws.
        for (Fragment fragment : mine.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyActiviteFragment_New) {
                page = fragment.getView();
            }
        }
        ListView list = (ListView) page.findViewById(R.id.EL_ActivitiesList);
        ActiviteListAdapter adapter = ActivitiesTabTest.adapter(list);
        // Expects two rows: Rose's own 读书会 first, then 咖啡品鉴. 拉花课 is left out.
        TestApp.waitFor(() -> adapter.getCount() == 2);
        assertEquals("读书会", adapter.getActivity(0).getActivityName());
        assertEquals("咖啡品鉴", adapter.getActivity(1).getActivityName());

        TestApp.click(ActivitiesTabTest.row(list, 1));
        ShadowActivity.IntentForResult open = shadowOf(mine).getNextStartedActivityForResult();
        ActivityDetailActivity detail = ChannelSteps.open(ActivityDetailActivity.class, open.intent);
        TestApp.waitFor(() -> "咖啡品鉴".equals(((TextView) detail.findViewById(R.id.tv_activite_name)).getText().toString()));
    }
}
