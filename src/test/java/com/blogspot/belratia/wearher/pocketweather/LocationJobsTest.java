package com.blogspot.belratia.wearher.pocketweather;

import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.click;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.dialog;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.message;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.openFromDrawer;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.shown;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.start;
import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.blogspot.belratia.wearher.pocketweather.fragments.HomePageFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.LocationListFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.LocationPageFragment;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import forecastserver.ForecastServer;

/** New and edited locations (LocationPageFragment) and the locations list (LocationListFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGeocoder.class)
public class LocationJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIns.newProcess();
        StandIns.server();
        // Fontainebleau lies near the point reached by a 50 dp tap from Paris. Gdansk lies near
        // the simulated GPS fix.
        StandInGeocoder.addPlace("Paris", 48.8566, 2.3522);
        StandInGeocoder.addPlace("Fontainebleau", 48.404, 2.70);
        StandInGeocoder.addPlace("Gdansk", 54.35, 18.65);
    }

    @After
    public void tearDown() throws Exception {
        ScreensSupport.finish();
    }

    private static void search(MainActivity activity, String name) {
        // The autocomplete is a framework fragment, so it is found through getFragmentManager and
        // not the support manager. Idling afterwards lets the submitted place reach the page.
        PlaceAutocompleteFragment search = (PlaceAutocompleteFragment)
                activity.getFragmentManager().findFragmentById(R.id.autocomplete);
        search.setText(name);
        search.submit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the map (dx, dy) dp from its centre. */
    private static void tap(View page, float dx, float dy) {
        View map = page.findViewById(R.id.map);
        float density = map.getResources().getDisplayMetrics().density;
        // Offsets are in dp, and density turns them into pixels from the map's centre. Down and up
        // at the same time and point make a tap, not a drag.
        float x = map.getWidth() / 2f + dx * density, y = map.getHeight() / 2f + dy * density;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForDownloadOf(int index) throws Exception {
        // currentRuns()[0] is taken as the newest run. A location counts as downloaded once its
        // getExtraThree equals that run.
        String newest = ForecastServer.currentRuns()[0];
        StandIns.waitUntil(() -> newest.equals(SavedLocation.loadAll(context).get(index).getExtraThree())
                && !ForecastDownloadTask.isDownloading());
    }

    @Test
    public void newLocationFromSearchMapTapOrMyLocationIsSavedThroughTheBackPrompt() throws Exception {
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        MainActivity activity = start();
        // With one location saved, the list's floating button opens a blank page, which starts on
        // Greenwich.
        click(openFromDrawer(activity, R.id.nav_location).getView(), R.id.fab);
        View page = ((LocationPageFragment) shown(activity)).getView();
        assertEquals("Greenwich", text(page, R.id.locationName));

        search(activity, "Paris");
        assertEquals("Paris 48.86 2.35", text(page, R.id.locationName) + " " + text(page, R.id.latitude)
                + " " + text(page, R.id.longitude));

        // The camera is on Paris at zoom 7: 50 dp is 50 * 360 / (256 * 2^7) degrees.
        tap(page, 50, 50);
        // 50 * 360 / 32768 ≈ 0.549°, so the tap lands near 48.8566 − 0.549 ≈ 48.31 and 2.3522 +
        // 0.549 ≈ 2.90. Latitude falls because screen y grows downward.
        StandIns.waitUntil(() -> text(page, R.id.locationName).equals("Fontainebleau"));
        assertEquals("48.31 2.90", text(page, R.id.latitude) + " " + text(page, R.id.longitude));

        // Opening the page has already asked for fine location. The test grants it and reports the
        // grant itself, since nothing answers the request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(31337, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(54.352);
        here.setLongitude(18.646);
        here.setTime(System.currentTimeMillis());
        // The fix 54.352, 18.646 is then named Gdansk.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        StandIns.waitUntil(() -> text(page, R.id.locationName).equals("Gdansk"));

        // Backing out of a page with an unsaved place asks whether to save it. Yes saves the place
        // and returns to the list.
        activity.onBackPressed();
        AlertDialog prompt = dialog();
        assertEquals(context.getString(R.string.do_you_want_to_save), message(prompt));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown(activity) instanceof LocationListFragment);
        // Index 1, because Warsaw was saved first. The 1e-4 tolerance shows that the saved values
        // are 54.35 and 18.65, the Gdansk place's coordinates, not the raw fix.
        SavedLocation saved = SavedLocation.loadAll(context).get(1);
        assertEquals("Gdansk", saved.getName());
        assertEquals(54.35, Integer.parseInt(saved.getExtraOne()) / 1e6, 1e-4);
        assertEquals(18.65, Integer.parseInt(saved.getExtraTwo()) / 1e6, 1e-4);
        waitForDownloadOf(1);
    }

    @Test
    public void editedLocationKeepsItsIdAndIsDownloadedAgain() throws Exception {
        SavedLocation warsaw = StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        ScreensSupport.downloadAll(context);
        MainActivity activity = start();
        RecyclerView rows = openFromDrawer(activity, R.id.nav_location).getView().findViewById(R.id.groups_list);
        // Clicking the row opens its panel, and the edit button inside it opens the page filled
        // with the stored values.
        rows.getChildAt(0).performClick();
        click(rows.getChildAt(0), R.id.panel_button_edit);
        View page = ((LocationPageFragment) shown(activity)).getView();
        assertEquals("Warsaw 52.23 21.01", text(page, R.id.locationName) + " " + text(page, R.id.latitude)
                + " " + text(page, R.id.longitude));

        ((EditText) page.findViewById(R.id.locationName)).setText("Warszawa");
        click(page, R.id.fab);
        assertTrue(shown(activity) instanceof LocationListFragment);
        SavedLocation edited = new SavedLocation();
        // Saving the edit updates the same row: loadById finds the old id, and the count stays 1.
        assertTrue(edited.loadById(context, "" + warsaw.getId()));
        assertEquals(1, SavedLocation.count(context));
        assertEquals("Warszawa", edited.getName());
        // getExtraThree is "0" straight after the edit. waitForDownloadOf(0) then sees it replaced
        // by the newest run.
        assertEquals("0", edited.getExtraThree());
        assertEquals(52.23, Integer.parseInt(edited.getExtraOne()) / 1e6, 1e-4);
        waitForDownloadOf(0);
    }

    /** The first run saves the only place; + in the list, later in the same session, adds one beside it. */
    @Test
    public void firstRunSavesTheOnlyLocationAndTheListLaterAddsASecond() throws Exception {
        MainActivity activity = start();
        // Three Next clicks pass the tutorial screens and reach the location page.
        for (int screen = 0; screen < 3; screen++) click(shown(activity).getView(), R.id.buttonNext);
        search(activity, "Paris");
        // On the first run Next saves the only location and opens the home page.
        click(((LocationPageFragment) shown(activity)).getView(), R.id.buttonNext);

        HomePageFragment home = (HomePageFragment) shown(activity);
        assertEquals("Paris", SavedLocation.loadAll(context).get(0).getName());
        View view = home.getView();
        waitForDownloadOf(0);
        StandIns.waitUntil(() -> view.findViewById(R.id.allLayout).getVisibility() == View.VISIBLE);
        // The shown temperature is the stored value nearest now, rounded, for example 281.6 to
        // "282K".
        float kelvin = ScreensSupport.value(ScreensSupport.nearestNow(context, home.getSelectedLocationId()));
        assertEquals(Math.round(kelvin) + "K", text(view, R.id.temperature));

        click(openFromDrawer(activity, R.id.nav_location).getView(), R.id.fab);
        View page = ((LocationPageFragment) shown(activity)).getView();
        // Later in the session the page saves with the floating button and hides Next.
        assertEquals(View.VISIBLE, page.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.buttonNext).getVisibility());
        search(activity, "Gdansk");
        click(page, R.id.fab);
        assertTrue(shown(activity) instanceof LocationListFragment);
        assertEquals("Paris", SavedLocation.loadAll(context).get(0).getName());
        assertEquals("Gdansk", SavedLocation.loadAll(context).get(1).getName());
        waitForDownloadOf(1);
    }

    @Test
    public void namesComeFromTheGeocoderCacheOrTheTypedTextWhenNothingAnswers() throws Exception {
        MainActivity activity = start();
        for (int screen = 0; screen < 3; screen++) click(shown(activity).getView(), R.id.buttonNext);
        View page = ((LocationPageFragment) shown(activity)).getView();
        search(activity, "Paris");
        tap(page, 50, 50);
        StandIns.waitUntil(() -> text(page, R.id.locationName).equals("Fontainebleau"));

        // The centre is the spot just named: the cache names it with no Geocoder left.
        StandInGeocoder.reset();
        // A tap at (0, 0) hits the centre, which the previous tap left on Fontainebleau.
        tap(page, 0, 0);
        assertEquals("Fontainebleau", text(page, R.id.locationName));

        // Nowhere known: the name stays empty and Next is hidden until a name is typed.
        tap(page, 50, 50);
        // With nothing cached and no geocoder answer, the name stays empty and Next is hidden.
        assertEquals("", text(page, R.id.locationName));
        assertEquals(View.GONE, page.findViewById(R.id.buttonNext).getVisibility());
        EditText name = page.findViewById(R.id.locationName);
        name.setText("Melun");
        // The key event makes the page check the typed name again, which shows Next.
        name.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_N));
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttonNext).getVisibility());
        click(page, R.id.buttonNext);
        assertEquals("Melun", SavedLocation.loadAll(context).get(0).getName());
        waitForDownloadOf(0);
    }

    /** A row whose panel was closed by one of its buttons is down again, with its arrow down. */
    private static void assertClosed(View row, float flat) {
        // Advancing the main looper clock by a second lets any delayed closing work run before the
        // row is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(row.findViewById(R.id.panel_items));
        assertEquals(flat, row.getElevation(), 0f);
        assertEquals(R.drawable.ic_arrow_drop_down_black_24px,
                shadowOf(((ImageView) row.findViewById(R.id.arrow)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listShowsEachLocationRefreshesRemovesAndRefusesAFourth() throws Exception {
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
        StorageTest.saveLocation(context, "Oslo", "59913868", "10752245", "");
        StorageTest.saveLocation(context, "Paris", "48856600", "2352200", "");
        MainActivity activity = start();
        Fragment list = openFromDrawer(activity, R.id.nav_location);
        RecyclerView rows = list.getView().findViewById(R.id.groups_list);
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            shown.add(text(rows.getChildAt(i), R.id.location_name) + " " + text(rows.getChildAt(i), R.id.location_details));
        // The coordinates are formatted with the default locale, as the list does, so the decimal
        // separator matches whatever locale runs the test.
        assertEquals("[Warsaw " + String.format(Locale.getDefault(), "(%.2f; %.2f)", 52.23, 21.01)
                + ", Oslo " + String.format(Locale.getDefault(), "(%.2f; %.2f)", 59.91, 10.75)
                + ", Paris " + String.format(Locale.getDefault(), "(%.2f; %.2f)", 48.86, 2.35) + "]", shown.toString());

        // Three locations are saved, so the floating button shows the limit message and the list
        // stays shown.
        click(list.getView(), R.id.fab);
        assertEquals(context.getString(R.string.location_limit_content), message(dialog()));
        assertTrue(shown(activity) instanceof LocationListFragment);

        // The row at index 2 is Paris. Its refresh closes the panel and downloads that location
        // again.
        View row = rows.getChildAt(2);
        float flat = row.getElevation();
        row.performClick();
        click(row, R.id.panel_button_refresh);
        waitForDownloadOf(2);
        assertClosed(row, flat);

        row = rows.getChildAt(0);
        row.performClick();
        click(row, R.id.panel_button_remove);
        // The negative button cancels the removal: the panel closes and all three locations
        // remain.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertClosed(row, flat);
        assertEquals(3, SavedLocation.count(context));

        rows.getChildAt(1).performClick();
        click(rows.getChildAt(1), R.id.panel_button_remove);
        AlertDialog confirm = dialog();
        // The confirmation names the location it removes, here Oslo at index 1.
        assertTrue(message(confirm).contains("Oslo"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Called only to idle the looper, so the list redraws after the removal.
        shown(activity);
        assertEquals(2, SavedLocation.count(context));
        assertEquals(2, rows.getChildCount());
        // Paris moves up to index 1 once Oslo is removed.
        assertEquals("Paris", text(rows.getChildAt(1), R.id.location_name));

        // With two locations left, the floating button opens a new location page again.
        click(list.getView(), R.id.fab);
        assertTrue(shown(activity) instanceof LocationPageFragment);
    }
}
