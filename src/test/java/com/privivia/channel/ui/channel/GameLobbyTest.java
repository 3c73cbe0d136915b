/*
 * Writes a running game straight into the server's game store and logs a player in. The test then
 * opens the game lobby tab and joins the listed game. It checks that joining opens the game web
 * view with the game's id and channel name, and that the server adds the player to the game's
 * players.
 */
package com.privivia.channel.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.ui.webview.GameWebViewActivity;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game lobby tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GameLobbyTest {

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
    public void theLobbyListsTheRunningGamesAndJoinsOne() {
        // Only the fields the lobby needs are set: a non-template game with gameStatus 1 and an
        // empty players array.
        JsonObject game = new JsonObject();
        game.addProperty("game_id", "901");
        game.addProperty("template", false);
        game.addProperty("gameStatus", 1);
        game.addProperty("channelId", "5001");
        game.addProperty("channelName", "老街茶馆");
        game.add("players", new JsonArray());
        server.store("game").put("901", game);
        MainFragmentActivity main = ChannelSteps.logIn(server, "13800000011", "Nick");
        String player = server.findUser("13800000011").get("id").getAsString();
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        // The lobby is the fifth child of the tab bar.
        TestApp.click(tabs.getChildAt(4));
        RecyclerView games = (RecyclerView) main.findViewById(R.id.hgl_game_list);
        // The wait covers both the adapter count and a laid-out child, since the join button is
        // found inside a bound child view.
        TestApp.waitFor(() -> games.getAdapter().getItemCount() == 1 && games.getChildCount() == 1);

        TestApp.click(games.getChildAt(0).findViewById(R.id.tv_join_game));
        // The web view starts only after the join request returns, so the test polls for it.
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GameWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("901", intent.getStringExtra("ACTIVITE_game_id"));
        assertEquals("老街茶馆", intent.getStringExtra("name"));
        // The check searches the players array's JSON text, so the player's id matches wherever it
        // appears in an entry.
        assertTrue(game.getAsJsonArray("players").toString().contains(player));
    }
}
