package com.privivia.channel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the tests need around the app: fresh singletons, waiting for the network, clicks. */
public final class TestApp {

    private TestApp() {
    }

    /** Clears the app's singletons that hold the previous test's Application or database. */
    public static void reset(Class<?>... singletons) {
        try {
            for (Class<?> type : singletons) {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (the app's HTTP answers arrive there). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A click as a person makes it: screens ignore a second click within 400 ms. */
    public static void click(View view) {
        sleep(450);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
