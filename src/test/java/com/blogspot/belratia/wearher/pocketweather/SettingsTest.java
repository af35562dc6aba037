/*
 * Robolectric tests that drive the settings screen through its spinners and check both what the
 * app stores and what the home page then shows. Before each test, setUp puts the app's static
 * state back to a fresh process, makes sure the local ForecastServer runs, and saves one place.
 * Each test opens the settings fragment from the drawer. choose sets a spinner and then runs the
 * main looper, so the app has stored the selection before WeatherUnits is read. The first test
 * compares the home page before and after a change of units. The second counts six-hourly alarms
 * and checks the push topic as automatic download is switched on and off.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.openFromDrawer;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.shown;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.blogspot.belratia.wearher.pocketweather.fragments.HomePageFragment;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The settings screen (ConfigurationFragment): units, the pressure level and automatic downloads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Must run first: static row-id caches left by an earlier test would point at rows of a
        // database this test no longer has.
        StandIns.newProcess();
        // Points the app's download addresses at the local server before anything can download.
        StandIns.server();
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
    }

    @After
    public void tearDown() throws Exception {
        ScreensSupport.finish();
    }

    /**
     * The spinner's selection listener is delivered through the main looper, so idling it here
     * makes the new setting stored before the caller asserts on it.
     */
    private static void choose(View settings, int spinner, int position) {
        ((Spinner) settings.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unitsAndPressureLevelChangeWhatTheHomePageShows() throws Exception {
        // Downloads the saved place's forecast before the activity starts, so the home page has
        // values to convert.
        ScreensSupport.downloadAll(context);
        MainActivity activity = start();
        ScreensSupport.assertHomePageShows(context, shown(activity).getView(), 1);
        // Snapshot of all home texts under the default units; the assertNotEquals at the end only
        // needs any one of them to differ.
        String before = ScreensSupport.texts(shown(activity).getView(), ScreensSupport.HOME_TEXTS).toString();

        View settings = openFromDrawer(activity, R.id.nav_config).getView();
        // Positions index each spinner's entries; the assertions below show what these choose: 2
        // on temperature is °F, 3 on pressure is inHg, 1 on MSL turns it on, 1 on wind is km/h, 1
        // on precipitation is in/h, and 1 on visibility gives conversion 1.
        choose(settings, R.id.spinnerTemp, 2);
        choose(settings, R.id.spinnerPress, 3);
        choose(settings, R.id.spinnerMSL, 1);
        choose(settings, R.id.spinnerWind, 1);
        choose(settings, R.id.spinnerPrecipitation, 1);
        choose(settings, R.id.spinnerVisibility, 1);
        assertEquals("°F inHg true km/h in/h", WeatherUnits.getTempUnitLabel(context) + " "
                + WeatherUnits.getPressUnitLabel(context) + " " + WeatherUnits.isPressMslEnabled(context) + " "
                + WeatherUnits.getWindUnitLabel(context) + " " + WeatherUnits.getPrecipitationUnitLabel(context));
        assertEquals(1, WeatherUnits.getVisibilityConversion(context));

        // Going back must rebuild the home page with the new units; the cast fails the test if
        // another screen is shown instead.
        activity.onBackPressed();
        View home = ((HomePageFragment) shown(activity)).getView();
        ScreensSupport.assertHomePageShows(context, home, 1);
        assertTrue(ScreensSupport.text(home, R.id.temperature).endsWith("°F"));
        assertNotEquals(before, ScreensSupport.texts(home, ScreensSupport.HOME_TEXTS).toString());
    }

    @Test
    public void automaticDownloadSchedulesTheAlarmAndThePushTopicAndManualCancelsBoth() {
        // The shadow records every alarm the app schedules, so the test can count them without
        // real timers.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        View settings = openFromDrawer(start(), R.id.nav_config).getView();
        choose(settings, R.id.spinnerAutoDownload, 1);
        assertTrue(WeatherUnits.isAutoDownloadEnabled(context));
        // Exactly one six-hourly alarm, so the switch must not schedule a second copy.
        assertEquals(1, sixHourly(alarms));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("forecastDownloads"));

        // Position 0 returns to manual download, which must cancel both the alarm and the topic
        // subscription.
        choose(settings, R.id.spinnerAutoDownload, 0);
        assertFalse(WeatherUnits.isAutoDownloadEnabled(context));
        assertEquals(0, sixHourly(alarms));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("forecastDownloads"));
    }

    /**
     * Counts only alarms repeating every 6 × 3600 × 1000 = 21,600,000 ms, so other alarms the app
     * schedules do not affect the check.
     */
    private static int sixHourly(ShadowAlarmManager alarms) {
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.getIntervalMs() == 6 * 3600 * 1000L) count++;
        return count;
    }
}
