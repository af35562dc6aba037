/*
 * Robolectric tests that open each plot screen from the drawer on one stored forecast. They
 * compare what the Plot holds with ForecastServer's values, then follow the full-screen button to
 * the twin and back. Several tests first delete rows straight from DTable through DTableOpenHelper
 * while the location list is shown, to see how the plots handle missing or late data. The index
 * arithmetic assumes 41 records per series, for hours 0 to 120 in steps of 3, with series laid end
 * to end in pointItems or rectItems. Each test builds its own PlotScreens, whose constructor
 * resets state first.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.database.DTableOpenHelper;
import com.blogspot.belratia.wearher.pocketweather.fragments.HumidityPlotFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.HumidityPlotFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.LocationListFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.MeteogramFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.MeteogramFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.PrecipitationFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.PrecipitationFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.PressureFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.PressureFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.TemperaturePlotFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.TemperaturePlotFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.UvbIndexFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.UvbIndexFullFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.VisibilityFullFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.VisibilityPlotFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.WindFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.WindFullPlotFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each plot screen with its full-screen twin, drawn from the stored forecast of one location: 41
 * three-hourly records per parameter from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlotScreensTest {

    @Test
    public void temperatureWithTheDewPointAndScrolling() throws Exception {
        // The temperature drawer item opens TemperaturePlotFragment2. With the dew point off, it
        // holds just the 41 temperature points.
        PlotScreens app = new PlotScreens(R.id.nav_temperature_plot);
        app.shown(TemperaturePlotFragment2.class);
        app.assertSeries(app.plot(41), 0, "TMP", 0.01f);
        // Ticking the dew point box appends 41 DPT points after the temperature points, so the
        // plot has 82 and DPT starts at index 41.
        app.click(R.id.dewCheckShow);
        Plot plot = app.plot(82);
        app.assertSeries(plot, 41, "DPT", 0.01f);

        // The drag from x 300 to x 100 moves 200 pixels left, so the expected offset is before
        // minus 200 with 0 as its upper bound. For example, before 0 gives -200. The tolerance is
        // half a pixel.
        float before = plot.scrollOffset;
        long t = SystemClock.uptimeMillis();
        plot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        plot.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, 100, 0));
        plot.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(Math.min(0, before - 200), plot.scrollOffset, 0.5);

        // The pair starts with the dew point still ticked, so both the screen and its twin must
        // hold 82 points.
        app.pair(TemperaturePlotFragment2.class, TemperaturePlotFragment.class, 82, p -> {
            app.assertSeries(p, 0, "TMP", 0.01f);
            app.assertSeries(p, 41, "DPT", 0.01f);
        });
    }

    @Test
    public void pressureAtSeaLevelByTheSetting() throws Exception {
        // The sea-level setting is turned on before the activity starts, so the plot is checked
        // against PRMSL.
        WeatherUnits.setPressMslEnabled(org.robolectric.RuntimeEnvironment.getApplication(), true);
        PlotScreens app = new PlotScreens(R.id.nav_pressure_plot);
        app.pair(PressureFragment2.class, PressureFragment.class, 41, p -> app.assertSeries(p, 0, "PRMSL", 0.01f));
    }

    @Test
    public void humidity() throws Exception {
        PlotScreens app = new PlotScreens(R.id.nav_humidity_plot);
        app.pair(HumidityPlotFragment2.class, HumidityPlotFragment.class, 41, p -> app.assertSeries(p, 0, "RH", 0.01f));
    }

    @Test
    public void windSpeedDirectionAndGusts() throws Exception {
        PlotScreens app = new PlotScreens(R.id.nav_wind_plot);
        // 123 points: for each of the 41 times there is a speed point at 2k and a direction point
        // at 2k + 1, followed by 41 gust points from index 82.
        app.pair(WindFragment.class, WindFullPlotFragment.class, 123, p -> {
            List<Object> ys = PlotScreens.each(p, "pointItems", "yValue");
            List<Object> angles = PlotScreens.each(p, "pointItems", "angle");
            for (int k = 0; k <= 40; k++) {
                float u = app.server("UGRD", 3 * k), v = app.server("VGRD", 3 * k);
                // Speed is the length of the (u, v) vector, for example u 3 and v 4 give 5. The
                // tolerance allows a difference just over 0.05.
                assertEquals((float) Math.hypot(u, v), (float) ys.get(2 * k), 0.051f);
                // Direction points all sit at y -2 and carry their angle, atan2(v, u) in degrees;
                // for example u 0 and v 5 give 90.
                assertEquals(-2f, (float) ys.get(2 * k + 1), 0f);
                assertEquals(Math.toDegrees(Math.atan2(v, u)), (double) angles.get(2 * k + 1), 0.3);
            }
            app.assertSeries(p, 82, "GUST", 0.01f);
        });
    }

    /** The last ten v components and gusts missing: every u time still gets its speed (v counting as 0). */
    @Test
    public void windWithTheLastDirectionsAndGustsMissing() throws Exception {
        // Opens on the location list so that no wind screen has read the records before the rows
        // are deleted.
        PlotScreens app = new PlotScreens(R.id.nav_location);
        SQLiteDatabase database = new DTableOpenHelper(app.context).getWritableDatabase();
        // Category 2 numbers 3 and 22 are the v component and the gust, as in
        // ScreensSupport.homePageTexts. resolvePairId fills the id that getWind returns, and that
        // id is matched against prm.
        for (String parameter : new String[]{"3", "22"}) {
            WeatherRecord record = new WeatherRecord();
            record.resolvePairId(app.context, "2", parameter);
            // gdz is compared as an integer with run + 90 h, so hours 93 to 120 are deleted: the
            // last ten of the 41 times.
            database.delete("DTable", "prm = ? AND CAST(gdz AS INTEGER) > ?",
                    new String[]{record.getWind(), "" + (app.run + 90 * 3600)});
        }
        database.close();
        app.drawer(R.id.nav_wind_plot);
        // 113 is ten points fewer than the full 123.
        screenAndTwin(app, WindFragment.class, WindFullPlotFragment.class, 113, p -> {
            // Index 80 is the speed at hour 120 (2 × 40). With v gone it is just |u|. The x range
            // is in seconds from the run: 120 h is 432000 s, and adding 10800 s gives 442800.
            assertEquals(Math.abs(app.server("UGRD", 120)), (float) PlotScreens.each(p, "pointItems", "yValue").get(80), 0.051f);
            // the x range runs 3 h past the last wind time, not the last gust
            assertEquals(120 * 3600 + 10800, p.getMaxX(), 0f);
        });
        app.drawer(R.id.nav_mete);
        // -1 accepts any non-empty plot. 41 arrows at y 109 means every time keeps its arrow, even
        // though v is missing after hour 90.
        screenAndTwin(app, MeteogramFragment2.class, MeteogramFragment.class, -1, p -> {
            // the direction arrows sit at 109
            assertEquals(41, java.util.Collections.frequency(PlotScreens.each(p, "pointItems", "yValue"), 109f));
        });
    }

    @Test
    public void visibility() throws Exception {
        PlotScreens app = new PlotScreens(R.id.nav_visibility_plot);
        app.pair(VisibilityPlotFragment.class, VisibilityFullFragment.class, 41, p -> app.assertSeries(p, 0, "VIS", 0.01f));
    }

    /** Visibility from a day ahead on: the now marker stands upright at the plot's left edge. */
    @Test
    public void visibilityFromADayAheadMarksNowAtTheEdge() throws Exception {
        PlotScreens app = new PlotScreens(R.id.nav_location);
        SQLiteDatabase database = new DTableOpenHelper(app.context).getWritableDatabase();
        WeatherRecord record = new WeatherRecord();
        // Category 19 number 0 is the visibility record, as in ScreensSupport.homePageTexts.
        record.resolvePairId(app.context, "19", "0");
        // The wall clock is used, not the run, so every visibility row before a day from now is
        // deleted and the series starts a day ahead.
        database.delete("DTable", "prm = ? AND CAST(gdz AS INTEGER) < ?",
                new String[]{record.getWind(), "" + (TimeUtils.currentUtcSeconds() + 24 * 3600)});
        database.close();
        app.drawer(R.id.nav_visibility_plot);
        // -1 because the number of points left depends on the current time.
        screenAndTwin(app, VisibilityPlotFragment.class, VisibilityFullFragment.class, -1, p -> {
            List<Object> startX = PlotScreens.each(p, "lineItems", "startX"), endX = PlotScreens.each(p, "lineItems", "endX");
            List<Object> startY = PlotScreens.each(p, "lineItems", "startY"), endY = PlotScreens.each(p, "lineItems", "endY");
            // A mark is a line from the top to the bottom of the y range. Exactly one must exist,
            // and both its ends must be at minX.
            int marks = 0;
            for (int i = 0; i < startX.size(); i++)
                if ((float) startY.get(i) == p.getMaxY() && (float) endY.get(i) == p.getMinY()) {
                    assertEquals(p.getMinX(), (float) startX.get(i), 0f);
                    assertEquals(p.getMinX(), (float) endX.get(i), 0f);
                    marks++;
                }
            assertEquals(1, marks);
        });
    }

    @Test
    public void uvbIndexInColouredBars() throws Exception {
        PlotScreens app = new PlotScreens(R.id.nav_uvb_index_plot);
        app.pair(UvbIndexFragment.class, UvbIndexFullFragment.class, 41, p -> {
            List<Object> ys = PlotScreens.each(p, "pointItems", "yValue");
            List<Integer> bars = PlotScreens.colours(p, "rectItems", "paint");
            // Only the last 41 rects are the UV bars; any rects drawn before them are not checked.
            bars = bars.subList(bars.size() - 41, bars.size());
            for (int k = 0; k <= 40; k++) {
                // The shown index is the server value rounded up, for example 4.2 becomes 5, which
                // then falls in the band from 5 to 6.
                float index = (float) Math.ceil(app.server("DUVB", 3 * k));
                assertEquals(index, (float) ys.get(k), 0f);
                // Upper bounds 2, 4, 6 and 9 pick the band; anything above 9 is very high.
                int band = index <= 2 ? R.color.colorMinimal : index <= 4 ? R.color.colorLow
                        : index <= 6 ? R.color.colorModerate : index <= 9 ? R.color.colorHigh : R.color.colorVeryHigh;
                assertEquals(app.context.getResources().getColor(band), (int) bars.get(k));
            }
        });
    }

    @Test
    public void precipitationWithTheSnowShareAndStorms() throws Exception {
        PlotScreens app = new PlotScreens(R.id.nav_precip_plot);
        // bars: the total the screen makes of the two rates (1,196 and 1,7, in mm/h), the 1,7 part and
        // the snow share of the total; a storm icon where the lifted index is below 0, by its band
        List<Float> totals = new ArrayList<>();
        List<Integer> storms = new ArrayList<>();
        int labelled = 0;
        for (int k = 0; k <= 40; k++) {
            // Both rates go through perHour, so each part is already in mm/h to one decimal.
            float large = perHour(app.server("CPRAT", 3 * k)), convective = perHour(app.server("PRATE", 3 * k));
            // A total counts only when a part reaches 0.05 mm/h, and the sum is then rounded to
            // one decimal. For example, parts 0.1 and 0.2 give 0.3, while two parts of 0.0 give 0.
            totals.add(large >= 0.05 || convective >= 0.05
                    ? Float.parseFloat(String.format(Locale.US, "%.1f", (double) (large + convective))) : 0f);
            // Each non-zero total is one labelled point. Added to the storm icons, this gives the
            // point count that pair waits for.
            if (totals.get(k) != 0) labelled++;
            float lifted = app.server("4LFTX", 3 * k);
            // Storm bands: above -2 and below 0 is possible, above -6 down to -2 is likely, and -6
            // or below is severe. A lifted index of 0 or more adds no icon.
            if (lifted < 0 && lifted > -2) storms.add(R.color.colorLiftedIndexStormPossible);
            else if (lifted <= -2 && lifted > -6) storms.add(R.color.colorLiftedIndexStormLikely);
            else if (lifted <= -6) storms.add(R.color.colorLiftedIndexSevereStormLikely);
        }
        // Makes sure the storm comparison below is not empty for this location.
        assertTrue(storms.size() > 0);
        app.pair(PrecipitationFragment2.class, PrecipitationFragment.class, labelled + storms.size(), p -> {
            List<Object> bars = PlotScreens.each(p, "rectItems", "startY");
            // The last 123 rects are three series of 41: totals at first + k, the second part at
            // first + 41 + k, and the snow share at first + 82 + k. Only the first and the third
            // are checked.
            int first = bars.size() - 3 * 41;
            for (int k = 0; k <= 40; k++) {
                assertEquals(totals.get(k), (float) bars.get(first + k), 0f);
                // Snow is the total times the rounded CPOFP percentage. For example, total 2.0
                // with CPOFP 24.6 gives 2.0 × 25 / 100 = 0.5.
                float snow = totals.get(k) * Math.round(app.server("CPOFP", 3 * k)) / 100.0f;
                assertEquals(snow, (float) bars.get(first + 82 + k), 0.0001f);
            }
            List<Integer> icons = new ArrayList<>();
            // Storm icons are the point items that have a bitmap. Their circle paint colours, in
            // order, must equal the storm bands.
            List<Object> bitmaps = PlotScreens.each(p, "pointItems", "hasBitmap");
            List<Integer> colours = PlotScreens.colours(p, "pointItems", "circlePaint");
            for (int i = 0; i < bitmaps.size(); i++)
                if ((boolean) bitmaps.get(i)) icons.add(colours.get(i));
            List<Integer> expected = new ArrayList<>();
            for (int colour : storms) expected.add(app.context.getResources().getColor(colour));
            // setup() puts a colour filter on the icon paint, the colour stays
            assertEquals(expected, icons);
        });
    }

    @Test
    public void meteogramBands() throws Exception {
        PlotScreens app = new PlotScreens(R.id.nav_mete);
        // bands of 100, from the top: temperature, precipitation, humidity, pressure, wind, clouds
        app.pair(MeteogramFragment2.class, MeteogramFragment.class, -1, p -> {
            List<Object> texts = PlotScreens.each(p, "pointItems", "text");
            List<Object> ys = PlotScreens.each(p, "pointItems", "yValue");
            for (int k = 0; k <= 40; k++) {
                // The first 41 texts are rounded RH values drawn between y 305 and 385. The next
                // 41 are PRES divided by 100 and rounded. The last 41 are rounded TMP values drawn
                // between y 505 and 585.
                assertEquals("" + Math.round(app.server("RH", 3 * k)), texts.get(k));
                assertTrue((float) ys.get(k) >= 305 && (float) ys.get(k) <= 385);
                assertEquals("" + Math.round(app.server("PRES", 3 * k) / 100), texts.get(41 + k));
                int last = texts.size() - 41 + k;
                assertEquals("" + Math.round(app.server("TMP", 3 * k)), texts.get(last));
                assertTrue((float) ys.get(last) >= 505 && (float) ys.get(last) <= 585);
            }
        });
    }

    @Test
    public void aLocationWithoutRecordsSaysSoAndLeaves() throws Exception {
        // Sydney is saved after the download, so it has no records. The location list is shown
        // first.
        PlotScreens app = new PlotScreens(R.id.nav_location, "Sydney");
        app.shown(LocationListFragment.class);
        app.drawer(R.id.nav_humidity_plot);
        app.shown(HumidityPlotFragment2.class);
        // Waits for the Singapore humidity plot to be set up before switching location.
        app.plot(41);
        Spinner spinner = app.current().getView().findViewById(R.id.spinnerLocation);
        // as on a device, the pick reaches the screen once, on the next layout
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            spinner.setSelection(1);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // Runs 100 ms of main looper time so that the posted selection and the screen change it
        // causes take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        app.shown(LocationListFragment.class);
        // The whole window's view tree is searched, not only the fragment's view.
        assertTrue(shows(app.activity.getWindow().getDecorView(), app.context.getString(R.string.no_data)));
    }

    /** The screen's plot and its full-screen twin's pass the check. */
    private static void screenAndTwin(PlotScreens app, Class<? extends Fragment> screen, Class<? extends Fragment> twin,
            int points, PlotScreens.PlotCheck check) throws Exception {
        // Unlike pair, this does not toggle labels or come back from the twin.
        app.shown(screen);
        check.check(app.plot(points));
        app.click(R.id.fullScreen);
        app.shown(twin);
        check.check(app.plot(points));
    }

    /** A rate (kg m-2 s-1) in mm/h to one decimal, as the precipitation screen reads it. */
    private static float perHour(float rate) {
        // One kg m-2 s-1 is one mm of water per second, so × 3600 gives mm/h; for example 0.00005
        // becomes 0.18, kept as 0.2. Locale.US keeps the decimal point, so parseFloat can read the
        // text back.
        return Float.parseFloat(String.format(Locale.US, "%.1f", (double) rate * 60 * 60));
    }

    private static boolean shows(View view, String text) {
        // Matches the whole text exactly, searching depth first through the tree.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
