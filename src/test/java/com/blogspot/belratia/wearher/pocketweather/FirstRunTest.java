/*
 * Starts MainActivity with no saved location and follows the first-start path: tutorial text one,
 * the configuration screen, tutorial text two, the location page, then the home page once a place
 * is picked. Each next() is followed by a check of the fragment MainJobs.shown returns, so a
 * change in screen order fails at the step where it happens. The end checks that exactly one
 * location named Oslo was saved and that the server received more json requests than before the
 * start.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.fragments.ConfigurationFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.HomePageFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.LocationPageFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.TutorialInfoFragment;

import forecastserver.ForecastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A new user's first start: tutorial, settings, tutorial, a new place, and its forecast on the home page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainJobs.OsloGeocoder.class)
public class FirstRunTest {

    @Before
    @After
    public void newProcess() throws Exception {
        StandIns.newProcess();
    }

    @Test
    public void tutorialSettingsAndANewPlaceLeadToItsDownloadedForecast() throws Exception {
        ForecastServer server = StandIns.server();
        // Read before the activity exists, so the final comparison counts only requests made
        // during this path.
        int downloads = server.requestCount("json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(MainJobs.shown(activity) instanceof TutorialInfoFragment);
        // The tutorial page's text tells the two tutorial visits apart, since both use the same
        // view.
        assertEquals(activity.getString(R.string.tutorial_info_text1),
                ((TextView) activity.findViewById(R.id.infoText)).getText().toString());
        MainJobs.next(activity);
        assertTrue(MainJobs.shown(activity) instanceof ConfigurationFragment);
        MainJobs.next(activity);
        assertEquals(activity.getString(R.string.tutorial_info_text2),
                ((TextView) activity.findViewById(R.id.infoText)).getText().toString());
        MainJobs.next(activity);
        assertTrue(MainJobs.shown(activity) instanceof LocationPageFragment);

        MainJobs.pickPlace(activity, "Oslo");
        MainJobs.next(activity);
        assertTrue(MainJobs.shown(activity) instanceof HomePageFragment);
        // The saved-location checks come after the home page values have arrived, once the
        // download has finished.
        MainJobs.waitForHomePageValues(activity);

        SavedLocation saved = SavedLocation.loadAll(activity).get(0);
        assertEquals("Oslo", saved.getName());
        assertEquals(1, SavedLocation.count(activity));
        assertTrue(server.requestCount("json") > downloads);
        // Only one back stack entry remains after the whole path.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
