/*
 * Tests that saved locations and weather records are stored and found again. saveLocation and
 * record also build data for the other test classes. A location keeps latitude and longitude as
 * millionths of a degree in its first two extras and its forecast run in the third. A record is
 * keyed by level, parameter and the location's id; lookups return only records of the location's
 * current run. The last test reads /proc/self/fd to check that a lookup with empty keys opens no
 * database file.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/** Saved locations (ATable) and weather records (DTable) stored and found again. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static SavedLocation saveLocation(Context context, String name, String latE6, String lonE6, String run) {
        SavedLocation location = new SavedLocation();
        location.setName(name);
        location.setExtraOne(latE6);
        location.setExtraTwo(lonE6);
        location.setExtraThree(run);
        // save gives a new location its row id, which the callers then use as the record key.
        location.save(context);
        return location;
    }

    /** A record keyed as ForecastDownloadTask keys it: level (type, scale, value) and parameter (category, number). */
    static WeatherRecord record(Context context, String locationId, String level, String levelValue,
                                String category, String number) {
        // applyLocation and resolvePairId get the context because they resolve the level and
        // parameter to row ids through the database.
        WeatherRecord record = new WeatherRecord();
        record.applyLocation(context, level, "0", levelValue);
        record.resolvePairId(context, category, number);
        // The location's id, not its name, goes into the location name field; this links the
        // record to the place.
        record.setLocationName(locationId);
        return record;
    }

    @Test
    public void locationsAreSavedReadBackEditedAndDeleted() {
        SavedLocation warsaw = saveLocation(context, "Warsaw", "52229676", "21012229", "");
        SavedLocation oslo = saveLocation(context, "Oslo", "59913868", "10752245", "2024062100");
        assertTrue(warsaw.getId() > 0);

        // Read back in saving order: Warsaw first, then Oslo.
        ArrayList<SavedLocation> all = SavedLocation.loadAll(context);
        assertEquals(2, all.size());
        assertEquals("Warsaw", all.get(0).getName());
        assertEquals("10752245", all.get(1).getExtraTwo());

        oslo.setName("Oslo centre");
        // Saving an object that already has an id updates its row, so the count below stays 2.
        oslo.save(context);
        SavedLocation loaded = new SavedLocation();
        assertTrue(loaded.loadById(context, "" + oslo.getId()));
        assertEquals("Oslo centre", loaded.getName());
        assertEquals("2024062100", loaded.getExtraThree());
        assertEquals(2, SavedLocation.count(context));

        SavedLocation.deleteById(context, "" + warsaw.getId());
        // After deleteById, loadById returns false for the same id.
        assertFalse(new SavedLocation().loadById(context, "" + warsaw.getId()));
        assertEquals(1, SavedLocation.count(context));
    }

    @Test
    public void recordsAreFoundByLevelParameterTimeAndTheLocationsRun() {
        SavedLocation place = saveLocation(context, "Here", "52000000", "21000000", "2024062100");
        String id = "" + place.getId();
        ArrayList<WeatherRecord> records = new ArrayList<>();
        long t0 = 1718928000L; // 2024-06-21 00:00 UTC
        // Three records three hours apart: t0, t0 + 10,800 and t0 + 21,600, with values 290, 291
        // and 292.
        for (int i = 0; i < 3; i++) {
            WeatherRecord temperature = record(context, id, "103", "2", "0", "0");
            temperature.setSource("2024062100");
            temperature.setTime("" + (t0 + i * 10800));
            temperature.setTemperature("" + (290 + i));
            records.add(temperature);
        }
        WeatherRecord pressure = record(context, id, "101", "0", "3", "1");
        pressure.setSource("2024062100");
        pressure.setTime("" + t0);
        pressure.setTemperature("101325");
        records.add(pressure);
        // Same level, parameter and time but an older run than the location's; the series length
        // of 3 proves it is filtered out.
        WeatherRecord oldRun = record(context, id, "103", "2", "0", "0");
        oldRun.setSource("2024062018");
        oldRun.setTime("" + t0);
        oldRun.setTemperature("250");
        records.add(oldRun);
        WeatherRecord.saveAll(context, records, null);

        WeatherRecord query = record(context, id, "103", "2", "0", "0");
        // Only records of the same level, parameter, location and the location's run come back,
        // ordered by time: 290 first, and t0 + 21,600 last.
        WeatherRecord[] series = query.loadAllMatching(context);
        assertEquals(3, series.length);
        assertEquals("290", series[0].getTemperature());
        assertEquals("" + (t0 + 2 * 10800), series[2].getTime());

        WeatherRecord nearest = record(context, id, "103", "2", "0", "0");
        // The target t0 + 11,400 is 600 s from the second record and 10,200 s from the third, so
        // the nearest holds 291.
        nearest.loadNearest(context, t0 + 10800 + 600);
        assertEquals("291", nearest.getTemperature());

        WeatherRecord exact = record(context, id, "101", "0", "3", "1");
        // refreshExisting needs an exact time match; it fills the value and returns true.
        exact.setTime("" + t0);
        assertTrue(exact.refreshExisting(context));
        assertEquals("101325", exact.getTemperature());
    }

    /** A record whose keys are still empty is not looked up, and the database is closed again (Linux lists open files). */
    @Test
    public void refreshWithEmptyKeysLeavesTheDatabaseClosed() throws Exception {
        // The canonical path is needed because the fd links resolve to canonical paths, and a
        // plain path string might not compare equal.
        String file = context.getDatabasePath("dtable.db").getCanonicalPath();
        int before = openCount(file);
        // A blank record has no keys to look up, so it returns false and must leave the open-file
        // count as it was.
        assertFalse(new WeatherRecord().refreshExisting(context));
        assertEquals(before, openCount(file));
    }

    private static int openCount(String file) throws IOException {
        int count = 0;
        // Each entry of /proc/self/fd is a link to a file the JVM has open; counting links to the
        // database gives its open handles.
        try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : open) {
                try {
                    // A descriptor closed between listing and reading throws, and is skipped.
                    if (Files.readSymbolicLink(fd).toString().equals(file)) count++;
                } catch (IOException gone) {
                    // closed while listing
                }
            }
        }
        return count;
    }
}
