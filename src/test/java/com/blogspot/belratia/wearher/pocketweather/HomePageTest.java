package com.blogspot.belratia.wearher.pocketweather;

import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.click;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.dialog;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.message;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.nearestNow;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.shown;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.start;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.stored;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.text;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The home page (HomePageFragment with its day strip, ForecastAdapter) on downloaded records. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private static final int[] SHOWN = {R.id.temperature, R.id.temperature_apparent, R.id.temperature_min,
            R.id.temperature_max, R.id.temperature_dew, R.id.pressure, R.id.humidity, R.id.wind, R.id.gust,
            R.id.windDirection, R.id.cloudForecast, R.id.visibilityForecast, R.id.sunRiseForecast,
            R.id.sunSetForecast};
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ScreensSupport.freshProcess();
        ScreensSupport.server();
    }

    private String temperature(float kelvin) {
        return String.format(Locale.getDefault(), "%d%s", Math.round(WeatherUnits.kelvinToDisplayTemp(context, kelvin)),
                WeatherUnits.getTempUnitLabel(context));
    }

    private String wind(float speed) {
        return String.format(Locale.getDefault(), "%.1f%s", WeatherUnits.convertWindSpeed(context, speed),
                WeatherUnits.getWindUnitLabel(context));
    }

    /** What the page shows for the location's stored records, in the order of SHOWN. */
    private List<String> expected(long id) {
        WeatherRecord now = nearestNow(context, id);
        String t = now.getTime();
        float kelvin = value(now);
        float u = value(stored(context, id, "103", "10", "2", "2", t));
        float v = value(stored(context, id, "103", "10", "2", "3", t));
        float visibility = value(stored(context, id, "1", "0", "19", "0", t));
        SavedLocation location = new SavedLocation();
        location.loadById(context, "" + id);
        double latitude = Integer.parseInt(location.getExtraOne()) / 1e6;
        double longitude = Integer.parseInt(location.getExtraTwo()) / 1e6;
        return Arrays.asList(temperature(kelvin),
                temperature(value(stored(context, id, "103", "2", "0", "21", t))),
                temperature(Math.min(value(stored(context, id, "103", "2", "0", "5", t)), kelvin)),
                temperature(Math.max(value(stored(context, id, "103", "2", "0", "4", t)), kelvin)),
                temperature(value(stored(context, id, "103", "2", "0", "6", t))),
                String.format(Locale.getDefault(), "%d%s", Math.round(WeatherUnits.convertPressure(context,
                        value(stored(context, id, "1", "0", "3", "0", t)))), WeatherUnits.getPressUnitLabel(context)),
                String.format(Locale.getDefault(), "%d%%", Math.round(value(stored(context, id, "103", "2", "1", "1", t)))),
                wind((float) Math.sqrt(u * u + v * v)),
                wind(value(stored(context, id, "1", "0", "2", "22", t))),
                String.format(Locale.US, "%d°", Math.round(270 - Math.atan2(v, u) * 180 / 3.14)),
                String.format(Locale.getDefault(), "%d%%", Math.round(value(stored(context, id, "10", "0", "6", "1", t)))),
                String.format(Locale.getDefault(), "%d%s", Math.round(WeatherUnits.convertVisibilityAdaptive(context, visibility)),
                        WeatherUnits.getVisibilityUnitLabelAdaptive(context, visibility)),
                TimeUtils.sunriseTime(TimeUtils.currentUtcSeconds(), latitude, longitude),
                TimeUtils.sunsetTime(TimeUtils.currentUtcSeconds(), latitude, longitude));
    }

    private static List<String> shownTexts(View page) {
        String[] texts = new String[SHOWN.length];
        for (int i = 0; i < SHOWN.length; i++) texts[i] = text(page, SHOWN[i]);
        return Arrays.asList(texts);
    }

    private void assertShowsStoredForecast(View page, long id) throws Exception {
        List<String> expected = expected(id);
        StandIns.waitUntil(() -> expected.equals(shownTexts(page)));
        assertEquals(expected, shownTexts(page));
        assertTrue(text(page, R.id.weatherDescription).length() > 0);
        assertNotNull(((ImageView) page.findViewById(R.id.weatherImage)).getDrawable());
        assertTrue(text(page, R.id.refreshInfo).length() > 0);
        String t = nearestNow(context, id).getTime();
        float rain = value(stored(context, id, "1", "0", "1", "7", t));
        float convective = value(stored(context, id, "1", "0", "1", "196", t));
        if (rain * 3600f >= 0.05 || convective * 3600f >= 0.05)
            assertEquals(String.format(Locale.getDefault(), "%.1f%s", WeatherUnits.convertPrecipitation(context,
                    (rain + convective) * 3600f), WeatherUnits.getPrecipitationUnitLabel(context)),
                    text(page, R.id.rainForecast));
    }

    @Test
    public void homePageShowsTheStoredForecastOfTheChosenLocationAndOpensItsPlots() throws Exception {
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        StorageTest.saveLocation(context, "Oslo", "59913868", "10752245", "");
        ForecastDownloadTask.downloadAllInBackground2(context);
        MainActivity activity = start();
        HomePageFragment home = (HomePageFragment) shown(activity);
        assertShowsStoredForecast(home.getView(), 1);

        ((Spinner) home.getView().findViewById(R.id.spinnerLocation)).setSelection(1);
        assertShowsStoredForecast(home.getView(), 2);
        assertEquals("2", WeatherUnits.getStringPreference(context, "location"));

        int[] tiles = {R.id.tempLayout, R.id.pressureLayouts, R.id.rainLayout, R.id.humidityLayout, R.id.windLayout,
                R.id.meteoButton};
        Class<?>[] plots = {TemperaturePlotFragment2.class, PressureFragment2.class, PrecipitationFragment2.class,
                HumidityPlotFragment2.class, WindFragment.class, MeteogramFragment2.class};
        for (int i = 0; i < tiles.length; i++) {
            click(shown(activity).getView(), tiles[i]);
            assertEquals(plots[i], shown(activity).getClass());
            activity.onBackPressed();
            assertTrue(shown(activity) instanceof HomePageFragment);
        }
    }

    @Test
    public void dayStripShowsEachDaysDaytimeHighAndNightLow() throws Exception {
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        ForecastDownloadTask.downloadAllInBackground2(context);
        RecyclerView strip = shown(start()).getView().findViewById(R.id.list);
        StandIns.waitUntil(() -> strip.getAdapter().getItemCount() > 3);
        for (int day = 0; day < strip.getAdapter().getItemCount(); day++) {
            strip.scrollToPosition(day);
            shadowOf(Looper.getMainLooper()).idle();
            View card = strip.findViewHolderForAdapterPosition(day).itemView;
            if (day == 0) assertEquals(context.getString(R.string.day_today).toUpperCase(), text(card, R.id.day));
            // Today's daylight may lie before the first stored forecast hour.
            assertTrue(text(card, R.id.temperatureDayNight),
                    text(card, R.id.temperatureDayNight).matches((day == 0 ? "(-|\\d+)" : "\\d+") + "/\\d+K"));
        }
    }

    @Test
    public void refreshDownloadsAndReloadsThePage() throws Exception {
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        View page = shown(start()).getView();
        assertEquals(View.INVISIBLE, page.findViewById(R.id.allLayout).getVisibility());
        click(page, R.id.refresh);
        StandIns.waitUntil(() -> page.findViewById(R.id.allLayout).getVisibility() == View.VISIBLE);
        assertShowsStoredForecast(page, 1);
    }

    @Test
    public void incompleteStoredForecastIsOfferedForDownloadAgain() throws Exception {
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        ForecastDownloadTask.downloadAllInBackground2(context);
        WeatherRecord gust = new WeatherRecord();
        gust.resolvePairId(context, "2", "22");
        SQLiteDatabase database = new DTableOpenHelper(context).getWritableDatabase();
        database.delete("DTable", "prm = ?", new String[]{gust.getWind()});
        database.close();

        View page = shown(start()).getView();
        StandIns.waitUntil(() -> dialog() != null);
        AlertDialog offer = dialog();
        assertEquals(context.getString(R.string.forecast_download_question_new_version), message(offer));
        assertEquals("-m/s", text(page, R.id.gust));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitUntil(() -> !text(page, R.id.gust).equals("-m/s"));
        assertShowsStoredForecast(page, 1);
    }
}
