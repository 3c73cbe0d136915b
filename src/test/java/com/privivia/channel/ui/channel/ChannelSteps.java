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

/** The steps the channel tests share: logging in from the login page, following started screens. */
final class ChannelSteps {

    private ChannelSteps() {
    }

    /** Registers the user, logs in through the login page and opens the main screen it starts. */
    static MainFragmentActivity logIn(ApiStandIn server, String phone, String nickName) {
        server.register(phone, "secret", nickName);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret");
        TestApp.click(login.findViewById(R.id.btn_login));
        return open(MainFragmentActivity.class, next(login));
    }

    /** The next screen the activity started (waiting for it). */
    static Intent next(Activity activity) {
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
