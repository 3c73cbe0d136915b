/*
 * Robolectric tests of the screen that creates a channel activity. One test runs the whole flow:
 * from the activities tab through the form, the map, the images and the fee confirmation, to the
 * posted record, the list and the detail. The other tests cover the vote page link and the
 * refusals for name, time order and fee format. Each test gets a fresh server from TestApp.begin,
 * so stores such as "activity" start empty. The helpers drive the form's sub-screens the same way:
 * take the intent the form started for a result, open or answer that screen, and feed its result
 * back through receiveResult.
 */
package com.privivia.channel.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.map.BaiduMapActivity;
import com.privivia.channel.ui.me.EditActiviteAddrActivity;
import com.privivia.channel.ui.me.EditActiviteDescActivity;
import com.privivia.channel.ui.webview.WebviewActivity;
import com.jzxiang.pickerview.TimePickerDialog;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** Creating an activity, and the fee and date rules of the form. */
@RunWith(RobolectricTestRunner.class)
public class CreateActivityTest {

    /**
     * Queried by every helper and assertion; replaced before each test, so no record carries from
     * one test to the next.
     */
    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after each test even when the test fails, so the server is always ended.
        TestApp.end(server);
    }

    private static PopupWindow popup() {
        // Returns the popup shown most recently in the whole application. Callers read it straight
        // after the tap that opens it; if that tap opened nothing, an older popup would come back.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(Activity screen, int id) {
        // Casts the view to TextView, so it works for EditText fields too; an id missing from the
        // screen gives a NullPointerException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks tomorrow at this hour in the time picker the field opens, and confirms. */
    /** Taps the row, types the text into the edit page it opens and saves it; the page's result goes back. */
    private static void edit(ChannelCreateActivities create, int row, Class<? extends Activity> page, String text) {
        // The row must start its editor for a result. getNextStartedActivityForResult takes that
        // request off the queue, so the same intent both opens the editor and later matches the
        // result to the request.
        TestApp.tap(create.findViewById(row));
        ShadowActivity.IntentForResult request = shadowOf(create).getNextStartedActivityForResult();
        Activity editor = ChannelSteps.open(page, request.intent);
        ((EditText) editor.findViewById(R.id.edit_activite_desc)).setText(text);
        // The title's right text saves; the editor sets its result code and intent, which the
        // shadow keeps for the next line.
        TestApp.tap(editor.findViewById(R.id.app_title_right_tv));
        // Robolectric does not pass results between activities by itself, so the editor's code and
        // data are handed to the form by hand, keyed by the original request intent.
        shadowOf(create).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static void pickTime(ChannelCreateActivities create, int field, int hour) {
        // A click on the field adds a TimePickerDialog fragment under the tag "all", which is
        // looked up next.
        TestApp.click(create.findViewById(field));
        TimePickerDialog picker = (TimePickerDialog) create.getSupportFragmentManager().findFragmentByTag("all");
        ViewGroup root = (ViewGroup) picker.getView();
        ViewGroup wheels = (ViewGroup) root.getChildAt(1);
        // Tomorrow is used so that any hour lies in the future, whatever the time of the run.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Calendar months count from 0, so 1 is added for the month wheel. For example, hour 10
        // sets tomorrow at 10:00 with minute 0, which later shows as a startTime ending in "
        // 10:00:00".
        int[] values = {tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH), hour, 0};
        for (int i = 0; i < values.length; i++) {
            ((NumberPicker) wheels.getChildAt(i * 2)).setValue(values[i]);
        }
        TestApp.click(((ViewGroup) root.getChildAt(0)).getChildAt(2));
    }

    private static ChannelCreateActivities openForm() {
        // The form is started directly with channel "5001" and role 4 as extras, with no login or
        // channel set up on the server.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelCreateActivities.class)
                .putExtra("channel_id", "5001").putExtra("role", 4);
        return ChannelSteps.open(ChannelCreateActivities.class, intent);
    }

    /** The channel's owner opens its activities tab and taps the tab's send button; returns the tab. */
    private View tapSendOnTheActivitiesTab() {
        // Logs in, then opens channel 5001 at 30.25, 120.15 with this user's id as its owner, so
        // the tab treats them as the channel's manager.
        MainFragmentActivity main = ChannelSteps.logIn(server, "13900000001", "店主");
        JsonObject channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", server.findUser("13900000001").get("id").getAsString(), 30.25, 120.15);
        View tab = ActivitiesTabTest.openTab(main, channel);
        View send = tab.findViewById(R.id.chat_send_activity);
        // The send button is not visible at first; the wait holds until the tab shows it, and the
        // tap then opens the popup read by the callers.
        TestApp.waitFor(() -> send.getVisibility() == View.VISIBLE);
        TestApp.tap(send);
        return tab;
    }

    @Test
    public void aManagerCreatesAnActivityWithItsPlaceAndImagesAndItShowsInTheList() throws Exception {
        View tab = tapSendOnTheActivitiesTab();
        // In the send popup, send_dynamic_img leads to the create form; the form is built from the
        // intent the tab's activity started.
        TestApp.click(popup().getContentView().findViewById(R.id.send_dynamic_img));
        ChannelCreateActivities create = ChannelSteps.open(ChannelCreateActivities.class, ChannelSteps.next((Activity) tab.getContext()));

        ((EditText) create.findViewById(R.id.activities_ed_name)).setText("咖啡拉花课");
        ((EditText) create.findViewById(R.id.ed_activities_input_money)).setText("20");
        edit(create, R.id.ll_activities_input_description, EditActiviteDescActivity.class, "老师手把手教拉花");
        // Start 10:00 and end 12:00 on the same day, so the end follows the start and neither time
        // is refused.
        pickTime(create, R.id.tv_activities_start_time, 10);
        pickTime(create, R.id.tv_activities_end_time, 12);
        // the reminder and detailed address rows take taps: they are laid out with their words
        TestApp.tap(create.findViewById(R.id.ll_set_hint_time));
        // The reminder popup holds its wheel at child 1 and the confirm at child 0's third child;
        // the repeat popup below is laid out the same way.
        NumberPicker remind = (NumberPicker) ((ViewGroup) popup().getContentView()).getChildAt(1);
        remind.setValue(2);
        TestApp.click(((ViewGroup) ((ViewGroup) popup().getContentView()).getChildAt(0)).getChildAt(2));
        assertEquals("提前5分钟", text(create, R.id.tv_acitivties_create_set_hint_time));
        TestApp.tap(create.findViewById(R.id.ll_set_repeat));
        ((NumberPicker) ((ViewGroup) popup().getContentView()).getChildAt(1)).setValue(2);
        TestApp.click(((ViewGroup) ((ViewGroup) popup().getContentView()).getChildAt(0)).getChildAt(2));
        assertEquals("每周重复", text(create, R.id.tv_acitivties_create_set_repeat));
        // the switch rows take taps: sign-up ahead and on-site go out with the activity
        TestApp.tap(create.findViewById(R.id.ll_join_before));
        TestApp.tap(create.findViewById(R.id.ll_scene_active));
        TestApp.tap(create.findViewById(R.id.ll_sync_as_chat_room));
        // Only the sync row is checked on screen; the sign-up and on-site taps are checked through
        // applyFlag and localeFlag of 1 in the posted record.
        assertTrue(((CheckBox) create.findViewById(R.id.cb_activities_sync_as_chat_room)).isChecked());

        // The place from the map picker: the screen starts it and reads the place it sends back.
        TestApp.click(create.findViewById(R.id.ll_map));
        // The map screen is never run. The test answers as it would, with a PoiInfo under the
        // "POI" extra.
        ShadowActivity.IntentForResult map = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(BaiduMapActivity.class.getName(), map.intent.getComponent().getClassName());
        PoiInfo place = new PoiInfo();
        place.name = "湖畔咖啡馆";
        place.address = "西湖区北山街 1 号";
        place.location = new LatLng(30.26, 120.14);
        shadowOf(create).receiveResult(map.intent, Activity.RESULT_OK, new Intent().putExtra("POI", place));
        // The place's name labels the map row. The detailed address typed next is what goes out as
        // activityAddr, while locationLat 30.26 comes from the picked place.
        assertEquals("湖畔咖啡馆", text(create, R.id.tv_activities_set_add_map));
        edit(create, R.id.ll_activities_input_detail_addr, EditActiviteAddrActivity.class, "西湖区北山街 1 号二楼");

        GridView images = (GridView) create.findViewById(R.id.gridview);
        // The grid starts with a single cell; clicking its image starts the image picker for a
        // result.
        TestApp.waitFor(() -> images.getChildCount() == 1);
        TestApp.click(images.getChildAt(0).findViewById(R.id.iv_image));
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(ImgSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The form passes 4 as is_select_num to the picker.
        assertEquals(4, pick.intent.getIntExtra("is_select_num", 0));
        ArrayList<String> picked = new ArrayList<>();
        for (String name : new String[]{"cup.png", "art.png"}) {
            File file = new File(SApplication.getInstance().getCacheDir(), name);
            // Writes real PNG files into the app's cache. The heights 30 + 0 and 30 + 1 make the
            // two images differ.
            ImageIO.write(new BufferedImage(40, 30 + picked.size(), BufferedImage.TYPE_INT_RGB), "png", file);
            picked.add(file.getPath());
        }
        // The paths go back under "select_Img_List", the key the form reads.
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_Img_List", picked));

        // Saving a form with a fee of 20 shows a confirm popup before anything is posted.
        TestApp.tap(create.findViewById(R.id.app_title_right_tv));
        // the fee's confirm: its words and buttons on a light panel at the bottom of a dark mask over the screen
        View confirm = popup().getContentView();
        // Waits for layout so that the heights compared below are real.
        TestApp.waitFor(() -> confirm.getHeight() > 0);
        View title = confirm.findViewById(R.id.tv_title);
        // The mask fills the popup. The title must start below half its height: for a popup 800
        // high, the title's top plus its panel's top must pass 400.
        assertEquals(confirm.getHeight(), confirm.findViewById(R.id.rl_dialog).getHeight());
        assertTrue(title.isShown() && title.getTop() + ((View) title.getParent()).getTop() > confirm.getHeight() / 2);
        assertNotNull(((View) title.getParent()).getBackground());
        TestApp.click(confirm.findViewById(R.id.btn_ok));
        // btn_ok posts the activity; the form finishes once the post is done.
        TestApp.waitFor(create::isFinishing);
        // The store was empty at setUp, so its one value is this activity.
        JsonObject posted = server.store("activity").values().iterator().next();
        assertEquals("咖啡拉花课", posted.get("activityName").getAsString());
        assertEquals(20.0, posted.get("activityMoney").getAsDouble(), 0);
        assertEquals("西湖区北山街 1 号二楼", posted.get("activityAddr").getAsString());
        assertEquals(30.26, posted.get("locationLat").getAsDouble(), 1e-9);
        // Only the time of day is checked; the date is tomorrow's and changes with the day of the
        // run.
        assertTrue(posted.get("startTime").getAsString().endsWith(" 10:00:00"));
        assertEquals(1, posted.get("applyFlag").getAsInt());
        assertEquals(1, posted.get("localeFlag").getAsInt());
        assertEquals(2, posted.getAsJsonArray("images").size());

        ListView list = (ListView) tab.findViewById(R.id.EL_ActivitiesList);
        // The tab's list takes in the new activity without being refreshed by the test.
        TestApp.waitFor(() -> ActivitiesTabTest.adapter(list).getCount() == 1);
        assertEquals("咖啡拉花课", ActivitiesTabTest.adapter(list).getActivity(0).getActivityName());

        // its detail shows both pictures, loaded from the upload host's bucket URLs
        View pictures = ActivityDetailTest.openDetail(tab, 0).findViewById(R.id.ll_image);
        // Both image views in the detail must receive a drawable, which requires both uploaded
        // images to load back.
        for (int id : new int[]{R.id.iv1, R.id.iv2}) {
            ImageView picture = (ImageView) pictures.findViewById(id);
            TestApp.waitFor(() -> picture.getDrawable() != null);
        }
    }

    @Test
    public void aManagersAddVotePageFromTheActivitiesTabIsAskedOverHttps() {
        View tab = tapSendOnTheActivitiesTab();
        TestApp.click(popup().getContentView().findViewById(R.id.send_dynamic_video));
        // send_dynamic_video opens a WebviewActivity. Its URL must begin with the https addvote
        // address for channel 5001, so an http URL or another channel id fails.
        Intent vote = ChannelSteps.next((Activity) tab.getContext());
        assertEquals(WebviewActivity.class.getName(), vote.getComponent().getClassName());
        assertTrue(vote.getStringExtra("url").startsWith("https://h5.channel-app.example/addvote?channelId=5001"));
    }

    @Test
    public void aMissingNameAndAnEndBeforeTheStartAreRefusedWithTheFormsAnswers() {
        ChannelCreateActivities create = openForm();
        // An empty form is refused first for its missing name.
        TestApp.tap(create.findViewById(R.id.app_title_right_tv));
        assertEquals(create.getString(R.string.toast_activity_name_empty), ShadowToast.getTextOfLatestToast());

        // The end field refuses to open its picker while no start is set.
        TestApp.click(create.findViewById(R.id.tv_activities_end_time));
        assertEquals(create.getString(R.string.toast_activite_begin_date), ShadowToast.getTextOfLatestToast());
        // Start at 12:00 and end at 10:00 on the same day: the end comes first, so the form shows
        // its toast and empties the end field.
        pickTime(create, R.id.tv_activities_start_time, 12);
        pickTime(create, R.id.tv_activities_end_time, 10);
        assertEquals(create.getString(R.string.toast_activite_end_start_time), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(create, R.id.tv_activities_end_time));

        ((EditText) create.findViewById(R.id.activities_ed_name)).setText("咖啡拉花课");
        ((TextView) create.findViewById(R.id.ed_activities_input_description)).setText("老师手把手教拉花");
        // With name and description filled but the end cleared, the next refusal is for the end
        // date, and no other screen is started.
        TestApp.tap(create.findViewById(R.id.app_title_right_tv));
        assertEquals(create.getString(R.string.toast_activite_end_date), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void theFeeKeepsTwoDecimalsAtMost99999AndNoLeadingOrTrailingPoint() {
        ChannelCreateActivities create = openForm();
        EditText fee = (EditText) create.findViewById(R.id.ed_activities_input_money);
        // Three decimals are cut back to two: "12.345" becomes "12.34", with a toast.
        fee.setText("12.345");
        assertEquals("12.34", fee.getText().toString());
        assertEquals("只能精确到小数点后两位", ShadowToast.getTextOfLatestToast());
        // A lone point is removed at once.
        fee.setText(".");
        assertEquals("", fee.getText().toString());
        // 100000 is over the 99999 limit, so its last digit is dropped, leaving 10000.
        fee.setText("100000");
        assertEquals("10000", fee.getText().toString());
        assertEquals("活动金额不得大于99999元", ShadowToast.getTextOfLatestToast());
        // A leading zero followed by another digit is cut back to "0".
        fee.setText("05");
        assertEquals("0", fee.getText().toString());

        ((EditText) create.findViewById(R.id.activities_ed_name)).setText("咖啡拉花课");
        ((TextView) create.findViewById(R.id.ed_activities_input_description)).setText("老师手把手教拉花");
        pickTime(create, R.id.tv_activities_start_time, 10);
        pickTime(create, R.id.tv_activities_end_time, 12);
        // A trailing point gets past typing but is refused on save. Everything else in the form is
        // valid here, so the format toast is the only refusal.
        fee.setText("12.");
        TestApp.tap(create.findViewById(R.id.app_title_right_tv));
        assertEquals("报名费用格式不正确", ShadowToast.getTextOfLatestToast());
    }
}
