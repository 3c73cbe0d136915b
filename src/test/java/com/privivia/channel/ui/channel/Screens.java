package com.privivia.channel.ui.channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.ui.login.LoginActivity;

import example.api.ApiStandIn;

import org.robolectric.Robolectric;

/** The way into part H's screens: log in through the login page, then the screen started next. */
final class Screens {

    private Screens() {
    }

    /** Logs in with an account registered in the stand-in and opens the main screen it starts. */
    static MainFragmentActivity logIn(ApiStandIn server, String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        TestApp.click(login.findViewById(R.id.btn_login));
        return Robolectric.buildActivity(MainFragmentActivity.class, next(login)).setup().get();
    }

    /** The intent the screen starts next (waiting for it). */
    static Intent next(Activity activity) {
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Builds the screen the intent names, as the system does. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
