/*
 * Shared helpers for the app's Robolectric tests. server lazily starts one ForecastServer per JVM
 * and writes its addresses into the system properties the app reads. On every call it also
 * restores the server's run listing and no grib delay, so one test's changes to them do not reach
 * the next. newProcess uses reflection to reset the app's static fields by name; a renamed field
 * makes it throw NoSuchFieldException. waitUntil and settle pump the main looper while background
 * threads finish.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.blogspot.belratia.wearher.pocketweather.adapter.ForecastAdapter;
import com.blogspot.belratia.wearher.pocketweather.adapter.ForecastAdapter2;
import com.blogspot.belratia.wearher.pocketweather.fragments.HomePageFragment;

import forecastserver.ForecastServer;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test support: starts the stand-in forecast server once on a free loopback port and points the
 * app's addresses at it through the settings the code reads; waits for background work.
 */
final class StandIns {
    private static ForecastServer server;

    private StandIns() {
    }

    static synchronized ForecastServer server() {
        // Synchronized null check: only the first call starts the server and sets the properties,
        // and later calls reuse it.
        if (server == null) {
            // Port 0 lets the system choose a free port; baseUrl then carries the real one.
            server = ForecastServer.start(0);
            String base = server.baseUrl();
            System.setProperty("pocketweather.forecast_url", base);
            System.setProperty("pocketweather.nomads_url", base + "cgi-bin/filter_gfs_0p25.pl");
            System.setProperty("pocketweather.moon_url", base + "imagery/moon.png");
            System.setProperty("pocketweather.info_url", base + "info/");
            System.setProperty("pocketweather.geocode_url", base + "maps/api/geocode/json");
        }
        // Reset on every call, not only at start, because tests change these on the shared server.
        server.setListRuns(true);
        server.setGribDelay(0);
        return server;
    }

    /**
     * The app keeps some state in static fields for the life of its process (row-id caches,
     * per-location caches, stale-forecast stamps, first-load and download flags, the last ad
     * time). Robolectric keeps them across the tests of a class while each test gets an empty
     * database, so tests put them back as a new process has them.
     */
    static void newProcess() throws Exception {
        // Each named field must exist as a static field of that class, or reflection throws here.
        clear(WeatherRecord.class, "cityIdCache");
        clear(WeatherRecord.class, "pairIdCache");
        clear(ForecastAdapter.class, "cache");
        clear(ForecastAdapter2.class, "cache");
        clear(MainActivity.class, "forecastStamps");
        set(MainActivity.class, "lastAdShownAt", 0L);
        set(HomePageFragment.class, "isFirstLoad", true);
        set(ForecastDownloadTask.class, "downloadInProgress", false);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clear(Class<?> type, String name) throws Exception {
        // get(null) reads a static field; a value that is neither a Map nor a Collection fails the
        // cast below.
        Object value = field(type, name).get(null);
        if (value instanceof Map) ((Map<?, ?>) value).clear();
        else ((Collection<?>) value).clear();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        // A boxed value is unboxed into a primitive field, so 0L fits a long field and true a
        // boolean one.
        field(type, name).set(null, value);
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 60,000 ms of real time with an AssertionError rather than hanging the
        // build.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Runs tasks that background threads posted to the main looper, then sleeps for real
            // so those threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            SystemClock.sleep(0);
        }
        // A last idle runs callbacks posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until no other thread runs the app's code (a screen's loading is done). */
    static void settle() throws Exception {
        waitUntil(() -> {
            // Any other thread with a frame from the app's package means work is still running;
            // the calling thread is skipped because it runs the test itself.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
                if (thread.getKey() != Thread.currentThread())
                    for (StackTraceElement frame : thread.getValue())
                        if (frame.getClassName().startsWith("com.blogspot.belratia.wearher.pocketweather."))
                            return false;
            return true;
        });
    }
}
