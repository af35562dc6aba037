/*
 * Shows a scrollable precipitation forecast chart for a location picked from a spinner. Choosing a
 * location, or a call to onPrepare, starts a worker thread that runs loadPrecipitation on a new
 * Plot built from the current one. loadPrecipitation reads four record series, merges two of them
 * into per-time totals, sets the axis ranges, and calls drawAxes and drawPrecipitation. It then
 * adds bars, snow-share bars and storm icons. drawPrecipitation posts to the UI thread to swap the
 * new Plot into plotLayout, scroll it to the current time and store it in the plot field, while
 * the full-screen button parks the shown Plot in detachedPlot so the next onViewCreated can put it
 * back.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.Plot;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;
import com.blogspot.belratia.wearher.pocketweather.adapter.LocationSpinnerAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class PrecipitationFragment2 extends ViewControllerFragment {
    public static String TAG = "devCode" + PrecipitationFragment2.class.getSimpleName();
    private Spinner locationSpinner;
    /**
     * Container whose child 0 is the plot view. Each finished load removes child 0 and appends its
     * new Plot.
     */
    private LinearLayout plotLayout;
    /**
     * Plot currently on screen. The next load's Plot is built from it, and visibility checks read
     * it. It is replaced only after a new Plot has been added and scrolled.
     */
    private Plot plot;
    /**
     * Holds the visible Plot while the full-screen view is open. The next onViewCreated moves it
     * back into plotLayout and sets this to null.
     */
    private Plot detachedPlot;
    /**
     * Shared by the worker threads that run loadPrecipitation, so the increment and the later read
     * use an atomic counter.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Spinner item id of the chosen location. It stays 0 until a selection is made, and onPrepare
     * treats 0 as nothing to load. It is written on the UI thread and read by the load threads.
     */
    private long selectedLocationId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_precipitation_plot, container, false);
    }

    /**
     * Adds Y ruler labels and horizontal grid lines. The plot's Y range is in base units while the
     * labels are in the user's unit, so each loop steps over converted values and maps each one
     * back with precipitationToBase to place it. When getPrecipitationConversion returns 1, steps
     * are in hundredths: labels every 0.02 and lines every 0.10. Otherwise there is a label every
     * whole unit and a line every 5. Nothing is added when the fragment has no context.
     */
    void drawAxes(Paint textPaint, Paint majorLinePaintAxes, Plot plot) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // Remainder of the integer base minimum modulo 5, used only in the whole-unit branch to
        // pull the first grid line down. Example: a minimum of 7 gives 2.
        int minY = (int) plot.getMinY() % 5;

        if (WeatherUnits.getPrecipitationConversion(context) == 1) {
            // minor ruler
            for (int y = (int) (WeatherUnits.convertPrecipitation(context, plot.getMinY()) * 100);
                 y <= (int) (WeatherUnits.convertPrecipitation(context, plot.getMaxY()) * 100);
                 y += 2) {
                plot.addTextLabel(String.format(Locale.getDefault(), "%.2f", 0.01f * y), WeatherUnits.precipitationToBase(context, 0.01f * y), textPaint, textPaint);
            }
            // Same hundredths scale with a step of 10, so a grid line spans the whole X range
            // every 0.10.
            for (int y = (int) (WeatherUnits.convertPrecipitation(context, plot.getMinY()) * 100);
                 y <= (int) (WeatherUnits.convertPrecipitation(context, plot.getMaxY()) * 100);
                 y += 10) {
                plot.addLine(plot.getMinX(), WeatherUnits.precipitationToBase(context, 0.01f * y), plot.getMaxX(), WeatherUnits.precipitationToBase(context, 0.01f * y), majorLinePaintAxes);
            }
        } else {
            for (int y = (int) WeatherUnits.convertPrecipitation(context, plot.getMinY());
                 y <= (int) WeatherUnits.convertPrecipitation(context, plot.getMaxY());
                 y += 1) {
                plot.addTextLabel(String.format(Locale.getDefault(), "%d", (int) (1 * y)), WeatherUnits.precipitationToBase(context, y), textPaint, textPaint);
            }
            // Starts at the converted minimum minus the base remainder. Example: base and
            // converted minimum both 7 give a remainder of 2, so lines fall at 5, 10, 15 and
            // onward.
            for (int y = (int) WeatherUnits.convertPrecipitation(context, plot.getMinY()) - minY;
                 y <= (int) WeatherUnits.convertPrecipitation(context, plot.getMaxY());
                 y += 5) {
                plot.addLine(plot.getMinX(), WeatherUnits.precipitationToBase(context, y), plot.getMaxX(), WeatherUnits.precipitationToBase(context, y), majorLinePaintAxes);
            }
        }
    }

    /**
     * All X values are seconds relative to now, which loadPrecipitation passes as the first
     * record's time. The method adds hour labels every 3 hours, one date label per day, a
     * background rectangle for each daylight window and a vertical line at the current time. It
     * then posts to the UI thread to show the plot. The caller passes its white fill paint as
     * backgroundPaint and its thick stroke paint as linePaint.
     */
    void drawPrecipitation(final long now, Paint textPaint, Paint boldTextPaint, Paint backgroundPaint, Paint linePaint, final Plot plot) {
        long timestamp = now;

        // Labels start 10800 s (3 h) after the left edge and step 3 h. Because loadPrecipitation
        // sets minX to −3 h, the first label lands at offset 0.
        for (long hour = (int) plot.getMinX() + 10800; hour < (int) plot.getMaxX(); hour += 60 * 60 * 3) {
            // Offsets and now are in seconds, and Date takes milliseconds.
            Date date = new Date((timestamp + hour) * 1000L);
            // The hour is formatted with Locale.US so the two-digit text parses with
            // Integer.parseInt below.
            String hour3S = TimeUtils.formatLocal("HH", date, Locale.US);
            plot.addAxisLabel(hour3S, hour, textPaint, textPaint, false);
            int hour3 = Integer.parseInt(hour3S);
            // A date label is added when the hour is 9, 10 or 11, that is, when the next 3-hour
            // step reaches noon. It sits 5400 s later: an "09" label puts the date at 10:30. With
            // 3-hour steps in local time this normally yields one date per day.
            if (hour3 < 12) {
                if (hour3 + 3 >= 12) {
                    plot.addAxisLabel(
                            TimeUtils.formatLocal("EEE - dd MMM yyyy", date, Locale.getDefault()),
                            hour + 5400,
                            boldTextPaint,
                            boldTextPaint,
                            true);
                }
            }
        }
        // Last daylight window drawn. It starts at {0, 0}, so the first window fetched is drawn.
        long[] sunriseSunset = {0, 0};
        // Samples the daylight window every 12 hours, from 12 hours before the left edge to 12
        // hours after the right edge, so windows that straddle an edge are still found. Two
        // samples often return the same day's window. The test below draws a window only when both
        // its start and its end differ from the last one drawn.
        for (long hour = (int) plot.getMinX() - 12 * 60 * 60; hour <= (int) plot.getMaxX() + 12 * 60 * 60; hour += 12 * 60 * 60) {
            Context context = getContext();
            if (context == null) {
                continue;
            }
            long [] sunriseSunset2 = WeatherUnits.getDaylightWindow(context, selectedLocationId + "",
                    (now + hour) + "");

            if ((sunriseSunset[0] != sunriseSunset2[0]) &&
                    (sunriseSunset[1] != sunriseSunset2[1])) {
                // Window times are absolute seconds. Subtracting now turns them into offsets, and
                // max and min clip the rectangle to the X range while it spans the full Y range.
                plot.addRect(Math.max(sunriseSunset2[0] - now, plot.getMinX()),
                        plot.getMaxY(),
                        Math.min(sunriseSunset2[1] - now, plot.getMaxX()),
                        plot.getMinY(),
                        backgroundPaint);

                sunriseSunset[0] = sunriseSunset2[0];
                sunriseSunset[1] = sunriseSunset2[1];
            }
        }

        // The current time's offset from the first record goes through plot.clampX for both ends
        // of a vertical line covering the full Y range.
        final long currentTime = TimeUtils.currentUtcSeconds();
        plot.addLine(plot.clampX(currentTime - now),
                plot.getMaxY(),
                plot.clampX(currentTime - now),
                plot.getMinY(),
                linePaint);

        // This method runs on the load thread, so the view swap is posted to the UI thread through
        // the spinner. Attachment is checked again inside because the fragment can be detached
        // before the Runnable runs.
        if (locationSpinner != null && isAdded()) {
            locationSpinner.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Precipitation in UI");
                    if (getActivity() != null && isAdded()) {
                        // Drops the old plot view at index 0 and appends the new Plot.
                        plotLayout.removeView(plotLayout.getChildAt(0));
                        plotLayout.addView(plot);
                        // scroll to current time
                        if (isAdded()) {
                            // Posting to the new Plot defers setup and scrolling to a later
                            // UI-thread turn, after it has been added to the layout.
                            plot.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        plot.setup();
                                        float scrollDistance = plot.getMaxScroll();
                                        float scrollTime = plot.getMaxX();
                                        // Scroll position is proportional to the current time's
                                        // share of maxX. Example: offset 43200, maxX 172800 and
                                        // maxScroll 2000 give 500. A current time before the first
                                        // record gives a negative value, which is clamped to 0.
                                        int scrollPosition = (int) ((currentTime - now) / scrollTime * scrollDistance);
                                        plot.setScrollWithAnimation(Math.max(scrollPosition, 0));
                                        // The field switches only here, so until now the old Plot
                                        // stays the template for new loads and the target of
                                        // visibility checks.
                                        PrecipitationFragment2.this.plot = plot;
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on a worker thread. It reads the location's record series, builds per-time totals and
     * fills the given Plot with points, ranges, axes, bars and icons, then relies on
     * drawPrecipitation to display it. Any exception in the body ends in the outer catch, which
     * posts a no-data error and leaves full screen. This covers a parse failure and also an empty
     * precipitation series, where index 0 of the combined array fails.
     */
    void loadPrecipitation(final long locationId, final Plot plot) {
        final Context context = getContext();

        if (context == null) {
            return;
        }
        // Each load takes a fresh id. The check just before drawing compares it with the counter,
        // so an older load that finishes late is discarded.
        final int requestId = requestCounter.incrementAndGet();

        try {
            String cachedLocationId = "" + locationId;
            // Paints used later: textPaint for ruler and hour labels, textPaint2 for the
            // convective-part bars, textPaint3 for the total bars, and bigTextPaint for date
            // labels. backgroundPaint is for snow bars, linePaint2 for grid lines, linePaint for
            // daylight windows, textPaint5 for value labels and linePaintMax for the current-time
            // line.
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(getResources().getColor(R.color.colorPrimary));
            textPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            textPaint.setTextAlign(Paint.Align.LEFT);
            Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint2.setColor(getResources().getColor(R.color.colorLarge));
            textPaint2.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            textPaint2.setTextAlign(Paint.Align.LEFT);
            Paint textPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint3.setColor(getResources().getColor(R.color.colorConvective));
            textPaint3.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            textPaint3.setTextAlign(Paint.Align.LEFT);
            Paint bigTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bigTextPaint.setColor(getResources().getColor(R.color.colorPrimary));
            bigTextPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            bigTextPaint.setTextAlign(Paint.Align.LEFT);
            bigTextPaint.setFakeBoldText(true);
            Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(getResources().getColor(R.color.colorGray));
            Paint linePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint2.setStyle(Paint.Style.STROKE);
            linePaint2.setColor(getResources().getColor(R.color.colorGray));
            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setColor(getResources().getColor(R.color.colorWhite));
            Paint textPaint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint5.setColor(getResources().getColor(R.color.colorTextDark));
            textPaint5.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            textPaint5.setTextAlign(Paint.Align.LEFT);
            Paint textPaint6 = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint6.setColor(Color.TRANSPARENT);
            textPaint6.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            textPaint6.setTextAlign(Paint.Align.LEFT);
            Paint linePaintMax = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaintMax.setStyle(Paint.Style.STROKE);
            linePaintMax.setStrokeWidth(3.0f);
            linePaintMax.setColor(getResources().getColor(R.color.colorMax));

            // The Plot arrives as a copy of the shown one, so its old content is cleared before
            // new items are added.
            plot.clearAll();
            plot.setLabelText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.home_page_precipitation), WeatherUnits.getPrecipitationUnitLabel(context)));
            plot.setLabelTextY(String.format(Locale.getDefault(), "[%s]", WeatherUnits.getPrecipitationUnitLabel(context)));

            android.support.v4.app.FragmentActivity activity = getActivity();
            if (activity == null || !isAdded()) {
                return;
            }

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Minimum height is half the display height, but never less than 300 dp.
            plot.setSuggestedMinimumHeight(Math.max(size.y / 2, (int) WeatherUnits.dpToPixels(context, 300F)));

            // The four queries differ only in the resolvePairId arguments. Each loadAllMatching
            // returns that series' records for this location.
            WeatherRecord weatherRecordSummary = new WeatherRecord();
            weatherRecordSummary.setLocationName(cachedLocationId);
            weatherRecordSummary.applyLocation(context, "1", "0", "0");
            weatherRecordSummary.resolvePairId(context, "1", "" + 7);
            WeatherRecord[] cachedPrecipitation = weatherRecordSummary.loadAllMatching(context);

            weatherRecordSummary = new WeatherRecord();
            weatherRecordSummary.setLocationName(cachedLocationId);
            weatherRecordSummary.applyLocation(context, "1", "0", "0");
            weatherRecordSummary.resolvePairId(context, "1", "" + 196);
            WeatherRecord[] cachedRelativeHumidity = weatherRecordSummary.loadAllMatching(context);

            weatherRecordSummary = new WeatherRecord();
            weatherRecordSummary.setLocationName(cachedLocationId);
            weatherRecordSummary.applyLocation(context, "1", "0", "0");
            weatherRecordSummary.resolvePairId(context, "" + 7, "" + 193);
            WeatherRecord[] cachedSeverity = weatherRecordSummary.loadAllMatching(context);

            weatherRecordSummary = new WeatherRecord();
            weatherRecordSummary.setLocationName(cachedLocationId);
            weatherRecordSummary.applyLocation(context, "1", "0", "0");
            weatherRecordSummary.resolvePairId(context, "1", "" + 39);
            WeatherRecord[] cachedSnow = weatherRecordSummary.loadAllMatching(context);

            // index advances only for records that are kept, so trailing slots can stay null, and
            // the later loops skip null entries.
            WeatherRecord[] combinedPrecipitation = new WeatherRecord[Math.max(
                    cachedPrecipitation.length,
                    cachedRelativeHumidity.length)]; // same size for both
            List<WeatherRecord> categoryPrecipitation = new ArrayList<>();
            List<WeatherRecord> temperaturePrecipitation = new ArrayList<>();
            String time1 = "";
            float valueT1;
            float rh1;
            float largeScale;
            float convectiveScale;
            float prevPrec = 0f;
            long time;
            long timestamp = 0;
            long timestamp2 = 0;
            int index = 0;
            float minY = 0;
            float maxY = 0;

            // combine precipitation and convective precipitation
            for (WeatherRecord aCachedPrecipitation : cachedPrecipitation) {
                // Only the previous time is remembered, so just consecutive repeats are skipped. A
                // repeated time with another record in between is kept twice.
                if (time1.equals(aCachedPrecipitation.getTime())) {
                    continue;
                }

                time1 = aCachedPrecipitation.getTime();
                valueT1 = Float.parseFloat(aCachedPrecipitation.getTemperature());
                rh1 = 0.0f;

                // Linear search for the same time in the other series. With no match, rh1 stays 0.
                for (WeatherRecord aCachedRelativeHumidity : cachedRelativeHumidity) {
                    if (aCachedPrecipitation.getTime().equals(aCachedRelativeHumidity.getTime())) {
                        rh1 = Float.parseFloat(aCachedRelativeHumidity.getTemperature());
                        break;
                    }
                }

                // Both values are multiplied by 3600 and rounded to one decimal through a
                // Locale.US string. Example: 0.00002 becomes 0.072, which rounds to 0.1, and
                // 0.00001 becomes 0.036, which rounds to 0.0.
                largeScale = Float.parseFloat(String.format(Locale.US,
                        "%.1f",
                        (double) rh1 * 60 * 60));
                convectiveScale = Float.parseFloat(String.format(Locale.US,
                        "%.1f",
                        (double) valueT1 * 60 * 60));

                double precTotal = largeScale + convectiveScale;
                combinedPrecipitation[index] = new WeatherRecord(aCachedPrecipitation);

                // After rounding, each part is a multiple of 0.1, so the 0.05 test passes when
                // either part is at least 0.1. In the example above the total is 0.1.
                if (largeScale >= 0.05 || convectiveScale >= 0.05) {
                    combinedPrecipitation[index].setTemperature(String.format(Locale.US, "%.1f", precTotal));
                } else {
                    combinedPrecipitation[index].setTemperature(String.format(Locale.US, "%.1f", 0.0f));
                }
                combinedPrecipitation[index].setTime(aCachedPrecipitation.getTime());
                categoryPrecipitation.add(combinedPrecipitation[index]);

                // The source record is reused: its temperature is overwritten with the rounded
                // convectiveScale. It goes into temperaturePrecipitation, while the copy holding
                // the total goes into categoryPrecipitation.
                aCachedPrecipitation.setTemperature(convectiveScale >= 0.05 ?
                        String.format(Locale.US, "%.1f", convectiveScale) :
                        String.format(Locale.US, "%.1f", 0.0f));
                temperaturePrecipitation.add(aCachedPrecipitation);
                index++;
            }

            // plot precipitation and convective precipitation
            timestamp = Long.parseLong(combinedPrecipitation[0].getTime());
            // The first combined record's time, parsed on the line above, is the origin of every X
            // offset and the now passed to drawPrecipitation. Its total seeds both minY and maxY.
            prevPrec = Float.parseFloat(combinedPrecipitation[0].getTemperature());
            maxY = prevPrec;
            minY = prevPrec;

            for (WeatherRecord weatherRecord : combinedPrecipitation) {
                if (weatherRecord == null) {
                    continue;
                }

                float precipValue = Float.parseFloat(weatherRecord.getTemperature());
                timestamp2 = Long.parseLong(weatherRecord.getTime());

                String precText;
                float displayedValue;
                // Display text uses 3 decimals when the conversion is 1 and 1 decimal otherwise.
                // precText follows the default locale and may use a comma. displayedValue is
                // formatted with Locale.US so parseFloat accepts it.
                if (WeatherUnits.getPrecipitationConversion(context) == 1) {
                    precText = String.format(Locale.getDefault(), "%.3f", WeatherUnits.convertPrecipitation(context, precipValue));
                    displayedValue = Float.parseFloat(String.format(Locale.US, "%.3f", WeatherUnits.convertPrecipitation(context, precipValue)));
                } else {
                    precText = String.format(Locale.getDefault(), "%.1f", WeatherUnits.convertPrecipitation(context, precipValue));
                    displayedValue = Float.parseFloat(String.format(Locale.US, "%.1f", WeatherUnits.convertPrecipitation(context, precipValue)));
                }

                // A value label is added only when the value does not round to zero. For example,
                // 0.0004 in 3-decimal mode shows 0.000 and gets no label. Y position, minY and
                // maxY stay in base units.
                if (displayedValue != 0) {
                    plot.addPlainPoint(precText, timestamp2 - timestamp, precipValue, textPaint5);
                }

                if (maxY < precipValue) {
                    maxY = precipValue;
                }

                if (minY > precipValue) {
                    minY = precipValue;
                }
            }

            // Pads the X range by 3 hours on each side. Records from offset 0 to 172800 give
            // −10800 to 183600.
            plot.setMinX(0.0f - 3 * 60 * 60);
            plot.setMaxX(timestamp2 - timestamp + 3 * 60 * 60);
            // minY is truncated, and maxY is raised by 1 before truncation. A max of 2.4 gives 3,
            // and a min of 0.3 gives 0.
            plot.setMinY((int) minY);
            plot.setMaxY((int) (maxY + 1));

            // If another load has started since this one took its id, this Plot is dropped before
            // drawing and is never shown.
            if (requestId != requestCounter.get()) return;
            drawAxes(textPaint, linePaint2, plot);
            drawPrecipitation(timestamp, textPaint, bigTextPaint, linePaint, linePaintMax, plot);

            // Total bars are 3 hours wide (±5400 s) around each record time and rise from 0 to the
            // total.
            for (WeatherRecord weatherRecord : categoryPrecipitation) {
                if (weatherRecord == null) {
                    continue;
                }

                float category = Float.parseFloat(weatherRecord.getTemperature());
                long time3 = Long.parseLong(weatherRecord.getTime());
                plot.addRect(time3 - 3 * 60 * 60 / 2 - timestamp, category, time3 + 3 * 60 * 60 / 2 - timestamp, 0.0f, textPaint3);
            }
            // Bars of the same width rise from 0 to the rounded convectiveScale value. Each is one
            // part of the total at the same time, so it is no taller than the total bar.
            for (WeatherRecord weatherRecord : temperaturePrecipitation) {
                if (weatherRecord == null) {
                    continue;
                }

                float temp = Float.parseFloat(weatherRecord.getTemperature());
                long time3 = Long.parseLong(weatherRecord.getTime());
                plot.addRect(time3 - 3 * 60 * 60 / 2 - timestamp, temp, time3 + 3 * 60 * 60 / 2 - timestamp, 0, textPaint2);
            }

            // severityCat walks categoryPrecipitation in step with the accepted severity records.
            // Records earlier than severityTimestamp, the first total's time, are ignored by both
            // the snow loop and the severity loop.
            int severityCat = 0;
            long severityTimestamp = Long.parseLong(categoryPrecipitation.get(0).getTime());

            // snow share of the total precipitation
            int snowIndex = 0;
            for (WeatherRecord aCachedSnow : cachedSnow) {
                if (snowIndex < 0) {
                    snowIndex++;
                    continue;
                }
                try {
                    if (aCachedSnow == null) {
                        continue;
                    }
                    // A continue inside the try skips the increment at the bottom, so null or
                    // early snow records do not advance snowIndex, while a caught exception still
                    // does. The n-th accepted snow value thus pairs with the n-th total. Example:
                    // total 2.0 and a snow value of 25 give a 0.5-high bar.
                    float snowPercent = Math.round(Float.parseFloat(aCachedSnow.getTemperature()));
                    long snowTime = Long.parseLong(aCachedSnow.getTime());
                    if (snowTime < severityTimestamp) {
                        continue;
                    }
                    float total = Float.parseFloat(categoryPrecipitation.get(snowIndex).getTemperature());
                    long snowOffset = snowTime - timestamp;
                    plot.addRect(snowOffset - 3 * 60 * 60 / 2, total * snowPercent / 100.0f, snowOffset + 3 * 60 * 60 / 2, 0.0f, backgroundPaint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                snowIndex++;
            }

            for (WeatherRecord aCachedSeverity : cachedSeverity) {
                if (aCachedSeverity == null) {
                    continue;
                }
                if (severityCat < 0) {
                    severityCat++;
                    continue;
                }

                // The band thresholds below compare this value. Values of 0 and above still
                // advance severityCat.
                float cat = Float.parseFloat(aCachedSeverity.getTemperature());
                time = Long.parseLong(aCachedSeverity.getTime());

                if (time < severityTimestamp) {
                    continue;
                }

                // Three bands: above -2 and below 0 uses the storm-possible color, -2 down to
                // above -6 storm-likely, -6 or below severe. Values of 0 and above add no icon.
                if (cat < 0 && cat > -2) {
                    try {
                        Paint textPaintSevere = new Paint(Paint.ANTI_ALIAS_FLAG);
                        textPaintSevere.setColor(getResources().getColor(R.color.colorLiftedIndexStormPossible));
                        textPaintSevere.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
                        textPaintSevere.setTextAlign(Paint.Align.LEFT);
                        // The icon sits above the paired total by 5% of max(1, maxY). A total of
                        // 2.0 with maxY 4 gives 2.2, and with maxY 0.5 the lift is 0.05. X is
                        // shifted 2700 s (three quarters of an hour) left of the record time. An
                        // index past the end of the totals is caught and printed.
                        WeatherRecord item = categoryPrecipitation.get(severityCat);
                        if (item != null) {
                            float severity = Float.parseFloat(item.getTemperature());
                            severity = severity + Math.max(1, maxY) * 0.05f;
                            int finalSeverity = (int) getResources().getDimension(R.dimen.SimpleImage1x5);
                            int finalSeverity2 = (int) getResources().getDimension(R.dimen.SimpleImage1x5);
                            plot.addIconPoint("", time - timestamp - 3 * 60 * 60 / 4, severity, textPaintSevere, textPaintSevere, R.drawable.ic_storm_plot_black_24px, finalSeverity, finalSeverity2, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (cat <= -2 && cat > -6) {
                    try {
                        Paint textPaintSevere = new Paint(Paint.ANTI_ALIAS_FLAG);
                        textPaintSevere.setColor(getResources().getColor(R.color.colorLiftedIndexStormLikely));
                        textPaintSevere.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
                        textPaintSevere.setTextAlign(Paint.Align.LEFT);
                        // Same placement as the band above, with the storm-likely color.
                        WeatherRecord item = categoryPrecipitation.get(severityCat);
                        if (item != null) {
                            float severity = Float.parseFloat(item.getTemperature());
                            severity = severity + Math.max(1, maxY) * 0.05f;
                            int finalSeverity = (int) getResources().getDimension(R.dimen.SimpleImage1x5);
                            int finalSeverity2 = (int) getResources().getDimension(R.dimen.SimpleImage1x5);
                            plot.addIconPoint("", time - timestamp - 3 * 60 * 60 / 4, severity, textPaintSevere, textPaintSevere, R.drawable.ic_storm_plot_black_24px, finalSeverity, finalSeverity2, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (cat <= -6) {
                    try {
                        Paint textPaintSevere = new Paint(Paint.ANTI_ALIAS_FLAG);
                        textPaintSevere.setColor(getResources().getColor(R.color.colorLiftedIndexSevereStormLikely));
                        textPaintSevere.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
                        textPaintSevere.setTextAlign(Paint.Align.LEFT);
                        // Same placement again, with the severe color.
                        WeatherRecord item = categoryPrecipitation.get(severityCat);
                        if (item != null) {
                            float severity = Float.parseFloat(item.getTemperature());
                            severity = severity + Math.max(1, maxY) * 0.05f;
                            int finalSeverity = (int) getResources().getDimension(R.dimen.SimpleImage1x5);
                            int finalSeverity2 = (int) getResources().getDimension(R.dimen.SimpleImage1x5);
                            plot.addIconPoint("", time - timestamp - 3 * 60 * 60 / 4, severity, textPaintSevere, textPaintSevere, R.drawable.ic_storm_plot_black_24px, finalSeverity, finalSeverity2, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Advances for every non-null record at or after severityTimestamp, whether or not
                // an icon was added, so the pairing with totals stays aligned.
                severityCat++;
            }
        } catch (Exception e) {
            // the data could not be plotted
            if (isAdded() || getActivity() != null) {
                // Any failure in the body ends here. The spinner's post moves the error display
                // and exit from full screen onto the UI thread.
                locationSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        getViewController().showError(getString(R.string.no_data));
                        getViewController().exitFullScreen();
                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the title and hides the back and home buttons before the views are wired up.
        getViewController().setTitle(getString(R.string.home_page_precipitation));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);

        // initialize UI
        locationSpinner = (Spinner) view.findViewById(R.id.spinnerLocation);
        plotLayout = (LinearLayout) view.findViewById(R.id.layoutPlot);
        plot = (Plot) view.findViewById(R.id.plot);
        FloatingActionButton fullScreenButton = (FloatingActionButton) view.findViewById(R.id.fullScreen);

        final Context context = getContext();
        android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity != null && context != null && isAdded()) {
            ((TextView) view.findViewById(R.id.precipitation)).setText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.precipitation_total), WeatherUnits.getPrecipitationUnitLabel(context)));
            ((TextView) view.findViewById(R.id.precipitationLarge)).setText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.precipitation_large_scale), WeatherUnits.getPrecipitationUnitLabel(context)));
            ((TextView) view.findViewById(R.id.precipitationConvective)).setText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.precipitation_convective), WeatherUnits.getPrecipitationUnitLabel(context)));
            ((TextView) view.findViewById(R.id.precipitationSnow)).setText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.snow), WeatherUnits.getPrecipitationUnitLabel(context)));

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // width actually holds the display height (size.y). As in loadPrecipitation, the
            // minimum height is half of it but at least 300 dp.
            int width = size.y;
            plot.setSuggestedMinimumHeight(Math.max(width / 2, (int) WeatherUnits.dpToPixels(context, 300F)));
            // Kept invisible until a load is swapped in. onItemSelected also reads this visibility
            // to decide whether to reload.
            plot.setVisibility(View.INVISIBLE);

            // When returning from full screen, the parked Plot is taken from its current parent
            // and inserted at index 0 in place of the layout's plot. It then becomes the plot
            // field.
            if (detachedPlot != null) {
                if (detachedPlot.getParent() != null) {
                    ((LinearLayout) detachedPlot.getParent()).removeView(detachedPlot);
                }

                plotLayout.removeView(plotLayout.getChildAt(0));
                plotLayout.addView(detachedPlot, 0);
                plot = detachedPlot;
                detachedPlot = null;
            }

            // create spinner
            LocationSpinnerAdapter locationAdapter = new LocationSpinnerAdapter(activity);
            locationSpinner.setAdapter(locationAdapter);
            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reloads only when the location changes or no plot is visible. Picking the
                    // already shown location again does nothing.
                    if (selectedLocationId != id || plot.getVisibility() != View.VISIBLE) {
                        selectedLocationId = id;
                        getViewController().checkForecastAge(PrecipitationFragment2.this, context, selectedLocationId);
                        plot.setVisibility(View.INVISIBLE);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    // The load fills a new Plot built from the current one off the
                                    // UI thread. The shown plot stays in place until
                                    // drawPrecipitation swaps it.
                                    loadPrecipitation(selectedLocationId, new Plot(context, plot));
                                }
                            }
                        }).start();

                        // save the selection
                        WeatherUnits.putStringPreference(context, "location", "" + selectedLocationId);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // restore selection
            String locationId = WeatherUnits.getStringPreference(context, "location");
            // An empty preference means nothing was saved. The parse sits inside the loop, so a
            // non-numeric value prints one stack trace per item. A matching item is selected,
            // which leads the listener above to start the load.
            if (!locationId.isEmpty()) {
                for (int i = 0; i < locationAdapter.getCount(); i++) {
                    long id = locationAdapter.getItemId(i);
                    try {
                        if (Long.parseLong(locationId) == id) {
                            locationSpinner.setSelection(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a visible, loaded plot is detached. It is kept in detachedPlot until
                    // the next onViewCreated reattaches it.
                    if (plot.getVisibility() == View.VISIBLE) {
                        detachedPlot = plot;
                        ((LinearLayout) detachedPlot.getParent()).removeView(detachedPlot);
                    }
                    getViewController().showPrecipitationPlotFull(true, true);
                }
            });

            getViewController().onCreateAdView(view);
        }
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        final Context context = getContext();

        // Reloads the last selected location. Nothing happens while no location has been chosen
        // (id 0) or the fragment is not attached.
        if (selectedLocationId == 0 || context == null || !isAdded()) {
            return;
        }

        plot.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    loadPrecipitation(selectedLocationId, new Plot(context, plot));
                }
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
