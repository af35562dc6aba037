package com.blogspot.belratia.wearher.pocketweather;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import forecastserver.ForecastServer;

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
        if (server == null) {
            server = ForecastServer.start(0);
            String base = server.baseUrl();
            System.setProperty("pocketweather.forecast_url", base);
            System.setProperty("pocketweather.nomads_url", base + "cgi-bin/filter_gfs_0p25.pl");
            System.setProperty("pocketweather.moon_url", base + "imagery/moon.png");
            System.setProperty("pocketweather.info_url", base + "info/");
            System.setProperty("pocketweather.geocode_url", base + "maps/api/geocode/json");
        }
        server.setListRuns(true);
        return server;
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            SystemClock.sleep(0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
