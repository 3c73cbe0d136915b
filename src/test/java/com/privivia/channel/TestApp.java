package com.privivia.channel;

import java.lang.reflect.Field;

/** Clears the app's singletons that hold the previous test's Application or database. */
public final class TestApp {

    private TestApp() {
    }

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
}
