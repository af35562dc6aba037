/*
 * Builds a scrollable temperature chart for the stored location and swaps it into the screen.
 * onViewCreated reads the location preference and starts a background thread that makes a fresh
 * Plot and calls buildPlot. buildPlot loads the main series and, depending on boolean preferences,
 * the min, max, dew and feel series. It draws each series as lines and labelled points, with x as
 * seconds after a base time read from the first load, then sets both axis ranges and calls
 * drawAxes and showPlot. showPlot adds hour and date labels, daylight bands and a now line, then
 * posts to the UI thread to replace the placeholder, set the plot up and scroll it to the current
 * time.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.blogspot.belratia.wearher.pocketweather.LocationRecord;
import com.blogspot.belratia.wearher.pocketweather.Plot;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.SavedLocation2;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Owns the layout's placeholder plot and replaces it with one built off the UI thread; every step
 * that touches views after the thread starts first checks that the fragment is still added.
 */
public class TemperaturePlotFragment extends ViewControllerFragment {
    public static String TAG = "sampledevCode" + TemperaturePlotFragment.class.getSimpleName();
    /**
     * Preference key read on each build to decide, through setShowLabel, whether the new Plot
     * shows its value labels.
     */
    private static String CHECK_LABELS_KEY = "temperatureCheckLabels";

