/*
 * Robolectric tests of a channel's game configuration screen. One test sets the time, free count
 * and description, adds a prize with a picked, cropped and uploaded image, previews the game,
 * saves it as a template and publishes it. The other tests cover a free count too long for a
 * number and a probability typed one digit at a time. Sub-screens are reached through
 * openForResult, which waits for the started intent, checks its target and opens it, and results
 * go back through giveBack. The class runs with the SelfSetMatrix shadow installed.
 */
package com.privivia.channel.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.ui.me.EditActiviteDescActivity;
import com.privivia.channel.ui.webview.GameWebViewActivity;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;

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
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** The claw-machine game of a channel, its prizes and templates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelfSetMatrix.class)
public class GameConfigurationTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so the "game" store is empty until the configuration screen
        // makes its game.
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** The game configuration screen, from the merchant's channel's more settings. */
    private GameConfigurationActivity openConfiguration() {
        // Logs in as the merchant and opens channel 5001 owned by them. The path then goes through
        // more settings and the game screen to the configuration.
        MainFragmentActivity main = ChannelSteps.logIn(server, "13800000021", "Boss");
        ChannelRoutes.open(server, "5001", "老街茶馆", server.findUser("13800000021").get("id").getAsString(), 30.25, 120.15);
        ChannelMoreSettingActivity more = Screens.openMoreSettings(Screens.openChannel(main, "老街茶馆"));
        TestApp.click(more.findViewById(R.id.more_setting_game));
        ChannelMoreSettingGameActivity game = ChannelSteps.open(ChannelMoreSettingGameActivity.class, ChannelSteps.next(more));
        TestApp.click(game.findViewById(R.id.game_configuration));
        GameConfigurationActivity config = ChannelSteps.open(GameConfigurationActivity.class, ChannelSteps.next(game));
        // Returns only after the screen has created its one game on the server, so callers can
        // read that record.
        TestApp.waitFor(() -> server.store("game").size() == 1);
        return config;
    }

    /** Sets the game's active time to three hours in its hour picker. */
    private static void pickThreeHours(GameConfigurationActivity config) {
        TestApp.tap(config.findViewById(R.id.agc_active_rr));
        PopupWindow hours = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((android.widget.NumberPicker) hours.getContentView().findViewById(R.id.np_picker)).setValue(3);
        TestApp.click(hours.getContentView().findViewById(R.id.btn_ok));
    }

    /** The screen of a new prize, from the add cell that leads the configuration's prize list. */
    private static GamePrizeSetActivity openNewPrize(GameConfigurationActivity config) {
        GridView prizes = (GridView) config.findViewById(R.id.agc_activity_prize_list);
        // The add cell is the adapter's view at position 0. It is built and clicked directly, so
        // no grid layout is needed.
        TestApp.click(prizes.getAdapter().getView(0, null, prizes));
        return openForResult(config, GamePrizeSetActivity.class);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the screen the activity started for a result, and hands its result back. */
    private static <T extends Activity> T openForResult(Activity from, Class<T> type) {
        // The start can follow asynchronous work, so this waits; peek leaves the request queued
        // for the get on the next line.
        TestApp.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Fails at once if some other screen was started.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return ChannelSteps.open(type, started.intent);
    }

    /** Hands the result the screen set back to the one that started it. */
    private static void giveBack(Activity from, Activity screen) {
        // A new intent naming the screen's class identifies the request, so callers do not have to
        // keep the original start.
        shadowOf(from).receiveResult(new Intent(from, screen.getClass()), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    @Test
    public void aGameIsConfiguredWithAPrizePreviewedSavedAsATemplateAndPublished() throws Exception {
        GameConfigurationActivity config = openConfiguration();
        // Asserted again at the end without being fetched again, so those checks depend on the
        // server updating this same object.
        JsonObject game = server.store("game").values().iterator().next();

        pickThreeHours(config);
        ((EditText) config.findViewById(R.id.agc_number_of_free)).setText("5");
        TestApp.tap(config.findViewById(R.id.agc_activity_description_rr));
        EditActiviteDescActivity desc = openForResult(config, EditActiviteDescActivity.class);
        ((EditText) desc.findViewById(R.id.edit_activite_desc)).setText("每人每天可抓五次");
        TestApp.tap(desc.findViewById(R.id.app_title_right_tv));
        // Returns the typed description to the configuration screen, which sends it as
        // game_activity_desc.
        giveBack(config, desc);

        // A prize with its image: picked, cropped, uploaded.
        GridView prizes = (GridView) config.findViewById(R.id.agc_activity_prize_list);
        GamePrizeSetActivity prize = openNewPrize(config);
        TestApp.tap(prize.findViewById(R.id.agpsl_add_img));
        ShadowActivity.IntentForResult pick = shadowOf(prize).getNextStartedActivityForResult();
        assertEquals(ImgSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        File photo = new File(SApplication.getInstance().getCacheDir(), "bear.png");
        // A 100 by 100 PNG in the cache stands as the picked photo.
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", photo);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        shadowOf(prize).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_Img_List", picked));
        // Once the picked path arrives, the prize screen starts the crop screen for a result.
        UCropActivity crop = openForResult(prize, UCropActivity.class);
        GestureCropImageView image = ((UCropView) crop.findViewById(com.yalantis.ucrop.R.id.ucrop)).getCropImageView();
        // Waits for the crop view's bitmap to load, then runs the main looper on for 100 ms so
        // that pending work settles before cropping.
        TestApp.waitFor(() -> image.getViewBitmap() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(crop).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        // The crop screen finishes after writing its output; its result then goes back to the
        // prize screen.
        TestApp.waitFor(crop::isFinishing);
        giveBack(prize, crop);
        ((EditText) prize.findViewById(R.id.agcl_prize_name)).setText("小熊");
        ((EditText) prize.findViewById(R.id.agcl_prize_num)).setText("10");
        ((EditText) prize.findViewById(R.id.agcl_prize_probability_tv)).setText("25");
        TestApp.click(prize.findViewById(R.id.agcl_prize_set_submit));
        TestApp.waitFor(prize::isFinishing);
        JsonObject saved = server.store("prize").values().iterator().next();
        assertEquals("小熊", saved.get("prize_name").getAsString());
        // A probability typed as "25" is stored as odds 0.25, that is 25 divided by 100.
        assertEquals(0.25, saved.get("odds").getAsDouble(), 1e-9);
        // Everything up to the last slash is removed from the image URL, and the remaining file
        // name must be a key in the media store, which shows the cropped image was uploaded.
        assertTrue(server.store("media").containsKey(saved.get("product_image_url").getAsString().replaceAll(".*/", "")));
        giveBack(config, prize);
        // Two cells: the add cell and the new prize.
        TestApp.waitFor(() -> prizes.getAdapter().getCount() == 2);

        TestApp.click(config.findViewById(R.id.agc_preview));
        Intent preview = shadowOf(config).getNextStartedActivity();
        assertEquals(GameWebViewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview's URL carries the created game's id.
        assertTrue(preview.getStringExtra("url").contains("gameId=" + game.get("game_id").getAsString()));

        TestApp.click(config.findViewById(R.id.agc_psave));
        TestApp.waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        Dialog name = latestDialog();
        ((EditText) name.findViewById(R.id.et_template_name)).setText("周末抓娃娃");
        TestApp.click(name.findViewById(R.id.btn_ok));
        // Saving as a template adds a second game record beside the configured one.
        TestApp.waitFor(() -> server.store("game").size() == 2);

        TestApp.click(config.findViewById(R.id.agc_send_game));
        // Publishing asks for confirmation; btn_right accepts, and the screen finishes.
        TestApp.click(latestDialog().findViewById(R.id.btn_right));
        TestApp.waitFor(config::isFinishing);
        // After publishing, the original record carries status 1, the three hours, the description
        // and the channel id.
        assertEquals(1, game.get("gameStatus").getAsInt());
        assertEquals("3", game.get("time_length").getAsString());
        assertEquals("每人每天可抓五次", game.get("game_activity_desc").getAsString());
        assertEquals("5001", game.get("channelId").getAsString());
    }

    @Test
    public void aFreeCountTooLongForANumberGetsTheLimitsAnswerInsteadOfACrash() {
        GameConfigurationActivity config = openConfiguration();
        pickThreeHours(config);
        ((EditText) config.findViewById(R.id.agc_number_of_free)).setText("12345678901");

        TestApp.click(config.findViewById(R.id.agc_preview));
        assertEquals("免费次数最大为999次",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString());
        // The preview is not started and the screen stays open.
        assertEquals(null, shadowOf(config).getNextStartedActivity());
        assertTrue(!config.isFinishing());
    }

    @Test
    public void aProbabilityTypedDigitByDigitKeepsEveryDigitAndMovesTheBar() {
        GamePrizeSetActivity prize = openNewPrize(openConfiguration());
        EditText chance = (EditText) prize.findViewById(R.id.agcl_prize_probability_tv);

        // The user empties the field and types 1, then 2, as the keyboard sends them.
        chance.getText().clear();
        // Text committed through an input connection arrives one character at a time, as a
        // keyboard sends it, and each commit runs the field's listeners.
        InputConnection keyboard = chance.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("1", 1);
        keyboard.commitText("2", 1);
        // Runs the work posted to the main looper, so that updates made after each digit have
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12", chance.getText().toString());
        // "12" must survive both commits and move the bar to 120, ten steps per unit typed.
        assertEquals(120, ((SeekBar) prize.findViewById(R.id.agcl_prize_probability_schedule)).getProgress());
    }
}
