/*
 * Drives the game screens in Robolectric against a server from TestApp.begin, with a channel owner
 * logged in, and checks both what the screens show and what the server's stores hold afterwards.
 * Each test seeds games with storedGame, opens a screen with the extras built by extras, and waits
 * for the answers that arrive after the screen opens. It then acts through taps and dialogs, and
 * passes results back by hand with receiveResult. The server is shared by every helper of one test
 * and is ended in tearDown, so no state crosses tests.
 */
package com.privivia.channel.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.bean.PrizeBean;
import com.privivia.channel.ui.me.EditActiviteDescActivity;
import com.privivia.channel.ui.webview.WebviewActivity;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The game screens that nothing in the tree starts (the merchant's web pages do): a
 * running game stopped, a saved template edited, published and deleted, the ended games, the prize
 * text. Each is started with the extras it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRecordsTest {

    /**
     * Made fresh in setUp for each test; every store the tests check is read from it.
     */
    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        ChannelSteps.logIn(server, "13800000031", "Boss");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /**
     * The stop test reads gameStatus through the returned object after the screen changes it, so
     * that test needs this to be the live stored game, not a copy.
     */
    private JsonObject storedGame(String id, boolean template, int status) {
        return Fixtures.game(server, id, "5001", template, status);
    }

    /**
     * Uses channel 5001, the same channel storedGame seeds, so the screen and the seeded game
     * agree; state goes in as game_state and matches the status the game was stored with.
     */
    private static Intent extras(Class<? extends Activity> type, String gameId, int state) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("geme_id", gameId)
                .putExtra("geme_name", "周末抓娃娃").putExtra("channel_id", "5001")
                .putExtra("channelId_name", "老街茶馆").putExtra("game_state", state);
    }

    /** The game's details and its prizes arrive in two answers; the screen is ready when both have. */
    private static void waitForGameAndPrizes(Activity screen) {
        // Both conditions must hold, two prizes in the grid and a non-empty duration, because
        // either answer may arrive first.
        GridView prizes = (GridView) screen.findViewById(R.id.agc_activity_prize_list);
        TextView days = (TextView) screen.findViewById(R.id.agc_active_long);
        TestApp.waitFor(() -> prizes.getAdapter().getCount() == 2 && days.length() > 0);
    }

    /** The prize form scrolled, as a finger does, until the row shows (once the prize's picture has come and taken its room). */
    private static View scrolledTo(GamePrizeSetActivity prize, int row) {
        ImageView picture = (ImageView) prize.findViewById(R.id.agpsl_add_img);
        TestApp.waitFor(() -> picture.getDrawable() != null);
        // The 50 ms idle lets the layout that follows the picture's arrival run, so getBottom
        // below gives the row's settled position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View view = prize.findViewById(row);
        ((ScrollView) prize.findViewById(R.id.scroll_view)).scrollTo(0, view.getBottom());
        return view;
    }

    @Test
    public void aRunningGameIsStopped() {
        // Template false with status 1 is a running game; the stop below must move it to 2.
        JsonObject game = storedGame("701", false, 1);
        GameConfigurationActivity config = ChannelSteps.open(GameConfigurationActivity.class, extras(GameConfigurationActivity.class, "701", 1));
        waitForGameAndPrizes(config);
        // The duration field reads 3 for this seeded game, and the wait above guarantees it has
        // arrived.
        assertEquals("3", ((TextView) config.findViewById(R.id.agc_active_long)).getText().toString());

        Button stop = (Button) config.findViewById(R.id.agc_stop_game);
        TestApp.click(stop);
        // Stopping asks first: btn_right confirms, and the stop button is disabled once the stop
        // has gone through.
        TestApp.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        TestApp.waitFor(() -> !stop.isEnabled());
        assertEquals(2, game.get("gameStatus").getAsInt());
        // the return icon shows and takes a tap: a running game's screen closes without asking
        TestApp.tap(config.findViewById(R.id.agc_return));
        assertTrue(config.isFinishing());
    }

    @Test
    public void aTemplatesPrizeAndNameAreEditedAndSaved() {
        // Template true with status 0 is a saved template; its id 702 also becomes the saved
        // prize's game_id.
        JsonObject template = storedGame("702", true, 0);
        GameTemplateConfigurationActivity screen = ChannelSteps.open(GameTemplateConfigurationActivity.class,
                extras(GameTemplateConfigurationActivity.class, "702", 0));
        GridView prizes = (GridView) screen.findViewById(R.id.agc_activity_prize_list);
        EditText name = (EditText) screen.findViewById(R.id.agc_template_name);
        waitForGameAndPrizes(screen);
        // The template name arrives apart from the details and prizes, so it gets its own wait
        // before it is overwritten.
        TestApp.waitFor(() -> name.length() > 0);

        // The grid cell is built with getView and clicked directly rather than taken from the
        // grid's children, and the click starts the prize form for a result.
        TestApp.click(prizes.getAdapter().getView(0, null, prizes));
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        // The captured intent is replayed to open the form, so the form gets exactly the extras
        // the template screen sent.
        GamePrizeSetActivity prize = ChannelSteps.open(GamePrizeSetActivity.class, edit.intent);
        assertEquals("小熊", ((EditText) prize.findViewById(R.id.agcl_prize_name)).getText().toString());
        ((EditText) prize.findViewById(R.id.agcl_prize_num)).setText("20");
        // the prize text row, at the foot of the form, takes taps
        TestApp.tap(scrolledTo(prize, R.id.prize_desc_rr));
        assertEquals(EditActiviteDescActivity.class.getName(), shadowOf(prize).getNextStartedActivityForResult().intent.getComponent().getClassName());
        TestApp.click(prize.findViewById(R.id.agcl_prize_set_submit));
        // Submitting finishes the form with a result, and receiveResult hands it to the template
        // screen as Android would on return; that is how the count of 20 reaches the template
        // before it is saved.
        assertTrue(prize.isFinishing());
        shadowOf(screen).receiveResult(edit.intent, shadowOf(prize).getResultCode(), shadowOf(prize).getResultIntent());

        // the duration and description rows take taps
        TestApp.tap(screen.findViewById(R.id.agc_active_rr));
        // The duration row opens a popup rather than a screen; it is dismissed so that it does not
        // cover the next tap.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        TestApp.tap(screen.findViewById(R.id.agc_activity_description_rr));
        assertEquals(EditActiviteDescActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        name.setText("端午抓娃娃");
        TestApp.click(screen.findViewById(R.id.agc_psave));
        // The screen finishes only after the server answers the save, hence the wait.
        TestApp.waitFor(screen::isFinishing);
        assertEquals("端午抓娃娃", template.get("game_name").getAsString());
        // The prize store holds one record here, the prize saved with the template, so its first
        // value is that prize.
        JsonObject saved = server.store("prize").values().iterator().next();
        assertEquals("20", saved.get("prize_num").getAsString());
        assertEquals("702", saved.get("game_id").getAsString());
    }

    @Test
    public void aTemplateIsPublishedAsARunningGameThenDeleted() {
        // The returned object is not kept; the published copy is looked up in the store below
        // instead.
        storedGame("703", true, 0);
        GameTemplateConfigurationActivity screen = ChannelSteps.open(GameTemplateConfigurationActivity.class,
                extras(GameTemplateConfigurationActivity.class, "703", 0));
        waitForGameAndPrizes(screen);
        TestApp.click(screen.findViewById(R.id.agc_send_game));
        // Publishing asks first and is confirmed with btn_right, as in the stop test.
        TestApp.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        TestApp.waitFor(screen::isFinishing);
        JsonObject running = null;
        // Publishing adds a game with template false next to the template; the loop keeps the last
        // such game it sees, and running stays null if none was added.
        for (JsonObject game : server.store("game").values()) {
            if (!game.get("template").getAsBoolean()) {
                running = game;
            }
        }
        assertEquals(1, running.get("gameStatus").getAsInt());
        assertEquals("5001", running.get("channelId").getAsString());

        // The first screen finished on publish, so the template, which is still in the store, is
        // opened again.
        GameTemplateConfigurationActivity again = ChannelSteps.open(GameTemplateConfigurationActivity.class,
                extras(GameTemplateConfigurationActivity.class, "703", 0));
        TestApp.click(again.findViewById(R.id.agc_delete_template));
        // In the delete dialog btn_left is the button that deletes, as the store check below
        // shows.
        TestApp.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_left));
        TestApp.waitFor(again::isFinishing);
        assertFalse(server.store("game").containsKey("703"));
    }

    @Test
    public void theEndedGamesArePagedAndOneOpensItsAwardRecords() {
        // Eleven ended games (status 2) with ids 710 to 720, one more than the first page holds.
        for (int i = 0; i < 11; i++) {
            storedGame(String.valueOf(710 + i), false, 2);
        }
        // A running game, which the ended list must not show; the count staying at 11 proves it is
        // left out.
        storedGame("705", false, 1);
        EndGameListActivity ended = ChannelSteps.open(EndGameListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EndGameListActivity.class).putExtra("channel_id", "5001"));
        RecyclerView list = (RecyclerView) ended.findViewById(R.id.over_game_list);
        // The first page holds 10 rows, and the wait also needs laid-out children so that the
        // scroll below has something to move.
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0);
        // A large scroll reaches the list's end, which asks for the next page; that page brings
        // the 11th game.
        list.scrollBy(0, 100000);
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 11);
        // The pause after the second page lands leaves time for any further load to push the count
        // past 11.
        TestApp.sleep(200);
        assertEquals(11, list.getAdapter().getItemCount());

        list.scrollToPosition(0);
        TestApp.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Row 0 is game 710, the first one seeded; its click opens a popup whose btn_ok starts the
        // web page of its award records with gameId=710 in the url.
        TestApp.click(list.findViewHolderForAdapterPosition(0).itemView);
        TestApp.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TestApp.click(dialog.getContentView().findViewById(R.id.btn_ok));
        Intent award = shadowOf(ended).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), award.getComponent().getClassName());
        assertTrue(award.getStringExtra("url").contains("gameId=710"));
    }

    @Test
    public void thePrizeTextShowsTheDescriptionItIsGiven() {
        PrizeDescActivity desc = ChannelSteps.open(PrizeDescActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrizeDescActivity.class).putExtra("desc", "凭兑换码到前台领取"));
        // The description is shown exactly as it was passed in the desc extra.
        assertEquals("凭兑换码到前台领取", ((TextView) desc.findViewById(R.id.prize_desc)).getText().toString());
        TestApp.click(desc.findViewById(R.id.app_title_left_tv));
        assertTrue(desc.isFinishing());
    }

    /**
     * The code's rule for a prize's chance: typed in percent with one decimal, at most 100% (more
     * is cut to 100, which shows the "must win" mark), kept as a fraction with three decimals.
     * Nothing in the app adds the prizes' chances up; each one is checked alone.
     */
    @Test
    public void aPrizesChanceKeepsOneDecimalIsAtMostAHundredPercentAndIsSavedAsAFraction() {
        PrizeBean bear = new PrizeBean();
        bear.setPrize_name("小熊");
        bear.setPrize_num("10");
        // Odds are a fraction: 0.25 shows as 25.0 percent and as seek bar progress 250, so the bar
        // counts tenths of a percent up to 1000.
        bear.setOdds(0.25);
        bear.setProduct_image_url(ApiStandIn.MEDIA_HOST + "/media/activity/bear");
        GamePrizeSetActivity prize = ChannelSteps.open(GamePrizeSetActivity.class,
                extras(GamePrizeSetActivity.class, "702", 0).putExtra("extra_bean", bear).putExtra("type", 1).putExtra("num", 0));
        EditText chance = (EditText) prize.findViewById(R.id.agcl_prize_probability_tv);
        SeekBar bar = (SeekBar) prize.findViewById(R.id.agcl_prize_probability_schedule);
        assertEquals("25.0", chance.getText().toString());
        assertEquals(250, bar.getProgress());

        // 12.345 is cut to one decimal, 12.3, and the bar follows to 123.
        chance.setText("12.345");
        assertEquals("12.3", chance.getText().toString());
        assertEquals(123, bar.getProgress());
        // 150 is over the limit and becomes 100.0 with progress 1000, which also brings up the
        // must-win mark.
        chance.setText("150");
        assertEquals("100.0", chance.getText().toString());
        assertEquals(1000, bar.getProgress());
        assertEquals(View.VISIBLE, prize.findViewById(R.id.agcl_prize_probability_star_must).getVisibility());
        // the row under the chance takes taps and opens what the chance means
        TestApp.tap(scrolledTo(prize, R.id.agcl_prize_probability_explain));
        assertEquals(ProbabilityOfWinningExplainActivity.class.getName(), ChannelSteps.next(prize).getComponent().getClassName());

        // 0.5 percent is saved as the fraction 0.005 in the bean that the form returns.
        chance.setText("0.5");
        TestApp.click(prize.findViewById(R.id.agcl_prize_set_submit));
        PrizeBean saved = (PrizeBean) shadowOf(prize).getResultIntent().getSerializableExtra("extra_bean");
        assertEquals(0.005, saved.getOdds(), 1e-12);
    }
}
