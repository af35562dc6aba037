/*
 * Walks the navigation drawer through all thirteen items, checking after each one that
 * MainJobs.shown reports the matching fragment class. It then presses back once per item,
 * expecting the previous screen each time and ending on the home page. ITEMS and SCREENS are
 * parallel arrays: the i-th menu id must open the i-th class, so a new item goes into both at the
 * same index. One more back press must move the task to the background while the home page stays
 * shown.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.design.widget.NavigationView;

import com.blogspot.belratia.wearher.pocketweather.fragments.ConfigurationFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.ForecastListFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.HomePageFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.HumidityPlotFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.LocationListFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.MeteogramFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.PrecipitationFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.PressureFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.SunAndMoonFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.TemperaturePlotFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.UvbIndexFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.VisibilityPlotFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.WebInfoFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.WindFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The navigation drawer: every item opens its screen; back walks the back stack, then leaves the app. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private static final int[] ITEMS = {R.id.nav_location, R.id.nav_forecast, R.id.nav_temperature_plot,
            R.id.nav_pressure_plot, R.id.nav_humidity_plot, R.id.nav_wind_plot, R.id.nav_visibility_plot,
            R.id.nav_uvb_index_plot, R.id.nav_precip_plot, R.id.nav_mete, R.id.nav_config, R.id.nav_info,
            R.id.nav_sun_moon};
    private static final Class<?>[] SCREENS = {LocationListFragment.class, ForecastListFragment.class,
            TemperaturePlotFragment2.class, PressureFragment2.class, HumidityPlotFragment2.class, WindFragment.class,
            VisibilityPlotFragment.class, UvbIndexFragment.class, PrecipitationFragment2.class,
            MeteogramFragment2.class, ConfigurationFragment.class, WebInfoFragment.class, SunAndMoonFragment.class};

    @Before
    @After
    public void newProcess() throws Exception {
        StandIns.newProcess();
    }

    @Test
    public void eachItemOpensItsScreenAndBackReturnsThroughThemToTheBackground() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        StandIns.server();
        StorageTest.saveLocation(context, "Oslo", "59910000", "10750000", "");
        // The forecast is downloaded on a plain thread, and the test waits for that thread to end,
        // so the screens open on a location that already has stored records.
        final Thread download = new Thread(() -> ForecastDownloadTask.downloadAllInBackground(context));
        download.start();
        StandIns.waitUntil(() -> !download.isAlive());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainJobs.shown(activity) instanceof HomePageFragment);

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < ITEMS.length; i++) {
            drawer.getMenu().performIdentifierAction(ITEMS[i], 0);
            // StandIns.settle runs between each click and its check, so the fragment change
            // started by the click has completed.
            StandIns.settle();
            assertEquals(SCREENS[i], MainJobs.shown(activity).getClass());
        }
        for (int i = ITEMS.length - 1; i >= 0; i--) {
            activity.onBackPressed();
            StandIns.settle();
            // Back from screen i shows screen i−1, and back from the first screen (i = 0) shows
            // the home page. For example, the first press goes from SunAndMoonFragment to
            // WebInfoFragment.
            assertEquals(i == 0 ? HomePageFragment.class : SCREENS[i - 1], MainJobs.shown(activity).getClass());
        }
        // Only the press made on the home page itself sends the task to the background, and the
        // home page is still the shown fragment afterwards.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(MainJobs.shown(activity) instanceof HomePageFragment);
    }
}
