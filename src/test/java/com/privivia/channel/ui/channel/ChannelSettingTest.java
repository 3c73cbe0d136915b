/*
 * Checks the settings a channel member has, under Robolectric, on the screen opened from the
 * channel detail's title button. Setup logs a user in and adds him as a member, keeping the member
 * record that the server changes when the app saves. The tests either flip the switches and then
 * read the app's preferences and that record, or exit the channel and then check the home list and
 * the local message store. Text rows are edited through a separate modify page, whose result edit
 * hands back to the settings screen by hand.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.confirm;
import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static com.privivia.channel.ui.channel.ChannelSteps.openAsMember;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.ui.samechannel.TP_ChannelModifyInfoActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.google.gson.JsonObject;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A member's settings of a channel, from the channel screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSettingTest {

    private ApiStandIn server;
    private JsonObject channel;
    private JsonObject member;
    private MainFragmentActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        channel = ChannelSteps.openChannel(server);
        // logIn registers the account and sets the app's account id, which the next line reads.
        main = logIn(server, "13800000021", "Rose");
        // The tests read this object after each save, so it is the very record the server updates,
        // not a copy taken here.
        member = ChannelRoutes.addMember(channel, SApplication.getInstance().getAccountId(), ChannelRoutes.ROLE_MEMBER);
    }

    @After
    public void tearDown() throws Exception {
        ChannelSteps.quiet();
        TestApp.end(server);
    }

    /**
     * Goes through openAsMember and then the title button; waiting for the nickname "Rose" ensures
     * the member's data has loaded before a test touches the switches.
     */
    private ChannelSettingActivity openSettings() {
        ChannelDetailActivity detail = openAsMember(main, "5001");
        TestApp.tap(detail.findViewById(R.id.app_title_right_tv));
        ChannelSettingActivity settings = open(ChannelSettingActivity.class, next(detail));
        TextView nickname = (TextView) settings.findViewById(R.id.tv_setting_nickname);
        TestApp.waitFor(() -> "Rose".equals(nickname.getText().toString()));
        return settings;
    }

    /** Types the text into the edit page the row opened and saves it; the page's result goes back. */
    private void edit(ChannelSettingActivity settings, int row, String text) {
        TestApp.tap(settings.findViewById(row));
        Intent intent = next(settings);
        TP_ChannelModifyInfoActivity page = open(TP_ChannelModifyInfoActivity.class, intent);
        // The is_backmsg extra picks the field: when it is true the page edits modify_text (the
        // auto-reply), otherwise modify_text2.
        EditText input = (EditText) page.findViewById(intent.getBooleanExtra("is_backmsg", false) ? R.id.modify_text : R.id.modify_text2);
        input.setText(text);
        TestApp.tap(page.findViewById(R.id.app_title_right_tv));
        TestApp.waitFor(page::isFinishing);
        // Robolectric does not pass results between activities built on their own, so the page's
        // result intent is delivered to the settings screen by hand, matched by the intent that
        // started the page.
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
    }

    @Test
    public void pinNotificationsPrivateChatAutoReplyAndNicknameAreKept() {
        ChannelSettingActivity settings = openSettings();
        // Each switch says what it sets, in its row.
        int[][] switches = {{R.id.cb_setting_top, R.string.setting_top}, {R.id.cb_setting_tip, R.string.setting_no_disturb},
                {R.id.cb_setting_accept, R.string.setting_accept_private_chat}};
        // For each switch, its label text must appear exactly once on screen and share the
        // switch's parent, which ties the label to the row it describes.
        for (int[] row : switches) {
            ArrayList<View> words = new ArrayList<>();
            settings.getWindow().getDecorView().findViewsWithText(words, settings.getString(row[1]), View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, words.size());
            assertEquals(settings.findViewById(row[0]).getParent(), words.get(0).getParent());
        }

        // Pinning stores the channel's id, 5001, as the app's top channel at once, without a
        // server call.
        TestApp.click(settings.findViewById(R.id.cb_setting_top));
        assertEquals("5001", SApplication.getInstance().getTop());
        TestApp.click(settings.findViewById(R.id.cb_setting_tip));
        // On: the channel's messages come without a notification.
        assertTrue(SApplication.getInstance().getTip("5001"));

        // The accept switch is sent to the server as privateChatFlag 2; the auto-reply row is then
        // waited on until it is shown before it is tapped.
        TestApp.click(settings.findViewById(R.id.cb_setting_accept));
        TestApp.waitFor(() -> member.has("privateChatFlag") && member.get("privateChatFlag").getAsInt() == 2);
        TestApp.waitFor(settings.findViewById(R.id.rl_setting_auto)::isShown);
        edit(settings, R.id.rl_setting_auto, "忙，稍后回复");
        // The saved text reaches the member record asynchronously, while the row's label is
        // already updated once edit has returned.
        TestApp.waitFor(() -> "忙，稍后回复".equals(member.get("backMsg").getAsString()));
        assertEquals("忙，稍后回复", ((TextView) settings.findViewById(R.id.tv_setting_auto)).getText().toString());

        // edit returns only after the page has finished and its result has been delivered, so both
        // values can be checked at once.
        edit(settings, R.id.rl_setting_nickname, "小玫");
        assertEquals("小玫", member.get("channelNickName").getAsString());
        assertEquals("小玫", ((TextView) settings.findViewById(R.id.tv_setting_nickname)).getText().toString());
    }

    @Test
    public void exitingTheChannelRemovesItAndItsMessagesFromTheHomeList() {
        ChannelSettingActivity settings = openSettings();
        // The main screen stays alive behind settings, so its home list shows the effect of
        // exiting.
        ListView home = (ListView) main.findViewById(R.id.lv_channel);
        TestApp.waitFor(() -> home.getAdapter().getCount() == 1);

        TestApp.click(settings.findViewById(R.id.rl_setting_exit));
        // Exiting asks for confirmation in a popup, and the ok button sends the request.
        confirm(true);
        TestApp.waitFor(settings::isFinishing);
        // The member is gone from the channel's members object, keyed by account id.
        assertFalse(channel.getAsJsonObject("members").has(SApplication.getInstance().getAccountId()));
        TestApp.waitFor(() -> home.getAdapter().getCount() == 0);
        // Asks for up to 20 messages from offset 0; an empty result means the channel's messages
        // were removed locally.
        assertTrue(ChannelDatabase.getInstance().queryChatMessages("5001", 0, 20).isEmpty());
    }
}
