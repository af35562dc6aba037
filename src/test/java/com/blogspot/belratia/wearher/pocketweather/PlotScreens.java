/*
 * Drives one location's plot screens from start to finish under Robolectric. The constructor
 * resets process state, starts the forecast server, saves Singapore, downloads its forecast,
 * launches MainActivity on it and picks a drawer item, and every other method assumes that
 * sequence has run. Tests then use shown and plot to wait for a fragment and its populated Plot.
 * They compare points with server(), which asks ForecastServer for the same point and run, and
 * pair walks a screen to its full-screen twin and back. Plot's private lists are read by
 * reflection in items, each and colours, so renaming a Plot field breaks these helpers at runtime,
 * not at compile time.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support for the plot screens: one location (Singapore: warm and showery, so storms and
 * coloured UV bars show all year) with the stand-in server's forecast stored through
 * ForecastDownloadTask, MainActivity opened on it, a screen chosen from the drawer, and what a
 * Plot holds read back (its item lists are private: read by reflection).
 */
final class PlotScreens {
    /**
     * Degrees of the saved location. The constructor saves the same point as the strings 1352083
     * and 103819836, millionths of a degree. server() must ask for this exact point or no value
     * will match.
     */
    static final double LAT = 1.352083, LON = 103.819836;
    final Context context = RuntimeEnvironment.getApplication();
    final SavedLocation location;
    /**
     * Forecast run time in epoch seconds UTC, parsed from the location's third extra field.
     * server() needs it to ask for the same run the app stored.
     */
    final long run;
    final MainActivity activity;

    /**
     * The plain case: no second location is saved.
     */
    PlotScreens(int navItem) throws Exception {
        this(navItem, null);
    }

    /**
     * Stores the forecast, saves a second location without one when named, opens the app on the
     * first and picks the drawer item.
     */
    PlotScreens(int navItem, String emptyLocation) throws Exception {
        // State is reset before anything is saved, and the server is started before the download
        // that follows.
        StandIns.newProcess();
        StandIns.server();
        SavedLocation saved = StorageTest.saveLocation(context, "Singapore", "1352083", "103819836", "");
        ForecastDownloadTask.downloadAllInBackground(context);
        // The second location is saved after the download, so it has no records;
        // aLocationWithoutRecordsSaysSoAndLeaves relies on that order.
        if (emptyLocation != null)
            StorageTest.saveLocation(context, emptyLocation, "-33868820", "151209290", "");
        // Reloaded by id rather than using saved, whose third extra was saved empty, so that the
        // field now holds the run written during the download.
        location = new SavedLocation();
        location.loadById(context, "" + saved.getId());
        String id = location.getExtraThree();
        // The first ten characters are year, month, day and hour, read as a UTC time with zero
        // minutes. A shorter field throws StringIndexOutOfBoundsException.
        run = LocalDateTime.of(Integer.parseInt(id.substring(0, 4)), Integer.parseInt(id.substring(4, 6)),
                Integer.parseInt(id.substring(6, 8)), Integer.parseInt(id.substring(8, 10)), 0)
                .toEpochSecond(ZoneOffset.UTC);
        // MainActivity receives the location id as text in the location extra.
        Intent intent = new Intent(context, MainActivity.class).putExtra("location", "" + location.getId());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        StandIns.waitUntil(() -> true);
        drawer(navItem);
    }

