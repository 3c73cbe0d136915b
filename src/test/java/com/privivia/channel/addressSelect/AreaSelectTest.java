/*
 * Drives the area picker end to end. A user is registered, logs in through the login screen,
 * reaches the profile through the last main tab, and opens the picker from the profile's origin
 * row. Each screen is built from the intent the previous one started, so the steps must run in
 * this order. The picked names reach the profile through an activity result handed over by hand.
 * The test then waits for the server's user record and the profile's text to change. A second
 * round checks that the picker reopens at the current province's cities and that both back
 * controls climb one level.
 */
package com.privivia.channel.addressSelect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.login.LoginActivity;
import com.privivia.channel.ui.me.MyPersonDetailActivity;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The area picker on the city database that the app copies at its start. */
@RunWith(RobolectricTestRunner.class)
public class AreaSelectTest {

    /**
     * Set by TestApp.begin for each test and handed back to TestApp.end. Its "user" store is read
     * to see what the profile sent.
     */
    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /**
     * Waits until the activity has started another one, then takes that intent. The peek leaves
     * the intent queued so the wait can poll, while the get removes it. A later call therefore
     * sees only newer starts.
     */
    private static Intent next(Activity activity) {
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Clicks the first row whose adapter item equals the name. It compares items, not views, so it
     * works on rows that are not laid out. The position is passed as both position and id, with a
     * null view. A name that is absent throws an AssertionError naming it.
     */
    private static void pick(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void aProvinceCityAndDistrictPickedInTheProfileBecomeTheUsersCityAndBackLeadsToAnotherProvince() {
        // The returned id keys the user record checked after each pick.
        String id = server.register("13800000005", "secret5", "Nick");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("13800000005");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret5");
        TestApp.click(login.findViewById(R.id.btn_login));
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, next(login)).setup().get();
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        // Clicks the last child of the tab bar, the tab whose page holds the rl_info_main entry
        // clicked next.
        TestApp.click(tabs.getChildAt(tabs.getChildCount() - 1));
        TestApp.click(main.findViewById(R.id.rl_info_main));
        MyPersonDetailActivity profile = Robolectric.buildActivity(MyPersonDetailActivity.class, next(main)).setup().get();

        TestApp.click(profile.findViewById(R.id.re_from));
        // Kept so the result below is delivered against the same request intent the profile
        // started.
        Intent pickerIntent = next(profile);
        AreaSelectActivity picker = Robolectric.buildActivity(AreaSelectActivity.class, pickerIntent).setup().get();
        ListView areas = (ListView) picker.findViewById(R.id.lv_area);
        // Each pick reloads the same ListView with the next level down, so province, city and
        // district must be picked in that order.
        pick(areas, "浙江省");
        pick(areas, "杭州市");
        pick(areas, "西湖区");
        // The two activities were built separately, so the picker's result intent is delivered to
        // the profile by hand.
        shadowOf(profile).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Waits for cityName before reading all three fields, since the profile sends them only
        // after the result arrives.
        TestApp.waitFor(() -> server.store("user").get(id).has("cityName"));
        assertEquals("浙江省", server.store("user").get(id).get("provinceName").getAsString());
        assertEquals("杭州市", server.store("user").get(id).get("cityName").getAsString());
        assertEquals("西湖区", server.store("user").get(id).get("areaName").getAsString());

        // Now in 浙江省, the picker opens at its cities; back goes up a level (the title's and the device's).
        TestApp.waitFor(() -> "浙江省 杭州市 西湖区".equals(((TextView) profile.findViewById(R.id.tv_from)).getText().toString()));
        TestApp.click(profile.findViewById(R.id.re_from));
        Intent againIntent = next(profile);
        AreaSelectActivity again = Robolectric.buildActivity(AreaSelectActivity.class, againIntent).setup().get();
        ListView list = (ListView) again.findViewById(R.id.lv_area);
        // Reopened while the user is in 浙江省, the first row is already a city, not a province.
        assertEquals("杭州市", list.getAdapter().getItem(0));
        // The title's left control goes from the cities back up to the province list, where 广东省
        // can be picked.
        TestApp.click(again.findViewById(R.id.app_title_left_tv));
        pick(list, "广东省");
        pick(list, "广州市");
        // The device back key likewise leaves the districts of 广州市 for the cities of 广东省, so the
        // next pick is a city again.
        again.onBackPressed();
        pick(list, "深圳市");
        pick(list, "南山区");
        shadowOf(profile).receiveResult(againIntent, Activity.RESULT_OK, shadowOf(again).getResultIntent());
        // The profile text joins province, city and district with single spaces.
        TestApp.waitFor(() -> "广东省 深圳市 南山区".equals(((TextView) profile.findViewById(R.id.tv_from)).getText().toString()));
        assertEquals("广东省", server.store("user").get(id).get("provinceName").getAsString());
        assertEquals("深圳市", server.store("user").get(id).get("cityName").getAsString());
        assertEquals("南山区", server.store("user").get(id).get("areaName").getAsString());
    }
}
