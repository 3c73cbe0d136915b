/*
 * Drives the app's screens under Robolectric for the Me tests. logIn builds the login activity,
 * fills in both fields, clicks login and follows the intent that login starts to the main screen.
 * next waits for the intent an activity started and takes it off the queue. The typed next also
 * checks the intent's target, then open builds that activity from the intent. profile chains
 * logIn, the Me tab and the info row, so every later profile step depends on the main screen
 * having been reached first.
 */
package com.privivia.channel.ui.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.ui.channel.ChannelSteps;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.login.LoginActivity;

import org.robolectric.Robolectric;


/** The steps the Me tests share: logging in through the login page, the main tabs, the next screen. */
final class Me {

    /**
     * Holds only static steps, so it is never instantiated.
     */
    private Me() {
    }

    /** Logs in through the login page and opens the main screen it starts. */
    static MainFragmentActivity logIn(String account, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the account and password are typed in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // Login finishes after the click returns, so the started intent is awaited by next rather
        // than read at once.
        TestApp.click(login.findViewById(R.id.btn_login));
        // The intent to the main screen is handed to ChannelSteps.openMain, which turns it into
        // the running MainFragmentActivity.
        return ChannelSteps.openMain(next(login));
    }

    /** Taps a main tab: 1 contacts, 5 me; the pager slides to its page. */
    static void tab(MainFragmentActivity main, int index) {
        ChannelSteps.tab(((LinearLayout) main.findViewById(R.id.ll_main_tabs)).getChildAt(index));
    }

    /**
     * Polls until the activity has started something, then takes that intent off Robolectric's
     * queue. Each started intent is therefore consumed once, and a second call waits for the one
     * after it.
     */
    static Intent next(Activity activity) {
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen from the intent as the system hands it over: a copy, its extras parcelled. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, ChannelSteps.delivered(intent)).setup().get();
    }

    /** The screen the activity started next, opened from the intent it started. */
    static <T extends Activity> T next(Activity activity, Class<T> type) {
        Intent intent = next(activity);
        // Comparing the fully qualified names means a different screen fails with the name it
        // actually started, instead of building the wrong activity from the intent.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return open(type, intent);
    }

    /**
     * The view is cast to TextView, so the id must name a TextView or a subclass such as EditText.
     */
    static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Logs in and opens my profile from the Me tab, once it shows my nickname. */
    static MyPersonDetailActivity profile(String account, String password, String nickName) {
        MainFragmentActivity main = logIn(account, password);
        // The info row belongs to the Me page, so that tab is selected before the row is clicked.
        tab(main, 5);
        TestApp.click(main.findViewById(R.id.rl_info_main));
        MyPersonDetailActivity profile = next(main, MyPersonDetailActivity.class);
        // The profile screen fills in its fields after it opens, so waiting for the nickname means
        // callers see loaded data rather than empty views.
        TestApp.waitFor(() -> nickName.equals(text(profile, R.id.tv_nike_name)));
        return profile;
    }
}
