/*
 * Walks the app as a first-time user would, in one Robolectric test: welcome, guide, visitor main
 * screen, login pages, then the logged-in main screen. It prints each screen's name and the tab
 * labels along the way. next waits on the main looper for the intent the current screen starts,
 * and open builds the following activity from it, so each step follows the app's own navigation.
 * The ApiStandIn server gets one registered account before the walk and is stopped in the finally
 * block.
 */
package com.privivia.channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.openfire.XmppConnectionManager;
import com.privivia.channel.ui.GuideActivity;
import com.privivia.channel.ui.WelcomeActivity;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.login.LoginActivity;
import com.privivia.channel.ui.login.LoginFirstActivity;
import com.privivia.channel.view.GuideViewPager;

import example.api.ApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app under Robolectric from its launcher activity, with the
 * API stand-in started and the app pointed at it, and prints the screens it passes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("[start] showing " + type.getSimpleName());
        return activity;
    }

    private static Intent next(Activity from) {
        TestApp.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // The intent is consumed here, so each screen's start is read only once. The wait covers
        // screens that move on only after an asynchronous answer.
        return shadowOf(from).getNextStartedActivity();
    }

    private static void printTabs(MainFragmentActivity main) {
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each child of the tab row is read as a TextView, with " | " placed between names and
            // nothing before the first.
            names.append(i == 0 ? "" : " | ").append(((TextView) tabs.getChildAt(i)).getText());
        }
        System.out.println("[start] main screen tabs: " + names);
    }

    @Test
    public void start() throws Exception {
        ApiStandIn server = TestApp.begin();
        System.out.println("[start] API stand-in at " + server.url());
        server.register("13800000000", "demo-pass", "Demo");
        try {
            WelcomeActivity welcome = open(WelcomeActivity.class, null);
            GuideActivity guide = open(GuideActivity.class, next(welcome));
            GuideViewPager pages = (GuideViewPager) guide.findViewById(R.id.viewpager);
            // This goes to the last guide page, whatever the count, where a tap leads to the main
            // screen.
            pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
            pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pages.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
            MainFragmentActivity visitor = open(MainFragmentActivity.class, next(guide));
            printTabs(visitor);

            // From the visitor screen, the helper starts the first login page, and the next line
            // opens it.
            new com.privivia.channel.activity2.LoginUpdateHelper(visitor).openLoginPage(visitor);
            LoginFirstActivity first = open(LoginFirstActivity.class, next(visitor));
            TestApp.click(first.findViewById(R.id.btn_login));
            LoginActivity login = open(LoginActivity.class, next(first));
            ((EditText) login.findViewById(R.id.et_account)).setText("13800000000");
            ((EditText) login.findViewById(R.id.et_password)).setText("demo-pass");
            TestApp.click(login.findViewById(R.id.btn_login));
            MainFragmentActivity main = open(MainFragmentActivity.class, next(login));
            TestApp.waitFor(() -> XmppConnectionManager.getInstance().getConnection().i());
            System.out.println("[start] logged in as 13800000000, chat connection open");
            printTabs(main);
        } finally {
            // end runs even when a wait times out, so no connection, thread or server is left
            // running for later tests.
            TestApp.end(server);
        }
    }
}
