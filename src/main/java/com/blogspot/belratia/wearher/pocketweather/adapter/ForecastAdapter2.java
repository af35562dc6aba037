/*
 * Shows one place's hourly forecast rows in a RecyclerView. The constructor opens a cursor over
 * DTable rows ordered by gdz. It then finds or registers a shared cache entry whose list holds
 * hour details already loaded for that place and forecast source. Each bind reads the row's _id,
 * wrt and gdz on the UI thread and loads the companion values on a new worker thread. It then
 * posts back to the UI thread to store the hour and fill the views, ignoring results for a holder
 * that has since been rebound. When the fragment reports outdated data, one extra row past the
 * data offers a download, and the cursor stays open until the adapter is detached.
 */
package com.blogspot.belratia.wearher.pocketweather.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.LocationRecord;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.SavedLocation2;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;
import com.blogspot.belratia.wearher.pocketweather.fragments.ForecastListFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ForecastAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Tag for the error logs written when a rainfall or snowfall value cannot be parsed while
     * filling a row.
     */
    private static String logTag = "exampleDevCode" + ForecastAdapter2.class.getSimpleName();
    // Loaded hour details, shared between adapter instances and keyed by location and forecast source
    private static ArrayList<LocationCache> cache = new ArrayList<>();
    /**
     * Hour details loaded so far, looked up by adapter position. After construction this is the
     * same list object the matching cache entry holds, so hours added here also land in the shared
     * cache and are reused by the next adapter for the same place and forecast source.
     */
    private ArrayList<HourForecast> hours = new ArrayList<>();
    private SQLiteDatabase database;
    /**
     * Rows of DTable for this place in ascending gdz order. refreshCursor opens it and
     * onDetachedFromRecyclerView closes it, and it is only moved on the UI thread during binds.
     */
    private Cursor cursor;
    /**
     * Fragment that supplies the location id, forecast url, outdated flag, host activity and view
     * controller read throughout the adapter.
     */
    private ForecastListFragment settings;
    /**
     * Taken from the fragment once at construction and then used by both the worker threads and
     * the UI callbacks.
     */
    private Context context;

    /**
     * The pair placeId and layerKey identifies an entry, and hourList is the hour list handed to
     * every adapter that matches both. Once the constructor has run for a place, every entry left
     * for that place carries the current layerKey.
     */
    private static class LocationCache {
        String placeId;
        String layerKey;
        private ArrayList<HourForecast> hourList;
    }

    /**
     * Opens the cursor, then reconciles the shared cache. An entry for the same place with a
     * different layerKey is dropped, a matching entry lends its list to hours, and when none
     * matches a new entry is built around the still-empty list. For example, with an entry (7,
     * urlA) in the cache, a new adapter for place 7 with urlB removes that entry and adds (7,
     * urlB) with an empty list, so every hour is loaded again.
     */
    public ForecastAdapter2(SQLiteDatabase database, ForecastListFragment settings) {
        this.database = database;
        this.settings = settings;
        this.context = settings.getContext();
        // Opening the cursor first means getItemCount and onBindViewHolder have rows as soon as
        // the RecyclerView asks for them.
        refreshCursor();

        // Concatenation gives the string form that cached placeIds are compared against.
        // resetCacheEntry must be passed the id in the same form to find the entry.
        String placeId = "" + settings.getLocationId();
        String layerKey = settings.getForecastUrl();
        ArrayList<LocationCache> itemsToRemove = new ArrayList<>();
        boolean hit = false;
        // If several entries match both keys, hours ends up as the list of the last one in the
        // loop.
        for (LocationCache item : cache) {
            if (item.placeId.equals(placeId)) {
                if (item.layerKey.equals(layerKey)) {
                    hit = true;
                    hours = item.hourList;
                } else {
                    itemsToRemove.add(item);
                }
            }
        }
        // Entries are collected and removed after the loop, because removing from an ArrayList
        // while iterating it with for-each throws ConcurrentModificationException.
        if (itemsToRemove.size() > 0) {
            cache.removeAll(itemsToRemove);
        }
        // The new entry stores a reference to this adapter's hours list, so hours added later by
        // the bind callbacks fill the cache entry too.
        if (!hit) {
            LocationCache locationCache = new LocationCache();
            locationCache.placeId = placeId;
            locationCache.layerKey = layerKey;
            locationCache.hourList = hours;
            cache.add(locationCache);
        }
    }

    /**
     * Marks every entry for the place with layerKey "0". The next adapter for that place then sees
     * a layerKey mismatch (unless its forecast url is "0"), drops the entry and starts from an
     * empty list, so every hour is loaded again. Adapters already holding the old list keep using
     * it.
     */
    public static void resetCacheEntry(String placeId) {
        for (LocationCache item : cache) {
            if (item.placeId.equals(placeId)) {
                item.layerKey = "0";
            }
        }
    }

    /**
     * Closes any previous cursor and queries DTable for rows whose lkl, pzm, pzp, pzw and prm
     * match five values. These are the fragment's location id, the id of a LocationRecord loaded
     * with type "103", the constants "0" and "2", and the row id of a SavedLocation2 loaded with
     * latitude and longitude "0". The arguments carry no wildcards, so each LIKE compares the
     * whole text, ignoring ASCII case as SQLite does.
     */
    private void refreshCursor() {
        if (cursor != null) cursor.close();

        LocationRecord location_current = new LocationRecord();
        location_current.setType("103");
        location_current.load(context);
        String locationid_current = "" + location_current.getId();

        SavedLocation2 gps = new SavedLocation2();
        gps.setLatitude("0");
        gps.setLongitude("0");
        gps.loadLocation(context);
        String gpsid = "" + gps.getRowId();

        String[] selectorArgs = new String[]{
                "" + settings.getLocationId(),
                locationid_current,
                "0",
                "2",
                gpsid
        };
        // A null column array selects every column, which includes the _id, wrt and gdz columns
        // read during binding.
        String[] tableColumns = null;
        // Ascending gdz order is the order of adapter positions, so position n is the n-th row by
        // gdz.
        cursor = database.query(
                "DTable",
                tableColumns,
                "lkl like ? AND pzm like ? AND pzp like ? AND pzw like ? AND prm like ?",
                selectorArgs,
                null,
                null,
                "gdz ASC"
        );
    }

    @Override
    public int getItemCount() {
        int count = cursor.getCount();
        // When outdated, one item past the data carries the download panel, which onBindViewHolder
        // detects because the cursor cannot move there. Example: 24 rows give 25 items, and
        // position 24 is the panel.
        if (settings.isOutdated()) {
            return count + 1;
        } else {
            return count;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The cast holds because onCreateViewHolder only ever creates ForecastViewHolder.
        ForecastViewHolder forecastViewHolder = (ForecastViewHolder) holder;
        // Hiding both views and dropping the listener means a reused holder shows nothing stale
        // and cannot start a download until it is bound again.
        forecastViewHolder.layout.setVisibility(View.INVISIBLE);
        forecastViewHolder.panelItems.setVisibility(View.INVISIBLE);
        forecastViewHolder.panelButtonDownload.setOnClickListener(null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        ForecastViewHolder forecastViewHolder = (ForecastViewHolder) holder;
        // The position comes from the holder rather than the index argument. It is stored on the
        // holder so the UI callback posted later can check that the holder still shows this row.
        final int position = holder.getAdapterPosition();
        forecastViewHolder.position = position;
        // moveToPosition returns false past the last row, e.g. position 24 when there are 24 rows,
        // which is the extra item added by getItemCount.
        if (!cursor.moveToPosition(position)) {
            // Extra row past the data: offer to download a fresh forecast
            forecastViewHolder.layout.setVisibility(View.GONE);
            forecastViewHolder.panelItems.setVisibility(View.VISIBLE);
            forecastViewHolder.panelButtonDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If settings.getActivity() returns null, the click does nothing.
                    if (settings.getActivity() == null) return;
                    // Requests a download for the fragment's location id, passed as a string.
                    settings.getViewController().downloadForecast(settings, "" + settings.getLocationId());
                }
            });
            return;
        }
        // A data row starts invisible and is only shown once the worker's UI callback has found
        // its hour.
        forecastViewHolder.layout.setVisibility(View.INVISIBLE);

        // The values are read here on the UI thread, so the worker only receives strings and never
        // touches the cursor. The gdz value goes into pressure and is later parsed as a time in
        // seconds. The wrt value goes into ts and is later passed through kelvinToDisplayTemp as
        // the row's own temperature.
        int index_id = cursor.getColumnIndexOrThrow("_id");
        final String rowId = cursor.getString(index_id);
        int index_ts = cursor.getColumnIndexOrThrow("wrt");
        final String ts = cursor.getString(index_ts);
        int index_pressure = cursor.getColumnIndexOrThrow("gdz");
        final String pressure = cursor.getString(index_pressure);
        // A one-element array lets the anonymous Runnable assign the hour, because captured locals
        // must be effectively final.
        final HourForecast[] hourForecast = {null};
        // The search compares positions only, and the last match wins. Any exception leaves the
        // hour unset, so the worker treats it as not cached and loads it afresh.
        try {
            for (HourForecast tmpForecast : hours) {
                if (tmpForecast.position == position) {
                    hourForecast[0] = tmpForecast;
                }
            }
        } catch (Exception e) {
            hourForecast[0] = null;
        }

        // A new thread per bind keeps the storage reads off the UI thread. Several threads can run
        // for the same holder during fast scrolling, and the position check in the UI callback
        // drops results for rows the holder no longer shows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final WeatherRecord record = new WeatherRecord();
                // Loads the row's full record by its _id. Its location name and time are reused by
                // every companion lookup below.
                record.loadById(context, rowId);
                // The id is set to -1 before this record serves as the template for the three
                // copies made next.
                record.setRecordId(-1);
                String location_name = record.getLocationName();

                // Not cached, so every companion value is loaded. Each one takes the same steps:
                // location name, a level from applyLocation, a value pair from resolvePairId, the
                // row's time, then refreshExisting. Later code treats a negative record id after
                // these steps as no stored value.
                if (hourForecast[0] == null) {
                    hourForecast[0] = new HourForecast();
                    hourForecast[0].position = position;

                    WeatherRecord apparent_temperature = new WeatherRecord(record);
                    apparent_temperature.setLocationName(location_name);
                    apparent_temperature.applyLocation(context, "103", "0", "2");
                    apparent_temperature.resolvePairId(context, "0", "21");
                    apparent_temperature.setTime(record.getTime());
                    apparent_temperature.refreshExisting(context);
                    hourForecast[0].apparentTemperature = apparent_temperature;

                    // Max and min are later combined with the row's own value, so the shown max is
                    // never below it and the shown min never above it.
                    WeatherRecord max_temperature = new WeatherRecord(record);
                    max_temperature.setLocationName(location_name);
                    max_temperature.applyLocation(context, "103", "0", "2");
                    max_temperature.resolvePairId(context, "0", "4");
                    max_temperature.setTime(record.getTime());
                    max_temperature.refreshExisting(context);
                    hourForecast[0].maxTemperature = max_temperature;

                    WeatherRecord min_temperature = new WeatherRecord(record);
                    min_temperature.setLocationName(location_name);
                    min_temperature.applyLocation(context, "103", "0", "2");
                    min_temperature.resolvePairId(context, "0", "5");
                    min_temperature.setTime(record.getTime());
                    min_temperature.refreshExisting(context);
                    hourForecast[0].minTemperature = min_temperature;

                    // From here on the records start empty instead of as copies of the row.
                    WeatherRecord dew_point = new WeatherRecord();
                    dew_point.setLocationName(location_name);
                    dew_point.applyLocation(context, "103", "0", "2");
                    dew_point.resolvePairId(context, "0", "6");
                    dew_point.setTime(record.getTime());
                    dew_point.refreshExisting(context);
                    hourForecast[0].dewPoint = dew_point;

                    WeatherRecord humidity = new WeatherRecord();
                    humidity.setLocationName(location_name);
                    humidity.applyLocation(context, "1", "0", "0");
                    humidity.resolvePairId(context, "1", "192");
                    humidity.setTime(record.getTime());
                    humidity.refreshExisting(context);
                    hourForecast[0].humidity = humidity;

                    WeatherRecord rainfall = new WeatherRecord();
                    rainfall.setLocationName(location_name);
                    rainfall.applyLocation(context, "1", "0", "0");
                    rainfall.resolvePairId(context, "1", "7");
                    rainfall.setTime(record.getTime());
                    rainfall.refreshExisting(context);
                    hourForecast[0].rainfall = rainfall;

                    WeatherRecord snowfall = new WeatherRecord();
                    snowfall.setLocationName("" + location_name);
                    snowfall.applyLocation(context, "1", "0", "0");
                    snowfall.resolvePairId(context, "1", "196");
                    snowfall.setTime(record.getTime());
                    snowfall.refreshExisting(context);
                    hourForecast[0].snowfall = snowfall;

                    WeatherRecord freezing_rain = new WeatherRecord();
                    freezing_rain.setLocationName(location_name);
                    freezing_rain.applyLocation(context, "1", "0", "0");
                    freezing_rain.resolvePairId(context, "1", "193");
                    freezing_rain.setTime(record.getTime());
                    freezing_rain.refreshExisting(context);
                    hourForecast[0].freezingRain = freezing_rain;

                    WeatherRecord hail = new WeatherRecord();
                    hail.setLocationName(location_name);
                    hail.applyLocation(context, "1", "0", "0");
                    hail.resolvePairId(context, "1", "194");
                    hail.setTime(record.getTime());
                    hail.refreshExisting(context);
                    hourForecast[0].hail = hail;

                    // Visibility is also read by the precipitation probability fallback further
                    // down.
                    WeatherRecord visibility = new WeatherRecord();
                    visibility.setLocationName(location_name);
                    visibility.applyLocation(context, "1", "0", "0");
                    visibility.resolvePairId(context, "1", "195");
                    visibility.setTime(record.getTime());
                    visibility.refreshExisting(context);
                    hourForecast[0].visibility = visibility;

                    // Cloud cover later picks the icon through thresholds at 20, 40, 60 and 80
                    // when there is no precipitation.
                    WeatherRecord cloud_cover = new WeatherRecord();
                    cloud_cover.setLocationName(location_name);
                    cloud_cover.applyLocation(context, "10", "0", "0");
                    cloud_cover.resolvePairId(context, "6", "1");
                    cloud_cover.setTime(record.getTime());
                    cloud_cover.refreshExisting(context);
                    hourForecast[0].cloudCover = cloud_cover;

                    // The two wind components are combined into speed and arrow angle. A record id
                    // of -1 on either one shows "-" instead.
                    WeatherRecord windU = new WeatherRecord();
                    windU.setLocationName(location_name);
                    windU.applyLocation(context, "103", "0", "10");
                    windU.resolvePairId(context, "2", "2");
                    windU.setTime(record.getTime());
                    windU.refreshExisting(context);
                    hourForecast[0].windU = windU;

                    WeatherRecord windV = new WeatherRecord();
                    windV.setLocationName(location_name);
                    windV.applyLocation(context, "103", "0", "10");
                    windV.resolvePairId(context, "2", "3");
                    windV.setTime(record.getTime());
                    windV.refreshExisting(context);
                    hourForecast[0].windV = windV;

                    // The preferred pair depends on isPressMslEnabled. When refreshExisting leaves
                    // a negative id, the pair "3","0" at level "1","0","0" is loaded instead. If
                    // the id is still negative afterwards, the row shows "-".
                    WeatherRecord pressureRecord = new WeatherRecord();
                    pressureRecord.setLocationName(location_name);
                    if (WeatherUnits.isPressMslEnabled(context)) {
                        pressureRecord.applyLocation(context, "101", "0", "0");
                        pressureRecord.resolvePairId(context, "3", "1");
                    } else {
                        pressureRecord.applyLocation(context, "1", "0", "0");
                        pressureRecord.resolvePairId(context, "3", "0");
                    }
                    pressureRecord.setTime(record.getTime());
                    pressureRecord.refreshExisting(context);
                    if (pressureRecord.getRecordId() < 0) {
                        pressureRecord.applyLocation(context, "1", "0", "0");
                        pressureRecord.resolvePairId(context, "3", "0");
                        pressureRecord.refreshExisting(context);
                    }
                    hourForecast[0].pressure = pressureRecord;

                    WeatherRecord lifted_index = new WeatherRecord();
                    lifted_index.setLocationName(location_name);
                    lifted_index.applyLocation(context, "1", "0", "0");
                    lifted_index.resolvePairId(context, "7", "193");
                    lifted_index.setTime(record.getTime());
                    lifted_index.refreshExisting(context);
                    // Missing lifted index becomes "1". Being positive, it later selects the plain
                    // tinted icon with no storm mark.
                    if (lifted_index.getRecordId() < 0) {
                        lifted_index.setTemperature("1");
                    }
                    hourForecast[0].liftedIndex = lifted_index;

                    WeatherRecord precipitation_probability = new WeatherRecord();
                    precipitation_probability.setLocationName(location_name);
                    precipitation_probability.applyLocation(context, "1", "0", "0");
                    precipitation_probability.resolvePairId(context, "1", "39");
                    precipitation_probability.setTime(record.getTime());
                    precipitation_probability.refreshExisting(context);
                    // Missing probability is taken as the visibility value times 100. Example:
                    // visibility 0.35 gives "35.0", which then falls between the thresholds of 10
                    // and 90 used when choosing the precipitation icon.
                    if (precipitation_probability.getRecordId() < 0) {
                        float tmp = Float.parseFloat(visibility.getTemperature());
                        precipitation_probability.setTemperature("" + (tmp * 100.0f));
                    }
                    hourForecast[0].precipitationProbability = precipitation_probability;

                    // Chooses between the sun and moon icon variants, from the location name and
                    // the pressure record's time.
                    hourForecast[0].daytime = WeatherUnits.isInDaylightWindow(context, location_name, pressureRecord.getTime());

                    final FragmentActivity activity = settings.getActivity();
                    if (activity != null) {
                        // A final copy is taken so the posted Runnable captures this hour object.
                        final HourForecast temp = hourForecast[0];
                        // This is posted from the worker thread before the display update further
                        // down, so on the UI thread the hour is already in hours when that update
                        // searches for it. hours is only changed on the UI thread. With
                        // settings.getActivity() null here, the hour is neither kept nor shown.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hours.add(temp);
                            }
                        });
                    }
                } else {
                    // Cached hour: only the pressure is reloaded, since the preferred pressure level may have changed
                    WeatherRecord pressureRecord = new WeatherRecord();
                    pressureRecord.setLocationName(location_name);
                    if (WeatherUnits.isPressMslEnabled(context)) {
                        pressureRecord.applyLocation(context, "101", "0", "0");
                        pressureRecord.resolvePairId(context, "3", "1");
                    } else {
                        pressureRecord.applyLocation(context, "1", "0", "0");
                        pressureRecord.resolvePairId(context, "3", "0");
                    }
                    pressureRecord.setTime(record.getTime());
                    pressureRecord.refreshExisting(context);
                    if (pressureRecord.getRecordId() < 0) {
                        pressureRecord.applyLocation(context, "1", "0", "0");
                        pressureRecord.resolvePairId(context, "3", "0");
                        pressureRecord.refreshExisting(context);
                    }
                    pressureRecord.setTime(record.getTime());
                    pressureRecord.refreshExisting(context);
                    // The cached object is updated in place, so the entry already in hours and in
                    // the shared cache carries the new pressure when the UI callback finds it.
                    hourForecast[0].pressure = pressureRecord;
                }

                // Posted for both cached and new hours. When getActivity() is null, nothing is
                // posted and the row stays invisible.
                final FragmentActivity activity = settings.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The holder may have been rebound to another row meanwhile
                            if (forecastViewHolder.position != position) return;
                            try {
                                HourForecast currentHourForecast = null;
                                for (HourForecast tmpForecast : hours) {
                                    if (tmpForecast.position == position) {
                                        currentHourForecast = tmpForecast;
                                    }
                                }
                                // Returning here skips the final setVisibility call, so a row with
                                // no stored hour stays invisible.
                                if (currentHourForecast == null) return;
                                final HourForecast hourForecast = currentHourForecast;
                                forecastViewHolder.layout.setVisibility(View.VISIBLE);

                                // gdz holds seconds, so it is scaled to milliseconds for Date.
                                Date date = new Date(1000l * Long.parseLong(pressure));
                                // Rows at or after now, and rows less than 5400 seconds in the
                                // past, get white; older rows get the faded gray. Example: a row
                                // 3600 s old gives 3600 s past plus 5400 s, which is 1800 s ahead
                                // of now, so white. A row 5460 s old ends 60 s before now, so
                                // gray.
                                if (Long.parseLong(pressure) >= TimeUtils.currentUtcSeconds()) {
                                    forecastViewHolder.layout.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
                                } else if (Long.parseLong(pressure) + 5400 > TimeUtils.currentUtcSeconds()) {
                                    forecastViewHolder.layout.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
                                } else {
                                    forecastViewHolder.layout.setBackgroundColor(context.getResources().getColor(R.color.colorGrayFadeLight));
                                }

                                String format = "HH:mm EEE - dd MMM yyyy";
                                Locale locale = Locale.getDefault();
                                String dateString = TimeUtils.formatLocal(format, date, locale);
                                forecastViewHolder.time.setText(dateString);

                                // The row's own value is converted, rounded to a whole number and
                                // followed by the unit label.
                                forecastViewHolder.temperature.setText(String.format(
                                        Locale.getDefault(),
                                        "%d%s",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(context, Float.parseFloat(ts))),
                                        WeatherUnits.getTempUnitLabel(context)));

                                forecastViewHolder.temperatureApparent.setText(String.format(
                                        Locale.getDefault(),
                                        "%d%s",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(context, Float.parseFloat(hourForecast.apparentTemperature.getTemperature()))),
                                        WeatherUnits.getTempUnitLabel(context)));

                                // Example: row value 290 and max record 288 give 290 before
                                // conversion, so the shown max is never under the row's
                                // temperature.
                                float valueForecast = Math.max(
                                        Float.parseFloat(hourForecast.maxTemperature.getTemperature()),
                                        Float.parseFloat(ts));
                                forecastViewHolder.temperatureMax.setText(String.format(
                                        Locale.getDefault(),
                                        "%d%s",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(context, valueForecast)),
                                        WeatherUnits.getTempUnitLabel(context)));

                                valueForecast = Math.min(
                                        Float.parseFloat(hourForecast.minTemperature.getTemperature()),
                                        Float.parseFloat(ts));
                                forecastViewHolder.temperatureMin.setText(String.format(
                                        Locale.getDefault(),
                                        "%d%s",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(context, valueForecast)),
                                        WeatherUnits.getTempUnitLabel(context)));

                                forecastViewHolder.temperatureDew.setText(String.format(
                                        Locale.getDefault(),
                                        "%d%s",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(context, Float.parseFloat(hourForecast.dewPoint.getTemperature()))),
                                        WeatherUnits.getTempUnitLabel(context)));

                                // If either wind component has no record, the wind shows "-" and
                                // the arrow is turned to 180 degrees. Pressure, description and
                                // icon are still set for this row.
                                if (hourForecast.windV.getRecordId() == -1
                                        || hourForecast.windU.getRecordId() == -1) {
                                    forecastViewHolder.wind.setText("-");
                                    forecastViewHolder.angleVector.setRotation(180f);
                                } else {
                                    try {
                                        float valueWindU = Float.parseFloat(hourForecast.windU.getTemperature());
                                        float valueWindV = Float.parseFloat(hourForecast.windV.getTemperature());
                                        // Example: u = 3 and v = 4 give speed 5. The angle is
                                        // -atan2(4, 3), about -0.927 rad, which the rotation turns
                                        // into about -53.1 degrees.
                                        double windSpeed = Math.sqrt(Math.pow(valueWindU, 2) + Math.pow(valueWindV, 2));
                                        double windAngle = -Math.atan2(valueWindV, valueWindU);
                                        // Text and rotation are set only when both ids are
                                        // non-negative. A parse error is printed and leaves the
                                        // wind views as they were.
                                        if (hourForecast.windU.getRecordId() >= 0
                                                && hourForecast.windV.getRecordId() >= 0) {
                                            forecastViewHolder.wind.setText(String.format(
                                                    Locale.getDefault(),
                                                    "%.1f%s",
                                                    WeatherUnits.convertWindSpeed(context, (float) windSpeed),
                                                    WeatherUnits.getWindUnitLabel(context)));
                                            forecastViewHolder.angleVector.setRotation((float) (180 * windAngle / Math.PI));
                                        }
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }

                                if (hourForecast.pressure.getRecordId() >= 0) {
                                    // Conversion setting 3 shows two decimals. Any other setting
                                    // rounds to a whole number, so a converted 1013.4 shows as
                                    // 1013.
                                    if (WeatherUnits.getPressConversion(context) == 3) {
                                        forecastViewHolder.pressure.setText(String.format(
                                                Locale.getDefault(),
                                                "%.2f%s",
                                                WeatherUnits.convertPressure(context, Float.parseFloat(hourForecast.pressure.getTemperature())),
                                                WeatherUnits.getPressUnitLabel(context)));
                                    } else {
                                        forecastViewHolder.pressure.setText(String.format(
                                                Locale.getDefault(),
                                                "%d%s",
                                                Math.round(WeatherUnits.convertPressure(context, Float.parseFloat(hourForecast.pressure.getTemperature()))),
                                                WeatherUnits.getPressUnitLabel(context)));
                                    }
                                } else {
                                    forecastViewHolder.pressure.setText("-");
                                }

                                float rainfallFloat;
                                // An unparsable rainfall or snowfall is logged and counted as 0,
                                // so a missing value cannot end the fill.
                                try {
                                    rainfallFloat = Float.parseFloat(hourForecast.rainfall.getTemperature());
                                } catch (Exception exception) {
                                    exception.getMessage();
                                    Log.e(logTag, "MSFLA 498: " + exception.getLocalizedMessage());
                                    rainfallFloat = 0;
                                }

                                float snowfallFloat;
                                try {
                                    snowfallFloat = Float.parseFloat(hourForecast.snowfall.getTemperature());
                                } catch (Exception exception) {
                                    exception.getMessage();
                                    Log.e(logTag, "MSFLA: 505 " + exception.getLocalizedMessage());
                                    snowfallFloat = 0;
                                }

                                // Both are rates per second. The sum is scaled by 3600 below to
                                // give the hourly amount shown.
                                float precipitation = rainfallFloat + snowfallFloat;
                                // Cloud cover is parsed without its own guard. A failure jumps to
                                // the outer catch, leaving the remaining views unset.
                                float cloudCover = Float.parseFloat(hourForecast.cloudCover.getTemperature());
                                int resPlot = 0;
                                Bitmap outputBitmap;
                                int resultSize = R.dimen.SimpleImage2x;

                                // Large and extra-large screens use the SimpleImage3x size for the
                                // generated icon instead of SimpleImage2x.
                                int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                                if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                                        || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
                                        ) {
                                    resultSize = R.dimen.SimpleImage3x;
                                }

                                // Rates are per second; 0.05 per hour counts as precipitation
                                if (snowfallFloat * 3600f >= 0.05 || rainfallFloat * 3600f >= 0.05) {
                                    // Checks run in order: hail above 0, freezing rain above 0,
                                    // probability at least 90, probability at least 10, otherwise
                                    // rain. Example: probability 35 with no hail or freezing rain
                                    // picks the rain and snow icon.
                                    if (Float.parseFloat(hourForecast.hail.getTemperature()) > 0) {
                                        resPlot = R.drawable.ic_cloud_snow_black_24px;
                                        forecastViewHolder.weatherDescription.setText(context.getString(R.string.hail));
                                    } else if (Float.parseFloat(hourForecast.freezingRain.getTemperature()) > 0) {
                                        resPlot = R.drawable.ic_cloud_rain_snow_black_24px;
                                        forecastViewHolder.weatherDescription.setText(context.getString(R.string.freezing));
                                    } else if (Float.parseFloat(hourForecast.precipitationProbability.getTemperature()) >= 90) {
                                        resPlot = R.drawable.ic_cloud_snow_black_24px;
                                        forecastViewHolder.weatherDescription.setText(context.getString(R.string.snow));
                                    } else if (Float.parseFloat(hourForecast.precipitationProbability.getTemperature()) >= 10) {
                                        resPlot = R.drawable.ic_cloud_rain_snow_black_24px;
                                        forecastViewHolder.weatherDescription.setText(context.getString(R.string.freezing));
                                    } else {
                                        resPlot = R.drawable.ic_cloud_rain_black_24px;
                                        forecastViewHolder.weatherDescription.setText(context.getString(R.string.rain));
                                    }
                                    // This replaces the label set just above with the hourly
                                    // amount, so here the chain only decides the icon. Setting 1
                                    // shows three decimals, any other one. Example: rainfall
                                    // 0.00002 and snowfall 0 give 0.072 passed to
                                    // convertPrecipitation.
                                    if (WeatherUnits.getPrecipitationConversion(context) == 1) {
                                        forecastViewHolder.weatherDescription.setText(String.format(
                                                Locale.getDefault(),
                                                "%.3f%s",
                                                WeatherUnits.convertPrecipitation(context, precipitation * 3600f),
                                                WeatherUnits.getPrecipitationUnitLabel(context)));
                                    } else {
                                        forecastViewHolder.weatherDescription.setText(String.format(
                                                Locale.getDefault(),
                                                "%.1f%s",
                                                WeatherUnits.convertPrecipitation(context, precipitation * 3600f),
                                                WeatherUnits.getPrecipitationUnitLabel(context)));
                                    }
                                } else if (cloudCover > 80) {
                                    // Without precipitation, cloud cover decides: above 80 gives
                                    // the cloud icon with no day or night variant, and lower bands
                                    // pick sun or moon versions. Example: cover 50 falls in the
                                    // band above 40 and gives two clouds.
                                    resPlot = R.drawable.ic_cloud_black_24px;
                                    forecastViewHolder.weatherDescription.setText(context.getString(R.string.cloudy));
                                } else if (cloudCover > 60) {
                                    resPlot = hourForecast.daytime
                                            ? R.drawable.ic_cloud_sun_black_24px
                                            : R.drawable.ic_cloud_moon_black_24px;
                                    forecastViewHolder.weatherDescription.setText(context.getString(R.string.cloudy));
                                } else if (cloudCover > 40) {
                                    resPlot = hourForecast.daytime
                                            ? R.drawable.ic_2clouds_sun_black_24px
                                            : R.drawable.ic_2clouds_moon_black_24px;
                                    forecastViewHolder.weatherDescription.setText(context.getString(R.string.small_cloudy));
                                } else if (cloudCover > 20) {
                                    resPlot = hourForecast.daytime
                                            ? R.drawable.ic_small_cloud_sun_black_24px
                                            : R.drawable.ic_small_cloud_moon_black_24px;
                                    forecastViewHolder.weatherDescription.setText(context.getString(R.string.almost_cloudless));
                                } else {
                                    resPlot = hourForecast.daytime
                                            ? R.drawable.ic_sun_black_24px
                                            : R.drawable.ic_moon_black_24px;
                                    forecastViewHolder.weatherDescription.setText(context.getString(R.string.cloudless));
                                }

                                // Parsed without its own guard, so a failure also ends in the
                                // outer catch.
                                float liftedIndex = Float.parseFloat(hourForecast.liftedIndex.getTemperature());

                                // A negative lifted index adds a storm mark, coloured by its likelihood
                                if (cloudCover > 60 || snowfallFloat * 3600f >= 0.05 || rainfallFloat * 3600f >= 0.05) {
                                    // Cloudy rows (above 60) and precipitating rows use
                                    // createLayeredIcon. The lifted index picks the mark: above 0
                                    // gives no mark, above -2 gives storm possible, above -6 gives
                                    // storm likely, otherwise severe storm likely. Example: -3
                                    // gives storm likely, and exactly 0 gives storm possible.
                                    if (liftedIndex > 0) {
                                        outputBitmap = WeatherUnits.createTintedIcon(
                                                context,
                                                resPlot,
                                                R.color.colorPrimaryLight,
                                                resultSize);
                                        forecastViewHolder.weatherImage.setImageBitmap(outputBitmap);
                                    } else if (liftedIndex > -2) {
                                        outputBitmap = WeatherUnits.createLayeredIcon(
                                                context,
                                                resPlot,
                                                R.color.colorPrimaryLight,
                                                R.drawable.ic_storm_plot_black_24px,
                                                R.color.colorLiftedIndexStormPossible,
                                                resultSize);
                                        forecastViewHolder.weatherImage.setImageBitmap(outputBitmap);
                                    } else if (liftedIndex > -6) {
                                        outputBitmap = WeatherUnits.createLayeredIcon(
                                                context,
                                                resPlot,
                                                R.color.colorPrimaryLight,
                                                R.drawable.ic_storm_plot_black_24px,
                                                R.color.colorLiftedIndexStormLikely,
                                                resultSize);
                                        forecastViewHolder.weatherImage.setImageBitmap(outputBitmap);
                                    } else {
                                        outputBitmap = WeatherUnits.createLayeredIcon(
                                                context,
                                                resPlot,
                                                R.color.colorPrimaryLight,
                                                R.drawable.ic_storm_plot_black_24px,
                                                R.color.colorLiftedIndexSevereStormLikely,
                                                resultSize);
                                        forecastViewHolder.weatherImage.setImageBitmap(outputBitmap);
                                    }
                                } else {
                                    // Clearer rows use the same lifted index bands but draw the
                                    // storm mark with createBadgedIcon.
                                    if (liftedIndex > 0) {
                                        outputBitmap = WeatherUnits.createTintedIcon(
                                                context,
                                                resPlot,
                                                R.color.colorPrimaryLight,
                                                resultSize);
                                        forecastViewHolder.weatherImage.setImageBitmap(outputBitmap);
                                    } else if (liftedIndex > -2) {
                                        outputBitmap = WeatherUnits.createBadgedIcon(
                                                context,
                                                resPlot,
                                                R.color.colorPrimaryLight,
                                                R.drawable.ic_storm_plot_black_24px,
                                                R.color.colorLiftedIndexStormPossible,
                                                resultSize);
                                        forecastViewHolder.weatherImage.setImageBitmap(outputBitmap);
                                    } else if (liftedIndex > -6) {
                                        outputBitmap = WeatherUnits.createBadgedIcon(
                                                context,
                                                resPlot,
                                                R.color.colorPrimaryLight,
                                                R.drawable.ic_storm_plot_black_24px,
                                                R.color.colorLiftedIndexStormLikely,
                                                resultSize);
                                        forecastViewHolder.weatherImage.setImageBitmap(outputBitmap);
                                    } else {
                                        outputBitmap = WeatherUnits.createBadgedIcon(
                                                context,
                                                resPlot,
                                                R.color.colorPrimaryLight,
                                                R.drawable.ic_storm_plot_black_24px,
                                                R.color.colorLiftedIndexSevereStormLikely,
                                                resultSize);
                                        forecastViewHolder.weatherImage.setImageBitmap(outputBitmap);
                                    }
                                }

                            } catch (Exception ex) {
                                // Any exception stops filling the remaining views, and the row is
                                // still shown by the next statement.
                                ex.printStackTrace();
                            }
                            // Runs after a full fill or after a caught exception, but not after
                            // the early returns above.
                            forecastViewHolder.layout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view = LayoutInflater.
                from(context)
                .inflate(R.layout.item_row_simple_forecast, parent, false);
        return new ForecastViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Closes the cursor opened through refreshCursor in the constructor. Nothing in this
        // adapter reopens it.
        cursor.close();
    }

    /**
     * Companion values loaded for one row. An entry is identified only by its adapter position, so
     * it serves whatever row sits at that position while its cache entry lives.
     */
    private static class HourForecast {
        int position;
        WeatherRecord apparentTemperature;
        WeatherRecord maxTemperature;
        WeatherRecord minTemperature;
        WeatherRecord dewPoint;
        WeatherRecord humidity;
        WeatherRecord rainfall;
        WeatherRecord snowfall;
        WeatherRecord freezingRain;
        WeatherRecord hail;
        WeatherRecord visibility;
        WeatherRecord cloudCover;
        WeatherRecord windU;
        WeatherRecord windV;
        WeatherRecord pressure;
        WeatherRecord liftedIndex;
        WeatherRecord precipitationProbability;
        /**
         * Set from isInDaylightWindow and selects the sun or moon icon variants.
         */
        boolean daytime;
    }

    private class ForecastViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        /**
         * Adapter position of the latest bind, compared by the UI callback to discard results for
         * rows the holder no longer shows.
         */
        int position;

        TextView time;
        ImageView weatherImage;
        TextView weatherDescription;
        TextView temperature;
        TextView temperatureApparent;
        TextView temperatureMax;
        TextView temperatureMin;
        TextView temperatureDew;
        TextView wind;
        ImageView angleVector;
        TextView pressure;
        CardView cardView;
        /**
         * Container for a data row. It is hidden on recycle and shown once the hour is filled, and
         * it is gone on the download row.
         */
        LinearLayout layout;
        /**
         * Panel shown only on the extra download row and hidden on recycle.
         */
        LinearLayout panelItems;
        Button panelButtonDownload;

        ForecastViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.time = (TextView) itemView.findViewById(R.id.time);
            this.weatherImage = (ImageView) itemView.findViewById(R.id.weatherImage);
            this.weatherDescription = (TextView) itemView.findViewById(R.id.weatherDescription);
            this.temperature = (TextView) itemView.findViewById(R.id.temperature);
            this.temperatureApparent = (TextView) itemView.findViewById(R.id.temperature_apparent);
            this.temperatureMax = (TextView) itemView.findViewById(R.id.temperature_max);
            this.temperatureMin = (TextView) itemView.findViewById(R.id.temperature_min);
            this.temperatureDew = (TextView) itemView.findViewById(R.id.temperature_dew);
            this.wind = (TextView) itemView.findViewById(R.id.wind);
            this.angleVector = (ImageView) itemView.findViewById(R.id.angleVector);
            this.pressure = (TextView) itemView.findViewById(R.id.pressure);
            this.cardView = (CardView) itemView.findViewById(R.id.cardView);
            this.layout = (LinearLayout) itemView.findViewById(R.id.layout);
            this.panelItems = (LinearLayout) itemView.findViewById(R.id.panelItems);
            this.panelButtonDownload = (Button) itemView.findViewById(R.id.panelButtonDownload);
        }
    }

}
