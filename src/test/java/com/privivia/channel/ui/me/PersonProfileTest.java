package com.privivia.channel.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.ui.VideoActivity;
import com.privivia.channel.ui.channel.OtherPhone;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.view.HorizontalListView;
import com.privivia.channel.ui.channel.ChannelReportActivity;
import com.privivia.channel.ui.channel.PrivateChatActivity;
import com.privivia.channel.ui.channel.ShieldSettingActivity;
import com.privivia.channel.unread.ChannelDatabase;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Another user's profile, reached from the people I talked to in channels. */
@RunWith(RobolectricTestRunner.class)
public class PersonProfileTest {

    private ApiStandIn server;
    /**
     * Account ids returned by register; the attention and praise stores key entries by joining
     * both ids with ">", so both ids are needed for lookups.
     */
    private String me;
    private String her;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        me = server.register("13800000031", "secret", "小明");
        her = server.register("13800000032", "secret", "小红");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** A channel message from her, stored as the chat connection stores what it receives. */
    private void heardInAChannel() {
        MessageBean chat = new MessageBean();
        chat.setMessageId("m1");
        chat.setChatId("5001");
        chat.setChannelId("5001");
        chat.setChatType(2);
        // The sender id is her real account id, which is what the talked-people row later resolves
        // to her name and profile.
        chat.setSenderid(her);
        chat.setSender_name("小红");
        chat.setMsgType("chat");
        chat.setChatMsgType("text");
        chat.setContent("你好");
        chat.setSender_time(1);
        // Writes straight into the local message database that the talked-people list reads, so no
        // chat connection is involved.
        ChannelDatabase.getInstance().insertMessage(chat);
    }

    /** Logs me in and opens her profile from the people I talked to, once it shows her name. */
    private PersonDetailActivity herProfile() {
        Me.logIn("13800000031", "secret");
        heardInAChannel();
        // setup() runs create, start and resume, so the list has already read the database when
        // the count is checked just below.
        TalkedPeopleActivity talked = Robolectric.buildActivity(TalkedPeopleActivity.class).setup().get();
        ListView people = (ListView) talked.findViewById(R.id.talked_people_list);
        assertEquals(1, people.getAdapter().getCount());
        TestApp.sleep(550);
        people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
        PersonDetailActivity profile = Me.next(talked, PersonDetailActivity.class);
        TestApp.waitFor(() -> "小红".equals(((TextView) profile.findViewById(R.id.user_name)).getText().toString()));
        return profile;
    }

