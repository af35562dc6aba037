/*
 * Shows a meteogram for a location picked from a spinner. A selection that changes the location or
 * finds the plot hidden, and onPrepare, start a worker thread that copies the displayed Plot and
 * fills the copy with six stacked series. Through drawTimeAxis the thread then posts back to the
 * UI thread, which swaps the copy into plotLayout and scrolls it to the current time. The y axis
 * runs from 0 to 600 in six 100-unit bands, whose data occupy 80 units above offsets 5, 105, 205,
 * 305, 405 and 505, each scaled by its own ks = 80 / (max - min). X values are seconds relative to
 * the first loaded record's time, and a shared request counter lets only the newest load reach the
 * screen.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.GradientShader;
import com.blogspot.belratia.wearher.pocketweather.Plot;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;
import com.blogspot.belratia.wearher.pocketweather.adapter.LocationSpinnerAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the view references set in onViewCreated plus the state shared with loader threads:
 * locationId, plot and checkLabels are read on background threads while the UI thread may change
 * them.
 */
public class MeteogramFragment2 extends ViewControllerFragment {
    public static String TAG = "appCode" + MeteogramFragment2.class.getSimpleName();
    /**
     * Id of the selected spinner item, read by the loader threads; onPrepare and the label
     * checkbox listener treat 0 as no location chosen.
     */
    private long locationId;
    private Spinner locationSpinner;
    private LinearLayout plotLayout;
    /**
     * The plot currently shown; after a successful load drawTimeAxis replaces it with the freshly
     * drawn copy, and onViewCreated may replace it with fullScreenPlot.
     */
    private Plot plot;
    private CheckBox checkLabels;
    private static String CHECK_LABELS_KEY = "meteoCheckLabels";
    /**
     * Set by the full-screen button to the shown plot after detaching it from its parent; the next
     * onViewCreated puts it back into plotLayout at index 0 and clears this field.
     */
    private Plot fullScreenPlot;
    /**
     * Incremented by every load, and loads may run on several threads at once, so the counter is
     * atomic.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();

    @Override
    public void onPause() {
        super.onPause();
        // The label checkbox state is saved here and again in onDestroyView, and onViewCreated
        // restores it on the next creation.
        WeatherUnits.putBooleanPreference(getContext(), CHECK_LABELS_KEY, checkLabels.isChecked());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meteogram_plot, container, false);
    }

    /**
     * Adds hour ticks every 3 hours (10800 s) starting one step after minX, one day label per day,
     * and a vertical line at the current time, then hands the finished plot to the UI thread. X
     * values are seconds from timeShift, so each tick's clock time is formatted from (i +
     * timeShift) seconds. Example: with minX -10800 the first tick is at x 0, the first record's
     * own time.
     */
    void drawTimeAxis(final long timeShift, Paint minuteLabelPaint, Paint hourLabelPaint, Paint nowPaint, final Plot plot) {
        for (long i = (int) plot.getMinX() + 10800; i < (int) plot.getMaxX(); i += 10800L) {
            // The hour is formatted with Locale.US so the two-digit result can be parsed as an
            // integer just below.
            String hour = TimeUtils.formatLocal("HH", new Date((i + timeShift) * 1000),
                    Locale.US);
            plot.addVerticalAxisLabel(hour, i,
                    minuteLabelPaint, minuteLabelPaint, false);
            int iHour = Integer.parseInt(hour);
            // Only ticks at hours 9, 10 and 11 pass both tests (9 + 3 reaches 12, 8 + 3 does not),
            // so on a regular 3-hour grid one tick per day carries the day label, placed 5400 s
            // (1.5 h) later.
            if (iHour < 12) {
                iHour += 3;
                if (iHour >= 12) {
                    String dayLabel = TimeUtils.formatLocal("EEE - dd MMM yyyy",
                            new Date((i + timeShift) * 1000), Locale.getDefault());
                    plot.addVerticalAxisLabel(dayLabel, i + 5400L,
                            hourLabelPaint, hourLabelPaint, true);
                }
            }
        }

        final long now = TimeUtils.currentUtcSeconds();
        // Seconds since the first record. Both ends go through plot.clampX, so they share one x
        // and the line is vertical from maxY down to minY.
        final long adjustedTime = now - timeShift;

        plot.addLine(plot.clampX(adjustedTime), plot.getMaxY(),
                plot.clampX(adjustedTime), plot.getMinY(), nowPaint);

        // Null until onViewCreated has run; without the spinner there is nothing to post through,
        // so the drawn copy is not shown.
        if (locationSpinner == null)
            return;

        if (isAdded()) {
            // This method runs on the loader thread, so the view swap is posted to the UI thread
            // via the spinner.
            locationSpinner.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Precipitation in UI");
                    // The fragment may be gone by the time this runs
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }

                    // Removes whatever plotLayout holds at index 0 before the new copy is added.
                    plotLayout.removeView(plotLayout.getChildAt(0));
                    plotLayout.addView(plot);

                    if (isAdded()) {
                        // Posted once more so setup and scrolling run in a later message, after
                        // the add above.
                        plot.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    plot.setup();

                                    // Scrolls so that the current time sits at the same fraction
                                    // of the scroll range as of the x range. Example: now 86400 s
                                    // after start with maxX 432000 gives 0.2 of getMaxScroll(); a
                                    // negative result, when the first record lies in the future,
                                    // becomes 0.
                                    plot.setScrollWithAnimation(Math.max((int) (adjustedTime / plot.getMaxX() * plot.getMaxScroll()), 0));
                                    // Only now does the copy become the field plot, so later
                                    // selections and the full-screen button act on the plot that
                                    // is attached.
                                    MeteogramFragment2.this.plot = plot;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shades each daylight window found by sampling every 12 hours (43200 s) from half a day
     * before minX to half a day after maxX. getDaylightWindow gets the location id and an absolute
     * time as strings and returns absolute start and end seconds, which are shifted back by
     * timeShift and clipped to the x range.
     */
    void drawIntervals(long timeShift, Paint paint, Plot plot) {
        long[] lastDayDaylight = {0L, 0L};
        for (long t = (int) plot.getMinX() - 43200; t <= (int) plot.getMaxX() + 43200; t += 43200L) {
            long[] daylight = WeatherUnits.getDaylightWindow(getContext(), "" + locationId, "" + (t + timeShift));
            // Two samples in one day often return the same window; a window is drawn only when
            // both its start and end differ from the last drawn one, so repeats are not stacked.
            if (lastDayDaylight[0] != daylight[0] && lastDayDaylight[1] != daylight[1]) {
                plot.addRect(Math.max(daylight[0] - timeShift, plot.getMinX()), plot.getMaxY(),
                        Math.min(daylight[1] - timeShift, plot.getMaxX()), plot.getMinY(), paint);
                lastDayDaylight[0] = daylight[0];
                lastDayDaylight[1] = daylight[1];
            }
        }
    }

    /**
     * Runs on a worker thread and draws every series into the given plot, a copy not yet on
     * screen. Each block loads records, derives rounded bounds, calls its ruler drawer, then adds
     * points, lines or bars. The first block fixes startTime and the x range that later blocks and
     * drawIntervals rely on. Success ends in drawTimeAxis, which shows the plot; any exception
     * inside the try falls through to a posted no-data error.
     */
    void loadMeteogramData(final long locationId, final Plot plot) {
        final String locationName = "" + locationId;
        // Each load takes a fresh id. The check just before drawing compares it with the counter,
        // so an older load that finishes late is discarded.
        final int requestId = requestCounter.incrementAndGet();
        try {
            Paint gridValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridValuePaint.setColor(getResources().getColor(R.color.colorPrimary));
            gridValuePaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            gridValuePaint.setTextAlign(Paint.Align.LEFT);
            Paint fluentTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fluentTimePaint.setColor(getResources().getColor(R.color.colorPrimary));
            fluentTimePaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            fluentTimePaint.setTextAlign(Paint.Align.LEFT);
            fluentTimePaint.setFakeBoldText(true);
            Paint gridLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridLabelPaint.setColor(getResources().getColor(R.color.colorPrimary));
            gridLabelPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            gridLabelPaint.setTextAlign(Paint.Align.LEFT);
            gridLabelPaint.setFakeBoldText(true);
            Paint grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            grayPaint.setColor(getResources().getColor(R.color.colorGray));

            Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setColor(getResources().getColor(R.color.colorGrayFade));

            Paint nowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            nowPaint.setColor(getResources().getColor(R.color.colorWhite));

            Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            valuePaint.setColor(getResources().getColor(R.color.colorTextDark));
            valuePaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerYTextSizeMeteogram));
            valuePaint.setTextAlign(Paint.Align.LEFT);

            Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setColor(getResources().getColor(R.color.colorPrimary));
            titlePaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerYTextSizeMeteogram));
            titlePaint.setTextAlign(Paint.Align.LEFT);

