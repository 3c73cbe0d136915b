/*
 * Test harness around the app. begin and end bracket every case, and the other helpers act as a
 * user would. begin clears singletons by reflection, gives AsyncTasks a fresh thread pool and
 * starts the ApiStandIn server. end stops the chat connection, HTTP calls, tasks and then the
 * server, in that order. waitFor is the loop the others build on: it polls a condition while
 * running the Robolectric main looper, so callbacks posted there get delivered. click, tap and
 * pressActionKey idle the main looper afterwards, so their effects are visible to the next
 * assertion.
 */
package com.privivia.channel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.privivia.channel.openfire.XmppConnectionManager;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.unread.ChannelDatabase2;
import com.privivia.channel.utils.ActivityStackHelper;
import com.privivia.channel.utils.thread.MessagePoller;
import com.zhy.http.okhttp.OkHttpUtils;

import example.api.ApiStandIn;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests need around the app: fresh singletons, waiting for the network, clicks. */
public final class TestApp {

    /** The app's AsyncTasks of the running case. */
    private static ExecutorService tasks;

    private TestApp() {
    }

    /**
     * Starts a case on a clean app: fresh singletons, its own AsyncTask threads, and the API
     * stand-in (with its own chat server) that the app is pointed at.
     */
    public static ApiStandIn begin() throws IOException {
        // Each class named here must have a static field called instance, or reset throws an
        // AssertionError.
        reset(ChannelDatabase.class, ChannelDatabase2.class, XmppConnectionManager.class, ActivityStackHelper.class,
                MessagePoller.class);
        tasks = Executors.newCachedThreadPool();
        // AsyncTasks go to a pool owned by this case, so end can interrupt and wait for them.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return ApiStandIn.start();
    }

    /**
     * Ends a case so that nothing it started reaches the next one: the chat connection is closed,
     * HTTP calls and AsyncTasks are stopped and waited for, and the stand-in stops.
     */
    public static void end(ApiStandIn server) throws InterruptedException {
        XmppConnectionManager.getInstance().disconnect();
        OkHttpUtils.getInstance().getOkHttpClient().dispatcher().cancelAll();
        // shutdownNow interrupts running tasks, then end waits up to 10 s for them to finish.
        tasks.shutdownNow();
        tasks.awaitTermination(10, TimeUnit.SECONDS);
        // cancelAll does not wait for calls already running, so this polls every 20 ms, for up to
        // 10 s, until none remain.
        long end = System.currentTimeMillis() + 10000;
        while (OkHttpUtils.getInstance().getOkHttpClient().dispatcher().runningCallsCount() > 0
                && System.currentTimeMillis() < end) {
            sleep(20);
        }
        server.stop();
    }

    /** Clears the app's singletons that hold the previous test's Application or database. */
    public static void reset(Class<?>... singletons) {
        try {
            for (Class<?> type : singletons) {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                // A null target works only on a static field, and a non-static field would make
                // this throw.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (the app's HTTP answers arrive there); 30 s leaves room for a loaded machine. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // A condition that already holds returns at once, without idling the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** Waits until the app's HTTP calls have been answered and their answers handled. */
    public static void settle() {
        waitFor(() -> OkHttpUtils.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        // One more idle handles answers posted just as the last call finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A click as a person makes it: screens ignore a second click within 500 ms ({@code AppUtils.isRapidClick}). */
    public static void click(View view) {
        // The pause puts every click past the screens' 500 ms repeat-click window.
        sleep(550);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger's tap on the screen where the view shows, scrolled to first as a person scrolls to it:
     * what is drawn there gets it (a row of no height gets none).
     */
    public static void tap(View view) {
        sleep(550);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // With immediate set, the view's scrolling parents bring it on screen at once. The idles
        // before and after let layout settle.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates: a 40x20 view at (100,200) is tapped at
        // (120,210).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View screen = view.getRootView();
        // Sending both events to the root lets the view drawn under that point receive them.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The keyboard's action key pressed in the box, as the keyboard shows it for the box: the box's
     * action (search, send...), or Enter where the box takes many lines.
     */
    public static void pressActionKey(EditText box) {
        EditorInfo info = new EditorInfo();
        // Creating the connection fills info with the box's imeOptions, which decide which key to
        // send.
        InputConnection input = box.onCreateInputConnection(info);
        if ((info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        } else {
            // IME_MASK_ACTION keeps only the action bits, such as search or send, from imeOptions.
            input.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
