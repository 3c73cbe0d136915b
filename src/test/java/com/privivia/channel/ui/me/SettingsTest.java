/*
 * Tests the SettingActivity screen under Robolectric, reached by logging in with a freshly
 * registered account and opening the settings row on the Me tab. settings() walks that path and
 * keeps the main activity in a field, because password reset and logout start LoginFirstActivity
 * from main rather than from the settings screen. Each test checks both sides: the server's user
 * record or the local account store, and the toasts or started activities on the phone.
 */
package com.privivia.channel.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.login.LoginFirstActivity;
import com.privivia.channel.unread.ChannelDatabase2;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The settings screen, opened from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ApiStandIn server;
    /**
     * Set only by settings(), and null until it runs; tests read it afterwards to look for the
     * login screen.
     */
    private MainFragmentActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        server.register("13800000051", "secret", "小明");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    private SettingActivity settings() {
        main = Me.logIn("13800000051", "secret");
        Me.tab(main, 5);
        TestApp.click(main.findViewById(R.id.my_setting));
        return Me.next(main, SettingActivity.class);
    }

    /**
     * Clicks a button in the most recently shown popup, so it must follow the click that opened
     * that popup.
     */
    private static void popupButton(int id) {
        TestApp.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id));
    }

    /**
     * Types the old password, then the same new password twice so the two new fields always match,
     * and submits from the title bar.
     */
    private static void submit(ResetPasswordActivity reset, String old, String password) {
        ((EditText) reset.findViewById(R.id.forget_phone_et)).setText(old);
        ((EditText) reset.findViewById(R.id.forget_new_pwd_et)).setText(password);
        ((EditText) reset.findViewById(R.id.forget_new_pwd_again)).setText(password);
        TestApp.tap(reset.findViewById(R.id.app_title_right_tv));
    }

    /** The text of the last toast; the app's own toasts show it in their own view. */
    private static String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // A missing toast, a toast without a custom view, or a view without tv_toast all fall back
        // to the shadow's plain text.
        TextView own = toast == null || toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.tv_toast);
        return own != null ? own.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    private String password() {
        // Reads the password stored on the server for the registered phone.
        return server.findUser("13800000051").get("password").getAsString();
    }

    @Test
    public void theLoginPasswordChangesOnlyWithTheRightOldPasswordAndThenLogsOut() {
        SettingActivity settings = settings();
        TestApp.click(settings.findViewById(R.id.reset_password));
        ResetPasswordActivity reset = Me.next(settings, ResetPasswordActivity.class);
        // The old-password field is visible, and the first submit depends on it.
        assertEquals(View.VISIBLE, reset.findViewById(R.id.forget_phone_layout).getVisibility());

        submit(reset, "wrong", "newpass");
        TestApp.waitFor(() -> "重置失败".equals(toast()));
        // A wrong old password leaves the stored password unchanged.
        assertEquals("secret", password());

        submit(reset, "secret", "newpass");
        // Waits for both the new password and a started activity, because a successful change also
        // logs out.
        TestApp.waitFor(() -> "newpass".equals(password()) && shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("重置成功", toast());
        assertEquals(LoginFirstActivity.class.getName(), Me.next(main).getComponent().getClassName());
    }

    @Test
    public void videoAutoPlayAndTheCacheAreSetFromTheSettings() throws IOException {
        SettingActivity settings = settings();
        TestApp.click(settings.findViewById(R.id.generic_set));
        CommonSettingActivity common = Me.next(settings, CommonSettingActivity.class);
        TestApp.click(common.findViewById(R.id.tv_set_video));
        SettingVideoActivity video = Me.next(common, SettingVideoActivity.class);
        TestApp.click(video.findViewById(R.id.rl_wifi));
        // Tapping the wifi row stores 1 as the app-wide video setting and moves the end-side
        // drawable (index 2) from the all row to the wifi row.
        assertEquals(1, SApplication.getInstance().getVideo());
        assertNotNull(((TextView) video.findViewById(R.id.tv_wifi)).getCompoundDrawables()[2]);
        assertNull(((TextView) video.findViewById(R.id.tv_all)).getCompoundDrawables()[2]);

        // The cache directory may not exist in a fresh test environment, and FileOutputStream
        // would throw without it.
        new File(AppConstants.IMAGE_CACHE_DIR).mkdirs();
        File cached = new File(AppConstants.IMAGE_CACHE_DIR, "cached.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // Two mebibytes of zeros, so the cache holds a real file to clear.
            out.write(new byte[2 * 1024 * 1024]);
        }
        TestApp.click(settings.findViewById(R.id.clear_cache));
        popupButton(R.id.btn_ok);
        String cleared = SApplication.getInstance().getString(R.string.toast_clear_cache);
        TestApp.waitFor(() -> cleared.equals(ShadowToast.getTextOfLatestToast()));
        // The file itself must be gone, not just the toast shown.
        assertFalse(cached.exists());
    }

    @Test
    public void logoutFromTheSettingsEndsTheSessionAndShowsTheLoginPages() {
        SettingActivity settings = settings();
        TestApp.click(settings.findViewById(R.id.exit));
        popupButton(R.id.btn_logout);
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginFirstActivity.class.getName(), Me.next(main).getComponent().getClassName());
        // Logout leaves an account record but sets its refresh token to the empty string.
        assertEquals("", ChannelDatabase2.getInstance().loadAccount().getRefreshToken());
    }
}