            Paint maxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maxPaint.setStyle(Paint.Style.STROKE);
            maxPaint.setStrokeWidth(3f);
            maxPaint.setColor(getResources().getColor(R.color.colorMax));

            Paint darkblue = new Paint(Paint.ANTI_ALIAS_FLAG);
            darkblue.setColor(getResources().getColor(R.color.colorMax));
            darkblue.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            darkblue.setTextAlign(Paint.Align.LEFT);

            Paint yellow = new Paint(Paint.ANTI_ALIAS_FLAG);
            yellow.setColor(getResources().getColor(R.color.colorLarge));
            yellow.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            yellow.setTextAlign(Paint.Align.LEFT);

            Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
            red.setColor(getResources().getColor(R.color.colorConvective));
            red.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            red.setTextAlign(Paint.Align.LEFT);
            final Context context = getContext();
            // Clears the plot and its axis label texts so nothing from earlier drawing remains.
            plot.clearAll();
            plot.setLabelText("");
            plot.setLabelTextY("");

            final android.support.v4.app.FragmentActivity activity = getActivity();
            // Without an activity there is no display to size against; returning inside the try
            // also skips the no-data message.
            if (activity == null) {
                return;
            }
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Height is the larger of the screen height and 700 dp, so the six bands keep a usable
            // size on short screens.
            plot.setSuggestedMinimumHeight(Math.max(size.y, (int) WeatherUnits.dpToPixels(getContext(), 700f)));
            // Six bands of 100 units: y 0-100, 100-200 and so on up to 500-600. drawLabelRuler
            // relies on this range to place one caption per band.
            plot.setMinY(0);
            plot.setMaxY(600);
            // Epoch seconds of the first block's query record. Every later x value is a record
            // time minus startTime, and drawIntervals and drawTimeAxis receive it as the shift
            // back to absolute time.
            long startTime;
            // Humidity
            {
                float maxTemperature;
                float minTemperature;
                WeatherRecord temperatureRecord = new WeatherRecord();
                temperatureRecord.setLocationName(locationName);
                temperatureRecord.applyLocation(context, "103", "0", "2");
                temperatureRecord.resolvePairId(context, "1", "1");
                WeatherRecord[] temperatureRecords = temperatureRecord.loadAllMatching(getContext());
                // startTime and the first max are read from the query record after
                // loadAllMatching, not from the array; a missing or unparsable time or value
                // throws here and ends in the no-data message.
                startTime = Long.parseLong(temperatureRecord.getTime());
                maxTemperature = Float.parseFloat(temperatureRecord.getTemperature());
                minTemperature = maxTemperature;
                for (WeatherRecord tr : temperatureRecords) {
                    float tTemperature = Float.parseFloat(tr.getTemperature());
                    if (maxTemperature < tTemperature) {
                        maxTemperature = tTemperature;
                    }
                    if (minTemperature > tTemperature) {
                        minTemperature = tTemperature;
                    }
                }
                // Bounds are rounded outward to tens. Example: values 43 to 87 give min 40 and max
                // 90, so ks is 80 / 50 = 1.6 and 87 maps to (87 - 40) * 1.6 + 305 = 380.2.
                maxTemperature = ((int) Math.ceil(maxTemperature / 10f)) * 10;
                minTemperature = (int) Math.floor(minTemperature / 10.0) * 10;

                float ks = 80f / (maxTemperature - minTemperature);
                // Equal bounds would make the factor infinite; ks 1 instead keeps every point at
                // the band base.
                if (maxTemperature == minTemperature) ks = 1f;
                Paint temperaturePaint = new Paint(valuePaint);
                temperaturePaint.setColor(getResources().getColor(R.color.colorPrimary));

                long time = startTime;

                {
                    int ix = 0;
                    for (WeatherRecord tr : temperatureRecords) {
                        float temperature = Float.parseFloat(tr.getTemperature());
                        time = Long.parseLong(tr.getTime());
                        // Each record draws a segment to the next, so the last record contributes
                        // only its point.
                        if (ix < temperatureRecords.length - 1) {
                            float tNextTemperature = Float.parseFloat(
                                    temperatureRecords[ix + 1].getTemperature());
                            plot.addLine(
                                    time - startTime,
                                    (temperature - minTemperature) * ks + 305f,
                                    (float) (Long.parseLong(temperatureRecords[ix + 1].getTime()) - startTime),
                                    (tNextTemperature - minTemperature) * ks + 305f,
                                    temperaturePaint);
                        }
                        int temperatureIntValue = Math.round(Float.parseFloat(tr.getTemperature()));
                        String mainTemperatureValue = String.format(Locale.getDefault(), "%d", temperatureIntValue);
                        plot.addPoint(mainTemperatureValue, time - startTime,
                                (temperature - minTemperature) * ks + 305f,
                                temperaturePaint, temperaturePaint);
                        ix++;
                    }
                }

                // The x range runs from 3 hours before the first record to 3 hours after the last.
                // time still holds the last record's time here, or startTime when no records came
                // back, giving -10800 to 10800.
                plot.setMinX(-10800f);
                plot.setMaxX(time - startTime + 10800L);

                drawTensRuler(gridValuePaint, gridPaint, plot, minTemperature, maxTemperature);
                // Must follow setMinX and setMaxX, because drawIntervals samples and clips against
                // the range just set.
                drawIntervals(startTime, nowPaint, plot);
            }

