/*
 * Checks the sun and moon screen for Greenwich against the almanac values in the class comment.
 * FixedClock shadows TimeUtils.currentUtcSeconds and returns a settable time, and the default zone
 * is Europe/London for the test's duration. showSunAndMoonAtGreenwich saves the place, starts
 * MainActivity on it, opens the screen from the drawer and waits until sunrise is filled in. Shown
 * values are compared in minutes or degrees within a tolerance, because the app's figures are
 * computed, not looked up. The moon picture comes either from the local server or from a cached
 * file. The last test shows that a fresh cached file is used without a download and is closed
 * again.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.fragments.SunAndMoonFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import forecastserver.ForecastServer;

/**
 * The sun and moon screen for Greenwich on 2024-06-14 (London time, BST = UTC+1) against almanac
 * values: sunrise 04:43, sunset 21:19, civil twilight 03:55 / 22:07, nautical 02:42 / 23:20, no
 * astronomical night, solar noon 13:01 at 62 degrees; moonrise 13:06 (azimuth 86), moon due south
 * 19:28 (altitude 39), moonset 01:25 (azimuth 278), about 55 % lit; first quarter 14 June 05:18
 * UTC, full moon 22 June 01:08, last quarter 28 June 21:53, new moon 5 July 22:57, first quarter
 * 13 July 22:49 (UTC).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SunAndMoonTest.FixedClock.class)
public class SunAndMoonTest {
    /** The app's clock held at 2024-06-14 09:00 UTC unless a test sets another time. */
    @Implements(TimeUtils.class)
    public static class FixedClock {
        static long now;

        @Implementation
        protected static long currentUtcSeconds() {
            return now;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private TimeZone zone;
    private View root;

    @Before
    public void london() {
        FixedClock.now = 1718355600L;
        // The default zone is JVM-wide, so it is saved here and restored in @After to keep other
        // tests on their own zone.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void greenwichInMidJuneAndTheMoonPicture() throws Exception {
        MainActivity activity = showSunAndMoonAtGreenwich();

        assertTime("04:43", text(R.id.sunrise), 3);
        assertTime("21:19", text(R.id.sunset), 3);
        assertTime("13:01", text(R.id.noon), 3);
        assertDegrees(49, text(R.id.sunriseAzimuth), 2);
        assertDegrees(311, text(R.id.sunsetAzimuth), 2);
        assertDegrees(180, text(R.id.noonAzimuth), 1);
        assertDegrees(62, text(R.id.noonAltitude), 1);
        String[] day = text(R.id.dayLength).trim().split("h\\s*");
        // A day length shown as "16h 36m" splits into "16" and "36m", giving 996 minutes; the
        // expected value is 16 × 60 + 36 = 996, within 3 minutes.
        assertEquals(16 * 60 + 36, Integer.parseInt(day[0].trim()) * 60 + Integer.parseInt(day[1].replace("m", "").trim()), 3);
        // Each twilight shows as "from - to"; civil dawn spans from the start of civil twilight to
        // sunrise.
        assertRange("03:55", "04:43", text(R.id.civilDawn), 3);
        assertRange("21:19", "22:07", text(R.id.civil), 3);
        assertRange("02:42", "04:43", text(R.id.nauticalDawn), 5);
        assertRange("21:19", "23:20", text(R.id.nautical), 5);
        // With no astronomical night, both astronomical fields must show the absence text instead
        // of times.
        assertEquals(app.getString(R.string.absence), text(R.id.astronomicalDawn));
        assertEquals(app.getString(R.string.absence), text(R.id.astronomical));

        assertTime("13:06", text(R.id.moonrise), 6);
        assertDegrees(86, text(R.id.moonriseAzimuth), 3);
        assertTime("19:28", text(R.id.timeMeridian), 6);
        assertDegrees(39, text(R.id.altitudeMeridian), 2);
        assertTime("01:25", text(R.id.moonset), 6);
        assertDegrees(278, text(R.id.moonsetAzimuth), 3);
        // Illumination is parsed after removing the percent sign and must be within 6 points of
        // 55.
        assertEquals(55, Float.parseFloat(text(R.id.illumination).replace("%", "")), 6);

        LinearLayout phases = root.findViewById(R.id.phasesListLayout);
        // Phase times are shown in London time, one hour ahead of the UTC times in the class
        // comment: 05:18 becomes 06:18, 01:08 becomes 02:08, 21:53 becomes 22:53, 22:57 becomes
        // 23:57 and 22:49 becomes 23:49.
        String[][] expected = {{app.getString(R.string.moon_first_quarter), "06:18"},
                {app.getString(R.string.moon_full_moon), "02:08"}, {app.getString(R.string.moon_last_quarter), "22:53"},
                {app.getString(R.string.moon_new_moon), "23:57"}, {app.getString(R.string.moon_first_quarter), "23:49"}};
        assertEquals(expected.length, phases.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            View row = phases.getChildAt(i);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.phaseName)).getText().toString());
            String when = ((TextView) row.findViewById(R.id.phaseTime)).getText().toString();
            // The time is the last space-separated word of the phase text; the words before it are
            // not checked.
            assertTime(expected[i][1], when.substring(when.lastIndexOf(' ') + 1), 5);
        }

        // the moon picture comes from the stand-in server; once shown, a tap opens it full size
        ImageView moon = root.findViewById(R.id.moonViewFromWeb);
        // The picture becoming clickable marks the end of its loading; the tag and the hidden
        // progress bar confirm it.
        StandIns.waitUntil(moon::isClickable);
        assertEquals(Boolean.TRUE, moon.getTag());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.moonViewProgressBar).getVisibility());
        moon.performClick();
        // The click's intent must name ImageDialog; it is then used to build that dialog, whose
        // first content child is the picture.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageDialog.class.getName(), started.getComponent().getClassName());
        ImageDialog dialog = Robolectric.buildActivity(ImageDialog.class, started).setup().get();
        ImageView picture = (ImageView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        // Tapping the full-size picture finishes the dialog.
        picture.performClick();
        assertTrue(dialog.isFinishing());
    }

    /**
     * Half an hour after midnight in London, 2024-05-29 00:30 BST, still 28 May in UTC: the moon of
     * 29 May, rising 01:42 BST, due south 06:01 (once) and setting 10:32 (almanac, rounded).
     */
    @Test
    public void justAfterLocalMidnightTheMoonOfTheLocalDay() throws Exception {
        // Checks that the moon shown belongs to the London day, not the UTC day, at this instant.
        FixedClock.now = 1716939000L;
        showSunAndMoonAtGreenwich();
        assertTime("01:42", text(R.id.moonrise), 6);
        assertTime("06:01", text(R.id.timeMeridian), 6);
        assertTime("10:32", text(R.id.moonset), 6);
    }

    /** A moon picture saved under a day ago is shown from its file, which is closed again (Linux lists open files). */
    @Test
    public void theMoonPictureFromItsFileLeavesTheFileClosed() throws Exception {
        ForecastServer server = StandIns.server();
        // The screen looks for the picture under this name in the app's files directory.
        File saved = new File(app.getFilesDir(), "moon");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", saved);
        // Marked an hour before the fixed clock, in milliseconds, so the file counts as under a
        // day old and is used.
        saved.setLastModified((FixedClock.now - 3600) * 1000);
        // An unchanged request count afterwards proves the picture came from the file, not the
        // server.
        int downloads = server.requestCount("moon");
        showSunAndMoonAtGreenwich();
        ImageView moon = root.findViewById(R.id.moonViewFromWeb);
        StandIns.waitUntil(moon::isClickable);
        assertEquals(downloads, server.requestCount("moon"));
        // No descriptor of the process may still link to the picture's file once it is shown.
        try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : open) {
                try {
                    assertFalse("the picture's file is left open", Files.readSymbolicLink(fd).toString().equals(saved.getCanonicalPath()));
                } catch (java.io.IOException gone) {
                    // closed while listing
                }
            }
        }
    }

    private MainActivity showSunAndMoonAtGreenwich() throws Exception {
        StandIns.server();
        // Coordinates in millionths of a degree: 51.4779 north and 0.0015 west.
        SavedLocation greenwich = StorageTest.saveLocation(app, "Greenwich", "51477900", "-1500", "");
        // The "location" extra carries the place id, so the activity opens on Greenwich.
        Intent intent = new Intent(app, MainActivity.class).putExtra("location", "" + greenwich.getId());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The condition holds at once, so this only idles the main looper once to let the launch
        // settle.
        StandIns.waitUntil(() -> true);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Runs the drawer's sun and moon item as if the user had tapped it.
        drawer.getMenu().performIdentifierAction(R.id.nav_sun_moon, 0);
        StandIns.waitUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.frame_content) instanceof SunAndMoonFragment);
        root = activity.getSupportFragmentManager().findFragmentById(R.id.frame_content).getView();
        // An empty sunrise means the screen has not yet filled in its computed values.
        StandIns.waitUntil(() -> !text(R.id.sunrise).isEmpty());
        return activity;
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * "04:43" gives 4 × 60 + 43 = 283 minutes since midnight.
     */
    private static int minutes(String hhmm) {
        String[] parts = hhmm.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static void assertTime(String expected, String shown, int tolerance) {
        int difference = Math.abs(minutes(expected) - minutes(shown));
        // The difference wraps around midnight: 23:58 against 00:01 is 1,437 raw, and 1,440 −
        // 1,437 = 3.
        assertTrue("expected " + expected + " but shown " + shown, Math.min(difference, 1440 - difference) <= tolerance);
    }

    private static void assertRange(String from, String to, String shown, int tolerance) {
        // Expects exactly one " - " separator; a shown value without one fails on ends[1].
        String[] ends = shown.split(" - ");
        assertTime(from, ends[0], tolerance);
        assertTime(to, ends[1], tolerance);
    }

    private static void assertDegrees(int expected, String shown, int tolerance) {
        // Keeps only digits and minus signs, so "49°" gives 49 and "-5°" gives -5.
        String number = shown.replaceAll("[^0-9-]", "");
        assertEquals(shown, expected, Integer.parseInt(number), tolerance);
    }
}
