package com.privivia.channel.utils.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.bean.ShareBean;
import com.privivia.channel.ui.channel.ChannelCreateActivities;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.ChannelPublicPictureActivity;
import com.privivia.channel.ui.channel.ChannelSearchActivity;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.login.LoginActivity;
import com.privivia.channel.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The popups of utils/share, opened from the channel screen as its tabs open them. */
@RunWith(RobolectricTestRunner.class)
public class SharePopupsTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    private static Intent next(Activity activity) {
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A click a second after the last one: the popups drop a click that comes within 400 or 500 ms
     * of the previous one on the app's clock.
     */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestApp.click(view);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The channel's merchant (its super admin) or a member logs in, and opens the channel found by
     * the home's search.
     */
    private ChannelDetailActivity openChannel(boolean merchant) {
        String owner = server.register("13900000001", "secret", "店主");
        com.google.gson.JsonObject channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", owner, 30.25, 120.15);
        String phone = "13900000001";
        if (!merchant) {
            phone = "13800000031";
            ChannelRoutes.addMember(channel, server.register(phone, "secret", "Nick"), ChannelRoutes.ROLE_MEMBER);
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret");
        click(login.findViewById(R.id.btn_login));
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, next(login)).setup().get();
        click(main.findViewById(R.id.ll_search));
        ChannelSearchActivity search = Robolectric.buildActivity(ChannelSearchActivity.class, next(main)).setup().get();
        ((EditText) search.findViewById(R.id.et_search_content)).setText("咖啡");
        ListView channels = (ListView) search.findViewById(R.id.lv_channle_search_channel);
        TestApp.waitFor(() -> channels.getAdapter().getCount() == 1);
        TestApp.sleep(450);
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        ChannelDetailActivity detail = Robolectric.buildActivity(ChannelDetailActivity.class, next(search)).setup().get();
        int role = merchant ? ChannelRoutes.ROLE_SUPER_ADMIN : ChannelRoutes.ROLE_MEMBER;
        TestApp.waitFor(() -> detail.role == role && detail.getChannelDetail() != null);
        return detail;
    }

    /** Shows the channel screen's tab (0 members, 1 chat, 2 dynamics, 3 activities); its view. */
    private static View tab(ChannelDetailActivity detail, int index) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.vPager);
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    @Test
    public void theDynamicsTabsSendButtonOffersAPictureOrAVideoPost() {
        ChannelDetailActivity detail = openChannel(false);
        click(tab(detail, 2).findViewById(R.id.chat_send_activity));
        click(popup().getContentView().findViewById(R.id.send_dynamic_img));
        Intent picture = next(detail);
        assertEquals(ChannelPublicPictureActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(1, picture.getIntExtra("dynamicType", 0));
        assertFalse(popup().isShowing());
    }

    /** The certificate WeChat is signed with: the served SDK checks the installed app against it. */
    private static final String WECHAT_CERTIFICATE = ""
            + "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302"
            + "383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355"
            + "040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564"
            + "313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f"
            + "706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a17"
            + "0d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f"
            + "6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f"
            + "6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e742047"
            + "75616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504"
            + "03130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb13"
            + "23670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859"
            + "e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c37355"
            + "0ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c"
            + "8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad"
            + "341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93e"
            + "ce5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /** WeChat, as installed on the phone: the share buttons check for it. */
    private static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(WECHAT_CERTIFICATE)};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /**
     * A post's share menu (DynamicFragment.showShareDialog; the posts of the dynamics tab come with
     * part G, so the menu is opened here on that tab as the fragment opens it).
     */
    @Test
    public void aPostSharedToWeChatGoesToTheShareServiceAndWeChatsAnswerSaysShared() {
        installWeChat();
        ChannelDetailActivity detail = openChannel(false);
        View dynamics = tab(detail, 2);
        ShareBean post = new ShareBean();
        post.setShareTitle(detail.getString(R.string.share_channel_dynamnic));
        post.setType(2);
        post.setContent(detail.getString(R.string.content_from_same_channel_shared));
        int[] action = {0};
        SharePopupManager.getInstance(detail).showMenuWithListener(dynamics, post,
                (type, bean) -> action[0] = type);
        PopupWindow menu = popup();
        assertEquals(View.VISIBLE, menu.getContentView().findViewById(R.id.ll_report).getVisibility());
        assertEquals(View.GONE, menu.getContentView().findViewById(R.id.ll_delete).getVisibility());

        click(menu.getContentView().findViewById(R.id.btn_weixin));
        assertFalse(menu.isShowing());
        assertTrue(ShadowLog.getLogsForTag("ShareThree").get(0).msg.contains("platform 1"));
        WXEntryActivity weChat = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendMessageToWX.Resp answer = new SendMessageToWX.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        weChat.onResp(answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("分享成功"));
        assertTrue(weChat.isFinishing());
        assertEquals("https://api.service.example/app/page/down/downApp.html",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                        shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1).getAction());

        SharePopupManager.getInstance(detail).showMenuWithListener(dynamics, post,
                (type, bean) -> action[0] = type);
        click(popup().getContentView().findViewById(R.id.btn_report));
        assertEquals(2, action[0]);
    }

    /**
     * The merchant's menus: the activities tab's send button (DynamicPopup); and, opened on their
     * tabs as the screens open them, the chat's quick manage menu (CommercialPopup: its button in
     * ChatFragment shows only for a role known when the tab is made), an activity's share menu with
     * its top action and an activity's list menu (activities come with part H).
     */
    @Test
    public void theMerchantsMenusOpenTheirScreensAndActions() {
        ChannelDetailActivity detail = openChannel(true);
        View activities = tab(detail, 3);
        click(activities.findViewById(R.id.chat_send_activity));
        assertEquals(detail.getString(R.string.send_activite),
                ((TextView) popup().getContentView().findViewById(R.id.send_title)).getText().toString());
        click(popup().getContentView().findViewById(R.id.send_dynamic_img));
        Intent create = next(detail);
        assertEquals(ChannelCreateActivities.class.getName(), create.getComponent().getClassName());
        assertEquals("5001", create.getStringExtra("channel_id"));

        int[] action = {0, 0};
        View chat = tab(detail, 1);
        CommercialPopup.getInstance().show(detail, chat.findViewById(R.id.main_view), position -> action[0] = position);
        click(popup().getContentView().findViewById(R.id.Commercial_popu_other));
        assertEquals(8, action[0]);

        ShareBean activity = new ShareBean();
        activity.setShareTitle("分享活动");
        activity.setType(3);
        SharePopupManager.getInstance(detail).showMenuWithListener(activities, activity, (type, bean) -> action[0] = type);
        assertEquals("置顶", ((TextView) popup().getContentView().findViewById(R.id.btn_top_text)).getText().toString());
        click(popup().getContentView().findViewById(R.id.btn_top_img));
        assertEquals(3, action[0]);

        ListPopup.getInstance().show(detail, activities, new String[]{"删除", "点赞"}, 1, (position, tag) -> {
            action[0] = position;
            action[1] = tag;
        });
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.btn_tab3).getVisibility());
        click(popup().getContentView().findViewById(R.id.btn_tab2));
        assertEquals(2, action[0]);
        assertEquals(1, action[1]);
        assertFalse(popup().isShowing());
    }
}
