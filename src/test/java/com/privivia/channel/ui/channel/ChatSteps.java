/*
 * Shared navigation for the chat tests. joinAndOpen takes a fresh account into a channel the way
 * an outsider would: search, the tourist chat, the join popup, then the scanner fed the channel's
 * code; it closes those screens and opens the chat again from the home list. screen() builds an
 * activity only after checking the started intent names it, close() ends one in lifecycle order,
 * and tap and layOut cover the input bar's click spacing and giving views a size.
 */
package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static com.privivia.channel.ui.channel.ChannelSteps.open;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.code.scan.CaptureActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.openfire.XmppConnectionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The steps the chat tests share: reaching a joined channel's chat from the home list. */
final class ChatSteps {

    /**
     * Static helpers only; no instances.
     */
    private ChatSteps() {
    }

    /** Waits until the app's chat connection has logged in (login does it in the background). */
    static void waitForChat() {
        // The connection is checked for null before i() is called on it.
        TestApp.waitFor(() -> XmppConnectionManager.getInstance().getConnection() != null
                && XmppConnectionManager.getInstance().getConnection().i());
    }

    /**
     * Joins the channel as a member the way a user on site does (search, tourist view, scan of the
     * channel's code), goes back to the home list and opens the channel from its row.
     */
    static ActivityController<ChannelDetailActivity> joinAndOpen(MainFragmentActivity main, JsonObject channel) {
        // The channel's coordinates, read under the keys "localtionLat" and "locationLon", are
        // saved in the application before the search.
        SApplication.getInstance().saveChannelLocation(channel.get("localtionLat").getAsDouble(),
                channel.get("locationLon").getAsDouble());
        waitForChat();
        TestApp.click(main.findViewById(R.id.ll_search));
        ChannelSearchActivity search = open(ChannelSearchActivity.class, next(main));
        ((EditText) search.findViewById(R.id.et_search_content)).setText(channel.get("channelName").getAsString());
        ListView found = (ListView) search.findViewById(R.id.lv_channle_search_channel);
        // Exactly one search result must show before a row is clicked.
        TestApp.waitFor(() -> found.getAdapter().getCount() == 1);
        // A 550 ms pause precedes the row click, as in openFromHome.
        TestApp.sleep(550);
        found.performItemClick(found.getChildAt(0), 0, 0);
        ActivityController<ChannelDetailActivity> touristScreen = screen(ChannelDetailActivity.class, next(search));
        ChannelDetailActivity tourist = touristScreen.get();
        TestApp.click(tourist.findViewById(R.id.btn_msg_sender));
        PopupWindow join = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TestApp.click(join.getContentView().findViewById(R.id.btn_ok));
        CaptureActivity scanner = open(CaptureActivity.class, next(tourist));
        // The scan result is built directly as a QR code carrying the channel's twoCode; no camera
        // frames are decoded.
        scanner.handleDecode(new Result(channel.get("twoCode").getAsString(), null, null, BarcodeFormat.QR_CODE), null);
        ActivityController<ChannelDetailActivity> member = screen(ChannelDetailActivity.class, next(scanner));
        // Waits until the new screen's role field is positive.
        TestApp.waitFor(() -> member.get().role > 0);
        // Back to the home list: the screens on the way are closed.
        close(member);
        close(touristScreen);
        return openFromHome(main);
    }

    static <T extends Activity> ActivityController<T> screen(Class<T> type, Intent intent) {
        // Fails with the started class name, so a wrong screen is reported rather than silently
        // built.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The user leaves the screen (back) once it has loaded: it is finished and destroyed. */
    static void close(ActivityController<?> screen) {
        // Pending work settles first, then the activity is finished and driven through pause, stop
        // and destroy, and the looper runs whatever those posted.
        TestApp.settle();
        screen.get().finish();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first row of the home list. */
    static ActivityController<ChannelDetailActivity> openFromHome(MainFragmentActivity main) {
        ListView home = (ListView) main.findViewById(R.id.lv_channel);
        TestApp.waitFor(() -> home.getAdapter().getCount() >= 1);
        TestApp.sleep(550);
        home.performItemClick(home.getChildAt(0), 0, 0);
        ActivityController<ChannelDetailActivity> detail = screen(ChannelDetailActivity.class, next(main));
        // The list row starts a new chat screen, which counts as loaded once its role field is
        // positive.
        TestApp.waitFor(() -> detail.get().role > 0);
        return detail;
    }

    /** A click on the chat's input bar, which ignores a click within 800 ms of the last one. */
    static void tap(View view) {
        TestApp.sleep(400);
        TestApp.click(view);
    }

    /** Lays the screen out on a phone-sized window (panels that show pages need it). */
    static void layOut(Activity activity) {
        // Measures the window at exactly 480 by 800 and lays it out at the origin, so views get
        // real sizes and list rows get created.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }
}
