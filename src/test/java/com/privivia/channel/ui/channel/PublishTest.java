/*
 * Covers picking media for a life-circle post and publishing it. startPost opens the publish
 * screen through the circle's title button and a popup choice. pick drives the image picker and
 * hands its result back to the publish screen. The tests then check the server's dynamic store,
 * that uploaded file URLs end in the SHA-1 of the file's bytes, and what the circle feed shows
 * first. Pictures come from DevicePhotos and the video from a file written into
 * AppConstants.PHOTO_DIR, so each test sets what the device holds before opening any picker.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.delivered;
import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.ui.VideoActivity;
import com.privivia.channel.ui.channel.together.CreateSameChannelActivity;
import com.privivia.channel.view.LazyViewpager;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

/** Publishing a post to the life circle: pictures picked on the device, or a video. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** The life circle's publish button and the choice of pictures or video in its popup. */
    static ChannelPublicPictureActivity startPost(ChannelCircleActivity circle, int choice) {
        // The popup is the latest PopupWindow the application's shadow recorded; choice is the id
        // of the pictures or video entry inside it.
        TestApp.tap(circle.findViewById(R.id.app_title_right_tv));
        TestApp.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice));
        return open(ChannelPublicPictureActivity.class, next(circle));
    }

    /** Picks the newest pictures of the device's camera folder in the picker the grid's add cell opens. */
    static void pick(ChannelPublicPictureActivity publish, int count) {
        GridView grid = (GridView) publish.findViewById(R.id.gv_image);
        // The add cell is taken to be the grid's last child.
        TestApp.click(grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_image));
        // The intent is kept so the picker's result can later be delivered against this same
        // request.
        Intent pickIntent = next(publish);
        ImgSelectActivity picker = open(ImgSelectActivity.class, pickIntent);
        GridView pictures = (GridView) picker.findViewById(R.id.id_gridView);
        // The picker grid has one extra cell before the photos, so count photos make count + 1
        // cells. The camera folder must therefore hold exactly count pictures. The wait also needs
        // all cells laid out as children, because the clicks below index children.
        TestApp.waitFor(() -> pictures.getAdapter().getCount() == count + 1 && pictures.getChildCount() == count + 1);
        // Index 0 is the extra cell, so selection starts at 1.
        for (int i = 1; i <= count; i++) {
            TestApp.click(pictures.getChildAt(i).findViewById(R.id.ll_item_select));
        }
        TestApp.tap(picker.findViewById(R.id.app_title_right_tv));
        // The two screens were built separately, so receiveResult hands the publish screen the
        // result intent the picker set.
        shadowOf(publish).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    private static String sha1(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Hex of the SHA-1 of the whole file, two lowercase digits per byte. The tests match it
        // against the end of the stored file URL.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static DynamicBean top(ChannelCircleActivity circle) {
        ListView feed = (ListView) circle.findViewById(R.id.lv_circle);
        // The newest post is read from adapter position 1. With two items or fewer the feed is
        // treated as having no post, and null is returned.
        return feed.getAdapter().getCount() > 2 ? (DynamicBean) feed.getAdapter().getItem(1) : null;
    }

    @Test
    public void aPictureFromTheDeviceIsUploadedWithThePostWhichShowsAtTheTopOfTheLifeCircle() throws Exception {
        MainFragmentActivity main = logIn(server, "13800000031", "Nick");
        File photo = DevicePhotos.take("IMG_0001.jpg");
        ChannelCircleActivity circle = LifeCircleTest.openCircle(main);
        ChannelPublicPictureActivity publish = startPost(circle, R.id.send_dynamic_img);
        ((EditText) publish.findViewById(R.id.et_content)).setText("今天天气好");
        pick(publish, 1);
        TestApp.tap(publish.findViewById(R.id.app_title_right_tv));

        // Publishing is asynchronous, so the test waits for exactly one stored post before reading
        // it.
        TestApp.waitFor(() -> server.store("dynamic").size() == 1);
        JsonObject post = server.store("dynamic").values().iterator().next();
        assertEquals("今天天气好", post.get("content").getAsString());
        String url = post.getAsJsonArray("files").get(0).getAsJsonObject().get("filePath").getAsString();
        // The URL ending in the photo's SHA-1 shows that the device's own bytes were uploaded.
        assertTrue(url.endsWith("/" + sha1(photo)));
        // The top of the feed must be the stored post's id, not just any post.
        TestApp.waitFor(() -> top(circle) != null && post.get("dynamicId").getAsString().equals(top(circle).getDynamicId()));
        assertEquals("今天天气好", LifeCircleTest.feed(circle));
        View row = LifeCircleTest.row(circle, 1);
        assertTrue(row.findViewById(R.id.ll_image).isShown());
        // A picture post shows the image area and hides the video cover.
        assertFalse(row.findViewById(R.id.iv_dynamic_state_extra_video).isShown());
    }

    @Test
    public void picturesShowFullSizeInThePickerAndInTheImagePagerWhoseDeleteTakesOneOffThePost() {
        MainFragmentActivity main = logIn(server, "13800000033", "Nick");
        // Two camera photos plus a screenshot in a second folder, so the folder list below has two
        // entries.
        DevicePhotos.take("IMG_0001.jpg");
        DevicePhotos.take("IMG_0002.jpg");
        File screenshot = DevicePhotos.take(DevicePhotos.SCREENSHOTS, "Screenshot_1.png");
        ChannelCircleActivity circle = LifeCircleTest.openCircle(main);
        ChannelPublicPictureActivity publish = startPost(circle, R.id.send_dynamic_img);
        pick(publish, 2);
        GridView grid = (GridView) publish.findViewById(R.id.gv_image);
        TestApp.click(grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_image));
        Intent pickIntent = next(publish);
        ImgSelectActivity picker = open(ImgSelectActivity.class, pickIntent);
        GridView pictures = (GridView) picker.findViewById(R.id.id_gridView);
        // Reopened, the picker again shows three cells: the extra one and both camera photos.
        TestApp.waitFor(() -> pictures.getChildCount() == 3);
        // Child 2 is the second camera photo, so the preview reads 2/2.
        TestApp.click(pictures.getChildAt(2).findViewById(R.id.id_item_image_img));
        View preview = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.tv_position)).getText().toString());
        TestApp.click(picker.findViewById(R.id.id_choose_dir));
        ListView folders = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.id_list_dir);
        // One entry per folder holding pictures: the camera folder and the screenshots folder.
        assertEquals(2, folders.getAdapter().getCount());
        // Position 1 switches the grid to the folder with the single screenshot, giving two
        // children with the extra cell.
        folders.performItemClick(null, 1, 1);
        TestApp.waitFor(() -> pictures.getChildCount() == 2);
        TestApp.click(pictures.getChildAt(1).findViewById(R.id.ll_item_select));
        TestApp.tap(picker.findViewById(R.id.app_title_right_tv));
        shadowOf(publish).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The grid holds the two earlier picks, then the screenshot at index 2, then the add cell:
        // four items in all.
        TestApp.waitFor(() -> grid.getAdapter().getCount() == 4 && screenshot.getPath().equals(grid.getAdapter().getItem(2)));
        // The add cell shows after the three pictures, for a fourth.
        TestApp.waitFor(() -> grid.getChildCount() == 4);
        // The add cell, at child 3, still opens the picker for a fourth picture.
        TestApp.tap(grid.getChildAt(3).findViewById(R.id.iv_image));
        assertEquals(ImgSelectActivity.class.getName(), next(publish).getComponent().getClassName());

        String first = (String) grid.getAdapter().getItem(0);
        TestApp.click(grid.getChildAt(0).findViewById(R.id.iv_image));
        ImagePagerActivity pager = open(ImagePagerActivity.class, next(publish));
        // The pager holds all three picked pictures.
        assertEquals(3, ((LazyViewpager) pager.findViewById(R.id.pager)).getAdapter().getCount());
        // The title's right action deletes the shown picture, which is the first one, since the
        // pager was opened from child 0.
        TestApp.tap(pager.findViewById(R.id.app_title_right_tv));
        TestApp.waitFor(() -> grid.getAdapter().getCount() == 3);
        // The first picture must be in neither of the two picture slots that remain.
        assertFalse(grid.getAdapter().getItem(0).equals(first) || grid.getAdapter().getItem(1).equals(first));
    }

    @Test
    public void theChooserOfANewSameTopicChannelsCoverListsTheCameraPhotosAndReturnsTheOnePicked() {
        logIn(server, "13800000034", "Nick");
        File photo = DevicePhotos.take("IMG_0001.jpg");
        CreateSameChannelActivity create = open(CreateSameChannelActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateSameChannelActivity.class));
        TestApp.click(create.findViewById(R.id.create_same_channel_select_img));
        Intent chooseIntent = next(create);
        ChannelChooseImageActivity chooser = open(ChannelChooseImageActivity.class, delivered(chooseIntent));
        GridView photos = (GridView) chooser.findViewById(R.id.id_gridView);
        // Two children: the chooser's extra cell and the single camera photo.
        TestApp.waitFor(() -> photos.getAdapter() != null && photos.getChildCount() == 2);
        TestApp.click(photos.getChildAt(1).findViewById(R.id.ll_item_select));
        TestApp.click(chooser.findViewById(R.id.btn_complete));
        // The chosen file comes back as the first entry of the path string list.
        assertEquals(photo.getPath(), shadowOf(chooser).getResultIntent().getStringArrayListExtra("path").get(0));
        shadowOf(create).receiveResult(chooseIntent, Activity.RESULT_OK, delivered(shadowOf(chooser).getResultIntent()));
    }


    @Test
    public void aVideoChosenAmongTheRecordedOnesIsPostedAsAVideo() throws Exception {
        MainFragmentActivity main = logIn(server, "13800000032", "Nick");
        // the one video recorded on this phone (the folder outlives a test: it is named once)
        File video = new File(AppConstants.PHOTO_DIR, "video_" + System.currentTimeMillis() + ".mp4");
        // mkdirs leaves an existing folder as it is. The loop then empties it, so the file written
        // next is the only video.
        video.getParentFile().mkdirs();
        for (File other : video.getParentFile().listFiles()) {
            other.delete();
        }
        try (FileOutputStream out = new FileOutputStream(video)) {
            // 2048 bytes give the file content to upload and hash.
            out.write(new byte[2048]);
        }
        ChannelCircleActivity circle = LifeCircleTest.openCircle(main);
        ChannelPublicPictureActivity publish = startPost(circle, R.id.send_dynamic_video);
        GridView grid = (GridView) publish.findViewById(R.id.gv_image);
        // In a video post, the grid's first child opens the recorder.
        TestApp.click(grid.getChildAt(0).findViewById(R.id.iv_image));
        ChannelVideoActivity recorder = open(ChannelVideoActivity.class, next(publish));
        TestApp.click(recorder.findViewById(R.id.iv_more));
        ChannelSelectVideoActivity videos = open(ChannelSelectVideoActivity.class, next(recorder));
        GridView recorded = (GridView) videos.findViewById(R.id.gridview);
        // The one video sits at child 1, after the grid's leading cell.
        TestApp.waitFor(() -> recorded.getChildCount() == 2);
        TestApp.click(recorded.getChildAt(1));
        TestApp.waitFor(() -> grid.getAdapter().getCount() == 1 && video.getPath().equals(grid.getAdapter().getItem(0)));
        TestApp.tap(publish.findViewById(R.id.app_title_right_tv));

        TestApp.waitFor(() -> server.store("dynamic").size() == 1);
        JsonObject post = server.store("dynamic").values().iterator().next();
        // The stored post has dynamicType 2, and the feed's top post must show the same type with
        // state 0.
        assertEquals(2, post.get("dynamicType").getAsInt());
        assertTrue(post.getAsJsonArray("files").get(0).getAsJsonObject().get("filePath").getAsString().endsWith("/" + sha1(video)));
        TestApp.waitFor(() -> top(circle) != null && top(circle).getDynamicType() == 2 && top(circle).getState() == 0);
        // The file is removed once its post is in the feed, since the folder outlives the test.
        video.delete();
        // its cover opens the video
        TestApp.click(LifeCircleTest.row(circle, 1).findViewById(R.id.iv_dynamic_state_extra_video));
        // Tapping the cover starts VideoActivity, which is checked from the next intent the circle
        // started.
        assertEquals(VideoActivity.class.getName(), next(circle).getComponent().getClassName());
    }
}
