/*
 * Covers the update check from three directions, all against an ApiStandIn server that publish
 * fills with version records. checkFromSettings walks the real path: login, main screen, last tab,
 * Settings, then the check button. The tests then wait for the offer dialog or the up-to-date
 * toast. A second path fires the new-version notification's broadcast directly. Both download
 * paths must end with the package bytes at AppConstants.APK_FILE_PATH and an installer intent for
 * the package archive type.
 */
package com.privivia.channel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.UpdateInfo;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.receiver.AlarmBroadcastReciver;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.login.LoginActivity;
import com.privivia.channel.ui.me.SettingActivity;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** The update check from the main screen's Settings: a newer version is offered and downloads. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /**
     * Waits for an intent to be started, then pops it, so successive calls follow the screens in
     * order.
     */
    private static Intent next(Activity activity) {
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** An admin publishes a version of the Android client (clientType 1). */
    private void publish(String id, String versionName, byte[] apk) {
        JsonObject version = new JsonObject();
        // Values are strings because the test writes them that way into the version store;
        // versionCode holds the version name, as the checks compare names.
        version.addProperty("clientType", "1");
        version.addProperty("versionCode", versionName);
        version.addProperty("mustUpdate", "2");
        // The package bytes are kept Base64-encoded in the record.
        version.addProperty("apk", Base64.getEncoder().encodeToString(apk));
        server.store("version").put(id, version);
    }

    /** Logs in, opens the main screen, the Me tab and Settings, and taps "check for updates". */
    private SettingActivity checkFromSettings() {
        server.register("13800000007", "secret7", "Nick");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("13800000007");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret7");
        TestApp.click(login.findViewById(R.id.btn_login));
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, next(login)).setup().get();
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        // The last child of the tab bar is taken as the Me tab, where the Settings entry lives.
        TestApp.click(tabs.getChildAt(tabs.getChildCount() - 1));
        TestApp.click(main.findViewById(R.id.my_setting));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next(main)).setup().get();
        TestApp.click(settings.findViewById(R.id.check_update));
        return settings;
    }

    private static byte[] apk() {
        // The 10000 bytes follow i cast to byte, so the pattern repeats every 256 (apk[300] is
        // 44); any truncated or shifted download fails the comparison.
        byte[] apk = new byte[10000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        return apk;
    }

    @Test
    public void aNewerVersionIsOfferedAndItsPackageDownloadsAndOpensTheInstaller() throws Exception {
        byte[] apk = apk();
        publish("1", "9.9.9", apk);
        SettingActivity settings = checkFromSettings();

        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("9.9.9"));
        // Accepting the offer starts the download; the installer intent is started only after it
        // finishes.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent installer = next(settings);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file at the fixed path must match the published bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(AppConstants.APK_FILE_PATH).toPath()));
    }

    /** The new-version notification's button (AlarmBroadcastReciver, joined by its manifest entry). */
    @Test
    public void tappingTheNewVersionNotificationDownloadsThePackageAndOpensTheInstaller() throws Exception {
        byte[] apk = apk();
        publish("1", "9.9.9", apk);
        UpdateInfo info = new UpdateInfo();
        info.setVersion("9.9.9");
        // The URL points at the package of the record published with id "1"; the length matches
        // the array, so a check against it sees the full file.
        info.setUrl(server.url() + "/channelVersion/package?id=1");
        info.setLength(apk.length);
        SApplication app = SApplication.getInstance();
        // The broadcast goes through a PendingIntent built with FLAG_IMMUTABLE, as the
        // notification would send it, to the receiver named explicitly with the notify action.
        PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmBroadcastReciver.class)
                .setAction("version.update.notify").putExtra("UpdateInfo", info), PendingIntent.FLAG_IMMUTABLE).send();

        // A receiver has no activity, so the installer is looked for among activities started on
        // the application.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(AppConstants.APK_FILE_PATH).toPath()));
    }

    @Test
    public void aVersionThatIsNotNewerThanTheInstalledOneSaysUpToDate() {
        publish("1", "0.9", new byte[]{1});
        // One record is older and one equals the installed version name from SystemUtils, so
        // neither counts as newer. The test relies on "0.9" being below the installed version.
        publish("2", SystemUtils.getVersionName(), new byte[]{1});
        checkFromSettings();
        String upToDate = SApplication.getInstance().getString(R.string.toast_new_version);
        TestApp.waitFor(() -> upToDate.equals(ShadowToast.getTextOfLatestToast()));
        // No offer dialog may appear at all, not merely a different one.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
