package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.addressSelect.AreaSelectActivity;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.ui.webview.WebviewActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.gson.JsonObject;

import example.api.ApiStandIn;
import example.api.WalletRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** The merchant's more-settings hub of his channel and the settings screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ChannelManageTest {

    private ApiStandIn server;
    private JsonObject channel;
    /**
     * Set by openHub along with hub. They stay null in the security-phone test, which reaches its
     * screens through the wallet instead.
     */
    private ChannelDetailActivity detail;
    private ChannelMoreSettingActivity hub;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        channel = ChannelSteps.openChannel(server);
    }

    @After
    public void tearDown() throws Exception {
        ChannelSteps.quiet();
        TestApp.end(server);
    }

    /** The merchant opens his channel and its management button (managers only). */
    private void openHub() {
        MainFragmentActivity main = ChannelSteps.logIn(server, ChannelSteps.MERCHANT, null);
        detail = ChannelSteps.openAsMember(main, "5001");
        // Polls until the detail has loaded, because the manage button's visibility is only
        // meaningful once the channel and role are known.
        TestApp.waitFor(() -> detail.getChannelDetail().getChannelId() != null);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.app_title_right_tv_2).getVisibility());
        TestApp.tap(detail.findViewById(R.id.app_title_right_tv_2));
        hub = open(ChannelMoreSettingActivity.class, next(detail));
    }

    /**
     * Clicks a hub entry and opens the screen the hub started, typed as the caller asks. hub must
     * already be set by openHub.
     */
    private <T extends Activity> T fromHub(int entry, Class<T> screen) {
        TestApp.click(hub.findViewById(entry));
        return open(screen, next(hub));
    }

    /** The web page the screen opened, loaded. */
    private static String webPage(Activity from) {
        // next returns the intent the screen started last, so this must be called right after the
        // click that opens the page.
        Intent intent = next(from);
        Class<? extends WebviewActivity> type;
        try {
            // The class named by the intent is loaded and must be WebviewActivity or a subclass.
            // asSubclass throws ClassCastException otherwise, and a missing class fails the test
            // as an AssertionError.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(WebviewActivity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Built with the started intent so the page reads the same extras. The shadow's last
        // loaded URL is the address the page built from them.
        WebviewActivity page = Robolectric.buildActivity(type, intent).setup().get();
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void assertPage(String path, String url) {
        // The URL doubles as the failure message. Both parts must appear; for example,
        // "coupon_list.html?channelId=5001" passes and the same page without the id fails.
        assertTrue(url, url.contains(path) && url.contains("channelId=5001"));
    }

    @Test
    public void theMoreSettingsScreensOpenTheirConfigurationsAndRecordPages() {
        openHub();
        // The activity, coupon and game screens each open a native configuration screen and a web
        // record page; the sign-in and vote screens are checked only for their page.
        ChannelMoreSettingActivateyActivity activity = fromHub(R.id.more_setting_activity, ChannelMoreSettingActivateyActivity.class);
        TestApp.click(activity.findViewById(R.id.activate_configuration));
        assertEquals(ChannelCreateActivities.class.getName(), next(activity).getComponent().getClassName());
        TestApp.click(activity.findViewById(R.id.activate_cancel_after_verification_record));
        assertPage("activity_record_total.html", webPage(activity));

        ChannelMoreSettingDiscountCouponActivity coupon = fromHub(R.id.more_setting_coupon, ChannelMoreSettingDiscountCouponActivity.class);
        TestApp.click(coupon.findViewById(R.id.discount_coupon_configuration));
        assertEquals(DiscountCouponConfigurationActivity.class.getName(), next(coupon).getComponent().getClassName());
        TestApp.click(coupon.findViewById(R.id.discount_coupon_cancel_after_verification_records));
        assertPage("coupon_list.html", webPage(coupon));

        ChannelMoreSettingGameActivity game = fromHub(R.id.more_setting_game, ChannelMoreSettingGameActivity.class);
        TestApp.click(game.findViewById(R.id.game_configuration));
        assertEquals(GameConfigurationActivity.class.getName(), next(game).getComponent().getClassName());
        TestApp.click(game.findViewById(R.id.game_operational_data));
        assertPage("operation_data.html", webPage(game));

        ChannelMoreSettingSignInActivity signIn = fromHub(R.id.more_setting_sign_in, ChannelMoreSettingSignInActivity.class);
        TestApp.click(signIn.findViewById(R.id.sign_in_configuration));
        assertPage("sign_set.html", webPage(signIn));

        ChannelMoreSettingVoteActivity vote = fromHub(R.id.more_setting_vote, ChannelMoreSettingVoteActivity.class);
        TestApp.click(vote.findViewById(R.id.vote_configuration));
        assertPage("addvote", webPage(vote));
    }

    /** A photo on the phone (of this width), as the image picker hands it back. */
    private static Intent picked(int width) {
        // The width goes into the file name, so the 40 and 50 px picks in one test write separate
        // files. Each is a blank width-by-30 ARGB bitmap compressed to PNG.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getPath());
        // The chosen paths travel under "select_Img_List", the key the calling screens read from
        // the picker's result.
        return new Intent().putStringArrayListExtra("select_Img_List", paths);
    }

    /** The screen's image picker opens; the user picks a photo there. */
    private static void pickPhoto(Activity screen, int width) {
        Intent picker = next(screen);
        assertEquals(ImgSelectActivity.class.getName(), picker.getComponent().getClassName());
        // receiveResult hands the screen a RESULT_OK result for the picker intent, standing in for
        // the picker screen itself. The assertion first makes sure that the picker was what the
        // screen started.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, picked(width));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theManagementPageShowsTheSummaryAndAnnouncementAndTakesTheLicence() {
        JsonObject notice = new JsonObject();
        notice.addProperty("title", "年审通知");
        notice.addProperty("content", "请于月底前上传营业执照");
        notice.addProperty("createTime", 1);
        // The notice is stored before the hub opens, so the management page finds it when it asks
        // for announcements.
        server.store("announcement").put("1", notice);
        openHub();
        ChannelManageActivity manage = fromHub(R.id.more_setting_manage, ChannelManageActivity.class);
        TestApp.waitFor(() -> "湖畔咖啡".equals(text(manage, R.id.cm_channel_name)));
        assertEquals("店主(" + server.findUser(ChannelSteps.MERCHANT).get("id").getAsString() + ")", text(manage, R.id.cm_super_admin));
        assertEquals("已启用", text(manage, R.id.cm_channel_state));
        assertEquals("未上传", text(manage, R.id.cm_uploading_business_license));
        TestApp.waitFor(() -> "请于月底前上传营业执照".equals(text(manage, R.id.cm_channel_notice_content)));

        TestApp.tap(manage.findViewById(R.id.cm_uploading_business_license_ll));
        BusinessLicenseUploadActivity upload = open(BusinessLicenseUploadActivity.class, next(manage));
        TestApp.click(upload.findViewById(R.id.bl_business_license_img));
        pickPhoto(upload, 40);
        TestApp.click(upload.findViewById(R.id.bl_upload_btn));
        // Polls until the upload has set entBizLicenseImg on the channel record.
        TestApp.waitFor(() -> !channel.get("entBizLicenseImg").getAsString().isEmpty());
        assertTrue(server.store("media").containsKey(channel.get("entBizLicenseImg").getAsString().replaceAll(".*/", "")));
        // The management page updates the licence label once the upload screen has finished.
        TestApp.waitFor(() -> "已上传".equals(text(manage, R.id.cm_uploading_business_license)));
    }

    @Test
    public void theChannelInfoTakesANewNameAreaAndCoverPicture() {
        openHub();
        ChannelMessageModifyActivity info = fromHub(R.id.more_setting_channel_info, ChannelMessageModifyActivity.class);
        TestApp.tap(info.findViewById(R.id.select_address_ll));
        Intent pickerIntent = next(info);
        AreaSelectActivity picker = open(AreaSelectActivity.class, pickerIntent);
        ListView areas = (ListView) picker.findViewById(R.id.lv_area);
        for (String name : new String[]{"浙江省", "杭州市", "西湖区"}) {
            int i = 0;
            // Each name is looked up in the list as it stands, because each click moves the picker
            // to the next level of areas.
            while (!name.equals(areas.getAdapter().getItem(i))) {
                i++;
            }
            areas.performItemClick(null, i, i);
        }
        // The picker's result intent is handed to the info screen by hand, since the two
        // activities are built separately.
        shadowOf(info).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("浙江省 杭州市 西湖区", text(info, R.id.channel_address));

        GridView pictures = (GridView) info.findViewById(R.id.my_info_image_list);
        for (int width : new int[]{40, 50}) {
            // The grid's last cell is the add cell, so count - 1 is its position and also the
            // number of pictures already present. Starting from just that cell, the first pass
            // clicks position 0 and waits for one icon, and the second pass clicks position 1 and
            // waits for two.
            int added = pictures.getAdapter().getCount() - 1;
            TestApp.click(pictures.getAdapter().getView(added, null, pictures).findViewById(R.id.iv_image));
            pickPhoto(info, width);
            TestApp.waitFor(() -> channel.getAsJsonArray("icons").size() == added + 1);
            ChannelSteps.settle();
        }
        String cover = channel.getAsJsonArray("icons").get(0).getAsJsonObject().get("iconPath").getAsString();
        // The first uploaded icon becomes the channel's channelImg, its cover.
        assertEquals(cover, channel.get("channelImg").getAsString());

        // A picture opened in the pager is deleted there (the cover keeps at least one).
        TestApp.click(pictures.getAdapter().getView(1, null, pictures).findViewById(R.id.iv_image));
        // Cell 1 is the second picture, the 50 px one, which the width check below relies on.
        ImagePagerActivity pager = open(ImagePagerActivity.class, next(info));
        // it shows the picture as the upload host serves it (50 px wide), not the icon it falls back to
        ImageView shown = (ImageView) pager.findViewById(R.id.image);
        TestApp.waitFor(() -> shown.getDrawable() instanceof TransitionDrawable);
        // Layer 1 of the transition is the image that finished loading, so its 50 px width proves
        // the uploaded picture was shown.
        assertEquals(50, ((BitmapDrawable) ((TransitionDrawable) shown.getDrawable()).getDrawable(1)).getBitmap().getWidth());
        TestApp.tap(pager.findViewById(R.id.app_title_right_tv));
        ChannelSteps.confirm(true);
        // After deleting the second picture only the first remains, and it is still the cover.
        TestApp.waitFor(() -> channel.getAsJsonArray("icons").size() == 1);
        assertEquals(cover, channel.getAsJsonArray("icons").get(0).getAsJsonObject().get("iconPath").getAsString());

        ((EditText) info.findViewById(R.id.channel_name)).setText("湖畔咖啡馆");
        TestApp.tap(info.findViewById(R.id.app_title_right_tv));
        TestApp.waitFor(() -> "湖畔咖啡馆".equals(channel.get("channelName").getAsString()));
        // The area saved on the record is the last level picked in the area list.
        assertEquals("西湖区", channel.get("areaName").getAsString());
    }

    @Test
    public void theSuperAdminHandsHisRoleToAnAdmin() {
        String lily = server.register("13800000051", "secret", "Lily");
        // Adding one admin member gives the transfer list exactly one row to pick.
        example.api.ChannelRoutes.addMember(channel, lily, example.api.ChannelRoutes.ROLE_ADMIN);
        openHub();
        ChannelSuperAdminTransferActivity transfer = fromHub(R.id.more_setting_transfer, ChannelSuperAdminTransferActivity.class);
        ListView admins = (ListView) transfer.findViewById(R.id.admin_list);
        TestApp.waitFor(() -> admins.getAdapter().getCount() == 1);
        admins.performItemClick(ChannelSteps.shownRow(admins, 0), 0, 0);
        TestApp.click(transfer.findViewById(R.id.supper_admin_transfer_btn));
        // The right button of the confirmation dialog accepts the transfer.
        TestApp.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        // roleType 1 on the chosen admin's member record marks the handover as done on the server.
        TestApp.waitFor(() -> channel.getAsJsonObject("members").getAsJsonObject(lily).get("roleType").getAsInt() == 1);
        // The channel screen asks for its role again: the merchant is an admin now.
        TestApp.waitFor(() -> detail.role == example.api.ChannelRoutes.ROLE_ADMIN);
    }

    @Test
    public void theChannelsCodeShowsTheCodeAtItsSite() throws Exception {
        openHub();
        ChannelCodeActivity code = fromHub(R.id.more_setting_code, ChannelCodeActivity.class);
        ImageView image = (ImageView) code.findViewById(R.id.iv_code);
        TestApp.waitFor(() -> image.getDrawable() instanceof TransitionDrawable);
        // Layer 1 of the transition holds the loaded code image, which is decoded below.
        Bitmap bitmap = ((BitmapDrawable) ((TransitionDrawable) image.getDrawable()).getDrawable(1)).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The ARGB pixels feed ZXing's luminance source and binarizer. decode throws if no code is
        // found, which is why the test declares throws Exception.
        Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
        assertEquals(channel.get("twoCode").getAsString(), read.getText());
    }

    @Test
    public void theManualAndTheMerchantPagesOpen() {
        openHub();
        OperationManualActivity manual = fromHub(R.id.more_setting_manual, OperationManualActivity.class);
        TestApp.tap(manual.findViewById(R.id.playing_method));
        assertTrue(webPage(manual).contains("sellerManual.html"));
        TestApp.tap(manual.findViewById(R.id.video_operation_manual));
        assertTrue(webPage(manual).contains("video.html"));

        // Nothing in the app starts the merchant page picker: it gets the channels it lists.
        ChannelBean mine = new ChannelBean();
        mine.setChannelId("5001");
        mine.setChannelName("湖畔咖啡");
        ArrayList<ChannelBean> list = new ArrayList<>();
        list.add(mine);
        // The screen takes its channels from the "extra_bean" list, here one bean for channel
        // 5001.
        CommercialTenantSendActivity send = Robolectric.buildActivity(CommercialTenantSendActivity.class,
                new Intent().putExtra("extra_bean", list)).setup().get();
        RecyclerView channels = (RecyclerView) send.findViewById(R.id.my_managing_channel_list);
        // Letting the main looper run for 50 ms gives the RecyclerView time to lay out its row
        // before getChildAt(0).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        TestApp.click(channels.getChildAt(0).findViewById(R.id.recyclerview_item));
        assertPage("manage.html", webPage(send));
    }

    @Test
    public void theSecurityPhoneChangesWithACodeToTheOldPhoneThenOneToTheNew() {
        // With the owner's number as the account's current security phone, the first code is sent
        // to that number.
        WalletRoutes.channelAccount(server, "5001").addProperty("securityMobile", ChannelSteps.MERCHANT);
        ChannelSteps.logIn(server, ChannelSteps.MERCHANT, null);
        // The channel's wallet (nothing in the app opens it: the wallet tests start it so), its
        // cash account screen, and the security phone there.
        EnterpriseWalletActivity wallet = Robolectric.buildActivity(EnterpriseWalletActivity.class,
                new Intent().putExtra("channel_id", "5001").putExtra("role", 1)).setup().get();
        TestApp.tap(wallet.findViewById(R.id.ewa_set_alipay_account_ll));
        SetCashAccountActivity account = open(SetCashAccountActivity.class, next(wallet));
        TestApp.sleep(100);
        TestApp.click(account.findViewById(R.id.sca_security_phone_ll));
        ModifySecurityMobileActivity modify = open(ModifySecurityMobileActivity.class, next(account));

        TestApp.click(modify.findViewById(R.id.msm_get_hint_code));
        TestApp.waitFor(() -> server.smsCode(ChannelSteps.MERCHANT) != null);
        ((EditText) modify.findViewById(R.id.msm_hint_code_et)).setText(server.smsCode(ChannelSteps.MERCHANT));
        TestApp.sleep(100);
        TestApp.click(modify.findViewById(R.id.msm_modification));
        // The old phone's row goes and the new phone's comes.
        TestApp.waitFor(() -> modify.findViewById(R.id.msm_old_encrypted_phone_ll).getVisibility() == View.GONE);

        ((EditText) modify.findViewById(R.id.msm_encrypted_phone)).setText("13700000001");
        // This screen drops a click within 500 ms of the one before.
        TestApp.sleep(100);
        // A finger's tap: the button takes it only when it is enabled again.
        TestApp.tap(modify.findViewById(R.id.msm_get_hint_code));
        // The second code goes to the new number, and that number's code is the one typed next.
        TestApp.waitFor(() -> server.smsCode("13700000001") != null);
        ((EditText) modify.findViewById(R.id.msm_hint_code_et)).setText(server.smsCode("13700000001"));
        TestApp.sleep(100);
        TestApp.click(modify.findViewById(R.id.msm_modification));
        // The account's security phone changes only after the new number's code is accepted.
        TestApp.waitFor(() -> "13700000001".equals(WalletRoutes.channelAccount(server, "5001").get("securityMobile").getAsString()));
        // On success the screen starts the wallet screen.
        assertEquals(EnterpriseWalletActivity.class.getName(), next(modify).getComponent().getClassName());
    }
}