    /** Picks an item of the navigation drawer. */
    void drawer(int navItem) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // performIdentifierAction returns false when no item has this id, so a wrong id fails here
        // instead of leaving the previous screen shown.
        assertTrue(drawer.getMenu().performIdentifierAction(navItem, 0));
    }

    /** The stand-in server's value of a parameter for this location and run, hour hours ahead. */
    float server(String parameter, int hour) {
        // hour counts from run, so record k of a series is asked for as 3 * k.
        return forecastserver.ForecastServer.value(parameter, LAT, LON, run, hour);
    }

    /**
     * A check that pair and screenAndTwin run on each plot they find. It may throw so it can call
     * the reflective helpers.
     */
    interface PlotCheck {
        void check(Plot plot) throws Exception;
    }

    /**
     * The plot screen shown, its plot checked; the labels checkbox (when the screen has one)
     * switches the value labels; the full-screen button opens the twin, whose plot passes the same
     * check; the twin's button comes back to the screen and its plot.
     */
    void pair(Class<? extends Fragment> screen, Class<? extends Fragment> twin, int points, PlotCheck check)
            throws Exception {
        shown(screen);
        Plot plot = plot(points);
        check.check(plot);
        // Looked up on every call because each screen has its own view. Screens without the
        // checkbox skip the label toggle.
        View labels = current().getView().findViewById(R.id.checkLabels);
        if (labels != null) {
            boolean before = plot.getShowLabel();
            labels.performClick();
            assertNotEquals(before, plot.getShowLabel());
            // The first point item's own showLabel must follow the plot's flag, which shows the
            // toggle reaches the items and not just the Plot.
            assertEquals(!before, each(plot, "pointItems", "showLabel").get(0));
        }
        // The same button id works both ways: this click opens the twin, and the second click
        // returns from it.
        click(R.id.fullScreen);
        shown(twin);
        // A fresh plot(points) lookup is made each time, because each screen builds its own Plot
        // view.
        check.check(plot(points));
        click(R.id.fullScreen);
        shown(screen);
        check.check(plot(points));
    }

    /** Waits until the screen shown is of this class. */
    <T extends Fragment> T shown(final Class<T> type) throws Exception {
        // Polls until the frame holds an instance of type, so the cast on the next line succeeds
        // unless the fragment changes between the two calls.
        StandIns.waitUntil(() -> type.isInstance(current()));
        return type.cast(current());
    }

    Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    /** Waits until the shown screen's layout holds a plot, set up, with this many points (any if negative), and returns it. */
    Plot plot(final int points) throws Exception {
        // A one-element array lets the lambda hand the found plot back out.
        final Plot[] found = new Plot[1];
        StandIns.waitUntil(() -> {
            View root = current() == null ? null : current().getView();
            found[0] = root == null ? null : find(root.findViewById(R.id.layoutPlot));
            // A non-null gestureDetector is taken as the sign that setup has run. With points
            // below 0 any non-empty pointItems is accepted; the meteogram tests pass -1 because
            // their count is not fixed.
            return found[0] != null && found[0].gestureDetector != null
                    && (points < 0 ? !items(found[0], "pointItems").isEmpty() : items(found[0], "pointItems").size() == points);
        });
        return found[0];
    }

    /**
     * Depth-first search that returns the first Plot in the tree. It returns null when the subtree
     * has none or view is null.
     */
    private static Plot find(View view) {
        if (view instanceof Plot) return (Plot) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Plot plot = find(((ViewGroup) view).getChildAt(i));
                if (plot != null) return plot;
            }
        return null;
    }

    /** Clicks a view of the shown screen. */
    void click(int id) {
        // Throws NullPointerException if the shown screen has no view with this id.
        current().getView().findViewById(id).performClick();
    }

    /** Point i + k (k = 0..40) lies at the server's value for hour 3k: one 41-record series. */
    void assertSeries(Plot plot, int first, String parameter, float tolerance) throws Exception {
        // first is the index of the series' first point, for example 41 for the dew point drawn
        // after 41 temperature points. Index first + 40 must exist.
        List<Object> ys = each(plot, "pointItems", "yValue");
        for (int k = 0; k <= 40; k++)
            assertEquals(parameter + " at " + 3 * k + " h", server(parameter, 3 * k), (float) ys.get(first + k), tolerance);
    }

    /** One private item list of a Plot (pointItems, rectItems, lineItems, xLabels, textLabels, yLabels). */
    static List<?> items(Plot plot, String list) throws Exception {
        // getDeclaredField sees only fields declared on Plot itself, not inherited ones. A wrong
        // name throws NoSuchFieldException.
        Field field = Plot.class.getDeclaredField(list);
        field.setAccessible(true);
        return (List<?>) field.get(plot);
    }

    /** A field of each item of a list, e.g. points' "text", "yValue" (the y value) or "value" (x). */
    static List<Object> each(Plot plot, String list, String member) throws Exception {
        List<Object> values = new ArrayList<>();
        for (Object item : items(plot, list)) {
            // The field is looked up on each item's own class, so a list with mixed item classes
            // works as long as each class declares member.
            Field field = item.getClass().getDeclaredField(member);
            field.setAccessible(true);
            values.add(field.get(item));
        }
        return values;
    }

    /** The colour of each item's paint ("paint" of rects, "circlePaint" of points). */
    static List<Integer> colours(Plot plot, String list, String paint) throws Exception {
        List<Integer> colours = new ArrayList<>();
        // Throws ClassCastException if the member is not a Paint.
        for (Object item : each(plot, list, paint)) colours.add(((Paint) item).getColor());
        return colours;
    }
}
