/*
 * Checks the rows of the forecast list against records read directly from DTable for one location,
 * downloaded once in setUp. expected() builds the strings a row should show for one time.
 * assertLastRowShowsItsSlot compares them with the bottom visible row, polling until they match.
 * The other tests change things before opening the list: they move the data to an old run, delete
 * wind records, or change the pressure setting, then check how the list follows.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.message;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.openFromDrawer;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.pressure;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.pressureAt;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.start;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.stored;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.temperature;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.texts;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.value;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.wind;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.blogspot.belratia.wearher.pocketweather.database.DTableOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import forecastserver.ForecastServer;

/** The three-hour forecast list (ForecastListFragment, ForecastAdapter2) on downloaded records. */
@RunWith(RobolectricTestRunner.class)
public class ForecastListTest {
    /**
     * Ids of the row views that are compared, in the same order as the strings expected() returns.
     */
    private static final int[] SHOWN = {R.id.time, R.id.temperature, R.id.temperature_apparent,
            R.id.temperature_max, R.id.temperature_min, R.id.temperature_dew, R.id.wind, R.id.pressure};
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIns.newProcess();
        StandIns.server();
        // As the only location after newProcess, it is read back below with id 1.
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        ScreensSupport.downloadAll(context);
    }

    @After
    public void tearDown() throws Exception {
        ScreensSupport.finish();
    }

    /** The stored 2 m temperatures, one a slot, in time order as the list shows them. */
    private WeatherRecord[] slots() {
        // One record per forecast time, in time order, so an index into this array matches the
        // list position of the same slot.
        WeatherRecord query = new WeatherRecord();
        query.setLocationName("1");
        query.applyLocation(context, "103", "0", "2");
        query.resolvePairId(context, "0", "0");
        return query.loadAllMatching(context);
    }

    private List<String> expected(String t) {
        // All values come from the record with the slot's time t, so they match what one row
        // shows.
        float kelvin = value(stored(context, 1, "103", "2", "0", "0", t));
        float u = value(stored(context, 1, "103", "10", "2", "2", t));
        float v = value(stored(context, 1, "103", "10", "2", "3", t));
        return Arrays.asList(
                TimeUtils.formatLocal("HH:mm EEE - dd MMM yyyy", new Date(1000L * Long.parseLong(t)), Locale.getDefault()),
                temperature(context, kelvin),
                temperature(context, value(stored(context, 1, "103", "2", "0", "21", t))),
                temperature(context, Math.max(value(stored(context, 1, "103", "2", "0", "4", t)), kelvin)),
                temperature(context, Math.min(value(stored(context, 1, "103", "2", "0", "5", t)), kelvin)),
                temperature(context, value(stored(context, 1, "103", "2", "0", "6", t))),
                wind(context, (float) Math.sqrt(u * u + v * v)),
                pressure(context, pressureAt(context, 1, t)));
    }

    private static int lastShown(RecyclerView rows) {
        // Returns -1 while no row is laid out, which the callers wait past.
        return ((LinearLayoutManager) rows.getLayoutManager()).findLastVisibleItemPosition();
    }

    /** The list's bottom row, once filled, shows that slot's stored records. */
    private void assertLastRowShowsItsSlot(RecyclerView rows) throws Exception {
        WeatherRecord[] slots = slots();
        // Waits first for one adapter row per slot and a visible row, then for that row's texts to
        // equal the expected ones.
        StandIns.waitUntil(() -> rows.getAdapter().getItemCount() == slots.length && lastShown(rows) >= 0);
        List<String> expected = expected(slots[lastShown(rows)].getTime());
        StandIns.waitUntil(() -> expected.equals(texts(rows.findViewHolderForAdapterPosition(lastShown(rows)).itemView, SHOWN)));
    }

    @Test
    public void listShowsARowPerThreeHourSlotScrolledToNow() throws Exception {
        RecyclerView rows = openFromDrawer(start(), R.id.nav_forecast).getView().findViewById(R.id.list);
        assertLastRowShowsItsSlot(rows);
        // 41 rows, one per stored slot, with no extra row for a fresh run.
        assertEquals(41, rows.getAdapter().getItemCount());
        // The list scrolls so that the slot after the one nearest to now is the bottom row.
        long slot = Long.parseLong(slots()[lastShown(rows)].getTime());
        long now = TimeUtils.currentUtcSeconds();
        // The bottom row's time must be more than 5,400 s ahead of now and at most 5,400 + 10,800
        // = 16,200 s ahead.
        assertTrue(slot > now + 5400 && slot <= now + 5400 + 10800);
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(lastShown(rows))
                .itemView.findViewById(R.id.layout).getVisibility());
        // A fresh forecast has no download row: no row shows the download panel.
        for (int i = 0; i < rows.getChildCount(); i++)
            assertEquals(View.INVISIBLE, rows.getChildAt(i).findViewById(R.id.panelItems).getVisibility());
    }

    @Test
    public void oldForecastEndsInADownloadRow() throws Exception {
        String oldRun = "2000010100";
        SavedLocation location = new SavedLocation();
        location.loadById(context, "1");
        location.setExtraThree(oldRun);
        location.save(context);
        SQLiteDatabase database = new DTableOpenHelper(context).getWritableDatabase();
        // Every record of location 1 moves 5 × 86,400 = 432,000 s back and gets the old run,
        // matching the location's extraThree, so the whole stored forecast is old.
        database.execSQL("UPDATE DTable SET gdz = gdz - ?, rp = ? WHERE lkl = ?", new Object[]{5 * 86400, oldRun, "1"});
        database.close();

        MainActivity activity = start();
        RecyclerView rows = openFromDrawer(activity, R.id.nav_forecast).getView().findViewById(R.id.list);
        boolean told = false;
        for (Dialog shown : ShadowDialog.getShownDialogs())
            told |= shown instanceof AlertDialog && context.getString(R.string.forecast_outdated).equals(message((AlertDialog) shown));
        assertTrue(told);
        // 42 rows: the 41 slots plus a download row at index 41.
        assertEquals(42, rows.getAdapter().getItemCount());
        rows.scrollToPosition(41);
        shadowOf(Looper.getMainLooper()).idle();
        View last = rows.findViewHolderForAdapterPosition(41).itemView;
        // The download row hides the forecast layout with GONE and shows the panel with the
        // download button.
        assertEquals(View.GONE, last.findViewById(R.id.layout).getVisibility());
        assertEquals(View.VISIBLE, last.findViewById(R.id.panelItems).getVisibility());
        last.findViewById(R.id.panelButtonDownload).performClick();
        // loadById is part of the condition, so every poll rereads the location before comparing
        // its run with the newest one.
        StandIns.waitUntil(() -> location.loadById(context, "1")
                && ForecastServer.currentRuns()[0].equals(location.getExtraThree()) && !ForecastDownloadTask.isDownloading());
    }

    @Test
    public void hoursWithoutWindStillShowTheirPressure() throws Exception {
        WeatherRecord windU = new WeatherRecord();
        windU.setLocationName("1");
        windU.applyLocation(context, "103", "0", "10");
        windU.resolvePairId(context, "2", "2");
        SQLiteDatabase database = new DTableOpenHelper(context).getWritableDatabase();
        // Deletes each matched record by _id and leaves the other records of the location in
        // place.
        for (WeatherRecord record : windU.loadAllMatching(context))
            database.execSQL("DELETE FROM DTable WHERE _id = ?", new Object[]{record.getRecordId()});
        database.close();

        RecyclerView rows = openFromDrawer(start(), R.id.nav_forecast).getView().findViewById(R.id.list);
        StandIns.waitUntil(() -> lastShown(rows) >= 0);
        String t = slots()[lastShown(rows)].getTime();
        String shown = pressure(context, pressureAt(context, 1, t));
        // Pressure must still match for the row even though its wind record is gone.
        StandIns.waitUntil(() -> shown.equals(ScreensSupport.text(rows.findViewHolderForAdapterPosition(lastShown(rows)).itemView, R.id.pressure)));
        // A slot missing a wind record shows "-" in the wind cell.
        assertEquals("-", ScreensSupport.text(rows.findViewHolderForAdapterPosition(lastShown(rows)).itemView, R.id.wind));
    }

    @Test
    public void rowsShownBeforeFollowTheLaterPressureLevelChoice() throws Exception {
        MainActivity activity = start();
        assertLastRowShowsItsSlot((RecyclerView) openFromDrawer(activity, R.id.nav_forecast).getView().findViewById(R.id.list));
        ((Spinner) openFromDrawer(activity, R.id.nav_config).getView().findViewById(R.id.spinnerMSL)).setSelection(1);
        // Idling delivers the spinner's selection callback before the setting is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WeatherUnits.isPressMslEnabled(context));
        assertLastRowShowsItsSlot((RecyclerView) openFromDrawer(activity, R.id.nav_forecast).getView().findViewById(R.id.list));
    }
}
