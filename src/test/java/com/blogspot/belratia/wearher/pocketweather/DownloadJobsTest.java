/*
 * Exercises each route that fills DTable: the home page refresh button, the fallback offered when
 * the server lists no run, the repeating alarm handled by DownloadReceiver, and a Firebase message
 * leading to DownloadFireBaseReceiver. Each test saves locations whose stored run (SavedLocation
 * extraThree) is older than or equal to ForecastServer.currentRuns()[0], then starts a download.
 * StandIns.waitUntil then polls until the stored run changes and no download is in progress. Row
 * counts and values are then compared with what the server computes for the same point, run and
 * hour. The server's request counters show whether a step made a request at all.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.database.DTableOpenHelper;
import com.blogspot.belratia.wearher.pocketweather.fragments.HomePageFragment;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import forecastserver.ForecastServer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Forecast downloads, each started the way the app starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /** 41 forecast times (f000..f120) of 22 parameters each. */
    private static final int RECORDS_PER_RUN = 41 * 22;
    /**
     * Exactly the 22 names behind the second factor of RECORDS_PER_RUN, so each location and run
     * should hold 41 × 22 = 902 rows.
     */
    private static final String[] PARAMETERS = {"VIS", "GUST", "PRES", "TMP", "DPT", "RH", "APTMP", "TMAX",
            "TMIN", "UGRD", "VGRD", "CPOFP", "CPRAT", "PRATE", "CSNOW", "CICEP", "CFRZR", "CRAIN", "TCDC",
            "4LFTX", "PRMSL", "DUVB"};
    private final Application context = RuntimeEnvironment.getApplication();

    /** South-west of 0,0 both coordinates round away from zero, to the nearest grid point. */
    @Test
    public void refreshOnTheHomePageStoresTheNewestRunOfTheNearestGridPoint() throws Exception {
        StandIns.server();
        // Run "0" is stored so that the newest listed run differs from it and the refresh has to
        // download.
        SavedLocation quito = saveQuito("0");
        ActivityController<MainActivity> app = refreshOnTheHomePage();
        String newest = ForecastServer.currentRuns()[0];
        // Waiting for both the new run and isDownloading() false ensures every row is written
        // before they are counted.
        StandIns.waitUntil(() -> newest.equals(storedRun(quito)) && !ForecastDownloadTask.isDownloading());
        assertEquals(RECORDS_PER_RUN, recordCount(quito, newest));
        // The stored query returns bare values without parameter names, so both sides are sorted
        // and compared as sets of numbers at forecast hour 3. A delta of 0 demands exact float
        // equality.
        assertArrayEquals(servedValues(-0.18, -78.47, newest, 3), storedValues(quito, newest, 3), 0f);
        app.pause();
    }

    @Test
    public void refreshWhenTheNewestRunIsStoredSaysNotNeeded() throws Exception {
        ForecastServer server = StandIns.server();
        int jsonBefore = server.requestCount("json");
        // The newest run is already stored, so the refresh must end in the not-needed dialog
        // without making a single json request.
        saveOslo(ForecastServer.currentRuns()[0]);
        ActivityController<MainActivity> app = refreshOnTheHomePage();
        StandIns.waitUntil(() -> dialogSaying(R.string.downloading_not_needed) != null);
        assertEquals(jsonBefore, server.requestCount("json"));
        app.pause();
    }

    @Test
    public void refreshWithoutNetworkSaysCheckTheConnection() throws Exception {
        ForecastServer server = StandIns.server();
        int runsBefore = server.requestCount("runs");
        saveOslo("0");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a DISCONNECTED Wi-Fi network as the active one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ActivityController<MainActivity> app = refreshOnTheHomePage();
        // No background thread is involved, so one idle of the main looper is enough for the
        // dialog. The runs counter proves the server was never asked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialogSaying(R.string.downloading_check_network_connection));
        assertEquals(runsBefore, server.requestCount("runs"));
        app.pause();
    }

    /** The server lists no run: the unavailable dialog's Download fetches the 41 GRIB2 files instead. */
    @Test
    public void serverListingNothingOffersTheGribFallback() throws Exception {
        ForecastServer server = StandIns.server();
        // With no run listed, the refresh ends in the main_server_is_not_available dialog instead
        // of a download.
        server.setListRuns(false);
        SavedLocation quito = saveQuito("0");
        ActivityController<MainActivity> app = refreshOnTheHomePage();
        StandIns.waitUntil(() -> dialogSaying(R.string.main_server_is_not_available) != null);
        // The grib count is read once the dialog is showing, so only requests caused by its
        // Download button are counted.
        int gribBefore = server.requestCount("grib");

        ((AlertDialog) dialogSaying(R.string.main_server_is_not_available))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fallback stores a run other than "0". Its name is read back afterwards rather than
        // predicted, and the wait also requires a full set of rows for it.
        StandIns.waitUntil(() -> !"0".equals(storedRun(quito)) && !ForecastDownloadTask.isDownloading()
                && recordCount(quito, storedRun(quito)) == RECORDS_PER_RUN);
        // Every file is opened twice (connect, then openStream).
        assertEquals(2 * 41, server.requestCount("grib") - gribBefore);
        String run = storedRun(quito);
        assertArrayEquals(servedValues(-0.18, -78.47, run, 3), storedValues(quito, run, 3), 0f);
        // When the fallback finishes, the next activity started is RefreshActivity, which brings
        // MainActivity back.
        Intent started = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(RefreshActivity.class.getName(), started.getComponent().getClassName());
        app.pause();
    }

    /** Cancel in the fallback's progress dialog ends the download: no older cycle is fetched after it. */
    @Test
    public void cancellingTheGribFallbackStopsIt() throws Exception {
        ForecastServer server = StandIns.server();
        server.setListRuns(false);
        SavedLocation quito = saveQuito("0");
        ActivityController<MainActivity> app = refreshOnTheHomePage();
        StandIns.waitUntil(() -> dialogSaying(R.string.main_server_is_not_available) != null);
        // The grib delay slows each file request, so the download is still under way when Cancel
        // is clicked.
        server.setGribDelay(100);

        ((AlertDialog) dialogSaying(R.string.main_server_is_not_available))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Count taken right after the click, so only requests made after the cancel are measured
        // below.
        int gribAtCancel = server.requestCount("grib");
        // Delay removed so the file already under way can finish quickly.
        server.setGribDelay(0);
        // until no thread runs the download's code (the ad retries of earlier tests' screens go on)
        StandIns.waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(frames -> Arrays.stream(frames)
                .anyMatch(frame -> frame.getClassName().startsWith(ForecastDownloadTask.class.getName()))));
        // at most the file under way when the dialog was cancelled is fetched
        assertTrue(server.requestCount("grib") - gribAtCancel <= 2);
        // The run stays "0": a cancelled fallback writes no new run to the location.
        assertEquals("0", storedRun(quito));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        app.pause();
    }

    @Test
    public void scheduledAutoDownloadReachesTheReceiverAndDownloadsEveryLocation() throws Exception {
        StandIns.server();
        // Leaving the app first matters, because receivers skip their download while MainActivity
        // is resumed.
        leaveTheApp();
        SavedLocation oslo = saveOslo("0");
        SavedLocation capeTown = StorageTest.saveLocation(context, "Cape Town", "-33920000", "18420000", "0");
        AppWidgetAlarm.scheduleAutoDownload(context);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
        // The repeat interval is six hours in milliseconds: 6 × 3600 × 1000 = 21,600,000.
        assertEquals(6 * 3600 * 1000L, alarm.interval);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's PendingIntent is resolved to its broadcast, and the first receiver
        // registered for it must be DownloadReceiver.
        assertTrue(shadowOf(context).getReceiversForIntent(broadcast).get(0) instanceof DownloadReceiver);
        // send() fires the PendingIntent directly instead of advancing the clock to the alarm
        // time.
        alarm.operation.send();
        String newest = ForecastServer.currentRuns()[0];
        // Both locations must reach the newest run, which proves the receiver downloads every
        // saved location.
        StandIns.waitUntil(() -> newest.equals(storedRun(oslo)) && newest.equals(storedRun(capeTown))
                && !DownloadReceiver.isDownloading());
        assertEquals(RECORDS_PER_RUN, recordCount(capeTown, newest));
        assertArrayEquals(servedValues(-33.92, 18.42, newest, 3), storedValues(capeTown, newest, 3), 0f);
    }

    @Test
    public void pushOfANewerRunSchedulesTheFireBaseDownload() throws Exception {
        StandIns.server();
        leaveTheApp();
        String[] runs = ForecastServer.currentRuns();
        // Oslo holds runs[1], so the pushed runs[0] differs from it and must lead to a scheduled
        // download.
        SavedLocation oslo = saveOslo(runs[1]);
        MyFireBaseService messages = Robolectric.setupService(MyFireBaseService.class);
        // The message's data map carries the run under the key forecast.
        messages.onMessageReceived(new RemoteMessage("sender", "1", Collections.singletonMap("forecast", runs[0]), null));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(context).getReceiversForIntent(broadcast).get(0) instanceof DownloadFireBaseReceiver);
        alarm.operation.send();
        StandIns.waitUntil(() -> runs[0].equals(storedRun(oslo)) && !DownloadFireBaseReceiver.isDownloading());
        assertEquals(RECORDS_PER_RUN, recordCount(oslo, runs[0]));

        // onTokenRefresh must store the current instance-id token under the FireBaseData
        // preference.
        Robolectric.setupService(MyFireBaseTokenService.class).onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), WeatherUnits.getStringPreference(context, "FireBaseData"));
    }

    private SavedLocation saveOslo(String run) {
        return StorageTest.saveLocation(context, "Oslo", "59913868", "10752245", run);
    }

    private SavedLocation saveQuito(String run) {
        // Coordinates are stored as degrees × 1,000,000: -180000 and -78470000 are the -0.18 and
        // -78.47 that servedValues is given.
        return StorageTest.saveLocation(context, "Quito", "-180000", "-78470000", run);
    }

    /** MainActivity opens the home page for a saved location; its refresh icon starts the download. */
    private static ActivityController<MainActivity> refreshOnTheHomePage() {
        // setup() runs create, start and resume, and idling lets the first fragment attach before
        // it is looked up.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment home = app.get().getSupportFragmentManager().findFragmentById(R.id.frame_content);
        // String.valueOf(home) puts the actual fragment, or null, into the failure message.
        assertTrue(String.valueOf(home), home instanceof HomePageFragment);
        home.getView().findViewById(R.id.refresh).performClick();
        return app;
    }

    /** Receivers skip their download while MainActivity is resumed: the user has left the app. */
    private static void leaveTheApp() {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Returns the first showing dialog whose android.R.id.message text equals the string resource,
     * or null. Dialogs that were dismissed but are still in the shown list are skipped.
     */
    private Dialog dialogSaying(int message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && context.getString(message).equals(String.valueOf(text.getText())))
                return dialog;
        }
        return null;
    }

    private String storedRun(SavedLocation location) {
        // A new SavedLocation is loaded by id on every call, so the run comes from the database
        // and not from the object the test holds.
        SavedLocation stored = new SavedLocation();
        stored.loadById(context, "" + location.getId());
        return stored.getExtraThree();
    }

    private int recordCount(SavedLocation location, String run) {
        // Rows are matched with lkl equal to the location id and rp equal to the run name, so the
        // count covers one location's rows for one run.
        SQLiteDatabase database = new DTableOpenHelper(context).getReadableDatabase();
        Cursor c = database.rawQuery("SELECT COUNT(*) FROM DTable WHERE lkl = ? AND rp = ?",
                new String[]{"" + location.getId(), run});
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        database.close();
        return count;
    }

    /** The values the stand-in serves for the grid point nearest (lat, lon), run and forecast hour, sorted. */
    private static float[] servedValues(double lat, double lon, String run, int hour) throws Exception {
        float[] values = new float[PARAMETERS.length];
        for (int i = 0; i < values.length; i++)
            values[i] = ForecastServer.value(PARAMETERS[i], lat, lon, runSeconds(run), hour);
        Arrays.sort(values);
        return values;
    }

    /** The values stored for a location's run at run time plus the forecast hour, sorted. */
    private float[] storedValues(SavedLocation location, String run, int hour) throws Exception {
        SQLiteDatabase database = new DTableOpenHelper(context).getReadableDatabase();
        // gdz is matched against the run start in epoch seconds plus hour × 3600; hour 3 adds
        // 10,800.
        Cursor c = database.rawQuery("SELECT wrt FROM DTable WHERE lkl = ? AND rp = ? AND gdz = ?",
                new String[]{"" + location.getId(), run, "" + (runSeconds(run) + hour * 3600L)});
        float[] values = new float[c.getCount()];
        // Each wrt is read as text and parsed, so a non-numeric value makes the test throw.
        for (int i = 0; c.moveToNext(); i++)
            values[i] = Float.parseFloat(c.getString(0));
        c.close();
        database.close();
        Arrays.sort(values);
        return values;
    }

    private static long runSeconds(String run) throws Exception {
        // Run names are read as UTC hour stamps in yyyyMMddHH. Milliseconds are divided by 1000 to
        // give epoch seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(run).getTime() / 1000;
    }
}
