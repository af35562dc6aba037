/*
 * Tests the prompt the app shows at launch when the saved place's stored forecast has aged.
 * placeWithForecastFrom leaves exactly one place, whose run is kept in its third extra, and one
 * record dated a given number of hours back. promptOnLaunch starts MainActivity and returns a
 * dialog only if the count of shown dialogs grew. A 30-hour-old forecast gets a titled download
 * question once, and its download must store the server's newest run. A 144-hour-old one gets an
 * outdated prompt on every launch, and a 2-hour-old one gets none. newProcess runs before and
 * after each test, so prompt stamps kept in static fields do not carry over.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import forecastserver.ForecastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/** The home page offers a new download when the stored forecast of the place has aged (checkForecastAge). */
@RunWith(RobolectricTestRunner.class)
public class StaleForecastTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The only place, whose stored forecast of run starts hoursAgo hours ago (stored as the download stores it). */
    private SavedLocation placeWithForecastFrom(String name, String run, long hoursAgo) {
        // Deleting every place first makes the new one the only place, so the home page opens on
        // it.
        SavedLocation.deleteAll(context);
        SavedLocation place = StorageTest.saveLocation(context, name, "59910000", "10750000", run);
        WeatherRecord pressure = StorageTest.record(context, "" + place.getId(), "1", "0", "3", "0");
        pressure.setSource(run);
        // Dates the record hoursAgo hours before the app's clock; for 30 hours this is now −
        // 108,000 seconds.
        pressure.setTime("" + (TimeUtils.currentUtcSeconds() - hoursAgo * 3600));
        pressure.setTemperature("101325");
        WeatherRecord.saveAll(context, new ArrayList<>(Collections.singletonList(pressure)), null);
        return place;
    }

    /** Starts the app (home page on the saved place) and returns the prompt it shows, or null. */
    private AlertDialog promptOnLaunch() {
        // getLatestDialog also returns a dialog from an earlier launch, so only a growth in the
        // shown count counts as a new prompt.
        int before = ShadowDialog.getShownDialogs().size();
        MainJobs.shown(Robolectric.buildActivity(MainActivity.class).setup().get());
        Dialog latest = ShadowDialog.getLatestDialog();
        return ShadowDialog.getShownDialogs().size() > before ? (AlertDialog) latest : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Before
    @After
    public void newProcess() throws Exception {
        StandIns.newProcess();
    }

    @Test
    public void pastEightBlocksItAsksOncePerForecastAndDownloadFetchesANewOne() throws Exception {
        ForecastServer server = StandIns.server();
        SavedLocation place = placeWithForecastFrom("Oslo", "2024062100", 30);

        AlertDialog prompt = promptOnLaunch();
        assertEquals("Oslo", text(prompt, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(context.getString(R.string.forecast_download_question), text(prompt, android.R.id.message));
        // A second launch on the same forecast asks nothing: the stamp stored by the first prompt
        // suppresses it.
        assertEquals(null, promptOnLaunch());

        // The count before the click lets the wait below require a new json request, not one from
        // the launch.
        int downloads = server.requestCount("json");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the end of the download and a new request, so the place is reloaded only
        // after the download has written it.
        StandIns.waitUntil(() -> !ForecastDownloadTask.isDownloading() && server.requestCount("json") > downloads);
        SavedLocation reloaded = new SavedLocation();
        reloaded.loadById(context, "" + place.getId());
        // The download stores the run it fetched in the place's third extra; it must be the first
        // of the server's current runs.
        assertEquals(ForecastServer.currentRuns()[0], reloaded.getExtraThree());
    }

    @Test
    public void pastFortyBlocksItAsksEveryTimeAndAFreshForecastNever() {
        StandIns.server();
        placeWithForecastFrom("Bergen", "2024062100", 6 * 24);
        AlertDialog first = promptOnLaunch();
        assertEquals(context.getString(R.string.forecast_outdated),
                text(first, android.support.v7.appcompat.R.id.alertTitle));
        // Unlike the 30-hour case, this older forecast prompts again on the next launch.
        assertTrue(promptOnLaunch() != null);

        // Replacing the place with a 2-hour-old forecast of a later run must leave the launch
        // without any prompt.
        placeWithForecastFrom("Oslo", "2024062106", 2);
        assertEquals(null, promptOnLaunch());
    }
}
