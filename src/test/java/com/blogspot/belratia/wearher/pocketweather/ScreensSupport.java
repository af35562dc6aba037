/*
 * Shared helpers for Robolectric screen tests: starting MainActivity and idling the main looper,
 * opening drawer items, reading texts and dialogs, and loading stored WeatherRecords the way the
 * screens look them up. homePageTexts rebuilds every home page string from stored records and the
 * WeatherUnits settings, and assertHomePageShows waits for the page to match that list. finish and
 * downloadAll wait for the background threads that a download leaves running, so that one test's
 * database work does not run into the next.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Locale;

/** Test support for the screen jobs: a fresh start, the drawer, shown texts and stored records. */
final class ScreensSupport {
    private ScreensSupport() {
    }

    /**
     * After a test: lets the app's own clean-up threads of a download (removing other runs and
     * duplicates) finish, then puts the static fields back for the tests that follow.
     */
    static void finish() throws Exception {
        // Waits at most 60 s, polling every 50 ms. After that the reset runs anyway.
        long end = System.currentTimeMillis() + 60000;
        while (cleaningUp() && System.currentTimeMillis() < end) Thread.sleep(50);
        StandIns.newProcess();
    }

    private static boolean cleaningUp() {
        // A clean-up counts as running while any thread has a WeatherRecord frame in one of these
        // three methods, so renaming them silently ends the wait.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(WeatherRecord.class.getName())
                        && frame.getMethodName().matches("removeDuplicates|deleteOtherSources|deleteById"))
                    return true;
        return false;
    }

    /** Downloads every saved location as the app does, and waits for the threads it leaves behind. */
    static void downloadAll(Context context) throws Exception {
        // Threads that existed before the download are excluded. Each new thread named Thread-
        // followed by digits is joined for up to 60 s. Threads that start after this scan are not
        // waited for.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ForecastDownloadTask.downloadAllInBackground(context);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().matches("Thread-\\d+")) thread.join(60000);
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the looper so work posted during setup runs before the caller reads any views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    static Fragment openFromDrawer(MainActivity activity, int item) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Calls onNavItemSelected directly rather than clicking the menu, then idles the looper
        // through shown.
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

    /** The support AlertDialog shown last and still showing, or null. */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog showing = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing()) showing = (AlertDialog) dialog;
        return showing;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A stored record found as the screens find it: level (type, value), parameter (category, number), time. */
    static WeatherRecord stored(Context context, long locationId, String level, String levelValue,
                                String category, String number, String time) {
        WeatherRecord record = new WeatherRecord();
        // The location id goes in as the location name text, the same way nearestNow does it. The
        // middle argument of applyLocation is always 0 here.
        record.setLocationName("" + locationId);
        record.applyLocation(context, level, "0", levelValue);
        record.resolvePairId(context, category, number);
        record.setTime(time);
        record.refreshExisting(context);
        return record;
    }

    static float value(WeatherRecord record) {
        // Every parameter's value is read through getTemperature, not only temperatures.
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

    /** The home page's value texts in this order. */
    static final int[] HOME_TEXTS = {R.id.temperature, R.id.temperature_apparent, R.id.temperature_min,
            R.id.temperature_max, R.id.temperature_dew, R.id.pressure, R.id.humidity, R.id.wind, R.id.gust,
            R.id.windDirection, R.id.cloudForecast, R.id.visibilityForecast, R.id.sunRiseForecast,
            R.id.sunSetForecast};

    static String temperature(Context context, float kelvin) {
        // Converted, rounded to whole units, then given the unit label, in the default locale.
        return String.format(Locale.getDefault(), "%d%s", Math.round(WeatherUnits.kelvinToDisplayTemp(context, kelvin)),
                WeatherUnits.getTempUnitLabel(context));
    }

    static String wind(Context context, float speed) {
        return String.format(Locale.getDefault(), "%.1f%s", WeatherUnits.convertWindSpeed(context, speed),
                WeatherUnits.getWindUnitLabel(context));
    }

    static String pressure(Context context, float pascal) {
        float shown = WeatherUnits.convertPressure(context, pascal);
        // Pressure conversion 3 is shown with two decimals; every other conversion is shown as a
        // whole number.
        return (WeatherUnits.getPressConversion(context) == 3 ? String.format(Locale.getDefault(), "%.2f", shown)
                : String.format(Locale.getDefault(), "%d", Math.round(shown))) + WeatherUnits.getPressUnitLabel(context);
    }

    /** A location's stored level pressure: sea level with the MSL setting, else the surface. */
    static float pressureAt(Context context, long id, String t) {
        // With the setting on, the record is level 101 and parameter 3/1; otherwise it is level 1
        // and parameter 3/0. Both are read at time t.
        return WeatherUnits.isPressMslEnabled(context) ? value(stored(context, id, "101", "0", "3", "1", t))
                : value(stored(context, id, "1", "0", "3", "0", t));
    }

    /** What the home page shows for the location's stored records, in the order of HOME_TEXTS. */
    static List<String> homePageTexts(Context context, long id) {
        WeatherRecord now = nearestNow(context, id);
        String t = now.getTime();
        // Every other record is read at this nearest record's time t, so the whole page describes
        // one forecast time.
        float kelvin = value(now);
        float u = value(stored(context, id, "103", "10", "2", "2", t));
        float v = value(stored(context, id, "103", "10", "2", "3", t));
        float visibility = value(stored(context, id, "1", "0", "19", "0", t));
        SavedLocation location = new SavedLocation();
        location.loadById(context, "" + id);
        // Coordinates are stored as millionths of a degree, for example 1352083 gives 1.352083.
        double latitude = Integer.parseInt(location.getExtraOne()) / 1e6;
        double longitude = Integer.parseInt(location.getExtraTwo()) / 1e6;
        // Min and max are widened by the current temperature, for example a stored max of 300 K
        // with a current 302 K shows 302. The direction is 270 minus atan2(v, u) in degrees,
        // modulo 360: u 5 and v 0 give 270°, and u 0 and v -5 give 360, which becomes 0°. The
        // value before the modulo is always between 90 and 450. Sunrise and sunset use the current
        // time, not t.
        return Arrays.asList(temperature(context, kelvin),
                temperature(context, value(stored(context, id, "103", "2", "0", "21", t))),
                temperature(context, Math.min(value(stored(context, id, "103", "2", "0", "5", t)), kelvin)),
                temperature(context, Math.max(value(stored(context, id, "103", "2", "0", "4", t)), kelvin)),
                temperature(context, value(stored(context, id, "103", "2", "0", "6", t))),
                pressure(context, pressureAt(context, id, t)),
                String.format(Locale.getDefault(), "%d%%", Math.round(value(stored(context, id, "103", "2", "1", "1", t)))),
                wind(context, (float) Math.sqrt(u * u + v * v)),
                wind(context, value(stored(context, id, "1", "0", "2", "22", t))),
                String.format(Locale.US, "%d°", Math.round(270 - Math.atan2(v, u) * 180 / Math.PI) % 360),
                String.format(Locale.getDefault(), "%d%%", Math.round(value(stored(context, id, "10", "0", "6", "1", t)))),
                String.format(Locale.getDefault(), "%d%s", Math.round(WeatherUnits.convertVisibilityAdaptive(context, visibility)),
                        WeatherUnits.getVisibilityUnitLabelAdaptive(context, visibility)),
                TimeUtils.sunriseTime(TimeUtils.currentUtcSeconds(), latitude, longitude),
                TimeUtils.sunsetTime(TimeUtils.currentUtcSeconds(), latitude, longitude));
    }

    static List<String> texts(View root, int[] ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) texts[i] = text(root, ids[i]);
        return Arrays.asList(texts);
    }

    /** Waits until the home page shows the location's stored forecast, its rain rate too when it rains. */
    static void assertHomePageShows(Context context, View page, long id) throws Exception {
        List<String> expected = homePageTexts(context, id);
        // The assertEquals after the wait reports both lists if they still differ.
        StandIns.waitUntil(() -> expected.equals(texts(page, HOME_TEXTS)));
        assertEquals(expected, texts(page, HOME_TEXTS));
        String t = nearestNow(context, id).getTime();
        float rain = value(stored(context, id, "1", "0", "1", "7", t));
        float convective = value(stored(context, id, "1", "0", "1", "196", t));
        // Rain rates are per second, so × 3600 gives per hour. The rain text is checked only when
        // either part reaches 0.05. Precipitation conversion 1 shows three decimals; every other
        // conversion shows one.
        if (rain * 3600f >= 0.05 || convective * 3600f >= 0.05)
            assertEquals(String.format(Locale.getDefault(), WeatherUnits.getPrecipitationConversion(context) == 1
                    ? "%.3f%s" : "%.1f%s", WeatherUnits.convertPrecipitation(context, (rain + convective) * 3600f),
                    WeatherUnits.getPrecipitationUnitLabel(context)), text(page, R.id.rainForecast));
    }
}
