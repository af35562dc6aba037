package com.blogspot.belratia.wearher.pocketweather;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.adapter.ForecastAdapter;
import com.blogspot.belratia.wearher.pocketweather.adapter.ForecastAdapter2;
import com.blogspot.belratia.wearher.pocketweather.fragments.HomePageFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import forecastserver.ForecastServer;

/** Test support for the screen jobs: a fresh start, the drawer, shown texts and stored records. */
final class ScreensSupport {
    private ScreensSupport() {
    }

    /**
     * Robolectric gives every test a new database but keeps the app's static fields, while the
     * app keeps database ids and per-location caches in them for the life of its process; these
     * are put back as a new process has them.
     */
    static void freshProcess() throws Exception {
        clear(WeatherRecord.class, "cityIdCache");
        clear(WeatherRecord.class, "pairIdCache");
        clear(ForecastAdapter.class, "cache");
        clear(ForecastAdapter2.class, "cache");
        clear(MainActivity.class, "forecastStamps");
        set(HomePageFragment.class, "isFirstLoad", true);
        set(ForecastDownloadTask.class, "downloadInProgress", false);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Object value = field(type, name).get(null);
        if (value instanceof Map) ((Map<?, ?>) value).clear();
        else ((Collection<?>) value).clear();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** The stand-in forecast server, with the reverse-geocoding fallback pointed at it too. */
    static ForecastServer server() {
        ForecastServer server = StandIns.server();
        System.setProperty("pocketweather.geocode_url", server.baseUrl() + "maps/api/geocode/json");
        return server;
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    static Fragment openFromDrawer(MainActivity activity, int item) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        activity.onNavItemSelected(navigation.getMenu().findItem(item));
        return shown(activity);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last support AlertDialog shown, or null. */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A stored record found as the screens find it: level (type, value), parameter (category, number), time. */
    static WeatherRecord stored(Context context, long locationId, String level, String levelValue,
                                String category, String number, String time) {
        WeatherRecord record = new WeatherRecord();
        record.setLocationName("" + locationId);
        record.applyLocation(context, level, "0", levelValue);
        record.resolvePairId(context, category, number);
        record.setTime(time);
        record.refreshExisting(context);
        return record;
    }

    static float value(WeatherRecord record) {
        return Float.parseFloat(record.getTemperature());
    }

    /** The 2 m temperature record nearest to now, which sets the time the home page shows. */
    static WeatherRecord nearestNow(Context context, long locationId) {
        WeatherRecord record = new WeatherRecord();
        record.setLocationName("" + locationId);
        record.applyLocation(context, "103", "0", "2");
        record.resolvePairId(context, "0", "0");
        record.loadNearestToNow(context);
        return record;
    }
}
