package com.dratalio.android.locationmarker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** Shared by the tests: runs the main looper, and clears the state that outlives one test. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Advances the main looper's clock by millis, running every task that falls due within that
     * span.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The database singleton and FileProvider's cached roots point into the folders of the test
     * that made them; each test gets new folders.
     */
    static void reset(Context context) throws Exception {
        LocationDB.getInstance(context).closeDatabase();
        // sCache is private, so it is reached by reflection; if the library renames it,
        // getDeclaredField throws NoSuchFieldException and reset fails.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }
}
