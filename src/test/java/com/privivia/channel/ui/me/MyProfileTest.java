/*
 * Tests my profile screen and what it opens. This covers editing the nickname, signature, sex and
 * birthday, adding gallery pictures and choosing the main avatar, the channel and post lists with
 * their privacy switches, and the avatar viewer's delete. setUp registers one account, and me()
 * reads that account's record from the server's user store. Tests therefore check that a change
 * reached the server, not just the screen. The helpers walk view trees, write picture files, hand
 * picks back as the image picker's result, and tell whether a grid cell shows a loaded picture.
 */
package com.privivia.channel.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jzxiang.pickerview.TimePickerDialog;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.OtherPhone;
import com.privivia.channel.view.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My profile, opened from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    private ApiStandIn server;
    /**
     * The id register returned; it keys this account's record in the server's user store.
     */
    private String id;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        id = server.register("13800000021", "secret", "小明");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /**
     * Reads the record again on every call, so conditions polled by waitFor see each update the
     * server makes.
     */
    private JsonObject me() {
        return server.store("user").get(id);
    }

    private MyPersonDetailActivity openProfile() {
        return Me.profile("13800000021", "secret", "小明");
    }

    private static String text(Activity activity, int id) {
        return Me.text(activity, id);
    }

    /**
     * Walks the tree depth-first, adding a view before its children, so found holds matches in
     * layout order. The birthday test takes the first three NumberPickers in that order as year,
     * month and day.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @Test
    public void nicknameSignatureSexAndBirthdayAreChangedFromTheProfile() {
        MyPersonDetailActivity profile = openProfile();

        TestApp.click(profile.findViewById(R.id.re_name));
        // The same UpdateMyInfoActivity edits both the nickname and the signature. The nickname
        // goes in modify_text2 and the signature in modify_text.
        UpdateMyInfoActivity name = Me.next(profile, UpdateMyInfoActivity.class);
        ((EditText) name.findViewById(R.id.modify_text2)).setText("大明");
        TestApp.tap(name.findViewById(R.id.app_title_right_tv));
        TestApp.waitFor(() -> "大明".equals(text(profile, R.id.tv_nike_name)));
        // The profile showing the new name is not enough; the server's record must hold it too.
        assertEquals("大明", me().get("nickName").getAsString());

        TestApp.click(profile.findViewById(R.id.re_sign));
        UpdateMyInfoActivity sign = Me.next(profile, UpdateMyInfoActivity.class);
        ((EditText) sign.findViewById(R.id.modify_text)).setText("今天很好");
        TestApp.tap(sign.findViewById(R.id.app_title_right_tv));
        TestApp.waitFor(() -> "今天很好".equals(text(profile, R.id.tv_sign_up)));
        assertEquals("今天很好", me().get("signature").getAsString());

        TestApp.click(profile.findViewById(R.id.re_sex));
        ChangeSexActivity sex = Me.next(profile, ChangeSexActivity.class);
        TestApp.click(sex.findViewById(R.id.tv_woman));
        TestApp.waitFor(() -> "女".equals(text(profile, R.id.tv_sex)));
        // Choosing tv_woman is stored on the server as sex 2, while the profile shows the label
        // "女".
        assertEquals(2, me().get("sex").getAsInt());

        TestApp.click(profile.findViewById(R.id.re_birthday));
        // The birthday picker is a fragment found by its tag in the support fragment manager, so
        // its wheels are reached through the fragment's view.
        TimePickerDialog picker = (TimePickerDialog) profile.getSupportFragmentManager().findFragmentByTag("year_month_day");
        List<View> wheels = new ArrayList<>();
        collect(picker.getView(), NumberPicker.class, wheels);
        ((NumberPicker) wheels.get(0)).setValue(1990);
        ((NumberPicker) wheels.get(1)).setValue(5);
        ((NumberPicker) wheels.get(2)).setValue(1);
        // The picker's buttons are found as TextViews and matched by the label "确定". Every
        // TextView with that label gets clicked.
        List<View> buttons = new ArrayList<>();
        collect(picker.getView(), TextView.class, buttons);
        for (View button : buttons) {
            if ("确定".equals(((TextView) button).getText().toString())) {
                TestApp.click(button);
            }
        }
        // Waits until the record has a birthday at all before reading it, and uses startsWith
        // because the shown text may carry more after the date.
        TestApp.waitFor(() -> me().has("birthday") && text(profile, R.id.tv_birthday).startsWith("1990-05-01"));
        assertEquals("1990-05-01", me().get("birthday").getAsString());
    }

    /** A picture as the gallery holds it. */
    private static String picture(String name, int color) throws IOException {
        // Writes a solid-colour 20×20 PNG into the app's cache directory and returns its absolute
        // path, the form the picker hands back. Each test picture gets its own colour, so the
        // three files differ.
        File file = new File(SApplication.getInstance().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Clicks the gallery's add cell and hands back the pictures as the image picker does. */
    private static void add(UploadHeadActivity gallery, String... paths) {
        GridView grid = (GridView) gallery.findViewById(R.id.my_info_image_list);
        // The last adapter position is the add cell. getView builds a fresh view for it, and
        // clicking that view's image starts the picker.
        View cell = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
        TestApp.click(cell.findViewById(R.id.iv_image));
        Intent pick = Me.next(gallery);
        assertEquals(ImgSelectActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>(Arrays.asList(paths));
        // The pick is delivered straight to the gallery with receiveResult instead of running
        // ImgSelectActivity, and the paths travel under select_Img_List.
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_Img_List", picked));
    }

    /** Whether the cell shows a loaded picture rather than an icon of the app's own. */
    private static boolean loaded(GridView grid, int cell) {
        // A drawable built from a resource remembers its resource id, and -1 means it was not. For
        // example, the add cell's own icon has an id, so it reads as not loaded.
        ImageView image = (ImageView) grid.getChildAt(cell).findViewById(R.id.iv_image);
        return image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == -1;
    }

    private JsonArray icons() {
        JsonArray icons = me().getAsJsonArray("userIcon");
        // A record with no userIcon yet yields an empty array, so size() can be polled before the
        // first upload completes.
        return icons == null ? new JsonArray() : icons;
    }

    @Test
    public void picturesAddedToTheGalleryAreUploadedAndOneIsMadeTheMainAvatar() throws IOException {
        MyPersonDetailActivity profile = openProfile();
        TestApp.tap(profile.findViewById(R.id.user_icon));
        UploadHeadActivity gallery = Me.next(profile, UploadHeadActivity.class);

        // The pictures load slowly: none lands before all three are in the grid.
        Glide.with(gallery).pauseRequests();
        add(gallery, picture("a.png", 0xffff0000), picture("b.png", 0xff00ff00), picture("c.png", 0xff0000ff));
        // Waits until the server holds all three icons and the profile's page count reads "/3", so
        // the uploads have finished before loading resumes.
        TestApp.waitFor(() -> icons().size() == 3 && "/3".equals(text(profile, R.id.tv_all_page)));
        Glide.with(gallery).resumeRequests();

        GridView grid = (GridView) gallery.findViewById(R.id.my_info_image_list);
        // The adapter item at position 1 is the second picture's string; that same string is
        // expected later as the main avatar.
        String second = (String) grid.getAdapter().getItem(1);
        // The three pictures and the add cell stand side by side, and the add cell keeps its icon once they have loaded.
        TestApp.waitFor(() -> grid.getChildCount() == 4 && loaded(grid, 0) && loaded(grid, 1) && loaded(grid, 2));
        // The first picture and the add cell share a top edge, which means all four cells sit in
        // one row.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(3).getTop());
        // The extra wait and settle give any late load into the add cell time to happen, so the
        // check below does not pass merely because loading had not got there yet.
        TestApp.sleep(500);
        TestApp.settle();
        assertFalse(loaded(grid, 3));
        // Long-clicking a freshly built view of position 1 opens a popup window, and Robolectric
        // keeps the latest popup so its menu can be reached.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_image).performLongClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TestApp.click(menu.findViewById(R.id.btn_avatar));
        // The new main avatar must show up both in the app's stored account and as the first icon
        // in the server's record.
        TestApp.waitFor(() -> second.equals(SApplication.getInstance().getAccount().getUserIcon()));
        assertEquals(second, icons().get(0).getAsJsonObject().get("iconPath").getAsString());
    }

    @Test
    public void myChannelsAndPostsAreListedAndTheSwitchesHideThemFromOthers() {
        // The channel is owned by this account, and the post is made under the same account, so
        // both appear on my profile.
        ChannelRoutes.open(server, "7001", "咖啡馆", id, 30.2, 120.1);
        new OtherPhone(server, "13800000021", null).call("/createDynamic", "channelId", "7001", "content", "开业了", "dynamicType", 1);
        MyPersonDetailActivity profile = openProfile();
        HorizontalListView channels = (HorizontalListView) profile.findViewById(R.id.his_channel);
        TestApp.waitFor(() -> channels.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rl_his_channel).getVisibility());
        GridView posts = (GridView) profile.findViewById(R.id.his_dynamic);
        TestApp.waitFor(() -> posts.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rl_his_dynamic).getVisibility());
        TestApp.sleep(550);
        // The item is clicked by position alone, with a null view, and the channel id travels in
        // the started intent.
        channels.performItemClick(null, 0, 0);
        Intent channel = Me.next(profile);
        assertEquals(ChannelDetailActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("7001", channel.getStringExtra("channel_id"));

        // Each switch click sends the new flag to the server. The channel switch goes to 0, and
        // the post switch is clicked twice so both directions are checked: first to 0, then back
        // to 1.
        TestApp.click(profile.findViewById(R.id.cb_set_channel));
        // has is checked first because the record carries no channelOpen field until the first
        // change.
        TestApp.waitFor(() -> me().has("channelOpen") && me().get("channelOpen").getAsInt() == 0);
        TestApp.click(profile.findViewById(R.id.cb_set_dynamic));
        TestApp.waitFor(() -> me().has("dynamicOpen") && me().get("dynamicOpen").getAsInt() == 0);
        TestApp.click(profile.findViewById(R.id.cb_set_dynamic));
        TestApp.waitFor(() -> me().get("dynamicOpen").getAsInt() == 1);
    }

    @Test
    public void theAvatarViewerDeletesTheShownPictureAndHandsBackTheRest() {
        // The viewer is built directly from an intent, with no server. The thumbnail list holds
        // one entry more than the urls, with "add" last.
        ArrayList<String> urls = new ArrayList<>(List.of("http://img/a.png", "http://img/b.png"));
        ArrayList<String> thumbs = new ArrayList<>(List.of("http://img/a_s.png", "http://img/b_s.png", "add"));
        ArrayList<String> ids = new ArrayList<>(List.of("i1", "i2"));
        MyInfoShowImageActivity viewer = Robolectric.buildActivity(MyInfoShowImageActivity.class, new Intent()
                .putStringArrayListExtra("urls", urls).putStringArrayListExtra("thumbUrls", thumbs)
                .putStringArrayListExtra("userIconIdList", ids).putExtra("pagerPosition", 1)).setup().get();
        // pagerPosition 1 is the second of two pictures, so the counter reads "(2/2)".
        assertEquals("(2/2)", text(viewer, R.id.page_count));
        TestApp.click(viewer.findViewById(R.id.top_view_text));
        // Confirming on the latest dialog deletes the shown picture, b, which leaves one picture,
        // so the counter reads "(1/1)".
        TestApp.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_left));
        assertEquals("(1/1)", text(viewer, R.id.page_count));
        TestApp.click(viewer.findViewById(R.id.top_view_back));
        // Going back sets the result: the remaining urls and ids, with RESULT_OK.
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(List.of("http://img/a.png"), result.getStringArrayListExtra("url"));
        assertEquals(List.of("i1"), result.getStringArrayListExtra("id"));
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }
}