    /**
     * Container whose first child showPlot removes and replaces with the built plot; it is null
     * until onViewCreated runs, and showPlot skips the swap in that case.
     */
    LinearLayout plotLayout;
    /**
     * Holds the layout's placeholder at first, and the built plot once its setup has run on the UI
     * thread.
     */
    private Plot plot;
    /**
     * Location id from the "location" preference, passed to buildPlot and sent as text to the
     * daylight-window lookup; it keeps its old value, 0 on a new instance, when the preference is
     * empty.
     */
    private long location;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_temperature_full_plot, container, false);
    }

    /**
     * Adds hour and date labels, daylight rectangles and a now line to a plot whose x and y ranges
     * are already set, then hands it to the UI thread. It is called from the background thread in
     * buildPlot, and timeZoneOffset receives buildPlot's base time, so x + timeZoneOffset turns a
     * plot offset back into epoch seconds and an epoch second minus it gives a plot offset.
     */
    void showPlot(final long timeZoneOffset, Paint axisPaint, Paint secondAxisPaint, Paint rectPaint,
                       Paint linePaint, final Plot plot) {
        // Start and end of the last daylight window drawn; {0,0} lets the first window through.
        long[] lastRect = new long[]{0,0};
        // x axis hour and date labels
        for (long x = (int) plot.getMinX() + TimeUnit.HOURS.toSeconds(3); x < (int) plot.getMaxX(); x += TimeUnit.HOURS.toSeconds(3)) {
            // Labels start 3 hours after minX, which buildPlot sets to minus 3 hours, so the first
            // one falls on offset 0 and they repeat every 10800 seconds while below maxX. Example:
            // with records spanning 30 hours, maxX is 118800 and labels sit at 0, 10800, up to
            // 108000.
            final long xReal = x + timeZoneOffset;
            // The hour text is parsed with Integer.parseInt below, so it is formatted with
            // Locale.US rather than the default locale.
            Locale locale = Locale.US;
            String hours = TimeUtils.formatLocal("HH", new Date(xReal * 1000), locale);
            plot.addAxisLabel(hours, x, axisPaint, axisPaint, false);

            // draw dates
            if (Integer.parseInt(hours) < 12 && Integer.parseInt(hours) + 3 >= 12) {
                // The condition holds only for hours 09, 10 and 11, the one 3-hour slot that
                // reaches noon, so the date is added once a day, 5400 seconds after the slot
                // start. Example: a 09 slot at offset 32400 puts the date label at 37800.
                plot.addAxisLabel(TimeUtils.formatLocal("EEE - dd MMM yyyy", new Date(xReal * 1000), Locale.getDefault()),
                        x + TimeUnit.HOURS.toSeconds(3) / 2,
                        secondAxisPaint, secondAxisPaint, true);
            }
        }

        // draw day/night fill
        float leftLineX;
        float rightLineX;
        // Samples every 12 hours from 12 hours before minX to 12 hours after maxX, so windows that
        // begin before or end after the visible range are still found.
        for (long x = (int) plot.getMinX() - TimeUnit.HOURS.toSeconds(12);
             x <= (int) plot.getMaxX() + TimeUnit.HOURS.toSeconds(12);
             x += TimeUnit.HOURS.toSeconds(12)) {
            // The lookup takes the location id and an absolute time as strings; the two values it
            // returns are compared and shifted below like epoch seconds.
            long[] rect = WeatherUnits.getDaylightWindow(
                    getContext(), location + "", (x + timeZoneOffset) + "");

            // A window is drawn only when both its start and its end differ from the last one
            // drawn, so the same window returned for neighbouring samples is added once; a window
            // with one bound equal to the last is also skipped.
            if (lastRect[0] != rect[0] && lastRect[1] != rect[1]) {

                // Converts the window to plot offsets and clamps it to the x range, so a band
                // crossing an edge is cut at minX or maxX.
                leftLineX = Math.max(rect[0] - timeZoneOffset, plot.getMinX());
                rightLineX = Math.min(rect[1] - timeZoneOffset, plot.getMaxX());

                // Spans the full height from maxY to minY, which buildPlot sets before calling
                // this method.
                plot.addRect(leftLineX, plot.getMaxY(), rightLineX, plot.getMinY(), rectPaint);

                lastRect[0] = rect[0];
                lastRect[1] = rect[1];
            }
        }
        // add now line
        final long now = TimeUtils.currentUtcSeconds();
        // Now as a plot offset; both ends of the vertical line pass through clampX.
        float nowX = now - timeZoneOffset;
        plot.addLine(plot.clampX(nowX), plot.getMaxY(),
                plot.clampX(nowX), plot.getMinY(), linePaint);

        // The plot was built off the UI thread, so attaching it is posted to plotLayout; each
        // posted task checks getActivity and isAdded again because the fragment may be detached by
        // the time it runs.
        if (plotLayout != null && isAdded()) {
            // replace plot on UI
            plotLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    // Removes the layout's first child, the placeholder, so the built plot takes
                    // its place.
                    plotLayout.removeView(plotLayout.getChildAt(0));
                    plotLayout.addView(plot);
                    // setup and the scroll run in a second post, so they happen after the new view
                    // has been added to the layout.
                    plot.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null || !isAdded()) {
                                return;
                            }
                            plot.setup();
                            // Scrolls to now in proportion to maxX, floored at 0. Example: now at
                            // offset 43200 with maxX 172800 scrolls to a quarter of getMaxScroll;
                            // a now before the base time gives a negative fraction and scrolls to
                            // 0.
                            plot.setScrollWithAnimation(Math.max((int) (((now - timeZoneOffset) / (float) (plot.getMaxX())) * plot.getMaxScroll()), 0));
                            // The field points at the built plot only after its setup has run.
                            TemperaturePlotFragment.this.plot = plot;
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs on the background thread started in onViewCreated. Any exception, including a parse
     * failure on a null or non-numeric time or temperature, ends the build and posts the no-data
     * error instead.
     */
    void buildPlot(final long locationId, final Plot plot) {
        try {
            Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            axisPaint.setColor(getResources().getColor(R.color.colorPrimary));
            axisPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            axisPaint.setTextAlign(Paint.Align.LEFT);

            Paint secondAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            secondAxisPaint.setColor(getResources().getColor(R.color.colorPrimary));
            secondAxisPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            secondAxisPaint.setTextAlign(Paint.Align.LEFT);
            secondAxisPaint.setFakeBoldText(true);

            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(getResources().getColor(R.color.colorGray));

            Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rectPaint.setColor(getResources().getColor(R.color.colorWhite));

            Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tempPaint.setStrokeWidth(3);
            tempPaint.setColor(getResources().getColor(R.color.colorTextDark));
            tempPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            tempPaint.setTextAlign(Paint.Align.LEFT);

            Paint minPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            minPaint.setColor(getResources().getColor(R.color.colorMin));
            minPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            minPaint.setTextAlign(Paint.Align.LEFT);

            Paint maxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maxPaint.setColor(getResources().getColor(R.color.colorMax));
            maxPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            maxPaint.setTextAlign(Paint.Align.LEFT);

            Paint dewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dewPaint.setColor(getResources().getColor(R.color.colorDew));
            dewPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            dewPaint.setTextAlign(Paint.Align.LEFT);

            Paint feelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            feelPaint.setColor(getResources().getColor(R.color.colorFeel));
            feelPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            feelPaint.setTextAlign(Paint.Align.LEFT);

            Paint nowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            nowLinePaint.setStyle(Paint.Style.STROKE);
            nowLinePaint.setStrokeWidth(3);
            nowLinePaint.setColor(getResources().getColor(R.color.colorMax));

            // Drops anything already added, so a rebuild starts from an empty plot.
            plot.clearAll();

            // add labels
            plot.setLabelText(String.format(Locale.getDefault(), "%s [%s]",
                    getString(R.string.temperature_plot),
                    WeatherUnits.getTempUnitLabel(getContext())));
            plot.setLabelTextY(String.format(Locale.getDefault(), "[%s]",
                    WeatherUnits.getTempUnitLabel(getContext())));

            // Activity and context are captured once; without them the display size and records
            // can't be read, so the build returns without posting anything.
            final android.support.v4.app.FragmentActivity activity = getActivity();
            final Context context = getContext();
            if (activity == null || context == null) {
                return;
            }
            Display display = activity.getWindowManager().getDefaultDisplay();
            android.graphics.Point size = new Point();
            display.getSize(size);
            // Minimum height is half the screen height or 300 dp, whichever is larger. Example: a
            // 1920-pixel-tall screen gives 960 pixels whenever 300 dp converts to fewer.
            plot.setSuggestedMinimumHeight(Math.max(size.y / 2, (int) WeatherUnits.dpToPixels(context, 300)));

            // The template's fields, including the id loaded through LocationRecord and the row id
            // loaded through SavedLocation2, are passed to loadAllMatching; the min, max, dew and
            // feel blocks below build the same template and differ only in the longitude string
            // given to SavedLocation2.
            WeatherRecord weatherRecord = new WeatherRecord();
            weatherRecord.setLocationName(locationId + "");
            LocationRecord recordLocation = new LocationRecord();
            recordLocation.setType("103");
            recordLocation.load(getContext());
            weatherRecord.setDescription(recordLocation.getId() + "");
            weatherRecord.setIcon("0");
            weatherRecord.setHumidity("2");
            SavedLocation2 savedLocation2 = new SavedLocation2();
            savedLocation2.setLatitude("0");
            savedLocation2.setLongitude("0");
            savedLocation2.loadLocation(getContext());
            weatherRecord.setWind(savedLocation2.getRowId() + "");
            WeatherRecord[] records = weatherRecord.loadAllMatching(getContext());
            // draw lines
            long timeReal;
            // time is read from the template after loadAllMatching and becomes the base: every x
            // value is a record time minus it, and the x axis is in seconds.
            long time = Long.parseLong(weatherRecord.getTime());
            long lastTimeReal = time;
            // The template's temperature seeds tempMin and tempMax, so it is part of the y range
            // even when no record reaches it.
            float temp = Float.parseFloat(weatherRecord.getTemperature());
            float tempMin = temp;
            float tempMax = temp;
            int i = 0;
            // Draws a segment from each record to the next and a point at each record; y stays the
            // raw value, and only the label text passes through kelvinToDisplayTemp and is
            // rounded.
            for (WeatherRecord record : records) {
                temp = Float.parseFloat(record.getTemperature());
                timeReal = Long.parseLong(record.getTime());
                if (i < records.length - 1) {
                    float nextTemp = Float.parseFloat(records[i + 1].getTemperature());
                    plot.addLine(timeReal - time, temp,
                            (float) (Long.parseLong(records[i + 1].getTime()) - time), nextTemp,
                            tempPaint);
                }
                plot.addPoint(String.format(Locale.getDefault(), "%d",
                                Math.round(WeatherUnits.kelvinToDisplayTemp(getContext(), temp))),
                        timeReal - time, temp, tempPaint, tempPaint);
                // After the loop this holds the last record's time, or the base time when there
                // are no records.
                lastTimeReal = timeReal;
                if (tempMax < temp) {
                    tempMax = temp;
                }
                if (tempMin > temp) {
                    tempMin = temp;
                }
                i++;
            }
            // The x range is padded by 3 hours on each side. Example: records from offset 0 to
            // 86400 give minX -10800 and maxX 97200; with no records the range runs from -10800 to
            // 10800.
            plot.setMinX(-TimeUnit.HOURS.toSeconds(3));
            plot.setMaxX(lastTimeReal - time + TimeUnit.HOURS.toSeconds(3));

            // Min series, drawn only when the minCheckShow preference is set.
            if (WeatherUnits.getBooleanPreference(getContext(), "minCheckShow")) {
                // load min temperatures
                WeatherRecord weatherRecord2 = new WeatherRecord();
                weatherRecord2.setLocationName(locationId + "");
                LocationRecord recordLocation2 = new LocationRecord();
                recordLocation2.setType("103");
                recordLocation2.load(getContext());
                weatherRecord2.setDescription(recordLocation2.getId() + "");
                weatherRecord2.setIcon("0");
                weatherRecord2.setHumidity("2");
                SavedLocation2 savedLocation22 = new SavedLocation2();
                savedLocation22.setLatitude("0");
                savedLocation22.setLongitude("5");
                savedLocation22.loadLocation(getContext());
                weatherRecord2.setWind(savedLocation22.getRowId() + "");
                // min values
                WeatherRecord[] temps = weatherRecord2.loadAllMatching(getContext());
                // make temperature list same as main
                if (temps.length < records.length) {
                    // create extended list of temperatures
                    WeatherRecord[] sorted = new WeatherRecord[records.length];
                    // create array with nulls on missing places
                    for (int d = 0; d < records.length; d++) {
                        // Aligns min records to the main records by exact time string: sorted[d]
                        // gets the first min record whose time equals that of records[d], or stays
                        // null. A main record with a null time also leaves its slot null, and
                        // parsing that time below then throws.
                        String t = records[d].getTime();
                        if (t != null) {
                            WeatherRecord record = null;
                            for (WeatherRecord rec : temps) {
                                if (rec != null && t.equals(rec.getTime())) {
                                    record = rec;
                                    break;
                                }
                            }
                            sorted[d] = record;
                        }
                    }
                    // fill missing data
                    for (int d = 0; d < sorted.length; d++) {
                        // A null slot gets a copy of the main record carrying the temperature that
                        // loadNearest finds at that time, so the min series ends up with one entry
                        // per main record.
                        if (sorted[d] == null) {
                            sorted[d] = new WeatherRecord(records[d]);
                            weatherRecord2.loadNearest(getContext(), Long.parseLong(records[d].getTime()));
                            sorted[d].setTemperature(weatherRecord2.getTemperature());
                        } else {
                            // optimize min values
                            float minTemp = Float.parseFloat(records[d].getTemperature());
                            // Where both exist, a main temperature below the min value replaces
                            // it, so the aligned min curve never lies above the main curve at a
                            // shared time. Example: min 280.0 and main 279.5 give 279.5. The
                            // padding and this adjustment happen only when the min list is shorter
                            // than the main list.
                            if (minTemp < Float.parseFloat(sorted[d].getTemperature())) {
                                sorted[d].setTemperature(minTemp + "");
                            }
                        }
                    }
                    temps = sorted;
                }

                WeatherRecord lastRecord = null;
                // Starting one below the base time lets a first record at exactly the base time
                // pass the duplicate check.
                lastTimeReal = time - 1;
                for (WeatherRecord record : temps) {
                    temp = Float.parseFloat(record.getTemperature());
                    timeReal = Long.parseLong(record.getTime());
                    // skip records with a repeated time
                    if (lastTimeReal != timeReal) {
                        // Only a record whose time equals that of the previous kept record is
                        // skipped; each segment joins a kept record to the one kept before it.
                        if (lastRecord != null) {
                            float nextTemp = Float.parseFloat(lastRecord.getTemperature());
                            plot.addLine(lastTimeReal - time, nextTemp, timeReal - time, temp, minPaint);
                        }
                        plot.addPoint(String.format(Locale.getDefault(), "%d",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(getContext(), temp))),
                                timeReal - time, temp, minPaint, minPaint);
                        // Every kept min value widens the y range, just as the main values do.
                        if (tempMax < temp) {
                            tempMax = temp;
                        }
                        if (tempMin > temp) {
                            tempMin = temp;
                        }
                        lastTimeReal = timeReal;
                        lastRecord = record;
                    }
                }
            }
            // Max series, which mirrors the min block with longitude "4"; the only other
            // difference is that a main temperature above an aligned max value raises it.
            if (WeatherUnits.getBooleanPreference(getContext(), "maxCheckShow")) {
                // load max temperatures
                WeatherRecord weatherRecord2 = new WeatherRecord();
                weatherRecord2.setLocationName(locationId + "");
                LocationRecord recordLocation2 = new LocationRecord();
                recordLocation2.setType("103");
                recordLocation2.load(getContext());
                weatherRecord2.setDescription(recordLocation2.getId() + "");
                weatherRecord2.setIcon("0");
                weatherRecord2.setHumidity("2");
                SavedLocation2 savedLocation22 = new SavedLocation2();
                savedLocation22.setLatitude("0");
                savedLocation22.setLongitude("4");
                savedLocation22.loadLocation(getContext());
                weatherRecord2.setWind(savedLocation22.getRowId() + "");
                // max values
                WeatherRecord[] temps = weatherRecord2.loadAllMatching(getContext());
                // make temperature list same as main
                if (temps.length < records.length) {
                    // create extended list of temperatures
                    WeatherRecord[] sorted = new WeatherRecord[records.length];
                    // create array with nulls on missing places
                    for (int d = 0; d < records.length; d++) {
                        String t = records[d].getTime();
                        if (t != null) {
                            WeatherRecord record = null;
                            for (WeatherRecord rec : temps) {
                                if (rec != null && t.equals(rec.getTime())) {
                                    record = rec;
                                    break;
                                }
                            }
                            sorted[d] = record;
                        }
                    }
                    // fill missing data
                    for (int d = 0; d < sorted.length; d++) {
                        if (sorted[d] == null) {
                            sorted[d] = new WeatherRecord(records[d]);
                            weatherRecord2.loadNearest(getContext(), Long.parseLong(records[d].getTime()));
                            sorted[d].setTemperature(weatherRecord2.getTemperature());
                        } else {
                            // optimize max values
                            float maxTemp = Float.parseFloat(records[d].getTemperature());
                            // Example: max 290.0 and main 291.2 give 291.2, so the aligned max
                            // curve never lies below the main curve at a shared time.
                            if (maxTemp > Float.parseFloat(sorted[d].getTemperature())) {
                                sorted[d].setTemperature(maxTemp + "");
                            }
                        }
                    }
                    temps = sorted;
                }
                WeatherRecord lastRecord = null;
                lastTimeReal = time - 1;
                for (WeatherRecord record : temps) {
                    temp = Float.parseFloat(record.getTemperature());
                    timeReal = Long.parseLong(record.getTime());
                    // skip records with a repeated time
                    if (lastTimeReal != timeReal) {
                        if (lastRecord != null) {
                            float nextTemp = Float.parseFloat(lastRecord.getTemperature());
                            plot.addLine(lastTimeReal - time, nextTemp, timeReal - time, temp, maxPaint);
                        }
                        plot.addPoint(String.format(Locale.getDefault(), "%d",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(getContext(), temp))),
                                timeReal - time, temp, maxPaint, maxPaint);
                        if (tempMax < temp) {
                            tempMax = temp;
                        }
                        if (tempMin > temp) {
                            tempMin = temp;
                        }
                        lastTimeReal = timeReal;
                        lastRecord = record;
                    }
                }
            }
            // Dew series, with no alignment and no duplicate skipping: like the main series, a
            // segment runs from each record to the next.
            if (WeatherUnits.getBooleanPreference(getContext(), "dewCheckShow")) {
                // load dew point temperatures
                WeatherRecord weatherRecord3 = new WeatherRecord();
                weatherRecord3.setLocationName(locationId + "");
                LocationRecord recordLocation3 = new LocationRecord();
                recordLocation3.setType("103");
                recordLocation3.load(getContext());
                weatherRecord3.setDescription(recordLocation3.getId() + "");
                weatherRecord3.setIcon("0");
                weatherRecord3.setHumidity("2");
                SavedLocation2 savedLocation23 = new SavedLocation2();
                savedLocation23.setLatitude("0");
                savedLocation23.setLongitude("6");
                savedLocation23.loadLocation(getContext());
                weatherRecord3.setWind(savedLocation23.getRowId() + "");
                WeatherRecord[] dewRecords = weatherRecord3.loadAllMatching(getContext());
                int l = 0;
                for (WeatherRecord record : dewRecords) {
                    temp = Float.parseFloat(record.getTemperature());
                    timeReal = Long.parseLong(record.getTime());
                    if (l < dewRecords.length - 1) {
                        float nextTemp = Float.parseFloat(dewRecords[l + 1].getTemperature());

                        plot.addLine(timeReal - time, temp,
                                (float) (Long.parseLong(dewRecords[l + 1].getTime()) - time), nextTemp,
                                dewPaint);
                    }
                    plot.addPoint(String.format(Locale.getDefault(), "%d",
                                    Math.round(WeatherUnits.kelvinToDisplayTemp(getContext(), temp))),
                            timeReal - time, temp, dewPaint, dewPaint);
                    if (tempMax < temp) {
                        tempMax = temp;
                    }
                    if (tempMin > temp) {
                        tempMin = temp;
                    }
                    l++;
                }
            }
            // Feel series, drawn the same way as the dew series from the records matched with
            // longitude "21".
            if (WeatherUnits.getBooleanPreference(getContext(), "feelCheckShow")) {
                // load feel temperatures
                WeatherRecord weatherRecord3 = new WeatherRecord();
                weatherRecord3.setLocationName(locationId + "");
                LocationRecord recordLocation3 = new LocationRecord();
                recordLocation3.setType("103");
                recordLocation3.load(getContext());
                weatherRecord3.setDescription(recordLocation3.getId() + "");
                weatherRecord3.setIcon("0");
                weatherRecord3.setHumidity("2");
                SavedLocation2 savedLocation23 = new SavedLocation2();
                savedLocation23.setLatitude("0");
                savedLocation23.setLongitude("21");
                savedLocation23.loadLocation(getContext());
                weatherRecord3.setWind(savedLocation23.getRowId() + "");
                WeatherRecord[] feelRecords = weatherRecord3.loadAllMatching(getContext());
                int l = 0;
                for (WeatherRecord record : feelRecords) {
                    temp = Float.parseFloat(record.getTemperature());
                    timeReal = Long.parseLong(record.getTime());
                    if (l < feelRecords.length - 1) {
                        float nextTemp = Float.parseFloat(feelRecords[l + 1].getTemperature());

                        plot.addLine(timeReal - time, temp,
                                (float) (Long.parseLong(feelRecords[l + 1].getTime()) - time), nextTemp,
                                feelPaint);
                    }
                    plot.addPoint(String.format(Locale.getDefault(), "%d",
                                    Math.round(WeatherUnits.kelvinToDisplayTemp(getContext(), temp))),
                            timeReal - time, temp, feelPaint, feelPaint);
                    if (tempMax < temp) {
                        tempMax = temp;
                    }
                    if (tempMin > temp) {
                        tempMin = temp;
                    }
                    l++;
                }
            }
            // The y range adds 2 below the lowest and 3 above the highest drawn value, and the
            // cast to int drops the fraction. Example: values from 271.6 to 290.2 give minY 269
            // and maxY 293.
            plot.setMinY((int) (tempMin - 2));
            plot.setMaxY((int) (tempMax + 3));

            // Both calls read the ranges set above, so they must come after setMinY and setMaxY;
            // showPlot hands the plot to the UI thread, so nothing is added after it.
            drawAxes(axisPaint, linePaint, plot);
            showPlot(time, axisPaint, secondAxisPaint, rectPaint, nowLinePaint, plot);
        } catch (Exception e) {
            // This runs on the background thread, so the error is posted to the UI thread, and it
            // is dropped if the fragment is no longer added.
            if (getActivity() != null && isAdded()) {
                plotLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }
                        getViewController().showError(getString(R.string.no_data));
                        getViewController().exitFullScreen();
                    }
                });
            }
        }
    }

    /**
     * Adds y labels at each multiple of 5 and grid lines at each multiple of 10 in display units,
     * from the display value of minY up to that of maxY; each value is converted back with
     * displayTempToKelvin to place it on the raw y axis.
     */
    void drawAxes(Paint axisPaint, Paint linePaint, Plot plot) {
        // labels every 5 units on axis Y
        int modMax = (int) WeatherUnits.kelvinToDisplayTemp(getContext(), (float) plot.getMinY()) % 5;
        // Each loop starts at the truncated display value of minY minus its remainder. Java's %
        // keeps the sign, so a value of 17 starts the labels at 15 and the lines at 10, while -4
        // starts both at 0.
        int mod2 = (int) WeatherUnits.kelvinToDisplayTemp(getContext(), (float) plot.getMinY()) % 10;
        // add temp labels
        for (int i = (int) WeatherUnits.kelvinToDisplayTemp(getContext(), plot.getMinY()) - modMax;
             i <= (int) WeatherUnits.kelvinToDisplayTemp(getContext(), plot.getMaxY()); i += 5) {
            // The text is the display value, and its y is that value converted back, so labels
            // line up with the grid lines drawn from the same conversion.
            plot.addTextLabel(String.format(Locale.US, "%d", (int) (1.0f * i)),
                    WeatherUnits.displayTempToKelvin(getContext(), (float) i), axisPaint, axisPaint);
        }
        // add temp lines every 10 units
        for (int i = (int) WeatherUnits.kelvinToDisplayTemp(getContext(), plot.getMinY()) - mod2;
             i <= (int) WeatherUnits.kelvinToDisplayTemp(getContext(), plot.getMaxY()); i += 10) {
            // Each grid line runs across the whole x range at a single y.
            plot.addLine(plot.getMinX(), WeatherUnits.displayTempToKelvin(getContext(), (float) i),
                    plot.getMaxX(), WeatherUnits.displayTempToKelvin(getContext(), (float) i),
                    linePaint);
        }
    }

    /**
     * Sets up the view controller, keeps the layout's plot as an invisible placeholder and starts
     * the build on a new thread.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewController().setTitle(getString(R.string.temperature_plot));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);
        getViewController().setToolbarVisibility(View.GONE);

        plotLayout = (LinearLayout) view.findViewById(R.id.layoutPlot);
        plot = (Plot) view.findViewById(R.id.plot);
        FloatingActionButton fabCounters = (FloatingActionButton) view.findViewById(R.id.fullScreen);

        // add labels
        plot.setLabelText(String.format(Locale.getDefault(), "%s [%s]",
                getString(R.string.temperature_plot),
                WeatherUnits.getTempUnitLabel(getContext())));
        plot.setLabelTextY(String.format(Locale.getDefault(), "[%s]",
                WeatherUnits.getTempUnitLabel(getContext())));
        // The placeholder stays in the layout until showPlot removes it, and it is hidden until
        // then.
        plot.setVisibility(View.INVISIBLE);

        if (getActivity() != null && isAdded()) {
            // An empty preference leaves location unchanged, so a new instance builds for id 0.
            String loc = WeatherUnits.getStringPreference(getContext(), "location");
            if (!loc.isEmpty()) {
                location = Long.parseLong(loc);
            }

            // buildPlot does its loading on this thread; only the view swap in showPlot and the
            // error message are posted back to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A detached fragment has no context to build the plot with.
                    if (!isAdded()) return;
                    // The build fills this new Plot, not the placeholder, so nothing on screen
                    // changes until showPlot swaps it in.
                    Plot tempPlot = new Plot(getContext(), plot);
                    tempPlot.setShowLabel(WeatherUnits.getBooleanPreference(getContext(), CHECK_LABELS_KEY));
                    // Checked again because the fragment can be detached while the Plot is being
                    // constructed.
                    if (isAdded()) {
                        buildPlot(location, tempPlot);
                    }
                }
            }).start();

            // The floating button leaves full screen, the same call the error path makes after a
            // failed build.
            fabCounters.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getViewController().exitFullScreen();
                }
            });
            getViewController().onCreateAdView(view);
        }
    }

    /**
     * Nothing is cancelled here; the background thread and the posted tasks check isAdded and
     * getActivity themselves.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
