/*
 * Drives the home page through Robolectric on forecast rows that ScreensSupport.downloadAll has
 * stored in DTable. Each test saves locations, sometimes edits or deletes stored rows, starts
 * MainActivity and reads the views of the shown fragment. assertShowsStoredForecast compares one
 * page with the stored records of a location id and checks that the description, icon and refresh
 * line are filled. The tests cover switching location, opening each of the six plot screens and
 * going back, the day strip, the wind bearing, a refresh from an empty page and the new download
 * offered for an incomplete forecast. setUp and tearDown run around every test, so no state
 * carries from one test to the next.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.click;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.dialog;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.message;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.shown;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.start;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.blogspot.belratia.wearher.pocketweather.database.DTableOpenHelper;
import com.blogspot.belratia.wearher.pocketweather.fragments.HomePageFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.HumidityPlotFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.MeteogramFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.PrecipitationFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.PressureFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.TemperaturePlotFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.WindFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The home page (HomePageFragment with its day strip, ForecastAdapter) on downloaded records. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIns.newProcess();
        StandIns.server();
    }

    @After
    public void tearDown() throws Exception {
        // Finishes the screens opened by the test before the next test builds its own.
        ScreensSupport.finish();
    }

    /**
     * Location ids start at 1 in the order the locations were saved, so the tests pass 1 for the
     * first saved location and 2 for the second.
     */
    private void assertShowsStoredForecast(View page, long id) throws Exception {
        ScreensSupport.assertHomePageShows(context, page, id);
        assertTrue(text(page, R.id.weatherDescription).length() > 0);
        assertNotNull(((ImageView) page.findViewById(R.id.weatherImage)).getDrawable());
        assertTrue(text(page, R.id.refreshInfo).length() > 0);
    }

    @Test
    public void homePageShowsTheStoredForecastOfTheChosenLocationAndOpensItsPlots() throws Exception {
        // Coordinates are saved as strings in millionths of a degree, so 52229676 is shown as
        // 52.23.
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        StorageTest.saveLocation(context, "Oslo", "59913868", "10752245", "");
        ScreensSupport.downloadAll(context);
        MainActivity activity = start();
        HomePageFragment home = (HomePageFragment) shown(activity);
        assertShowsStoredForecast(home.getView(), 1);

        ((Spinner) home.getView().findViewById(R.id.spinnerLocation)).setSelection(1);
        assertShowsStoredForecast(home.getView(), 2);
        // The choice is kept as the string preference "location", so the page reopens on Oslo.
        assertEquals("2", WeatherUnits.getStringPreference(context, "location"));

        // tiles[i] opens plots[i], so the two arrays must stay the same length and in the same
        // order.
        int[] tiles = {R.id.tempLayout, R.id.pressureLayouts, R.id.rainLayout, R.id.humidityLayout, R.id.windLayout,
                R.id.meteoButton};
        Class<?>[] plots = {TemperaturePlotFragment2.class, PressureFragment2.class, PrecipitationFragment2.class,
                HumidityPlotFragment2.class, WindFragment.class, MeteogramFragment2.class};
        for (int i = 0; i < tiles.length; i++) {
            click(shown(activity).getView(), tiles[i]);
            StandIns.settle();
            assertEquals(plots[i], shown(activity).getClass());
            // Back must return to the home page before the next tile is clicked, because each
            // click is made on the fragment that is shown at that moment.
            activity.onBackPressed();
            StandIns.settle();
            assertTrue(shown(activity) instanceof HomePageFragment);
        }
    }

    @Test
    public void dayStripShowsEachDaysDaytimeHighAndNightLow() throws Exception {
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        ScreensSupport.downloadAll(context);
        RecyclerView strip = shown(start()).getView().findViewById(R.id.list);
        // The strip fills after start returns, so the test waits until more than three days are
        // bound.
        StandIns.waitUntil(() -> strip.getAdapter().getItemCount() > 3);
        for (int day = 0; day < strip.getAdapter().getItemCount(); day++) {
            // RecyclerView binds only the rows it lays out, so each day is scrolled into view and
            // the looper is idled before findViewHolderForAdapterPosition, which would otherwise
            // return null.
            strip.scrollToPosition(day);
            shadowOf(Looper.getMainLooper()).idle();
            View card = strip.findViewHolderForAdapterPosition(day).itemView;
            if (day == 0) assertEquals(context.getString(R.string.day_today).toUpperCase(), text(card, R.id.day));
            // Today's daylight may lie before the first stored forecast hour.
            assertTrue(text(card, R.id.temperatureDayNight),
                    text(card, R.id.temperatureDayNight).matches((day == 0 ? "(-|\\d+)" : "\\d+") + "/\\d+K"));
        }
    }

    /** u and v below zero: a wind from the north-east, shown as its bearing below 360. */
    @Test
    public void windFromTheNorthEastShowsItsBearing() throws Exception {
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        ScreensSupport.downloadAll(context);
        SQLiteDatabase database = new DTableOpenHelper(context).getWritableDatabase();
        // Each pair sets one wind component to a negative value. The expected 37° is atan(3/4) ≈
        // 36.87°, rounded.
        for (String[] component : new String[][]{{"2", "-3"}, {"3", "-4"}}) {
            WeatherRecord record = new WeatherRecord();
            record.resolvePairId(context, "2", component[0]);
            ContentValues value = new ContentValues();
            value.put("wrt", component[1]);
            // The update matches on the prm that resolvePairId gives for that pair, so only that
            // component's rows change.
            database.update("DTable", value, "prm = ?", new String[]{record.getWind()});
        }
        database.close();
        View page = shown(start()).getView();
        StandIns.waitUntil(() -> text(page, R.id.windDirection).endsWith("°"));
        assertEquals("37°", text(page, R.id.windDirection));
    }

    @Test
    public void refreshDownloadsAndReloadsThePage() throws Exception {
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        View page = shown(start()).getView();
        // With no stored forecast the page keeps its content invisible until the refresh download
        // finishes.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.allLayout).getVisibility());
        click(page, R.id.refresh);
        StandIns.waitUntil(() -> page.findViewById(R.id.allLayout).getVisibility() == View.VISIBLE);
        assertShowsStoredForecast(page, 1);
    }

    @Test
    public void incompleteStoredForecastIsOfferedForDownloadAgain() throws Exception {
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        ScreensSupport.downloadAll(context);
        WeatherRecord gust = new WeatherRecord();
        gust.resolvePairId(context, "2", "22");
        SQLiteDatabase database = new DTableOpenHelper(context).getWritableDatabase();
        // Removing every row for this pair leaves the stored forecast incomplete. On start the
        // page then asks to download again and shows "-m/s" in place of the gust.
        database.delete("DTable", "prm = ?", new String[]{gust.getWind()});
        database.close();

        View page = shown(start()).getView();
        StandIns.waitUntil(() -> dialog() != null);
        AlertDialog offer = dialog();
        assertEquals(context.getString(R.string.forecast_download_question_new_version), message(offer));
        assertEquals("-m/s", text(page, R.id.gust));
        // Accepting the offer downloads the forecast again. The gust text changes once the reload
        // fills it.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitUntil(() -> !text(page, R.id.gust).equals("-m/s"));
        assertShowsStoredForecast(page, 1);
    }
}
