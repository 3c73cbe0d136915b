/*
 * Gathers the steps the channel tests share under Robolectric, where nothing starts a screen by
 * itself. A started screen is read with next, which waits for the intent, and built with open,
 * which checks that the intent names the expected class, so each flow is a chain of next and open
 * calls. The login helpers register a user on demand and wait for the upload tokens, and
 * openAsMember loads the user's joined channels before searching for the channel. settle and quiet
 * drain OkHttp's dispatcher and the main looper so that a test ends with nothing still running.
 */
package com.privivia.channel.ui.channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.ui.login.LoginActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.google.gson.JsonObject;
import com.zhy.http.okhttp.OkHttpUtils;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The steps the channel tests share: logging in from the login page, following started screens. */
public final class ChannelSteps {

    private ChannelSteps() {
    }

    /**
     * Logs in through the login page (registering the user first if he is new) and opens the main
     * screen it starts.
     */
    public static MainFragmentActivity logIn(ApiStandIn server, String phone, String nickName) {
        // The result is the main screen, already holding the upload tokens, since openMain waits
        // for them.
        return openMain(logInOnly(server, phone, nickName));
    }

    /** Opens the main screen the login started, once it has fetched the upload tokens that uploads need. */
    public static MainFragmentActivity openMain(Intent intent) {
        MainFragmentActivity main = open(MainFragmentActivity.class, intent);
        // The app keeps the token under "chat_token" in its shared preferences; its presence means
        // the token request has answered.
        TestApp.waitFor(() -> SApplication.prefs.contains("chat_token"));
        return main;
    }

    /**
     * Logs in through the login page; returns the main screen's intent it started. The phone knows
     * where it is: by the channel's site.
     */
    public static Intent logInOnly(ApiStandIn server, String phone, String nickName) {
        // Registers only an unknown phone, so a second call with the same phone logs in to the
        // same account.
        if (server.findUser(phone) == null) {
            server.register(phone, "secret", nickName);
        }
        // Saves the same coordinates at which openChannel places the channel, before the login
        // screen starts.
        SApplication.getInstance().saveChannelLocation(30.25, 120.15);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret");
        TestApp.click(login.findViewById(R.id.btn_login));
        // Login starts the main screen; its intent is returned without building the screen.
        return next(login);
    }

    /** The row a list shows at that position, once it has laid its rows out (at the next frame). */
    /** Taps a tab of the screen's pager; the device's frames move the slide on (Robolectric draws none). */
    public static void tab(View tab) {
        TestApp.tap(tab);
        // A one-second idle runs the pager's slide on Robolectric's main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll applies the scroller's current offset to the pager, which drawing a frame
        // would otherwise do.
        tab.getRootView().findViewById(R.id.vPager).computeScroll();
    }

    /**
     * Idles 50 ms for layout, then turns the adapter position into a child index by subtracting
     * the first visible position; a position off screen gives null.
     */
    public static View shownRow(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Registered as the channel's owner by openChannel, so every test that opens the channel uses
     * this phone for the merchant.
     */
    public static final String MERCHANT = "13900000001";

    /** A channel a merchant (MERCHANT, "店主") opened: id 5001, "湖畔咖啡" at 30.25, 120.15. */
    public static JsonObject openChannel(ApiStandIn server) {
        String merchant = server.register(MERCHANT, "secret", "店主");
        // The channel's id, 5001, is the one the tests pass to openAsMember and read back from the
        // app.
        return ChannelRoutes.open(server, "5001", "湖畔咖啡", merchant, 30.25, 120.15);
    }

    /** Searches the home tab's search for the channel and taps the first one found. */
    public static ChannelDetailActivity openFromSearch(MainFragmentActivity main) {
        TestApp.click(main.findViewById(R.id.ll_search));
        ChannelSearchActivity search = open(ChannelSearchActivity.class, next(main));
        ((EditText) search.findViewById(R.id.et_search_content)).setText("咖啡");
        ListView channels = (ListView) search.findViewById(R.id.lv_channle_search_channel);
        // Typing the search text fires the search; exactly one result means only this channel
        // matched.
        TestApp.waitFor(() -> channels.getAdapter().getCount() == 1);
        TestApp.sleep(550);
        // The click goes to the first child at position 0, so the single result must be on screen.
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        return open(ChannelDetailActivity.class, next(search));
    }

    /**
     * Opens the channel, of which the logged-in user is a member, from the search: the "me" tab
     * loads his channels first, the home tab's search then finds it joined.
     */
    public static ChannelDetailActivity openAsMember(MainFragmentActivity main, String channelId) {
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        // The last tab is the "me" tab, whose load records the user's joined channels in the local
        // database.
        TestApp.click(tabs.getChildAt(tabs.getChildCount() - 1));
        TestApp.waitFor(() -> ChannelDatabase.getInstance().isChannelJoined(channelId));
        // Back on the first tab, the search finds the channel that is now marked joined.
        TestApp.click(tabs.getChildAt(0));
        ChannelDetailActivity detail = openFromSearch(main);
        // A role above 0 and a loaded channel id show that the detail has fetched the member's
        // standing.
        TestApp.waitFor(() -> detail.role > 0 && detail.getChannelDetail().getChannelId() != null);
        return detail;
    }

    /** Waits until the app's HTTP calls have ended and their answers are handled. */
    public static void settle() {
        // The dispatcher of the client that OkHttpUtils uses, whose counts tell whether the app's
        // calls are still running.
        okhttp3.Dispatcher calls = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        // An answer handled on the main thread may start the next call.
        do {
            // Waits for the dispatcher to empty, then idles so the answers' main-thread callbacks
            // run; the loop repeats while those callbacks have queued new calls.
            TestApp.waitFor(() -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (calls.runningCallsCount() + calls.queuedCallsCount() > 0);
    }

    /**
     * Lets the case's last actions end before it does: their HTTP calls, and what the presenters'
     * own threads post to the main thread after them (toasts, results).
     */
    public static void quiet() {
        settle();
        // Work posted from the presenters' own threads does not appear in the dispatcher's counts,
        // so a fixed wait lets it reach the main looper first.
        TestApp.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button of the two-button popup the screen showed last. */
    public static void confirm(boolean ok) {
        // Only the most recent popup is found, so the confirm must follow the click that showed
        // it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TestApp.click(popup.getContentView().findViewById(ok ? R.id.btn_ok : R.id.btn_cancel));
    }

    /** The next screen the activity started (waiting for it). */
    public static Intent next(Activity activity) {
        // The peek leaves the intent in place; the get then takes it off, so the next call returns
        // the following started screen.
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent as another activity gets it: a copy through a parcel, as the system makes it. */
    public static Intent delivered(Intent intent) {
        // Writes the intent into a parcel and rewinds it to position 0, so createFromParcel reads
        // from the start.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copy holds only what survives parcelling, and the parcel is recycled once it has
        // been read.
        return copy;
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails with the class that was actually started, so a wrong navigation is reported at the
        // step where it happens.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        // setup moves the activity through create, start and resume, and get returns it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
