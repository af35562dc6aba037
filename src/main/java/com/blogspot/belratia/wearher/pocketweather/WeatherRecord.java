/*
 * Stores weather readings as rows of the SQLite table DTable, which is opened through
 * DTableOpenHelper, and reads them back. Static methods bulk-insert, delete and de-duplicate rows
 * for one location, while instance methods save, update or reload the object itself. The lookups
 * use the object's current description, icon, humidity, wind and locationName as the match key, so
 * a caller fills those first, for example through applyLocation and resolvePairId. Each lookup
 * then overwrites every field with the chosen row. Every method opens its own database handle and
 * closes it before it returns, so no connection is held between calls.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.blogspot.belratia.wearher.pocketweather.database.DTableOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class WeatherRecord {

    /**
     * The instance fields map one to one onto DTable columns: name to nzw, temperature to wrt,
     * time to gdz, description to pzm, icon to pzp, humidity to pzw, wind to prm, locationName to
     * lkl and source to rp. All hold strings, even where callers parse them as numbers.
     */
    private String name;
    private String temperature, time, description, icon, humidity, wind, locationName;
    /**
     * Holds the row's _id; -1 means the object has not been stored or loaded yet.
     */
    private long recordId;
    private String source;
    private static String logTag = "belratiaCode" + WeatherRecord.class.getSimpleName();
    /**
     * Maps a city string to the id text that resolveCityId writes into description. It is static,
     * so every instance in the process shares it, and no shown code ever removes an entry.
     */
    private static HashMap<String, String> cityIdCache = new HashMap<>();
    /**
     * Maps a "lat,lng" key to the id text that resolvePairId writes into wind. It is shared and
     * never cleared, just like cityIdCache.
     */
    private static HashMap<String, String> pairIdCache = new HashMap<>();

    /**
     * Starts every string as empty rather than null, so isDuplicateOf's equals calls and
     * refreshExisting's isEmpty check do not throw on a fresh object.
     */
    public WeatherRecord() {
        recordId = -1;
        name="";
        temperature="";
        time="";
        description="";
        icon="";
        humidity="";
        wind="";
        locationName="";
        source="";
    }

    /**
     * Copies every field, including recordId, so calling save on the copy updates the same row.
     * Sharing the String references is harmless because Java strings are immutable.
     */
    public WeatherRecord(WeatherRecord x) {
        recordId = x.getRecordId();
        name = x.getName();
        temperature = x.getTemperature();
        time = x.getTime();
        description = x.getDescription();
        icon = x.getIcon();
        humidity = x.getHumidity();
        wind = x.getWind();
        locationName = x.getLocationName();
        source = x.getSource();
    }

    /**
     * Inserts every record as a new row and ignores each record's recordId. Progress is reported
     * as 0 first and then as the percentage of successful inserts. An empty list skips the loop,
     * so the division by total never runs with zero.
     */
    static void saveAll(Context context, ArrayList<WeatherRecord> records,
                               WeatherRecord.ProgressListener progressListener) {

        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getWritableDatabase();

        long total = records.size();
        long counter = 0;
        if (progressListener != null) progressListener.onProgress(0);

        Log.d(logTag, "Storing in DB!");
        for (WeatherRecord x : records) {
            ContentValues dTableValues = new ContentValues();
            dTableValues.put("nzw", x.getName());
            dTableValues.put("wrt", x.getTemperature());
            dTableValues.put("gdz", x.getTime());
            dTableValues.put("pzm", x.getDescription());
            dTableValues.put("pzp", x.getIcon());
            dTableValues.put("pzw", x.getHumidity());
            dTableValues.put("prm", x.getWind());
            dTableValues.put("lkl", x.getLocationName());
            dTableValues.put("rp", x.getSource());

            Log.e(logTag, dTableValues + "");
            long rowId = -1;
            try {
                // An exception from insert is printed and swallowed, which leaves rowId at -1, so
                // the row counts as not stored and the loop moves on to the next record.
                rowId = database.insert("DTable", null, dTableValues);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (rowId == -1) Log.e(logTag, "Not stored in DB!");
            else counter++;
            // Progress is reported whenever the success counter is a multiple of three. With 10
            // records that all succeed, it reports 30, 60 and 90, and 100 is never sent. A failed
            // insert leaves counter unchanged, so the last percentage can be reported again.
            if (progressListener != null) {
                if (counter % 3 == 0)
                    progressListener.onProgress((int) (100 * (counter) / total));
            }
        }
        Log.d(logTag, "Stored in DB!");
        database.close();
    }

    /**
     * Two records are duplicates when their recordIds differ and the time, description, icon,
     * humidity, wind, locationName and source strings all match exactly. name and temperature are
     * not compared, so rows that differ only there still count as duplicates.
     */
    private boolean isDuplicateOf(WeatherRecord y) {
        return (recordId != y.getRecordId() && time.equals(y.getTime()) && description.equals(y.getDescription()) &&
                icon.equals(y.getIcon()) &&
                humidity.equals(y.getHumidity()) &&
                wind.equals(y.getWind()) &&
                locationName.equals(y.getLocationName()) &&
                source.equals(y.getSource())
        );
    }

    /**
     * Deletes the rows for a location at one time whose rp does not match getExtraThree of the
     * SavedLocation loaded from locationId. It returns true only when at least one row was
     * removed.
     */
    static boolean deleteRecords(Context context, String locationId, String time) {

        SavedLocation recordLocation = new SavedLocation();
        recordLocation.loadById(context, locationId);
        boolean result=false;
        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();

        // Each argument is compared with SQL LIKE, so a % or _ inside it acts as a wildcard, and
        // ASCII letters match regardless of case.
        int rowsDeleted = database.delete("DTable",
                "rp not like ? AND lkl like ? AND gdz like ? ",
                new String[]{
                        recordLocation.getExtraThree(),
                        "" + recordLocation.getId(),
                        time
                });
        result = rowsDeleted > 0;
        database.close();
        return result;
    }

    /**
     * Does the same as deleteRecords but without the time filter, so every row for the location
     * whose rp differs from getExtraThree is removed.
     */
    public static void deleteOtherSources(Context context, String locationId) {
        SavedLocation recordLocation = new SavedLocation();
        recordLocation.loadById(context, locationId);

        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();

        database.delete("DTable",
                "rp not like ? AND lkl like ?",
                new String[]{
                        recordLocation.getExtraThree(),
                        "" + recordLocation.getId()
                });
        database.close();
    }

    /**
     * Loads every row for the location whose rp matches getExtraThree, then deletes later copies
     * that isDuplicateOf matches against an earlier row. It returns at once when nothing matches.
     */
    static void removeDuplicates(Context context, String locationId) {
        SavedLocation recordLocation = new SavedLocation();
        recordLocation.loadById(context, locationId);
        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();
        // Unlike the other methods, this one passes locationId straight into the lkl argument
        // instead of taking it from the loaded SavedLocation.
        Cursor c = database.query(
                "DTable",
                null,
                "lkl like ? AND rp like ? ",
                new String[]{locationId, recordLocation.getExtraThree()},
                null,
                null,
                "gdz ASC"
        );
        WeatherRecord[] r = new WeatherRecord[c.getCount()];
        ArrayList<WeatherRecord> rToDelete = new ArrayList<>();

        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                WeatherRecord x = new WeatherRecord();
                // Each row is rebuilt through loadById, which opens a separate database handle per
                // row while this cursor is still open.
                x.loadById(context, "" + (Integer.parseInt(c.getString(c.getColumnIndexOrThrow("_id")))));
                r[i] = x;
            }
            c.moveToFirst();
        } else {
            c.close();
            database.close();
            return;
        }
        c.close();
        database.close();

        // Compares every pair with i < j and flags only r[j], so the first copy in gdz order
        // survives. With rows A, B and C all alike, the list becomes B, C, C. Deleting C the
        // second time finds no row, which is harmless.
        for (int i = 0; i < r.length; i++) {
            for (int j = i + 1; j < r.length; j++) {
                if (r[i].isDuplicateOf(r[j])) rToDelete.add(r[j]);
            }
        }

        // The deletes run only after the cursor and the database are closed, because each
        // deleteById opens its own handle.
        for (WeatherRecord x : rToDelete) deleteById(context, "" + x.getRecordId());
    }

    /**
     * Deletes the single row whose _id matches id. It is used only by removeDuplicates.
     */
    private static void deleteById(Context context, String id) {
        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();

        database.delete("DTable",
                "_id" + " like ?",
                new String[]{
                        id
                });
        database.close();
    }

    /**
     * These four getters are private and are read only inside this class, by save, saveAll and
     * isDuplicateOf.
     */
    private String getDescription() {
        return description;
    }

    private String getHumidity() {
        return humidity;
    }

    private String getSource() {
        return source;
    }

    private String getIcon() {
        return icon;
    }

    public long getRecordId() {
        return recordId;
    }


    /**
     * Returns the gdz of the first row in gdz order whose pzp and pzw are both "0", whose lkl is
     * the location id and whose rp matches getExtraThree. It returns 0 when no row matches or that
     * gdz is not numeric. This object's fields are left untouched.
     */
    public long findEarliestTimestamp(Context context, long locationId) {
        long result = 0;
        SavedLocation recordLocation = new SavedLocation();
        recordLocation.loadById(context, "" + locationId);
        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();
        Cursor c = database.query(
                "DTable",
                new String[]{"_id", "gdz"},
                "pzp" + " like ? AND " +
                        "pzw" + " like ? AND " +
                        "lkl" + " like ? AND " +
                        "rp" + " like ? ",
                new String[]{"0", "0", "" + locationId, recordLocation.getExtraThree()},
                null,
                null,
                "gdz" + " ASC"
        );
        if (c.getCount() > 0) {
            c.moveToFirst();

            long currentTime = 0;
            try {
                // A parse failure is printed and swallowed, so the method returns 0, the same
                // value it returns when no row is found.
                currentTime = Long.parseLong(c.getString(c.getColumnIndexOrThrow("gdz")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            result = currentTime;
        }
        c.close();
        database.close();
        return result;
    }

    /**
     * Picks the row closest to time among those at or after it whose wrt is at least temperature,
     * loads it into this object and returns its gdz. It returns 0 when no row qualifies, although
     * the fields are then still loaded from the first row. A non-numeric gdz or wrt throws.
     */
    public long loadClosest(Context context, long time, double temperature, long maxDistance) {
        long result = 0;
        SavedLocation recordLocation = new SavedLocation();
        recordLocation.loadById(context, "" + locationName);
        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();
        Cursor c = database.query(
                "DTable",
                null,
                "pzm" + " like ? AND " +
                        "pzp" + " like ? AND " +
                        "pzw" + " like ? AND " +
                        "prm" + " like ? AND " +
                        "lkl" + " like ? AND " +
                        "rp" + " like ? ",
                new String[]{description, icon, humidity, wind, locationName,
                        recordLocation.getExtraThree()},
                null,
                null,
                "gdz" + " ASC"
        );
        if (c.getCount() > 0) {
            c.moveToFirst();
            // The starting gap is the current epoch time in seconds, or maxDistance when that is
            // positive, so only rows closer than this bound can be picked.
            long minDistance = System.currentTimeMillis() / 1000;
            if (maxDistance > 0) minDistance = maxDistance;
            long currentTime = 0;

            int desired = 0;
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);

                currentTime = Long.parseLong(c.getString(c.getColumnIndexOrThrow("gdz")));
                float rTemp = Float.parseFloat(c.
                        getString(c.getColumnIndexOrThrow("wrt")));
                if (rTemp >= temperature) {
                    // only records at or after the requested time qualify
                    long dist = time - currentTime;
                    // Example with time 1000, maxDistance 0 and rows at gdz 900, 1200 and 1500:
                    // 900 gives dist 100 and is skipped; 1200 gives -200, so it becomes the pick;
                    // 1500 gives -500, which is not closer. The result is 1200.
                    if (dist <= 0 && Math.abs(dist) < minDistance) {
                        minDistance = Math.abs(dist);
                        desired = i;
                        result = currentTime;
                    }
                }
            }
            // desired stays 0 when nothing qualified, so the first row in gdz order is loaded even
            // though result stays 0.
            c.moveToPosition(desired);
            recordId = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("_id")));
            name = c.getString(c.getColumnIndexOrThrow("nzw"));
            this.temperature = c.getString(c.getColumnIndexOrThrow("wrt"));
            this.time = c.getString(c.getColumnIndexOrThrow("gdz"));
            description = c.getString(c.getColumnIndexOrThrow("pzm"));
            icon = c.getString(c.getColumnIndexOrThrow("pzp"));
            humidity = c.getString(c.getColumnIndexOrThrow("pzw"));
            wind = c.getString(c.getColumnIndexOrThrow("prm"));
            locationName = c.getString(c.getColumnIndexOrThrow("lkl"));
            source = c.getString(c.getColumnIndexOrThrow("rp"));
        }
        c.close();
        database.close();
        return result;
    }


    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    /**
     * Updates the row whose _id equals recordId. When no row is updated, for example for a new
     * object with recordId -1, it inserts a new row and stores the generated id back into
     * recordId.
     */
    void save(Context context) {
        long rowId;
        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();
        ContentValues dTableValues = new ContentValues();
        dTableValues.put("nzw", this.getName());
        dTableValues.put("wrt", this.getTemperature());
        dTableValues.put("gdz", this.getTime());
        dTableValues.put("pzm", this.getDescription());
        dTableValues.put("pzp", this.getIcon());
        dTableValues.put("pzw", this.getHumidity());
        dTableValues.put("prm", this.getWind());
        dTableValues.put("lkl", this.getLocationName());
        dTableValues.put("rp", this.getSource());

        // Which row to update, based on the ID
        String selection = "_id" + " LIKE ?";
        String[] selectionArgs = {"" + this.getRecordId()};

        int count = database.update(
                "DTable",
                dTableValues,
                selection,
                selectionArgs);
        database.close();
        // The insert path runs only when update changed nothing. A failed insert is logged and
        // leaves recordId as it was, so the next save tries the insert again.
        if (count == 0) {
            database = dTableOpenHelper.getWritableDatabase();
            dTableValues = new ContentValues();
            dTableValues.put("nzw", this.getName());
            dTableValues.put("wrt", this.getTemperature());
            dTableValues.put("gdz", this.getTime());
            dTableValues.put("pzm", this.getDescription());
            dTableValues.put("pzp", this.getIcon());
            dTableValues.put("pzw", this.getHumidity());
            dTableValues.put("prm", this.getWind());
            dTableValues.put("lkl", this.getLocationName());
            dTableValues.put("rp", this.getSource());
            rowId = database.insert("DTable", null, dTableValues);
            database.close();

            if (rowId == -1) Log.e(logTag, "Not stored in DB!");
            else this.setRecordId(rowId);
        }
    }


    /**
     * Turns a city string into a LocationRecord id, stores that id text in description, and
     * creates the record through save when load does not find it.
     */
    public void resolveCityId(Context context, String cityString) {
        try {
            // Only ids greater than zero are cached, so a -1 or 0 result is looked up again on the
            // next call instead of being reused.
            String cachedCityId = cityIdCache.get(cityString);
            if (cachedCityId == null) {
                LocationRecord locationRecord = new LocationRecord();
                locationRecord.setType(cityString);
                if (!locationRecord.load(context)) {
                    locationRecord.setId(-1L);
                    locationRecord.save(context);
                }
                String convertedId = "" + locationRecord.getId();
                this.setDescription(convertedId);
                if (locationRecord.getId() > 0)
                    cityIdCache.put(cityString, convertedId);
            } else {
                this.setDescription(cachedCityId);
            }
        } catch (Exception ex) {
            // The fallback after any exception only loads, never saves or caches, and writes
            // whatever id the record then holds into description.
            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setType(cityString);
            locationRecord.load(context);
            this.setDescription("" + locationRecord.getId());
        }
    }

    /**
     * Works like resolveCityId, but it keys on the latitude and longitude text joined with a
     * comma, uses SavedLocation2 rows, and writes the id text into wind instead of description.
     */
    public void resolvePairId(Context context, String lat, String lng) {
        try {
            String latLng = lat + "," + lng;

            // The cache key is the raw text, so "1.0" and "1" as a latitude are different keys
            // even when they name the same point.
            String cachedPairId = pairIdCache.get(latLng);
            if (cachedPairId == null) {
                SavedLocation2 savedLocation2 = new SavedLocation2();
                savedLocation2.setLatitude(lat);
                savedLocation2.setLongitude(lng);
                if (!savedLocation2.loadLocation(context)) {
                    savedLocation2.setRowId(-1L);
                    savedLocation2.saveLocation(context);
                }
                String convertedId = "" + savedLocation2.getRowId();
                this.setWind(convertedId);
                if (savedLocation2.getRowId() > 0)
                    pairIdCache.put(latLng, convertedId);
            } else {
                this.setWind(cachedPairId);
            }
        } catch (Exception ex) {
            SavedLocation2 savedLocation2 = new SavedLocation2();
            savedLocation2.setLatitude(lat);
            savedLocation2.setLongitude(lng);
            savedLocation2.loadLocation(context);
            this.setWind("" + savedLocation2.getRowId());
        }
    }

    /**
     * Fills the match key used by the lookup methods: description comes from the city id, then
     * icon and humidity are set directly. wind is left to resolvePairId.
     */
    public void applyLocation(Context context, String cityString, String icon, String humidity) {
        resolveCityId(context, cityString);
        this.icon = icon;
        this.humidity = humidity;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Like loadNearest, but measured from TimeUtils.currentUtcSeconds(). Only rows whose gap from that
     * value is smaller than the value itself can replace the default. When none does, the fields
     * come from the first row in gdz order. A non-numeric gdz throws.
     */
    public void loadNearestToNow(Context context) {

        // locationName is passed to SavedLocation.loadById as a location id, so it must hold that
        // id and not a display name.
        SavedLocation savedLocation = new SavedLocation();
        savedLocation.loadById(context, "" + locationName);
        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();
        Cursor c = database.query(
                "DTable",
                null,
                "pzm" + " like ? AND " +
                        "pzp" + " like ? AND " +
                        "pzw" + " like ? AND " +
                        "prm" + " like ? AND " +
                        "lkl" + " like ? AND " +
                        "rp" + " like ? ",
                new String[]{description, icon, humidity, wind, locationName, savedLocation.getExtraThree()},
                null,
                null,
                "gdz" + " ASC"
        );
        if (c.getCount() > 0) {
            c.moveToFirst();
            long minDistance;
            long baseTime = TimeUtils.currentUtcSeconds();
            minDistance = baseTime;
            long currentTime = 0;

            int desired = 0;
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);

                currentTime = Long.parseLong(c.getString(c.getColumnIndexOrThrow("gdz")));
                // Example with baseTime 5000 and rows at 4000 and 5200: the first gap is 1000,
                // which replaces the default; the second gap is 200, so the row at 5200 is loaded.
                // On a tie the earlier row in gdz order wins, because the comparison is strict.
                long dist = baseTime - currentTime;

                if (Math.abs(dist) < minDistance) {
                    minDistance = Math.abs(dist);
                    desired = i;
                }
            }
            c.moveToPosition(desired);
            recordId = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("_id")));
            name = c.getString(c.getColumnIndexOrThrow("nzw"));
            temperature = c.getString(c.getColumnIndexOrThrow("wrt"));
            this.time = c.getString(c.getColumnIndexOrThrow("gdz"));
            description = c.getString(c.getColumnIndexOrThrow("pzm"));
            icon = c.getString(c.getColumnIndexOrThrow("pzp"));
            humidity = c.getString(c.getColumnIndexOrThrow("pzw"));
            wind = c.getString(c.getColumnIndexOrThrow("prm"));
            locationName = c.getString(c.getColumnIndexOrThrow("lkl"));
            source = c.getString(c.getColumnIndexOrThrow("rp"));
        }
        c.close();
        database.close();
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    /**
     * Loads the row whose _id matches id and returns true. When nothing matches it returns false
     * and leaves every field unchanged.
     */
    public boolean loadById(Context context, String id) {
        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();

        Cursor c = database.query(
                "DTable",
                null,
                "_id" + " like ?",
                new String[]{id},
                null,
                null,
                "_id" + " ASC"
        );
        if (c.getCount() > 0) {
            c.moveToFirst();
            // _id is parsed as an int, then widened into the long recordId.
            recordId = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("_id")));
            name = c.getString(c.getColumnIndexOrThrow("nzw"));
            temperature = c.getString(c.getColumnIndexOrThrow("wrt"));
            time = c.getString(c.getColumnIndexOrThrow("gdz"));
            description = c.getString(c.getColumnIndexOrThrow("pzm"));
            icon = c.getString(c.getColumnIndexOrThrow("pzp"));
            humidity = c.getString(c.getColumnIndexOrThrow("pzw"));
            wind = c.getString(c.getColumnIndexOrThrow("prm"));
            locationName = c.getString(c.getColumnIndexOrThrow("lkl"));
            source = c.getString(c.getColumnIndexOrThrow("rp"));
        } else {
            c.close();
            database.close();
            return false;
        }
        c.close();
        database.close();

        return true;
    }


    /**
     * Returns the gdz of the first and last matching rows in gdz order, using the same filter as
     * findEarliestTimestamp. It returns {0, 0} when nothing matches, and a value that does not
     * parse becomes 0 in its slot.
     */
    public long[] findTimeRange(Context context, long givenLocationId) {
        long[] result = new long[]{0, 0};
        SavedLocation recordLocation = new SavedLocation();
        recordLocation.loadById(context, "" + givenLocationId);
        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();
        Cursor c = database.query(
                "DTable",
                new String[]{"_id", "gdz"},
                "pzp" + " like ? AND " +
                        "pzw" + " like ? AND " +
                        "lkl" + " like ? AND " +
                        "rp" + " like ? ",
                new String[]{"0", "0", "" + givenLocationId, recordLocation.getExtraThree()},
                null,
                null,
                "gdz" + " ASC"
        );
        if (c.getCount() > 0) {
            c.moveToFirst();
            long currentTime = 0;
            try {
                currentTime = Long.parseLong(c.getString(c.getColumnIndexOrThrow("gdz")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            result[0] = currentTime;

            currentTime = 0;
            // With a single matching row, moveToLast stays on that same row, so both slots get the
            // same time.
            c.moveToLast();
            try {
                currentTime = Long.parseLong(c.getString(c.getColumnIndexOrThrow("gdz")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            result[1] = currentTime;
        } else {
            c.close();
            database.close();
            return result;
        }
        c.close();
        database.close();
        return result;
    }

    public String getTemperature() {

        return temperature;
    }

    /**
     * Loads the matching row whose gdz is nearest to time. A row can replace the first row only
     * when its gap is smaller than time itself. With time 0 no row beats the starting gap, so the
     * first row in gdz order is loaded.
     */
    public void loadNearest(Context context, long time) {
        SavedLocation savedLocation = new SavedLocation();
        savedLocation.loadById(context, "" + locationName);
        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();
        Cursor c = database.query(
                "DTable",
                null,
                "pzm" + " like ? AND " +
                        "pzp" + " like ? AND " +
                        "pzw" + " like ? AND " +
                        "prm" + " like ? AND " +
                        "lkl" + " like ? AND " +
                        "rp" + " like ? ",
                new String[]{description, icon, humidity, wind, locationName, savedLocation.getExtraThree()},
                null,
                null,
                "gdz" + " ASC"
        );
        if (c.getCount() > 0) {
            c.moveToFirst();
            long minDistance = time;
            long currentTime = 0;

            int desired = 0;
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);

                currentTime = Long.parseLong(c.getString(c.getColumnIndexOrThrow("gdz")));
                long dist = time - currentTime;

                // Example with time 1000 and rows at 400 and 1300: 400 gives a gap of 600, which
                // is below 1000, so it is picked; 1300 gives a gap of 300, so it wins.
                if (Math.abs(dist) < minDistance) {
                    minDistance = Math.abs(dist);
                    desired = i;
                }
            }
            c.moveToPosition(desired);
            recordId = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("_id")));
            name = c.getString(c.getColumnIndexOrThrow("nzw"));
            temperature = c.getString(c.getColumnIndexOrThrow("wrt"));
            this.time = c.getString(c.getColumnIndexOrThrow("gdz"));
            description = c.getString(c.getColumnIndexOrThrow("pzm"));
            icon = c.getString(c.getColumnIndexOrThrow("pzp"));
            humidity = c.getString(c.getColumnIndexOrThrow("pzw"));
            wind = c.getString(c.getColumnIndexOrThrow("prm"));
            locationName = c.getString(c.getColumnIndexOrThrow("lkl"));
            source = c.getString(c.getColumnIndexOrThrow("rp"));
        }
        c.close();
        database.close();
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns a new WeatherRecord for every matching row in gdz order, or an empty array when
     * nothing matches. It also loads the first match into this object, which replaces the
     * match-key fields used for the query.
     */
    public WeatherRecord[] loadAllMatching(Context context) {
        SavedLocation savedLocation = new SavedLocation();
        savedLocation.loadById(context, "" + locationName);
        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();
        Cursor c = database.query(
                "DTable",
                null,
                "pzm" + " like ? AND " +
                        "pzp" + " like ? AND " +
                        "pzw" + " like ? AND " +
                        "prm" + " like ? AND " +
                        "lkl" + " like ? AND " +
                        "rp" + " like ? ",
                new String[]{description, icon, humidity, wind, locationName, savedLocation.getExtraThree()},
                null,
                null,
                "gdz"  + " ASC"
        );
        WeatherRecord[] result = new WeatherRecord[c.getCount()];
        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                WeatherRecord weatherRecord = new WeatherRecord();
                weatherRecord.setRecordId(Integer.parseInt(c.getString(c.getColumnIndexOrThrow("_id"))));
                weatherRecord.setName(c.getString(c.getColumnIndexOrThrow("nzw")));
                weatherRecord.setTemperature(c.getString(c.getColumnIndexOrThrow("wrt")));
                weatherRecord.setTime(c.getString(c.getColumnIndexOrThrow("gdz")));
                weatherRecord.setDescription(c.getString(c.getColumnIndexOrThrow("pzm")));
                weatherRecord.setIcon(c.getString(c.getColumnIndexOrThrow("pzp")));
                weatherRecord.setHumidity(c.getString(c.getColumnIndexOrThrow("pzw")));
                weatherRecord.setWind(c.getString(c.getColumnIndexOrThrow("prm")));
                weatherRecord.setLocationName(c.getString(c.getColumnIndexOrThrow("lkl")));
                weatherRecord.setSource(c.getString(c.getColumnIndexOrThrow("rp")));

                result[i] = weatherRecord;
            }
            // Moving back to the first row is needed because the copy loop leaves the cursor on
            // the last row.
            c.moveToFirst();
            recordId = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("_id")));
            name = c.getString(c.getColumnIndexOrThrow("nzw"));
            temperature = c.getString(c.getColumnIndexOrThrow("wrt"));
            this.time = c.getString(c.getColumnIndexOrThrow("gdz"));
            description = c.getString(c.getColumnIndexOrThrow("pzm"));
            icon = c.getString(c.getColumnIndexOrThrow("pzp"));
            humidity = c.getString(c.getColumnIndexOrThrow("pzw"));
            wind = c.getString(c.getColumnIndexOrThrow("prm"));
            locationName = c.getString(c.getColumnIndexOrThrow("lkl"));
            source = c.getString(c.getColumnIndexOrThrow("rp"));
        }
        c.close();
        database.close();
        return result;
    }

    public String getTime() {
        return time;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Looks for a row that matches the key fields and the exact time. It loads that row and
     * returns true when found. Otherwise it loads the nearest row through loadNearest and returns
     * false.
     */
    public boolean refreshExisting(Context context) {
        SavedLocation savedLocation = new SavedLocation();
        savedLocation.loadById(context, "" + locationName);
        DTableOpenHelper dTableOpenHelper = new DTableOpenHelper(context);
        SQLiteDatabase database = dTableOpenHelper.getReadableDatabase();

        String[] values = new String[]{description, icon, humidity, wind, locationName, savedLocation.getExtraThree(),time};
        // Any empty value ends the method with false before the query runs, and a null value
        // throws on isEmpty. The empty strings from the default constructor therefore must all be
        // replaced first.
        for(String i : values) if(i.isEmpty()) { database.close(); return false; }

        Cursor c = database.query(
                "DTable",
                null,
                "pzm" + " like ? AND " +
                        "pzp" + " like ? AND " +
                        "pzw" + " like ? AND " +
                        "prm" + " like ? AND " +
                        "lkl" + " like ? AND " +
                        "rp" + " like ? AND " +
                        "gdz" + " like ? ",
                values,
                null,
                null,
                "gdz" + " ASC"
        );
        if (c.getCount() > 0) {
            c.moveToFirst();

            recordId = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("_id")));
            name = c.getString(c.getColumnIndexOrThrow("nzw"));
            temperature = c.getString(c.getColumnIndexOrThrow("wrt"));
            this.time = c.getString(c.getColumnIndexOrThrow("gdz"));
            description = c.getString(c.getColumnIndexOrThrow("pzm"));
            icon = c.getString(c.getColumnIndexOrThrow("pzp"));
            humidity = c.getString(c.getColumnIndexOrThrow("pzw"));
            wind = c.getString(c.getColumnIndexOrThrow("prm"));
            locationName = c.getString(c.getColumnIndexOrThrow("lkl"));
            source = c.getString(c.getColumnIndexOrThrow("rp"));
        } else {
            c.close();
            database.close();
            // The fallback runs after this handle is closed, because loadNearest opens its own. It
            // needs time to be numeric, and it can overwrite the fields even though the method
            // returns false.
            loadNearest(context,Long.parseLong(time));
            return false;
        }

        c.close();
        database.close();
        return true;
    }

    public String getWind() {
        return wind;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    void setSource(String source) {
        this.source = source;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Receives the progress percentages from saveAll, each between 0 and 100.
     */
    interface ProgressListener {
        void onProgress(int percent);
    }
}