            // Pressure
            {
                float maxTemperature;
                float minTemperature;
                WeatherRecord temperatureRecord = new WeatherRecord();
                temperatureRecord.setLocationName(locationName);
                // The preference picks which parameters the query uses; if that query returns null
                // or nothing, the block below retries with the other set.
                if (WeatherUnits.isPressMslEnabled(context)) {
                    temperatureRecord.applyLocation(context, "101", "0", "0");
                    temperatureRecord.resolvePairId(context, "3", "1");
                } else {
                    temperatureRecord.applyLocation(context, "1", "0", "0");
                    temperatureRecord.resolvePairId(context, "3", "0");
                }
                temperatureRecord.refreshExisting(context);
                WeatherRecord[] temperatureRecords = temperatureRecord.loadAllMatching(getContext());
                // Retries with the parameters used when the preference is off, and the bounds
                // below are then seeded from that record.
                if (temperatureRecords == null || temperatureRecords.length <= 0) {
                    temperatureRecord.applyLocation(context, "1", "0", "0");
                    temperatureRecord.resolvePairId(context, "3", "0");
                    temperatureRecord.refreshExisting(context);
                    temperatureRecords = temperatureRecord.loadAllMatching(context);
                }
                maxTemperature = Float.parseFloat(temperatureRecord.getTemperature());
                minTemperature = maxTemperature;
                for (WeatherRecord tr : temperatureRecords) {
                    float tTemperature = Float.parseFloat(tr.getTemperature());
                    if (maxTemperature < tTemperature) {
                        maxTemperature = tTemperature;
                    }
                    if (minTemperature > tTemperature) {
                        minTemperature = tTemperature;
                    }
                }
                // In conversion mode 3 the rounding works on ten times the value, giving finer
                // steps. Example: if the converted value of ten times the max is 10133, it becomes
                // ceil(10133 / 5) * 5 = 10135, goes back through pressureToBase and is divided by
                // ten. Other modes round the converted max up and the min down to multiples of 5
                // before converting back.
                if (WeatherUnits.getPressConversion(context) == 3) {
                    maxTemperature = ((int) Math.ceil(
                            WeatherUnits.convertPressure(
                                    getContext(), maxTemperature * 10f) / 5.0)) * 5;
                    maxTemperature = WeatherUnits.pressureToBase(getContext(), maxTemperature) / 10f;
                    minTemperature = ((int) Math.floor(
                            WeatherUnits.convertPressure(
                                    getContext(), minTemperature * 10f) / 5.0)) * 5;
                    minTemperature = WeatherUnits.pressureToBase(getContext(), minTemperature) / 10f;
                } else {
                    maxTemperature = ((int) Math.ceil(
                            WeatherUnits.convertPressure(
                                    getContext(), maxTemperature) / 5.0)) * 5;
                    maxTemperature = WeatherUnits.pressureToBase(getContext(), maxTemperature);
                    minTemperature = ((int) Math.floor(
                            WeatherUnits.convertPressure(
                                    getContext(), minTemperature) / 5.0)) * 5;
                    minTemperature = WeatherUnits.pressureToBase(getContext(), minTemperature);
                }
                // The span is kept because the colour of each bar below depends on where its
                // reading lies inside it.
                float pressureSpan = maxTemperature - minTemperature;
                float ks = 80f / pressureSpan;
                if (maxTemperature == minTemperature) ks = 1f;

                // Draws labels and grid lines for the band at 205 from the same bounds, so ticks
                // line up with the bars.
                drawTemperatureRuler(gridValuePaint, gridPaint, plot, minTemperature, maxTemperature);

                for (WeatherRecord tr : temperatureRecords) {
                    float temperature = Float.parseFloat(tr.getTemperature());
                    long time = Long.parseLong(tr.getTime());

                    // Labels are whole numbers when the displayed span exceeds 5 units and one
                    // decimal otherwise, so small variations stay visible.
                    String mainTemperatureValue = WeatherUnits.convertPressure(getContext(), maxTemperature)
                            - WeatherUnits.convertPressure(getContext(), minTemperature) > 5 ?
                            String.format(Locale.getDefault(), "%d",
                                    Math.round(WeatherUnits.convertPressure(getContext(), temperature))) :
                            String.format(Locale.getDefault(), "%.1f", WeatherUnits.convertPressure(
                                    getContext(), temperature));
                    plot.addPlainPoint(mainTemperatureValue, time - startTime,
                            (temperature - minTemperature) * ks + 205f,
                            valuePaint);

                    Paint pressurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    {
                        int c;
                        // Colour follows the raw value. Above 103000 only the red channel is set,
                        // falling from 255 at 103000 to 0 at 105000; at 104000 it is (int) (255 -
                        // 10 * 255 / 20) = 127.
                        if (temperature > 103000) {
                            c = Color.argb(255, (int) Math.max(0f, Math.min(255f,
                                    255f - (temperature / 100f - 1030f) * 255f / 20f)),
                                    Math.max(0, Math.min(255, 0)),
                                    Math.max(0, Math.min(255, 0))
                            );
                        } else {
                            float[] c2;
                            // Between 94000 and 103000 the hue runs from 324 down to 0 at full
                            // saturation and value. Example: 98000 gives 360 - (980 - 930) / 100 *
                            // 360 = 180.
                            if (temperature > 94000) {
                                c2 = new float[]{
                                        360f - (temperature / 100f - 930f) / 100f * 360f, 1f, 1f
                                };
                            } else {
                                // At or below 94000 a colour with red 48, green 63 and blue t /
                                // 100 * 255 / 450 (clamped to 255) gets a new HSV value: old value
                                // times the reading's fraction of the span times 0.6, plus 0.3, so
                                // the band minimum always gets value 0.3.
                                int base = Color.argb(255,
                                        48,
                                        63,
                                        (int) Math.max(0f, Math.min(255f, temperature / 100f * 255f / 450f)));
                                c2 = new float[3];
                                Color.colorToHSV(base, c2);
                                c2[2] = c2[2] * (temperature - minTemperature) / pressureSpan * 0.6f + 0.3f;
                            }
                            c = Color.HSVToColor(c2);
                        }

                        pressurePaint.setColor(c);
                    }

                    long offset = time - startTime;
                    // Each bar is 3 hours wide (5400 s on each side), centred on the record time,
                    // and rises from the band base at 205.
                    plot.addRect(offset - 5400L,
                            (temperature - minTemperature) * ks + 205f,
                            offset + 5400L,
                            205f,
                            pressurePaint);
                }
            }

            // Clouds
            {
                float maxTemperature;
                float minTemperature;
                WeatherRecord temperatureRecord = new WeatherRecord();
                temperatureRecord.setLocationName(locationName);
                temperatureRecord.applyLocation(context, "10", "0", "0");
                temperatureRecord.resolvePairId(context, "6", "1");
                WeatherRecord[] temperatureRecords = temperatureRecord.loadAllMatching(getContext());
                maxTemperature = Float.parseFloat(temperatureRecord.getTemperature());
                minTemperature = maxTemperature;
                for (WeatherRecord tr : temperatureRecords) {
                    float tTemperature = Float.parseFloat(tr.getTemperature());
                    if (maxTemperature < tTemperature) {
                        maxTemperature = tTemperature;
                    }
                    if (minTemperature > tTemperature) {
                        minTemperature = tTemperature;
                    }
                }
                // Rounded outward to multiples of 25. Example: 0 to 100 gives ks 0.8, so 50 sits
                // at 5 + 50 * 0.8 = 45.
                maxTemperature = ((int) Math.ceil(maxTemperature / 25f)) * 25;
                minTemperature = (int) Math.floor(minTemperature / 25.0) * 25;

                float ks = 80f / (maxTemperature - minTemperature);
                if (maxTemperature == minTemperature) ks = 1f;
                drawTwentyFiveRuler(gridValuePaint, gridPaint, plot, minTemperature, maxTemperature);

                Paint piPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // One shader and one paint are shared by every bar of this band.
                GradientShader gradientShader = new GradientShader(
                        0f, 0f, 0f, 0f,
                        getResources().getColor(R.color.colorGrayFade),
                        getResources().getColor(R.color.colorTextLightFade2),
                        Shader.TileMode.MIRROR);
                for (WeatherRecord tr : temperatureRecords) {
                    float temperature = Float.parseFloat(tr.getTemperature());
                    // Zero readings draw neither a label nor a bar.
                    if (temperature != 0.) {
                        long time = Long.parseLong(tr.getTime());

                        String mainTemperatureValue = String.format(Locale.getDefault(), "%d",
                                Math.round(Float.parseFloat(tr.getTemperature())));
                        long offset = time - startTime;
                        float y = 5f + (temperature - minTemperature) * ks;
                        plot.addPlainPoint(mainTemperatureValue, offset, y, valuePaint);

                        plot.addRect(offset - 5400L, y, offset + 5400L, 5f, piPaint,
                                gradientShader);
                    }
                }
            }

