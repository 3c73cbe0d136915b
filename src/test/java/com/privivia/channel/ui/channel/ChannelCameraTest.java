/*
 * Robolectric test of taking a photo from the image picker's camera cell. It walks from the main
 * screen's last tab to the profile, the avatar screen, the picker and the camera. Each screen is
 * built by Robolectric from the intent the previous screen started, fetched with next. After the
 * shot is confirmed the camera finishes with a path to a real file. That result is fed back to the
 * picker, which finishes with the path added last to its selection.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.ui.me.MyPersonDetailActivity;
import com.privivia.channel.ui.me.UploadHeadActivity;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/** Taking a photo from the image picker's camera cell (profile, avatars, add), on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class ChannelCameraTest {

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
    public void aPhotoTakenAndConfirmedGoesBackToThePickerThatAskedForIt() {
        MainFragmentActivity main = ChannelSteps.logIn(server, "13800000005", "Nick");
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        // The last child of the tab bar is the tab holding rl_info_main, which opens the profile.
        TestApp.click(tabs.getChildAt(tabs.getChildCount() - 1));
        TestApp.click(main.findViewById(R.id.rl_info_main));
        MyPersonDetailActivity profile = Robolectric.buildActivity(MyPersonDetailActivity.class, next(main)).setup().get();
        TestApp.click(profile.findViewById(R.id.user_icon));
        UploadHeadActivity avatars = Robolectric.buildActivity(UploadHeadActivity.class, next(profile)).setup().get();
        GridView avatarGrid = (GridView) avatars.findViewById(R.id.my_info_image_list);
        // The add cell is the grid's last item.
        int addCell = avatarGrid.getAdapter().getCount() - 1;
        // The cell view comes straight from the adapter, with the listener the adapter sets, so no
        // layout pass is needed before clicking it.
        TestApp.click(avatarGrid.getAdapter().getView(addCell, null, avatarGrid).findViewById(R.id.iv_image));
        Intent pickerIntent = next(avatars);
        ImgSelectActivity picker = Robolectric.buildActivity(ImgSelectActivity.class, pickerIntent).setup().get();
        GridView cells = (GridView) picker.findViewById(R.id.id_gridView);
        // Cell 0 of the picker's grid is the camera cell.
        TestApp.click(cells.getAdapter().getView(0, null, cells).findViewById(R.id.id_item_image_img));
        Intent cameraIntent = next(picker);

        ChannelCameraActivity camera = Robolectric.buildActivity(ChannelCameraActivity.class, cameraIntent).setup().get();
        // The camera opens on its own thread; the preview then clears its background.
        TestApp.waitFor(() -> camera.findViewById(R.id.preview_view).getBackground() != null);
        // Takes the shot; the confirm layer rl_preview then becomes visible.
        TestApp.click(camera.findViewById(R.id.iv_camera));
        TestApp.waitFor(() -> camera.findViewById(R.id.rl_preview).getVisibility() == View.VISIBLE);
        TestApp.click(camera.findViewById(R.id.iv_sure));
        // Confirming finishes the camera screen with its result intent.
        assertTrue(camera.isFinishing());
        Intent photo = shadowOf(camera).getResultIntent();
        // The path extra must name a file that exists, not just a string.
        assertTrue(new File(photo.getStringExtra("path")).isFile());

        // Results aren't delivered automatically, so the camera's result goes back to the picker
        // under the intent it started.
        shadowOf(picker).receiveResult(cameraIntent, Activity.RESULT_OK, photo);
        assertTrue(picker.isFinishing());
        ArrayList<String> chosen = shadowOf(picker).getResultIntent().getStringArrayListExtra("select_Img_List");
        // The photo's path is added after any earlier selections, so it is the last entry.
        assertEquals(photo.getStringExtra("path"), chosen.get(chosen.size() - 1));
    }
}
