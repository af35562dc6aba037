package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;

/** Home-screen widgets: placing and configuring, the minute refresh alarm, stale data and boot. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    /**
     * Filled with a provider's simple class name to give the action that alarmFor() looks up.
     */
    private static final String ACTION = "com.blogspot.belratia.wearher.pocketweather.%s.AUTO_UPDATE";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    /**
     * Hands each placed widget a new id, starting at 100.
     */
    private static int nextId = 100;

    /** Binds a widget of the provider as the home screen does; the info is that of res/xml/app_widget*_info.xml. */
    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        info.initialLayout = layout;
        info.configure = new ComponentName(context, AppWidgetConfigureActivity.class);
        int id = nextId++;
        // Once bound, the id has a provider and layout, so getViewFor can return its view after
        // the provider updates it.
        shadowOf(widgets).addBoundWidget(id, info);
        return id;
    }

    /** A location with the stand-in server's forecast stored by the app's own download. */
    private SavedLocation downloadedLocation() {
        StandIns.server();
        SavedLocation location = StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        // Reloading the location afterwards gives the caller an object that reflects what storage
        // now holds for that id.
        ForecastDownloadTask.downloadAllInBackground(context);
        location.loadById(context, "" + location.getId());
        return location;
    }

    /** Runs AppWidgetConfigureActivity for the widget: the first location is chosen, the title typed (null: kept), then "add". */
    private void configure(int widgetId, String title) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() runs the activity up to resumed, and idling runs its posted work before the
        // title is typed.
        Activity activity = Robolectric.buildActivity(AppWidgetConfigureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With null, the field keeps what the activity put there; the small-widget test expects
        // that to be the location name.
        if (title != null) ((TextView) activity.findViewById(R.id.appwidget_text)).setText(title);
        activity.findViewById(R.id.add_button).performClick();
        // The activity must return RESULT_OK with the same widget id and finish, otherwise the
        // widget is not kept.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    private View view(int widgetId, int viewId) {
        // Returns null until a provider has drawn the widget, as the alarm test checks before
        // firing.
        return shadowOf(widgets).getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    private ScheduledAlarm alarmFor(String action) {
        // The first alarm whose PendingIntent carries the action, or null when none is scheduled.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        return null;
    }

    @Test
    public void configuredWidgetShowsTheLocationsWeatherAndATapOpensTheAppOnIt() throws Exception {
        SavedLocation location = downloadedLocation();
        int id = place(AppWidget.class, R.layout.app_widget);
        configure(id, "Home");

        assertEquals("Home", text(id, R.id.appwidget_text));
        assertNotEquals("", text(id, R.id.appwidget_time));
        assertNotEquals("", text(id, R.id.appwidget_date));
        // The actual text is passed as the failure message, so a mismatch shows what was drawn.
        assertTrue(text(id, R.id.appwidget_temp), text(id, R.id.appwidget_temp).matches("\\d+K"));
        assertTrue(text(id, R.id.appwidget_apparent), text(id, R.id.appwidget_apparent).matches("\\d+K"));
        // The description is set with the weather icon and cleared where the refresh icon is shown.
        assertNotEquals("", text(id, R.id.weatherDescription));
        assertEquals(View.VISIBLE, view(id, R.id.weatherImage).getVisibility());

        // Clicking the root layout fires the intent the widget set on it; the shadow records the
        // activity it starts.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.widgetRelativeLayout).performClick();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening MainActivity from the widget makes the widget's location the selected one.
        assertEquals("" + location.getId(), WeatherUnits.getStringPreference(context, "location"));
        main.pause().stop().destroy();
    }

    @Test
    public void configuringASmallWidgetShowsItsLocation() throws Exception {
        downloadedLocation();
        int id = place(AppWidgetSmall.class, R.layout.app_widget_small);
        configure(id, null);
        assertEquals("Warsaw", text(id, R.id.appwidget_text));
        assertTrue(text(id, R.id.appwidget_temp), text(id, R.id.appwidget_temp).matches("\\d+K"));
    }

    @Test
    public void enabledWidgetsAreRefreshedByTheMinuteAlarmUntilDisabledAndDeletingDropsTheirSettings() throws Exception {
        SavedLocation location = downloadedLocation();
        Object[][] providers = {
                {new AppWidget(), R.layout.app_widget},
                {new AppWidgetMedium(), R.layout.app_widget_medium},
                {new AppWidgetSmall(), R.layout.app_widget_small}};
        for (Object[] p : providers) {
            AppWidgetProvider provider = (AppWidgetProvider) p[0];
            String action = String.format(ACTION, provider.getClass().getSimpleName());
            int id = place(provider.getClass(), (Integer) p[1]);
            // The preferences are written directly here, without running the configure activity.
            AppWidgetConfigureActivity.savePref(context, id, "location", "" + location.getId());
            AppWidgetConfigureActivity.savePref(context, id, "title", "Warsaw");

            // AppWidgetProvider.onReceive passes ENABLED on to onEnabled, which is expected to arm
            // a repeating alarm.
            provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
            ScheduledAlarm alarm = alarmFor(action);
            assertNotNull(action, alarm);
            assertEquals(60000, alarm.getIntervalMs());
            // Enabling only arms the alarm; nothing is drawn until it fires.
            assertNull(shadowOf(widgets).getViewFor(id));
            // Sending the alarm's PendingIntent and idling the looper delivers the update
            // broadcast, which draws the widget from the saved preferences.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, "Warsaw", text(id, R.id.appwidget_text));
            assertTrue(action, text(id, R.id.appwidget_temp).matches("\\d+K"));

            provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
            // DISABLED must cancel the same alarm.
            assertNull(action, alarmFor(action));

            provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            // After DELETED, both preferences of that id read back as empty strings.
            assertEquals("", AppWidgetConfigureActivity.loadPref(context, id, "location"));
            assertEquals("", AppWidgetConfigureActivity.loadPref(context, id, "title"));
        }
    }

    @Test
    public void dataOverThreeHoursOldShowsOnlyTheRefreshIcon() {
        // The current time is read once, so both ages are measured from the same moment.
        long now = TimeUtils.currentUtcSeconds();
        int[] ids = {place(AppWidget.class, R.layout.app_widget),
                place(AppWidgetMedium.class, R.layout.app_widget_medium),
                place(AppWidgetSmall.class, R.layout.app_widget_small)};
        // 2 h 50 min and 3 h 10 min, one on each side of the three-hour limit.
        for (long age : new long[]{3 * 3600 - 600, 3 * 3600 + 600}) {
            // Each round uses a new location, so the second round's old record cannot mix with the
            // first round's fresh one.
            String locationId = "" + StorageTest.saveLocation(context, "Here", "52000000", "21000000", "2024062100").getId();
            WeatherRecord temperature = StorageTest.record(context, locationId, "103", "2", "0", "0");
            temperature.setSource("2024062100");
            temperature.setTime("" + (now - age));
            temperature.setTemperature("280");
            ArrayList<WeatherRecord> records = new ArrayList<>();
            records.add(temperature);
            WeatherRecord.saveAll(context, records, null);
            for (int id : ids)
                AppWidgetConfigureActivity.savePref(context, id, "location", locationId);

            // Redraws every placed widget of all three providers in one call.
            BootReceiver.updateAllWidgets(context);
            boolean stale = age > 3 * 3600;
            for (int id : ids) {
                // A fresh record shows "280K". A stale one leaves the temperature empty while the
                // image stays visible, since the image slot then holds the refresh icon.
                assertEquals(id + " " + age, stale ? "" : "280K", text(id, R.id.appwidget_temp));
                assertEquals(View.VISIBLE, view(id, R.id.weatherImage).getVisibility());
            }
            // The large and medium widgets also hide the feels-like line.
            assertEquals(stale ? View.INVISIBLE : View.VISIBLE, view(ids[0], R.id.appwidget_apparent_image).getVisibility());
            // The small widget is not checked for this line.
            assertEquals(stale ? View.INVISIBLE : View.VISIBLE, view(ids[1], R.id.appwidget_apparent_image).getVisibility());
        }
    }

    @Test
    public void bootReArmsThePlacedWidgetsAlarmsAndTheAutomaticDownload() throws Exception {
        SavedLocation location = downloadedLocation();
        int id = place(AppWidgetSmall.class, R.layout.app_widget_small);
        AppWidgetConfigureActivity.savePref(context, id, "location", "" + location.getId());
        String download = "com.blogspot.belratia.wearher.pocketweather.DownloadReceiver.AUTO_DOWNLOAD";

        // The boot broadcast reaches BootReceiver. The small widget is the only one placed, so
        // only its provider should get a refresh alarm. With AutoDownload not yet set, no download
        // alarm is expected.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarmFor(String.format(ACTION, "AppWidgetSmall")));
        assertNull(alarmFor(String.format(ACTION, "AppWidget")));
        assertNull(alarmFor(String.format(ACTION, "AppWidgetMedium")));
        assertNull(alarmFor(download));
        // Boot also redraws the placed widget from its stored location.
        assertTrue(text(id, R.id.appwidget_temp).matches("\\d+K"));

        WeatherUnits.putBooleanPreference(context, "AutoDownload", true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm auto = alarmFor(download);
        assertNotNull(auto);
        // 6 × 3600 × 1000 = 21,600,000 ms.
        assertEquals(6 * 3600 * 1000, auto.getIntervalMs());

        // The alarm reaches DownloadReceiver, which downloads again for the saved location.
        int before = StandIns.server().requestCount("runs");
        // The request count is taken before the alarm fires. The test passes once the server has
        // seen another "runs" request and DownloadReceiver reports that it has finished.
        auto.operation.send();
        StandIns.waitUntil(() -> StandIns.server().requestCount("runs") > before && !DownloadReceiver.isDownloading());
    }
}