            // Precipitation
            {
                // Loads four series for the band at 405: two amounts summed into each bar, a third
                // whose values choose storm icons, and a fourth whose value divided by 100 scales
                // a grey bar.
                WeatherRecord listRain = new WeatherRecord();
                listRain.setLocationName(locationName);
                listRain.applyLocation(context, "1", "0", "0");
                listRain.resolvePairId(context, "1", "7");
                WeatherRecord[] listRainRecords = listRain.loadAllMatching(getContext());

                WeatherRecord listHum = new WeatherRecord();
                listHum.setLocationName(locationName);
                listHum.applyLocation(context, "1", "0", "0");
                listHum.resolvePairId(context, "1", "196");
                WeatherRecord[] listHumRecords = listHum.loadAllMatching(getContext());

                WeatherRecord listStorm = new WeatherRecord();
                listStorm.setLocationName(locationName);
                listStorm.applyLocation(context, "1", "0", "0");
                listStorm.resolvePairId(context, "7", "193");
                WeatherRecord[] listStormRecords = listStorm.loadAllMatching(context);

                WeatherRecord listClouds = new WeatherRecord();
                listClouds.setLocationName(locationName);
                listClouds.applyLocation(context, "1", "0", "0");
                listClouds.resolvePairId(context, "1", "39");
                WeatherRecord[] listCloudsRecords = listClouds.loadAllMatching(context);

                // Sized for the longer of the two amount series but filled only from the first, so
                // unfilled slots stay null, which is why the loops below skip nulls.
                WeatherRecord[] recordRainMapped = new WeatherRecord[Math.max(
                        listRainRecords.length, listHumRecords.length)];

                WeatherRecord[] listRecords = listRainRecords;

                ArrayList<WeatherRecord> peakStormCollector = new ArrayList<>();
                ArrayList<WeatherRecord> sourceStormCollector = new ArrayList<>();

                int ix0 = 0;
                String day = "";
                for (WeatherRecord tr : listRecords) {
                    // Skips a record whose time equals the previous one, so only consecutive
                    // duplicates are dropped.
                    if (day.equals(tr.getTime())) continue;
                    day = tr.getTime();
                    float rainValue = Float.parseFloat(tr.getTemperature());
                    float hum = 0f;
                    // The second amount is matched by equal time string; with no match it counts
                    // as 0.
                    for (WeatherRecord hr : listHumRecords) {
                        if (tr.getTime().equals(hr.getTime())) {
                            hum = Float.parseFloat(hr.getTemperature());
                            break;
                        }
                    }

                    // Both amounts are multiplied by 3600 and rounded to one decimal through a
                    // Locale.US string, so later tests see the rounded numbers. Example: 0.00025
                    // becomes 0.9.
                    float precipitationValue1 = Float.parseFloat(
                            String.format(Locale.US, "%.1f", hum * 3600d));
                    float precipitationValue2 = Float.parseFloat(
                            String.format(Locale.US, "%.1f", rainValue * 3600d));
                    double precipitationValue0 = precipitationValue2 + precipitationValue1;

                    recordRainMapped[ix0] = new WeatherRecord(tr);

                    // After rounding to tenths, at least 0.05 means 0.1 or more; if neither part
                    // reaches that, the total is stored as 0.0.
                    if (precipitationValue2 >= 0.05 || precipitationValue1 >= 0.05) {
                        recordRainMapped[ix0].setTemperature(
                                String.format(Locale.US, "%.1f", precipitationValue0));
                    } else {
                        recordRainMapped[ix0].setTemperature(
                                String.format(Locale.US, "%.1f", 0f));
                    }
                    recordRainMapped[ix0].setTime(tr.getTime());
                    peakStormCollector.add(recordRainMapped[ix0]);

                    // Rewrites the loaded first-series record in place to hold only its own
                    // rounded part; these records form the second bar set.
                    tr.setTemperature(precipitationValue2 >= 0.05 ?
                            String.format(Locale.US, "%.1f", precipitationValue2) :
                            String.format(Locale.US, "%.1f", 0f));
                    sourceStormCollector.add(tr);
                    ix0++;
                }
                // Reads slot 0 directly, so an empty first series, or a null slot 0, throws and
                // ends in the no-data message. The band's minimum is fixed at 0.
                float maxTemperature = Float.parseFloat(recordRainMapped[0].getTemperature());
                float minTemperature = 0f;
                for (WeatherRecord tr : recordRainMapped) {
                    if (tr == null) continue;
                    float tTemperature = Float.parseFloat(tr.getTemperature());
                    if (maxTemperature < tTemperature) {
                        maxTemperature = tTemperature;
                    }
                }

                // Mode 1 rounds the displayed max up to hundredths, other modes up to whole units.
                // Example: a displayed 2.3 becomes 3, which precipitationToBase converts back.
                if (WeatherUnits.getPrecipitationConversion(getContext()) == 1) {
                    maxTemperature = ((int) Math.ceil(
                            WeatherUnits.convertPrecipitation(
                                    getContext(), maxTemperature) * 100f)) * 0.01f;
                    maxTemperature = WeatherUnits.precipitationToBase(getContext(), maxTemperature);
                } else {
                    maxTemperature = ((int) Math.ceil(
                            WeatherUnits.convertPrecipitation(
                                    getContext(), maxTemperature))) * 1f;
                    maxTemperature = WeatherUnits.precipitationToBase(getContext(), maxTemperature);
                }
                float ks = 80f / (maxTemperature - minTemperature);
                if (maxTemperature == minTemperature) ks = 1f;

                drawHumidityRuler(gridValuePaint, gridPaint, plot, minTemperature, maxTemperature);

                for (WeatherRecord tr : recordRainMapped) {
                    if (tr == null) continue;
                    float temperature = Float.parseFloat(tr.getTemperature());
                    long time = Long.parseLong(tr.getTime());

                    String mainTemperatureValue;
                    String checkFormat;
                    // Mode 1 shows three decimals and the others one; checkFormat repeats that
                    // precision for the zero test below.
                    if (WeatherUnits.getPrecipitationConversion(getContext()) == 1) {
                        mainTemperatureValue = String.format(Locale.getDefault(), "%.3f",
                                WeatherUnits.convertPrecipitation(getContext(), temperature));
                        checkFormat = "%.3f";
                    } else {
                        mainTemperatureValue = String.format(Locale.getDefault(), "%.1f",
                                WeatherUnits.convertPrecipitation(getContext(), temperature));
                        checkFormat = "%.1f";
                    }
                    // Skip values that round to zero in the shown precision
                    float mainTemperatureValue1 = Float.parseFloat(String.format(Locale.US,
                            checkFormat, WeatherUnits.convertPrecipitation(getContext(), temperature)));
                    if (mainTemperatureValue1 != 0.f)
                        plot.addPlainPoint(mainTemperatureValue, time - startTime,
                                (temperature - minTemperature) * ks + 405f,
                                valuePaint);
                }

                // Total bars use the red paint and are drawn before the first-series bars in
                // yellow; all are 3 hours wide and rise from 405.
                for (WeatherRecord g : peakStormCollector) {
                    if (g == null) continue;
                    float temperature = Float.parseFloat(g.getTemperature());
                    long offset = Long.parseLong(g.getTime()) - startTime;
                    plot.addRect(offset - 5400L,
                            (temperature - 0f) * ks + 405f,
                            offset + 5400L,
                            405f,
                            red);
                }

                for (WeatherRecord g : sourceStormCollector) {
                    if (g == null) continue;
                    float temperature = Float.parseFloat(g.getTemperature());
                    long offset = Long.parseLong(g.getTime()) - startTime;
                    plot.addRect(offset - 5400L,
                            (temperature - 0f) * ks + 405f,
                            offset + 5400L,
                            405f,
                            yellow);
                }

                // Grey bars start at the first collected total's time; earlier records of the
                // fourth series are skipped without moving the index.
                long lastRainTime = Long.parseLong(peakStormCollector.get(0).getTime());
                {
                    int ix1 = 0;
                    for (WeatherRecord t : listCloudsRecords) {
                        if (ix1 < 0) ix1++;
                        else if (t != null) {
                            try {
                                // The n-th record at or after that time pairs by position with the
                                // n-th collected total, and the grey height is total * value /
                                // 100. Example: total 2.0 and value 50 give 1.0, so the bar top is
                                // 1.0 * ks above 405. An index past the end throws and is printed,
                                // and the index still advances.
                                float cloudiness = Math.round(Float.parseFloat(t.getTemperature()));
                                long time = Long.parseLong(t.getTime());
                                if (time < lastRainTime) continue;
                                float n100 = Float.parseFloat(
                                        peakStormCollector.get(ix1).getTemperature());
                                long offset = time - startTime;
                                plot.addRect(offset - 5400L,
                                        (n100 * cloudiness / 100f - 0f) * ks + 405f,
                                        offset + 5400L,
                                        405f,
                                        grayPaint);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ix1++;
                        }
                    }
                }

                // The first lifted index record is skipped, so indices trail the storm records by one
                int ix = -1;
                for (WeatherRecord tr : listStormRecords) {
                    if (tr == null) continue;
                    if (ix < 0) {
                        ix++;
                        continue;
                    }
                    float liftedIndex = Float.parseFloat(tr.getTemperature());
                    long time = Long.parseLong(tr.getTime());
                    // The lifted-index classes are: between -2 and 0 exclusive is possible, -2
                    // down to just above -6 is likely, and -6 or below is severe. 0 or above draws
                    // nothing.
                    if (liftedIndex < 0f && liftedIndex > -2f) {
                        try {
                            Paint stormPossiblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            stormPossiblePaint.setColor(
                                    getResources().getColor(R.color.colorLiftedIndexStormPossible));
                            stormPossiblePaint.setTextSize(
                                    getResources().getDimension(R.dimen.PlotRulerTextValues));
                            stormPossiblePaint.setTextAlign(Paint.Align.LEFT);
                            // The icon sits 5% of max(1, max) above the paired total's bar and
                            // 2700 s (45 minutes) left of the record time. Example: total 2.0 with
                            // max 4 and ks 20 gives (2.0 + 0.2) * 20 + 405 = 449.
                            WeatherRecord lifted = peakStormCollector.get(ix);
                            if (lifted != null) {
                                float peakValue = Float.parseFloat(lifted.getTemperature());
                                plot.addIconPoint("", time - startTime - 2700L,
                                        (peakValue + Math.max(1f, maxTemperature) * 0.05f - 0f) * ks + 405f,
                                        stormPossiblePaint,
                                        stormPossiblePaint,
                                        R.drawable.ic_storm_plot_black_24px,
                                        (int) getResources().getDimension(R.dimen.SimpleImage0x5),
                                        (int) getResources().getDimension(R.dimen.SimpleImage0x5),
                                        0.0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (liftedIndex <= -2f && liftedIndex > -6f) {
                        try {
                            Paint stormLikelyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            stormLikelyPaint.setColor(
                                    getResources().getColor(R.color.colorLiftedIndexStormLikely));
                            stormLikelyPaint.setTextSize(
                                    getResources().getDimension(R.dimen.PlotRulerTextValues));
                            stormLikelyPaint.setTextAlign(Paint.Align.LEFT);
                            // Same placement as the class above; only the paint colour differs.
                            WeatherRecord lifted = peakStormCollector.get(ix);
                            if (lifted != null) {
                                float peakValue = Float.parseFloat(lifted.getTemperature());
                                plot.addIconPoint("", time - startTime - 2700L,
                                        (peakValue + Math.max(1f, maxTemperature) * 0.05f - 0f) * ks + 405f,
                                        stormLikelyPaint,
                                        stormLikelyPaint,
                                        R.drawable.ic_storm_plot_black_24px,
                                        (int) getResources().getDimension(R.dimen.SimpleImage0x5),
                                        (int) getResources().getDimension(R.dimen.SimpleImage0x5),
                                        0.0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (liftedIndex <= -6f) {
                        try {
                            Paint stormLikelyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            stormLikelyPaint.setColor(
                                    getResources().getColor(R.color.colorLiftedIndexSevereStormLikely));
                            stormLikelyPaint.setTextSize(
                                    getResources().getDimension(R.dimen.PlotRulerTextValues));
                            stormLikelyPaint.setTextAlign(Paint.Align.LEFT);
                            // Same placement again, with the colour for the lowest class.
                            WeatherRecord lifted = peakStormCollector.get(ix);
                            if (lifted != null) {
                                float peakValue = Float.parseFloat(lifted.getTemperature());
                                plot.addIconPoint("", time - startTime - 2700L,
                                        (peakValue + Math.max(1f, maxTemperature) * 0.05f - 0f) * ks + 405f,
                                        stormLikelyPaint,
                                        stormLikelyPaint,
                                        R.drawable.ic_storm_plot_black_24px,
                                        (int) getResources().getDimension(R.dimen.SimpleImage0x5),
                                        (int) getResources().getDimension(R.dimen.SimpleImage0x5),
                                        0.0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ix++;
                }
            }

            // Wind
            {
                // Pairs two series by time, treats them as the two components of a vector, and
                // adds gust icons from a third series.
                WeatherRecord winSpeed = new WeatherRecord();
                winSpeed.setLocationName(locationName);
                winSpeed.applyLocation(context, "103", "0", "10");
                winSpeed.resolvePairId(context, "2", "2");
                WeatherRecord[] winSpeedRecords = winSpeed.loadAllMatching(getContext());
                WeatherRecord winDirection = new WeatherRecord();
                winDirection.setLocationName(locationName);
                winDirection.applyLocation(context, "103", "0", "10");
                winDirection.resolvePairId(context, "2", "3");
                WeatherRecord[] winDirectionRecords = winDirection.loadAllMatching(getContext());

                WeatherRecord winGust = new WeatherRecord();
                winGust.setLocationName(locationName);
                winGust.applyLocation(context, "1", "0", "0");
                winGust.resolvePairId(context, "2", "22");
                WeatherRecord[] winGustRecords = winGust.loadAllMatching(context);

                // One slot per speed record; slots left by skipped duplicate times stay empty.
                WeatherRecord[] vrMapped = new WeatherRecord[winSpeedRecords.length];

                double[] vrMapped0 = new double[vrMapped.length];

                {
                    int ix1 = 0;

                    String day = "";
                    for (WeatherRecord tr : winSpeedRecords) {
                        if (day.equals(tr.getTime())) continue;
                        day = tr.getTime();
                        float mainTemperatureValue1 = Float.parseFloat(tr.getTemperature());
                        float mainTemperatureValue2 = 0;
                        for (WeatherRecord trd : winDirectionRecords) {
                            if (tr.getTime().equals(trd.getTime())) {
                                mainTemperatureValue2 = Float.parseFloat(trd.getTemperature());
                                break;
                            }
                        }
                        // Stores the magnitude sqrt(a*a + b*b) rounded to one decimal and, in
                        // vrMapped0, the angle atan2(b, a) in degrees; b is 0 when no record of
                        // the second series has the same time. Example: 3 and 4 give 5.0 and about
                        // 53.13 degrees.
                        vrMapped[ix1] = new WeatherRecord();
                        vrMapped[ix1].setTemperature(String.format(Locale.US, "%.1f",
                                Math.sqrt(Math.pow(mainTemperatureValue1, 2) + Math.pow(mainTemperatureValue2, 2))));
                        vrMapped[ix1].setTime(tr.getTime());
                        vrMapped0[ix1] = Math.atan2(mainTemperatureValue2, mainTemperatureValue1) * 180.0 / Math.PI;
                        // Slots fill from 0 without gaps, so any null slots left by skipped
                        // duplicates sit at the end of vrMapped.
                        ix1++;
                    }
                    // The max is seeded from the query record's raw value and then raised by every
                    // magnitude and every gust, so gust icons fit inside the band.
                    float maxTemperature = Float.parseFloat(winSpeed.getTemperature());
                    float minTemperature;
                    for (WeatherRecord tr : vrMapped) {
                        if (tr == null) continue;
                        float tTemperature = Float.parseFloat(tr.getTemperature());
                        if (maxTemperature < tTemperature) {
                            maxTemperature = tTemperature;
                        }
                    }
                    for (WeatherRecord tr : winGustRecords) {
                        if (tr == null) continue;
                        float tTemperature = Float.parseFloat(tr.getTemperature());
                        if (maxTemperature < tTemperature) {
                            maxTemperature = tTemperature;
                        }
                    }

                    // Mode 3 rounds the displayed max up to a whole unit, other modes up to a
                    // multiple of 5; the min is fixed at -5 in stored units, leaving room below
                    // zero.
                    if (WeatherUnits.getWindConversion(getContext()) == 3) {
                        maxTemperature = ((int) Math.ceil(
                                WeatherUnits.convertWindSpeed(
                                        getContext(), maxTemperature))) * 1f;
                        maxTemperature = WeatherUnits.windSpeedToBase(getContext(), (int) maxTemperature);
                        minTemperature = -5f;
                    } else {
                        maxTemperature = ((int) Math.ceil(
                                WeatherUnits.convertWindSpeed(
                                        getContext(), maxTemperature) / 5.0)) * 5;
                        maxTemperature = WeatherUnits.windSpeedToBase(getContext(), (int) maxTemperature);
                        minTemperature = -5f;
                    }
                    float ks = 80f / (maxTemperature - minTemperature);
                    if (maxTemperature == minTemperature) ks = 1f;

                    // Draws labels and grid lines for the band at 105 from these bounds.
                    drawPressureRuler(gridValuePaint, gridPaint, plot, minTemperature, maxTemperature);
                    {
                        int ix = 0;
                        for (WeatherRecord tr : vrMapped) {
                            if (tr == null) continue;
                            float t0 = Float.parseFloat(tr.getTemperature());
                            long time = Long.parseLong(tr.getTime());

                            // Because nulls only trail, ix equals the array position, and the test
                            // on the next slot ends the line at the last filled record.
                            if (ix < vrMapped.length - 1 && vrMapped[ix + 1] != null) {
                                float tNextTemperature = Float.parseFloat(
                                        vrMapped[ix + 1].getTemperature());
                                plot.addLine(
                                        time - startTime,
                                        (t0 - minTemperature) * ks + 105f,
                                        (float) (Long.parseLong(vrMapped[ix + 1].getTime()) - startTime),
                                        (tNextTemperature - minTemperature) * ks + 105f,
                                        valuePaint);
                            }

                            String mainTemperatureValue =
                                    String.format(Locale.getDefault(), "%.1f",
                                            WeatherUnits.convertWindSpeed(getContext(), t0));
                            float offset = time - startTime;
                            plot.addPoint(mainTemperatureValue, offset,
                                    (t0 - minTemperature) * ks + 105f,
                                    valuePaint, valuePaint);

                            // atan2 gives -180 to 180 degrees, so 270 minus it lies in 90 to 450
                            // and the remainder is 0 to 359; the 53.13 example gives 216. The
                            // arrow icon is drawn at y 109 and rotated by the raw angle.
                            String direction = String.format(Locale.getDefault(), "%d",
                                    (int) ((270.0 - vrMapped0[ix]) % 360.0));
                            plot.addIconPoint(direction, offset, 109f,
                                    titlePaint, titlePaint, R.drawable.ic_wind_vector_black_24px,
                                    (int) getResources().getDimension(R.dimen.SimpleMargin),
                                    (int) getResources().getDimension(R.dimen.SimpleMargin),
                                    vrMapped0[ix]);
                            ix++;
                        }
                    }
                    // Gusts are drawn as icons on the same scale as the magnitudes, labelled in
                    // display units.
                    for (WeatherRecord tr : winGustRecords) {
                        if (tr == null) continue;
                        float t0 = Float.parseFloat(tr.getTemperature());
                        long time = Long.parseLong(tr.getTime());

                        String mainTemperatureValue =
                                String.format(Locale.getDefault(), "%.1f",
                                        WeatherUnits.convertWindSpeed(context, t0));
                        plot.addIconPoint(mainTemperatureValue, time - startTime,
                                (t0 - minTemperature) * ks + 105f,
                                darkblue, darkblue,
                                R.drawable.ic_wind_gust_rect_black_24px,
                                (int) getResources().getDimension(R.dimen.SimpleImage0x75),
                                (int) getResources().getDimension(R.dimen.SimpleImage0x75),
                                0.0);

                        if (maxTemperature < t0) {
                            maxTemperature = t0;
                        }
                        if (minTemperature > t0) {
                            minTemperature = t0;
                        }
                    }
                }
            }

            // Temperature
            {
                WeatherRecord temperatureRecord = new WeatherRecord();
                temperatureRecord.setLocationName(locationName);
                temperatureRecord.applyLocation(context, "103", "0", "2");
                temperatureRecord.resolvePairId(context, "0", "0");
                WeatherRecord[] temperatureRecords = temperatureRecord.loadAllMatching(getContext());
                // Bounds are converted to display units, rounded outward to multiples of 5 and
                // converted back, so the scale works in stored units while the ruler shows round
                // display values. Example: display values 12.3 to 24.8 give 10 and 25.
                float maxTemperature = Float.parseFloat(temperatureRecord.getTemperature());
                float minTemperature = maxTemperature;
                for (WeatherRecord tr : temperatureRecords) {
                    float tTemperature = Float.parseFloat(tr.getTemperature());
                    if (maxTemperature < tTemperature) {
                        maxTemperature = tTemperature;
                    }
                    if (minTemperature > tTemperature) {
                        minTemperature = tTemperature;
                    }
                }
                maxTemperature = ((int) Math.ceil(WeatherUnits.kelvinToDisplayTemp(getContext(), maxTemperature) / 5f)) * 5;
                maxTemperature = WeatherUnits.displayTempToKelvin(getContext(), maxTemperature);
                minTemperature = (int) Math.floor(WeatherUnits.kelvinToDisplayTemp(getContext(), minTemperature) / 5f) * 5;
                minTemperature = WeatherUnits.displayTempToKelvin(getContext(), minTemperature);

                float ks = 80f / (maxTemperature - minTemperature);
                if (maxTemperature == minTemperature) ks = 1f;
                // Draws labels and grid lines for the top band at 505.
                drawIntegerRuler(gridValuePaint, gridPaint, plot, minTemperature, maxTemperature);
                {
                    int ix = 0;
                    for (WeatherRecord tr : temperatureRecords) {
                        float t0 = Float.parseFloat(tr.getTemperature());
                        long time = Long.parseLong(tr.getTime());

                        if (ix < temperatureRecords.length - 1) {
                            float tNextTemperature = Float.parseFloat(
                                    temperatureRecords[ix + 1].getTemperature());
                            plot.addLine(
                                    time - startTime,
                                    (t0 - minTemperature) * ks + 505f,
                                    (float) (Long.parseLong(temperatureRecords[ix + 1].getTime()) - startTime),
                                    (tNextTemperature - minTemperature) * ks + 505f,
                                    valuePaint);
                        }

                        String mainTemperatureValue =
                                String.format(Locale.getDefault(), "%d",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(getContext(), t0)));
                        plot.addPoint(mainTemperatureValue, time - startTime,
                                (t0 - minTemperature) * ks + 505f,
                                valuePaint, valuePaint);
                        ix++;
                    }
                }
            }

            // A newer load has started meanwhile; this copy is dropped without drawing the axis or
            // showing any message.
            if (requestId != requestCounter.get()) return;
            // Band captions and separators are added after all data, then drawTimeAxis, which also
            // hands the plot to the UI thread.
            drawLabelRuler(gridLabelPaint, gridLabelPaint, plot);

            drawTimeAxis(startTime, gridValuePaint, fluentTimePaint, maxPaint, plot);
            // Skips the no-data path below.
            return;
        } catch (Exception e) {
            // Missing or malformed data ends in the no-data message below
        }
        // Posted to the UI thread through the spinner because this method runs on a worker thread;
        // besides the error, full-screen mode is left.
        if (isAdded() && getActivity() != null) {
            locationSpinner.post(new Runnable() {
                @Override
                public void run() {
                    getViewController().showError(getString(R.string.no_data));
                    getViewController().exitFullScreen();
                }
            });
        }
    }

    /**
     * Draws a horizontal separator at every multiple of 100 above minY and puts each band's unit
     * and name at its centre, 50 below the separator. Index i / 100 picks the entry: the line at
     * 300 labels the band 200-300 with the pressure unit at y 250. With minY 0, slot 0 is never
     * read, because the line at minY is skipped.
     */
    void drawLabelRuler(Paint labelPaint, Paint gridPaint, Plot plot) {
        final Context context = getContext();
        String[] labels = new String[8];
        labels[1] = "[%]";
        labels[2] = String.format(Locale.getDefault(), "[%s, \u00b0]", WeatherUnits.getWindUnitLabel(context));
        labels[3] = String.format(Locale.getDefault(), "[%s]", WeatherUnits.getPressUnitLabel(context));
        labels[4] = "[%]";
        labels[5] = String.format(Locale.getDefault(), "[%s]", WeatherUnits.getPrecipitationUnitLabel(context));
        labels[6] = String.format(Locale.getDefault(), "[%s]", WeatherUnits.getTempUnitLabel(context));
        labels[7] = "";

        String[] labelNames = new String[8];
        labelNames[1] = getString(R.string.plot_clouds);
        labelNames[2] = getString(R.string.homepage_wind);
        labelNames[3] = getString(R.string.home_page_pressure);
        labelNames[4] = getString(R.string.home_page_humidity);
        labelNames[5] = getString(R.string.home_page_precipitation);
        labelNames[6] = getString(R.string.temperature_plot);
        labelNames[7] = "";

        float t = (int) (plot.getMinY()) % 100;
        for (int i = (int) (plot.getMinY()) - (int) t; i <= (int) (plot.getMaxY()); i += 100) {
            if (i > plot.getMinY()) {
                plot.addLine(plot.getMinX(), i,
                        plot.getMaxX(), i, gridPaint);
                // An index outside the eight entries, which a maxY of 800 or more would reach, is
                // caught and logged rather than failing the load.
                try {
                    plot.addVerticalTextLabel(labels[i / 100], i - 50, labelPaint, gridPaint);
                    plot.addRightTextLabel(labelNames[i / 100], i - 50, labelPaint, gridPaint);
                } catch (Exception e) {
                    Log.e(TAG, "Labels ruler failure!");
                }
            }
        }
    }

    /**
     * Ticks every 5 display units from the min rounded down to a multiple of 5, each converted
     * back to stored units for its y. Labels appear only strictly inside 500 to 600 and grid lines
     * only at multiples of 10. ks is recomputed from the caller's bounds, so ticks share the
     * data's scale. Example: display bounds 10 to 25 label 10, 15, 20 and 25 from 505 up to 585,
     * with lines at 10 and 20.
     */
    void drawIntegerRuler(Paint textPaint, Paint gridPaint, Plot plot, float minVal, float maxVal) {

        int mp = (int) (WeatherUnits.kelvinToDisplayTemp(getContext(), minVal)) % 5;

        float ks = 80f / (maxVal - minVal);
        if (maxVal == minVal) ks = 1f;

        for (int i = (int) (WeatherUnits.kelvinToDisplayTemp(getContext(), minVal)) - mp; i <= (int) (WeatherUnits.kelvinToDisplayTemp(getContext(), maxVal)); i += 5) {
            float v = (WeatherUnits.displayTempToKelvin(getContext(), i) - minVal) * ks + 505f;

            if (v > 500 && v < 600) {
                plot.addTextLabel(String.format(
                        Locale.getDefault(), "%d", Math.round(1f * i)), v, textPaint, textPaint);
                if (i % 10 == 0)
                    plot.addLine(plot.getMinX(), v, plot.getMaxX(), v, gridPaint);
            }
        }
    }

    /**
     * Binds views, restores a plot kept for full screen, wires the checkbox, spinner and
     * full-screen button, and reselects the stored location. Everything after the null check runs
     * only when both activity and context exist.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewController().setTitle(getString(R.string.home_page_meteogram));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);
        locationSpinner = (Spinner) view.findViewById(R.id.spinnerLocation);
        plotLayout = (LinearLayout) view.findViewById(R.id.layoutPlot);
        plot = (Plot) view.findViewById(R.id.plot);
        checkLabels = (CheckBox) view.findViewById(R.id.checkLabels);
        FloatingActionButton fullScreen = (FloatingActionButton) view.findViewById(R.id.fullScreen);
        TextView title = ((TextView) view.findViewById(R.id.humidity));
        {
            title.setText(
                    String.format(Locale.getDefault(),
                            "%s", getString(R.string.home_page_meteogram)));
        }
        Context context = getContext();
        final android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity == null || context == null) return;
        {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            plot.setSuggestedMinimumHeight(Math.max(size.y, (int) WeatherUnits.dpToPixels(context, 700)));
            // Hidden until a load is shown; the spinner listener treats a hidden plot as a reason
            // to reload even the same location.
            plot.setVisibility(View.INVISIBLE);
            // Returning from full screen: the kept plot is detached from its current parent and
            // put back in place of the layout's first child.
            if (fullScreenPlot != null) {
                if (fullScreenPlot.getParent() != null)
                    ((LinearLayout) fullScreenPlot.getParent()).removeView(fullScreenPlot);
                plotLayout.removeView(plotLayout.getChildAt(0));
                plotLayout.addView(fullScreenPlot, 0);
                plot = fullScreenPlot;
                fullScreenPlot = null;
            }
            CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Before any location is chosen the toggle only changes the checkbox, whose
                    // state is still saved and copied into the next plot built.
                    if (locationId != 0) {
                        plot.setShowLabel(checkLabels.isChecked());
                    }
                }
            };
            // The saved state is applied before the listener is attached, so restoring it does not
            // call setShowLabel.
            checkLabels.setChecked(WeatherUnits.getBooleanPreference(getContext(), CHECK_LABELS_KEY));
            checkLabels.setOnCheckedChangeListener(checkListener);

            final LocationSpinnerAdapter adapter
                    = new LocationSpinnerAdapter(activity);

            locationSpinner.setAdapter(adapter);
            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, final long id) {
                    // Reloads when the id changes or the plot is hidden, which also covers the
                    // first selection after onViewCreated hid it.
                    if ((locationId != id) || (plot.getVisibility() != View.VISIBLE)) {
                        locationId = id;
                        getViewController().checkForecastAge(MeteogramFragment2.this, getContext(), locationId);
                        plot.setVisibility(View.INVISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A detached fragment has no context to build the plot with.
                                if (!isAdded()) return;
                                // Drawing goes into a new Plot built from the current one, off the
                                // UI thread, while the old plot stays attached.
                                Plot plotCopy = new Plot(getContext(), plot);

                                plotCopy.setShowLabel(checkLabels.isChecked());
                                if (isAdded()) {
                                    loadMeteogramData(locationId, plotCopy);
                                }
                            }
                        }).start();
                        // Saved at selection time, before the load finishes, so the next
                        // onViewCreated reselects this location.
                        WeatherUnits.putStringPreference(getContext(),
                                "location", "" + locationId);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // setSelection on the matching position fires onItemSelected, which starts the load; a
            // stored value that is not a number prints a trace for each item and selects nothing.
            String preferredLocation = WeatherUnits.getStringPreference(getContext(), "location");
            if (!preferredLocation.isEmpty()) {
                for (int ix = 0; ix < adapter.getCount(); ix++) {
                    long locationIdLong = adapter.getItemId(ix);
                    try {
                        if (Long.parseLong(preferredLocation) == locationIdLong) {
                            locationSpinner.setSelection(ix);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            fullScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a visible plot is detached and kept in fullScreenPlot; the view
                    // controller switches to full screen either way.
                    if (plot.getVisibility() == View.VISIBLE) {
                        fullScreenPlot = plot;
                        ((LinearLayout) fullScreenPlot.getParent()).removeView(fullScreenPlot);
                    }
                    getViewController().showMeteogramFull(true, true);
                }
            });
            getViewController().onCreateAdView(view);
        }

    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        // Reloads in the background only when a location is already chosen and isAdded() holds.
        if (locationId != 0 && isAdded()) {
            plot.setVisibility(View.INVISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A detached fragment has no context to build the plot with.
                    if (!isAdded()) return;
                    // Same copy-and-load steps as the spinner listener, using the current
                    // locationId.
                    Plot plotCopy = new Plot(getContext(), plot);

                    plotCopy.setShowLabel(checkLabels.isChecked());
                    if (isAdded()) {
                        loadMeteogramData(locationId, plotCopy);
                    }
                }
            }).start();
        }
    }

    /**
     * Labels and grid lines every 10 units above 305, starting at the min rounded down to a
     * multiple of 10; the i >= minVal test drops a start below the min, and y positions are cut to
     * whole numbers. Example: bounds 40 to 90 with ks 1.6 put 50 at (50 - 40) * 1.6 + 305 = 321.
     */
    void drawTensRuler(Paint textPaint, Paint gridPaint, Plot plot, float minVal, float maxVal) {
        int mp = (int) (minVal) % 10;
        float ks = 80f / (maxVal - minVal);
        if (maxVal == minVal) ks = 1f;
        for (int i = (int) (minVal) - mp; i <= (int) (maxVal); i += 10) {
            if (i >= minVal) {
                String label = String.format(Locale.getDefault(), "%d", Math.round(1. * i));
                float v = (int) ((i - minVal) * ks + 305f);
                plot.addTextLabel(label, v, textPaint, textPaint);
                plot.addLine(plot.getMinX(), v,
                        plot.getMaxX(), v, gridPaint);
            }
        }
    }

    /**
     * Same scheme in steps of 25 above base 5. Example: bounds 0 to 100 with ks 0.8 put 0, 25, 50,
     * 75 and 100 at 5, 25, 45, 65 and 85.
     */
    void drawTwentyFiveRuler(Paint textPaint, Paint gridPaint, Plot plot, float minVal, float maxVal) {
        int mp = (int) (minVal) % 25;

        float ks = 80f / (maxVal - minVal);
        if (maxVal == minVal) ks = 1f;

        for (int i = (int) (minVal) - mp; i <= (int) (maxVal); i += 25) {
            if (i >= minVal) {
                String label = String.format(Locale.getDefault(), "%d", Math.round(1. * i));
                float v = (int) ((i - minVal) * ks + 5f);
                plot.addTextLabel(label, v, textPaint, textPaint);
                plot.addLine(plot.getMinX(), v,
                        plot.getMaxX(), v, gridPaint);
            }
        }
    }

    /**
     * Labels the band at 205 in display units: a displayed span under 5 gets labels every 0.5,
     * counted in tenths and printed with one decimal, while a wider span gets whole-number labels
     * every 5. Grid lines run every 10 display units. Each tick is converted back with
     * pressureToBase before it is mapped to y.
     */
    void drawTemperatureRuler(Paint textPaint, Paint gridPaint, Plot plot, float minVal, float maxVal) {

        int mpt = (int) (WeatherUnits.convertPressure(getContext(), minVal)) % 5;
        int mp = (int) (WeatherUnits.convertPressure(getContext(), minVal)) % 10;

        float ks = 80f / (maxVal - minVal);
        if (maxVal == minVal) ks = 1f;

        if (WeatherUnits.convertPressure(getContext(), maxVal)
                - WeatherUnits.convertPressure(getContext(), minVal) < 5) {
            for (int i = (int) (WeatherUnits.convertPressure(getContext(), minVal * 10f));
                 i <= (int) (WeatherUnits.convertPressure(getContext(), maxVal) * 10f); i += 5) {

                if (i >= (int) (WeatherUnits.convertPressure(getContext(), minVal * 10f))) {
                    float t = i * 0.1f;
                    float v = (WeatherUnits.pressureToBase(getContext(), t) - minVal) * ks + 205f;
                    plot.addTextLabel(String.format(
                            Locale.US, "%.1f", t), v, textPaint, textPaint);
                }
            }
        } else {
            for (int i = (int) (WeatherUnits.convertPressure(getContext(), minVal)) - mpt; i
                    <= (int) (WeatherUnits.convertPressure(getContext(), maxVal)); i += 5) {

                if (i >= (int) (WeatherUnits.convertPressure(getContext(), minVal))) {
                    float v = (WeatherUnits.pressureToBase(getContext(), i) - minVal) * ks + 205f;
                    plot.addTextLabel(String.format(
                            Locale.US, "%d", Math.round(1f * i)), v, textPaint, textPaint);
                }
            }
        }

        for (int i = (int) (WeatherUnits.convertPressure(getContext(), minVal)) - mp; i
                <= (int) (WeatherUnits.convertPressure(getContext(), maxVal)); i += 10) {
            if (i >= (int) (WeatherUnits.convertPressure(getContext(), minVal))) {
                float v = (WeatherUnits.pressureToBase(getContext(), i) - minVal) * ks + 205f;
                plot.addLine(plot.getMinX(), v,
                        plot.getMaxX(), v, gridPaint);
            }
        }
    }

    /**
     * Labels the band at 105 from the converted zero up to the max rather than from minVal, so the
     * -5 margin stays unlabelled. Mode 3 labels every unit; other modes label every 10 when the
     * displayed span is 30 or more, else every 5. Grid lines are every 10 display units.
     */
    void drawPressureRuler(Paint textPaint, Paint gridPaint, Plot plot, float minVal, float maxVal) {

        float ks = 80f / (maxVal - minVal);
        if (maxVal == minVal) ks = 1f;

        if (WeatherUnits.getWindConversion(getContext()) == 3) {
            for (int i = (int) (WeatherUnits.convertWindSpeed(getContext(), 0f));
                 i <= (int) (WeatherUnits.convertWindSpeed(getContext(), maxVal)); i++) {

                float t = i * 1f;
                float v = (WeatherUnits.windSpeedToBase(getContext(), t) - minVal) * ks + 105f;
                plot.addTextLabel(String.format(
                        Locale.getDefault(), "%d", Math.round(t)), v, textPaint, textPaint);
            }
        } else {
            if (WeatherUnits.convertWindSpeed(getContext(), maxVal)
                    - WeatherUnits.convertWindSpeed(getContext(), minVal) >= 30) {
                for (int i = (int) (WeatherUnits.convertWindSpeed(getContext(), 0f)) - 0; i
                        <= (int) (WeatherUnits.convertWindSpeed(getContext(), maxVal)); i += 10) {

                    float v = (WeatherUnits.windSpeedToBase(getContext(), i) - minVal) * ks + 105f;
                    plot.addTextLabel(String.format(
                            Locale.getDefault(), "%d", Math.round(1f * i)), v, textPaint, textPaint);
                }
            } else {
                for (int i = (int) (WeatherUnits.convertWindSpeed(getContext(), 0f)) - 0; i
                        <= (int) (WeatherUnits.convertWindSpeed(getContext(), maxVal)); i += 5) {

                    float v = (WeatherUnits.windSpeedToBase(getContext(), i) - minVal) * ks + 105f;
                    plot.addTextLabel(String.format(
                            Locale.getDefault(), "%d", Math.round(1f * i)), v, textPaint, textPaint);
                }
            }
        }

        for (int i = (int) (WeatherUnits.convertWindSpeed(getContext(), 0f)) - 0; i
                <= (int) (WeatherUnits.convertWindSpeed(getContext(), maxVal)); i += 10) {
            float v = (WeatherUnits.windSpeedToBase(getContext(), i) - minVal) * ks + 105f;
            plot.addLine(plot.getMinX(), v,
                    plot.getMaxX(), v, gridPaint);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saved here as well as in onPause.
        WeatherUnits.putBooleanPreference(getContext(), CHECK_LABELS_KEY, checkLabels.isChecked());
    }

    /**
     * Labels the band at 405. In mode 1 the loops count hundredths, with labels every 0.02 printed
     * to two decimals and lines every 0.1; otherwise labels fall on every whole unit and lines
     * every 5 units. Each tick goes back through precipitationToBase before it is mapped to y.
     */
    void drawHumidityRuler(Paint textPaint, Paint gridPaint, Plot plot, float minVal, float maxVal) {

        int mp = (int) (minVal) % 5;

        float ks = 80f / (maxVal - minVal);
        if (maxVal == minVal) ks = 1f;

        if (WeatherUnits.getPrecipitationConversion(getContext()) == 1) {
            for (int i = (int) (WeatherUnits.convertPrecipitation(getContext(), minVal) * 100f); i
                    <= (int) (WeatherUnits.convertPrecipitation(getContext(), maxVal) * 100f); i += 2) {

                float t = i * 0.01f;
                float v = (WeatherUnits.precipitationToBase(getContext(), t) - minVal) * ks + 405f;
                plot.addTextLabel(String.format(
                        Locale.getDefault(), "%.2f", t), v, textPaint, textPaint);
            }

            for (int i = (int) (WeatherUnits.convertPrecipitation(getContext(), minVal) * 100f); i
                    <= (int) (WeatherUnits.convertPrecipitation(getContext(), maxVal) * 100f); i += 10) {

                float v = (WeatherUnits.precipitationToBase(getContext(), i * 0.01f) - minVal) * ks + 405f;
                plot.addLine(plot.getMinX(), v,
                        plot.getMaxX(), v, gridPaint);
            }
        } else {
            for (int i = (int) (WeatherUnits.convertPrecipitation(getContext(), minVal)); i
                    <= (int) (WeatherUnits.convertPrecipitation(getContext(), maxVal)); i++) {

                float t = i;
                float v = (WeatherUnits.precipitationToBase(getContext(), t) - minVal) * ks + 405f;
                plot.addTextLabel(String.format(
                        Locale.getDefault(), "%d", Math.round(1f * t)), v, textPaint, textPaint);
            }

            for (int i = (int) (WeatherUnits.convertPrecipitation(getContext(), minVal)) - mp; i
                    <= (int) (WeatherUnits.convertPrecipitation(getContext(), maxVal)); i += 5) {

                float v = (WeatherUnits.precipitationToBase(getContext(), i) - minVal) * ks + 405f;
                plot.addLine(plot.getMinX(), v,
                        plot.getMaxX(), v, gridPaint);
            }
        }

    }
}