    /**
     * Taps the title bar's right button, which shows a popup, and returns the requested button
     * from the latest popup window. Each call shows a new popup, so a view from an earlier call
     * belongs to an old window.
     */
    private static View menu(PersonDetailActivity profile, int button) {
        TestApp.tap(profile.findViewById(R.id.app_title_right_tv));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button);
    }

    private boolean following() {
        return server.store("attention").containsKey(me + ">" + her);
    }

    @Test
    public void herProfileFollowsAndUnfollowsHerAndOpensShieldReportAndChat() {
        // A channel owned by her gives the profile's channel strip exactly one entry to show.
        ChannelRoutes.open(server, "7002", "她的花店", her, 30.2, 120.1);
        // Posting from her own device gives the profile's post grid exactly one item.
        new OtherPhone(server, "13800000032", null).call("/createDynamic", "channelId", "7002", "content", "新到的玫瑰", "dynamicType", 1);
        PersonDetailActivity profile = herProfile();
        HorizontalListView channels = (HorizontalListView) profile.findViewById(R.id.his_channel);
        // Channels and posts load separately from the name, so each list gets its own wait before
        // it is read.
        TestApp.waitFor(() -> channels.getAdapter().getCount() == 1);
        assertEquals("她的花店", ((ChannelBean) channels.getAdapter().getItem(0)).getChannelName());
        GridView posts = (GridView) profile.findViewById(R.id.his_dynamic);
        TestApp.waitFor(() -> posts.getAdapter().getCount() == 1);
        assertEquals("新到的玫瑰", ((DynamicCircleBean) posts.getAdapter().getItem(0)).getContent());

        TextView follow = (TextView) menu(profile, R.id.btn_attention);
        assertEquals(SApplication.getInstance().getString(R.string.btn_attention), follow.getText().toString());
        TestApp.click(follow);
        TestApp.waitFor(() -> following() && ChannelDatabase.getInstance().isContact(her));

        // The menu is reopened because its label is read when the popup is built; after following,
        // the same button shows the cancel string.
        TextView unfollow = (TextView) menu(profile, R.id.btn_attention);
        assertEquals(SApplication.getInstance().getString(R.string.btn_attention_cancel), unfollow.getText().toString());
        TestApp.click(unfollow);
        // Unfollowing asks for confirmation in another popup, so the OK button is taken from the
        // newest popup window.
        TestApp.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok));
        TestApp.waitFor(() -> !following() && !ChannelDatabase.getInstance().isContact(her));

        TestApp.click(menu(profile, R.id.btn_shield));
        // Me.next reads the activity the profile started; shield, report and chat are only checked
        // through their intents and are never opened.
        Intent shield = Me.next(profile);
        assertEquals(ShieldSettingActivity.class.getName(), shield.getComponent().getClassName());
        assertEquals(her, shield.getStringExtra("id"));
        TestApp.click(menu(profile, R.id.btn_report));
        Intent report = Me.next(profile);
        assertEquals(ChannelReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(her, report.getStringExtra("id"));
        assertEquals(3, report.getIntExtra("type", 0));
        TestApp.click(profile.findViewById(R.id.chat_her));
        Intent chat = Me.next(profile);
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(her, chat.getStringExtra("id"));
        assertEquals("小红", chat.getStringExtra("name"));
        assertTrue(chat.getBooleanExtra("isHi", false));
        // Confirms that opening shield, report and chat left the earlier unfollow in place.
        assertFalse(following());
    }

    /** Gives her an avatar, opens her profile and taps the avatar; returns the viewer's strip of praisers. */
    private HorizontalListView herAvatarStrip() {
        // The avatar is added before the profile opens, so the avatar pager builds exactly one
        // page.
        new OtherPhone(server, "13800000032", null).call("/user/icon/add", "userIcon", "https://images.sample.example/her.jpg");
        PersonDetailActivity profile = herProfile();
        // The avatar pager is the first child of the pager container.
        ViewPager avatars = (ViewPager) ((ViewGroup) profile.findViewById(R.id.pager)).getChildAt(0);
        TestApp.waitFor(() -> avatars.getChildCount() == 1);
        // Tapping the avatar page shows the viewer as a popup window, which is why it is read from
        // the latest popup.
        TestApp.click(avatars.getChildAt(0));
        View viewer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return (HorizontalListView) viewer.findViewById(R.id.parise_gallery);
    }

    @Test
    public void herAvatarViewerPraisesHerOnceAndShowsMeInItsStrip() {
        HorizontalListView strip = herAvatarStrip();
        // Position 0 is the praise button item and praisers follow it, so the count is praisers
        // plus one: 1 before anyone praises.
        assertEquals(1, strip.getAdapter().getCount());
        TestApp.click(strip.getAdapter().getView(0, null, strip).findViewById(R.id.ll_parise));
        // After the viewer's praise the count goes from 1 to 2, and the viewer's id sits at index
        // 1.
        TestApp.waitFor(() -> strip.getAdapter().getCount() == 2);
        assertEquals(me, ((DynamicBean.UserInfo) strip.getAdapter().getItem(1)).getUserId());
        assertEquals(her, server.store("praise").get(me + ">" + her).get("targetUserId").getAsString());

        // A second praise is refused on the phone and doesn't count twice.
        TestApp.click(strip.getAdapter().getView(0, null, strip).findViewById(R.id.ll_parise));
        assertEquals(SApplication.getInstance().getString(R.string.toast_parise_again), ShadowToast.getTextOfLatestToast());
        // The refused praise leaves the strip at 2 and the praise store at one entry.
        assertEquals(2, strip.getAdapter().getCount());
        assertEquals(1, server.store("praise").size());
    }

    @Test
    public void herAvatarViewerCountsThePraisesSheAlreadyHas() {
        // Two other accounts praise her before the viewer arrives: 2 praisers plus the button item
        // gives the 3 checked below, and the button's count label reads "2".
        new OtherPhone(server, "13800000033", "小刚").call("/user/praise", "targetUserId", her);
        new OtherPhone(server, "13800000034", "小丽").call("/user/praise", "targetUserId", her);
        HorizontalListView strip = herAvatarStrip();
        assertEquals(3, strip.getAdapter().getCount());
        View praise = strip.getAdapter().getView(0, null, strip);
        assertEquals("2", ((TextView) praise.findViewById(R.id.tv_parise_count)).getText().toString());
    }

    @Test
    public void herVoiceAndClipOpenFromTheirRowsAndAClipThatWontPlayClosesFromItsCover() {
        OtherPhone hers = new OtherPhone(server, "13800000032", null);
        String voice = server.putFile("voice", "her.amr", new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
        // Uploads the stored voice file as her type "1" resource with a two-second duration; the
        // clip below is type "2".
        hers.call("/user/resource/upload", "type", "1", "path", voice, "duration", "2");
        String clip = server.putFile("vcr", "her.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        hers.call("/user/resource/upload", "type", "2", "path", clip, "duration", "3");
        PersonDetailActivity profile = herProfile();
        TestApp.tap(profile.findViewById(R.id.ll_my_voice));
        Intent player = Me.next(profile);
        assertEquals(VoiceActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(voice, player.getStringExtra("path"));

        TestApp.tap(profile.findViewById(R.id.ll_my_video));
        // Unlike the voice screen, the video screen is actually opened, so its player can be
        // driven.
        VideoActivity video = Me.next(profile, VideoActivity.class);
        VideoView view = (VideoView) video.findViewById(R.id.videoview);
        // Waits until the shadow video view reports that playback has started.
        TestApp.waitFor(() -> shadowOf(view).getCurrentVideoState() == ShadowVideoView.START);
        // The device's player can't play it: the clip's cover comes back, and a tap on it closes the player.
        shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        TestApp.tap(video.findViewById(R.id.rl_bg));
        assertTrue(video.isFinishing());
    }
}
