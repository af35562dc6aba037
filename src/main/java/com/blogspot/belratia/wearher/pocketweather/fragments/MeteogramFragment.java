/*
 * Builds a six-band meteogram on a background thread and shows it in place of the fragment's plot
 * view. onViewCreated and onPrepare each start a thread that makes a fresh Plot, using the current
 * plot field as template, and runs drawMeteogram on it. drawMeteogram loads several WeatherRecord
 * series for locationId, scales each into its own 80-unit-high band of a 0–600 Y range (bases 5,
 * 105, 205, 305, 405 and 505), and adds lines, points, bars, icons and scale rulers through the
 * draw*Scale helpers. Its last call, drawTimeAxis, posts to the UI thread to swap the Plot into
 * plotLayout, scroll to the current time and store it back in the plot field. Any exception
 * escaping drawMeteogram's body posts a no-data error instead.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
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
import android.widget.LinearLayout;

import com.blogspot.belratia.wearher.pocketweather.GradientShader;
import com.blogspot.belratia.wearher.pocketweather.Plot;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Drawing runs off the main thread and only fills a Plot that is not yet attached; every change to
 * the view hierarchy is done inside a Runnable posted to plotLayout or to the new Plot.
 */
public class MeteogramFragment extends ViewControllerFragment {

    public static String TAG = "belratiaCode" + MeteogramFragment.class.getSimpleName();
    /**
     * Boolean preference key read before each rebuild to decide whether the new Plot shows its
     * labels.
     */
    private static String labelsKey = "meteoCheckLabels";
    /**
     * Starts as the view inflated from the layout and is replaced by each finished Plot once it is
     * set up, so the next rebuild uses the last shown Plot as its template.
     */
    private Plot plot;
    /**
     * Container whose first child is swapped for each newly drawn Plot.
     */
    private LinearLayout plotLayout;
    /**
     * Location id from the "location" preference; 0 means none was stored, and onPrepare then does
     * nothing.
     */
    private long locationId;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_meteogram_full_plot, container, false);
        return view;
    }

    /**
     * Adds hour ticks every 3 h, one date label per local morning and a vertical line at the
     * current time, then hands the Plot to the UI thread. It must run after every other item has
     * been added, because the posted Runnable attaches the Plot and calls setup.
     */
    void drawTimeAxis(final long referenceTime, Paint rulerTextPaint, Paint rulerDatePaint, Paint rulerNowPaint, final Plot plot) {
        // X values are seconds relative to referenceTime, and drawMeteogram sets minX to -10800,
        // so the first tick is at offset 0. The end bound is strict: with maxX = 97200, ticks fall
        // at 0, 10800 … 86400, and 97200 itself gets none.
        for (long i = (int) plot.getMinX() + 3 * 60 * 60; i < (int) plot.getMaxX(); i += 3 * 60 * 60) {
            Date date = new Date((referenceTime + i) * 1000);
            String result = TimeUtils.formatLocal("HH", date, Locale.US);
            plot.addVerticalAxisLabel(result, i, rulerTextPaint, rulerTextPaint, false);

            // The hour text is formatted with Locale.US, so Integer.parseInt can read it. Only
            // ticks at hours 9, 10 or 11 pass both tests. For example, a tick at "09" gives 9 + 3
            // = 12, which adds the weekday and date label 5400 s later, halfway to the 12:00 tick.
            int xx = Integer.parseInt(result);
            if (xx < 12) {
                xx += 3;
                if (xx >= 12)
                    plot.addVerticalAxisLabel(TimeUtils.formatLocal("EEE - dd MMM yyyy", date, Locale.getDefault()), i + 90 * 60, rulerDatePaint, rulerDatePaint, true);
            }
        }

        final long now = TimeUtils.currentUtcSeconds();
        final long finalReferenceTime = referenceTime;
        // The current time is taken as an offset from referenceTime and passed through
        // plot.clampX, so the line is drawn inside the X range even when now lies before the first
        // or after the last record.
        float offset = now - referenceTime;
        plot.addLine(plot.clampX(offset), plot.getMaxY(), plot.clampX(offset), plot.getMinY(), rulerNowPaint);

        // isAdded is checked here, again in the posted Runnable, and again before and inside the
        // second post, because the fragment can be detached between the background thread and each
        // UI message.
        if (plotLayout != null && isAdded())
            plotLayout.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Precipitation in UI");
                    if (getActivity() != null && isAdded()) {
                        // Removing the first child before adding the new Plot keeps exactly one
                        // plot in the container across repeated rebuilds.
                        plotLayout.removeView(plotLayout.getChildAt(0));
                        plotLayout.addView(plot);
                        if (isAdded()) {
                            // setup and the scroll are queued on the new Plot, so they run in a
                            // later message than the addView call above.
                            plot.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        plot.setup();
                                        // Scroll position is the fraction of maxX already elapsed
                                        // times maxScroll, floored at 0 so a forecast starting in
                                        // the future scrolls to the start. Example: now −
                                        // referenceTime = 25000, maxX = 100000, maxScroll = 4000
                                        // gives 1000.
                                        plot.setScrollWithAnimation(Math.max((int) ((now - finalReferenceTime) / plot.getMaxX() *
                                                plot.getMaxScroll()), 0));
                                        // Stored only after setup, so the plot field always refers
                                        // to a Plot that has been attached and set up.
                                        MeteogramFragment.this.plot = plot;
                                    }
                                }
                            });
                        }
                    }
                }
            });
    }

    /**
     * Shades full-height rectangles between the start and end times returned by
     * WeatherUnits.getDaylightWindow for this location, sampled every 12 h. The arrays returned
     * hold absolute seconds, which are converted to offsets from referenceTime.
     */
    void drawPrecipitation(final long referenceTime, Paint precipitationIntervals, final Plot plot) {
        final long[] currentPrecipitationInterval = {0, 0};
        // Sampling runs from 12 h before minX to 12 h after maxX, so windows that overlap only one
        // edge of the range are still reached.
        for (long i = (int) plot.getMinX() - 12 * 60 * 60; i <= (int) plot.getMaxX() + 12 * 60 * 60; i += 12 * 60 * 60) {
            final long[] rawLocTime = WeatherUnits.getDaylightWindow(getContext(), locationId + "", (referenceTime + i) + "");
            // Successive samples often return the same window; a match on either its start or its
            // end with the last drawn window skips it, so each window is added once.
            if (currentPrecipitationInterval[0] == rawLocTime[0] || currentPrecipitationInterval[1] == rawLocTime[1])
                continue;
            // Start and end are clamped to the X range, so a window that begins before minX or
            // ends after maxX is cut at the edge of the plot.
            plot.addRect(Math.max(rawLocTime[0] - referenceTime, plot.getMinX()), plot.getMaxY(),
                    Math.min(rawLocTime[1] - referenceTime, plot.getMaxX()), plot.getMinY(), precipitationIntervals);
            currentPrecipitationInterval[0] = rawLocTime[0];
            currentPrecipitationInterval[1] = rawLocTime[1];
        }
    }

    /**
     * Fills the given Plot band by band and ends with drawTimeAxis, which posts the display step.
     * Each series is loaded the same way: a WeatherRecord is given the location name,
     * applyLocation and resolvePairId select the series, and loadAllMatching returns the records,
     * each carrying a time and a value read through getTemperature whatever the series.
     */
    void drawMeteogram(final long locationId, final Plot plot) {
        final String locationName = locationId + "";
        try {
            // Paints are created on each call from colour and dimension resources, so getResources
            // needs an attached fragment; if it is detached, the outer catch takes over.
            final Paint rulerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulerTextPaint.setColor(getResources().getColor(R.color.colorPrimary));
            rulerTextPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            rulerTextPaint.setTextAlign(Paint.Align.LEFT);

            final Paint rulerValuesBoldTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulerValuesBoldTextPaint.setColor(getResources().getColor(R.color.colorPrimary));
            rulerValuesBoldTextPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            rulerValuesBoldTextPaint.setTextAlign(Paint.Align.LEFT);
            rulerValuesBoldTextPaint.setFakeBoldText(true);

            final Paint boldTextPrimaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            boldTextPrimaryPaint.setColor(getResources().getColor(R.color.colorPrimary));
            boldTextPrimaryPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            boldTextPrimaryPaint.setTextAlign(Paint.Align.LEFT);
            boldTextPrimaryPaint.setFakeBoldText(true);

            final Paint rulerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulerPaint.setColor(getResources().getColor(R.color.colorGray));

            final Paint rulerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulerLinePaint.setStyle(Paint.Style.STROKE);
            rulerLinePaint.setColor(getResources().getColor(R.color.colorGrayFade));

            final Paint rulerNowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulerNowPaint.setColor(getResources().getColor(R.color.colorWhite));

            final Paint rulerValuesDarkTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulerValuesDarkTextPaint.setColor(getResources().getColor(R.color.colorTextDark));
            rulerValuesDarkTextPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerYTextSizeMeteogram));
            rulerValuesDarkTextPaint.setTextAlign(Paint.Align.LEFT);

            final Paint rulerValuesTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulerValuesTextPaint.setColor(getResources().getColor(R.color.colorPrimary));
            rulerValuesTextPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerYTextSizeMeteogram));
            rulerValuesTextPaint.setTextAlign(Paint.Align.LEFT);

            final Paint maxTextStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maxTextStrokePaint.setStyle(Paint.Style.STROKE);
            maxTextStrokePaint.setStrokeWidth(3);
            maxTextStrokePaint.setColor(getResources().getColor(R.color.colorMax));

            final Paint maxTextValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maxTextValuePaint.setColor(getResources().getColor(R.color.colorMax));
            maxTextValuePaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            maxTextValuePaint.setTextAlign(Paint.Align.LEFT);

            final Paint largeTextValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            largeTextValuePaint.setColor(getResources().getColor(R.color.colorLarge));
            largeTextValuePaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            largeTextValuePaint.setTextAlign(Paint.Align.LEFT);

            final Paint plotValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            plotValuePaint.setColor(getResources().getColor(R.color.colorConvective));
            plotValuePaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            plotValuePaint.setTextAlign(Paint.Align.LEFT);

            final Context context = getContext();
            // The Plot is cleared before the activity check, so an early return leaves an empty
            // Plot that is never attached.
            plot.clearAll();
            plot.setLabelText("");
            plot.setLabelTextY("");
            Activity activity = getActivity();
            if (activity == null)
                return;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Height is the larger of the screen height and 700 dp converted to pixels, so the six
            // bands keep room on short screens.
            plot.setSuggestedMinimumHeight(Math.max(size.y, (int) WeatherUnits.dpToPixels(getContext(), 700)));
            // Y 0–600 gives each band 100 units: a value range is mapped onto 80 units above each
            // base, leaving 20 units between bands.
            plot.setMinY(0);
            plot.setMaxY(600);

            final long referenceTime;
            float minTemperature, maxTemperature;

            {
                // This series is drawn in the band based at 305, which drawPanelLabels titles with
                // R.string.home_page_humidity.
                WeatherRecord primaryData = new WeatherRecord();
                primaryData.setLocationName(locationName);
                primaryData.applyLocation(context, "103", "0", "2");
                primaryData.resolvePairId(context, "1", "1");
                // referenceTime and the starting min and max are read from primaryData after the
                // load, not from the array, so every later X coordinate is seconds relative to
                // that time.
                WeatherRecord[] primaryRaw = primaryData.loadAllMatching(getContext());
                //noinspection ConstantConditions
                referenceTime = Long.parseLong(primaryData.getTime());
                maxTemperature = minTemperature = Float.parseFloat(primaryData.getTemperature());

                for (WeatherRecord temperature : primaryRaw) {
                    final float thisTemp = Float.parseFloat(temperature.getTemperature());
                    if (maxTemperature < thisTemp)
                        maxTemperature = thisTemp;
                    if (minTemperature > thisTemp)
                        minTemperature = thisTemp;
                }

                // Limits are widened to multiples of 10. Example: values 43.2–87.5 give 40–90,
                // ratio = 80 / 50 = 1.6, so 87.5 sits at 305 + 47.5 × 1.6 = 381.
                final float stableMaxTemperature = (int) Math.ceil(maxTemperature / 10f) * 10;
                final float stableMinTemperature = (int) Math.floor(minTemperature / 10d) * 10;
                // Equal limits would divide by zero; ratio 1 is used instead, e.g. every value
                // exactly 50 gives limits 50–50.
                final float ratio = (stableMaxTemperature == stableMinTemperature ? 1f : (80f / (stableMaxTemperature - stableMinTemperature)));
                final Paint lineRatio = new Paint(rulerValuesDarkTextPaint);
                lineRatio.setColor(getResources().getColor(R.color.colorPrimary));

                long prevTime = referenceTime;
                int i = 0;
                // Each record adds a rounded label point, and each record but the last also adds a
                // segment to the next record, so n records give n points and n − 1 lines.
                for (WeatherRecord record : primaryRaw) {
                    final float temperature = Float.parseFloat(record.getTemperature());
                    prevTime = Long.parseLong(record.getTime());
                    if (i < primaryRaw.length - 1)
                        plot.addLine(prevTime - referenceTime, 305 + (temperature - stableMinTemperature) * ratio,
                                (float) (Long.parseLong(primaryRaw[i + 1].getTime()) - referenceTime),
                                305 + (Float.parseFloat(primaryRaw[i + 1].getTemperature()) - stableMinTemperature) * ratio,
                                lineRatio);
                    plot.addPoint(String.format(Locale.getDefault(), "%d", Math.round(Float.parseFloat(record.getTemperature()))),
                            prevTime - referenceTime, 305 + (temperature - stableMinTemperature) * ratio, lineRatio, lineRatio);

                    i++;
                }
                final long finalPrevTime = prevTime;
                // The X range is set only here, from the last record's time plus a 3 h margin on
                // each side. drawPressureScale, drawPrecipitation and every later ruler read
                // getMinX and getMaxX, so they must come after this.
                plot.setMinX(-3 * 60 * 60);
                plot.setMaxX(finalPrevTime - referenceTime + 3 * 60 * 60);
                drawPressureScale(rulerTextPaint, rulerLinePaint, plot, stableMinTemperature, stableMaxTemperature);
                drawPrecipitation(referenceTime, rulerNowPaint, plot);

                WeatherRecord secondaryData = new WeatherRecord();
                secondaryData.setLocationName(locationName);
                long pressureConvertedMin;
                long pressureConvertedMax;
                float minPressure, maxPressure;
                String pressureNumber = "0";
                // The series choice depends on WeatherUnits.isPressMslEnabled: one applyLocation
                // and pairing for true, another for false. refreshExisting is called before the
                // load in both cases.
                if (WeatherUnits.isPressMslEnabled(context)) {
                    secondaryData.applyLocation(context, "101", "0", "0");
                    pressureNumber = "1";
                } else
                    secondaryData.applyLocation(context, "1", "0", "0");
                secondaryData.resolvePairId(context, "3", pressureNumber);
                secondaryData.refreshExisting(context);
                WeatherRecord[] pressure = secondaryData.loadAllMatching(getContext());
                // An empty or null result retries with the second selection. If that also returns
                // null, the loop below throws and the outer catch shows the no-data error.
                if (pressure == null || pressure.length <= 0) {
                    secondaryData.applyLocation(context, "1", "0", "0");
                    secondaryData.resolvePairId(context, "3", "0");
                    secondaryData.refreshExisting(context);
                    pressure = secondaryData.loadAllMatching(context);
                }

                // min and max start from secondaryData's own value after the load and then widen
                // over every record.
                maxPressure = minPressure = Float.parseFloat(secondaryData.getTemperature());
                for (WeatherRecord entry : pressure) {
                    final float thisPressure = Float.parseFloat(entry.getTemperature());
                    if (maxPressure < thisPressure)
                        maxPressure = thisPressure;
                    if (minPressure > thisPressure)
                        minPressure = thisPressure;
                }

                // Limits are rounded outward in display units and converted back with
                // pressureToBase. Outside mode 3, a display max of 1017.3 gives ceil(203.46) =
                // 204, so 1020, and a min of 1003.8 gives 1000. Mode 3 converts ten times the
                // value, so its limits land on multiples of 0.5 display units.
                if (WeatherUnits.getPressConversion(context) == 3) {
                    pressureConvertedMax = (long) Math.ceil(WeatherUnits.convertPressure(getContext(), (maxPressure * 10)) / 5d);
                    maxPressure = WeatherUnits.pressureToBase(getContext(), (int) pressureConvertedMax * 5) / 10f;
                    pressureConvertedMin = (long) Math.floor(WeatherUnits.convertPressure(getContext(), (minPressure * 10)) / 5d);
                    minPressure = WeatherUnits.pressureToBase(getContext(), (int) pressureConvertedMin * 5) / 10f;
                } else {
                    pressureConvertedMax = (long) Math.ceil(WeatherUnits.convertPressure(getContext(), maxPressure) / 5d);
                    maxPressure = WeatherUnits.pressureToBase(getContext(), (int) pressureConvertedMax * 5);
                    pressureConvertedMin = (long) Math.floor(WeatherUnits.convertPressure(getContext(), minPressure) / 5d);
                    minPressure = WeatherUnits.pressureToBase(getContext(), (int) pressureConvertedMin * 5);
                }


                // Ratio 1 guards the case where both rounded limits are equal.
                final float ratio2 = ((maxPressure - minPressure) == 0 ? 1f : (80f / (maxPressure - minPressure)));
                drawTemperatureScale(rulerTextPaint, rulerLinePaint, plot, minPressure, maxPressure);
                for (WeatherRecord record : pressure) {
                    final float frecord = Float.parseFloat(record.getTemperature());
                    final long prevTime2 = Long.parseLong(record.getTime());

                    // A display range wider than 5 gets whole-number labels; narrower ranges get
                    // one decimal so nearby values stay distinct.
                    if (WeatherUnits.convertPressure(getContext(), maxPressure) - WeatherUnits.convertPressure(getContext(), minPressure) > 5) {
                        plot.addPlainPoint(String.format(Locale.getDefault(), "%d", Math.round(WeatherUnits.convertPressure(getContext(),
                                frecord))),
                                prevTime2 - referenceTime, 205 + (frecord - minPressure) * ratio2, rulerValuesDarkTextPaint);
                    } else {
                        plot.addPlainPoint(String.format(Locale.getDefault(), "%.1f", WeatherUnits.convertPressure(getContext(), frecord)),
                                prevTime2 - referenceTime, 205 + (frecord - minPressure) * ratio2, rulerValuesDarkTextPaint);
                    }

                    final Paint rect = new Paint(Paint.ANTI_ALIAS_FLAG);
                    int color;

                    // Above 103000 the bar is pure red, darkening with the value: 103500 gives 255
                    // − 5 × 12.75 ≈ 191, and anything from 105000 up is clamped to 0.
                    if (frecord > 103000f) {
                        color = Color.argb(255, (int) Math.max(0, Math.min(255, 255 - ((frecord / 100f) - 1030) * 255f / 20f)), Math.max(0, Math.min(255, 0)), Math.max(0, Math.min(255, 0)));
                    } else if (frecord > 94000f) {
                        float[] hsv;
                        hsv = new float[3];
                        hsv[0] = 360 - ((frecord / 100f) - 930) / 100f * 360;
                        hsv[1] = 1f;
                        hsv[2] = 1f;
                        color = Color.HSVToColor(hsv);
                    } else {
                        // Lower values start from a dark blue whose blue channel grows with the
                        // value. Its brightness is then rescaled by the position between
                        // minPressure and maxPressure, into 0.3–0.9 of the original.
                        color = Color.argb(255, 48, 63, (int) Math.max(0, Math.min(255, (frecord / 100f) * 255f / 450f)));
                        float[] hsv;
                        hsv = new float[3];
                        Color.colorToHSV(color, hsv);
                        hsv[2] = hsv[2] * (frecord - minPressure) / (maxPressure - minPressure) * 0.6f + .3f;
                        color = Color.HSVToColor(hsv);

                    }

                    // Both gradient stops use the same colour, so the bar is filled with that
                    // single colour.
                    final LinearGradient lg = new LinearGradient(0, 205, 0, (205 + (101300 - minPressure) * ratio2) * 4, color, color, Shader.TileMode.MIRROR);
                    rect.setShader(lg);
                    final long tm = prevTime2 - referenceTime;
                    // Each bar spans half of 3 h (5400 s) on each side of its time, so bars of
                    // 3-hourly records touch without overlapping. Each bar rises from the 205
                    // baseline to the value's height.
                    final int tile = 3 * 60 * 60 / 2;
                    plot.addRect(tm - tile, 205 + (frecord - minPressure) * ratio2, tm + tile, 205, rect);
                }


                // This series goes in the band based at 5, which drawPanelLabels titles with
                // R.string.plot_clouds. minTemperature and maxTemperature are reused for its
                // limits.
                secondaryData = new WeatherRecord();
                secondaryData.setLocationName(locationName);
                secondaryData.applyLocation(context, "10", "0",
                        "0");
                secondaryData.resolvePairId(context, "6", "1");
                WeatherRecord[] wind = secondaryData.loadAllMatching(getContext());
                //noinspection ConstantConditions
                maxTemperature = minTemperature = Float.parseFloat(secondaryData.getTemperature());

                for (WeatherRecord w : wind) {
                    final float thisWind = Float.parseFloat(w.getTemperature());
                    if (maxTemperature < thisWind)
                        maxTemperature = thisWind;
                    if (minTemperature > thisWind)
                        minTemperature = thisWind;
                }

                // Limits are rounded outward to multiples of 25. Example: 12–68 gives 0–75, ratio
                // = 80 / 75, so 68 sits at 5 + 68 × 1.067 ≈ 77.5.
                final float stableMaxWind = (int) Math.ceil(maxTemperature / 25f) * 25;
                final float stableMinWind = (int) Math.floor(minTemperature / 25d) * 25;
                final float ratio3 = ((stableMaxWind == stableMinWind) ? 1f : (80f / (stableMaxWind - stableMinWind)));

                drawCloudScale(rulerTextPaint, rulerLinePaint, plot, stableMinWind, stableMaxWind);

                final Paint cloudPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                final GradientShader cloudGradient = new GradientShader(0, 0, 0, 0, getResources().getColor(R.color.colorGrayFade),
                        getResources().getColor(R.color.colorTextLightFade2), Shader.TileMode.MIRROR);

                for (WeatherRecord record : wind) {
                    final float frecord = Float.parseFloat(record.getTemperature());
                    // Records with value 0 add neither a label nor a bar.
                    if (frecord != 0) {
                        final long prevTime3 = Long.parseLong(record.getTime());
                        String newText = String.format(Locale.getDefault(), "%d", Math.round(Float.parseFloat(
                                record.getTemperature())));
                        plot.addPlainPoint(newText, prevTime3 - referenceTime, 5 + (frecord - stableMinWind) * ratio3, rulerValuesDarkTextPaint);
                        plot.addRect(prevTime3 - referenceTime - 3 * 60 * 60 / 2, 5 + (frecord - stableMinWind) * ratio3,
                                prevTime3 - referenceTime + 3 * 60 * 60 / 2, 5, cloudPaint, cloudGradient);
                    }
                }

                // Four series feed the band based at 405: a total, a second series added to it, a
                // third matched by position for storm icons, and a fourth drawn as a share of the
                // summed bars.
                WeatherRecord rawPrecipitationRecords = new WeatherRecord();
                rawPrecipitationRecords.setLocationName(locationName);
                rawPrecipitationRecords.applyLocation(context, "1", "0", "0");
                rawPrecipitationRecords.resolvePairId(context, "1", "7");
                final WeatherRecord[] rawPrecipitation = rawPrecipitationRecords.loadAllMatching(getContext());

                WeatherRecord convectivePrecipitationRecords = new WeatherRecord();
                convectivePrecipitationRecords.setLocationName(this.locationId + "");
                convectivePrecipitationRecords.applyLocation(context, "1", "0", "0");
                convectivePrecipitationRecords.resolvePairId(context, "1", "196");
                final WeatherRecord[] rawConvectivePrecipitation = convectivePrecipitationRecords.loadAllMatching(getContext());

                WeatherRecord largeRainRecords = new WeatherRecord();
                largeRainRecords.setLocationName(locationName);
                largeRainRecords.applyLocation(context, "1", "0", "0");
                largeRainRecords.resolvePairId(context, "7", "193");
                final WeatherRecord[] rawLargeRain = largeRainRecords.loadAllMatching(context);

                WeatherRecord snowRecords = new WeatherRecord();
                snowRecords.setLocationName(locationName);
                snowRecords.applyLocation(context, "1", "0", "0");
                snowRecords.resolvePairId(context, "1", "39");
                final WeatherRecord[] rawSnow = snowRecords.loadAllMatching(context);

                // Sized for the longer of the two summed series; entries past the number of
                // distinct total times stay null, so later loops skip nulls.
                final WeatherRecord[] precipitation = new WeatherRecord[Math.max(rawPrecipitation.length,
                        rawConvectivePrecipitation.length)];
                final List<WeatherRecord> conv = new ArrayList<>();
                final List<WeatherRecord> biggerRain = new ArrayList<>();
                i = 0;

                String lastTime = "";


                // Only a record whose time equals the previous kept record's time is skipped, so
                // repeats that are not adjacent are kept.
                for (WeatherRecord rainTotal : rawPrecipitation) {
                    if (lastTime.equals(rainTotal.getTime()))
                        continue;
                    lastTime = rainTotal.getTime();
                    final float rainTotalVal = Float.parseFloat(rainTotal.getTemperature());
                    float rainConv = 0;
                    // The first record of the second series with the same time string is taken;
                    // without a match its part is 0.
                    for (WeatherRecord convRain : rawConvectivePrecipitation)
                        if (rainTotal.getTime().equals(convRain.getTime())) {
                            rainConv = Float.parseFloat(convRain.getTemperature());
                            break;
                        }
                    // Each value is multiplied by 3600 and rounded to one decimal through a
                    // Locale.US string, so parseFloat always reads a dot. Example: 0.0004 × 3600 =
                    // 1.44 gives 1.4.
                    final float convHourly = Float.parseFloat(String.format(Locale.US, "%.1f", (double) rainConv * 60 * 60));
                    final float totalHourly = Float.parseFloat(String.format(Locale.US, "%.1f", (double) rainTotalVal * 60 * 60));
                    final double summedWeatherRecord = totalHourly + convHourly;
                    precipitation[i] = new WeatherRecord(rainTotal);
                    // If either part reaches 0.05 (after rounding, at least 0.1), the sum is
                    // stored. Otherwise the entry is 0.0, so tiny values produce no label below.
                    if (totalHourly >= 0.05 || convHourly >= 0.05)
                        precipitation[i].setTemperature(String.format(Locale.US, "%.1f", summedWeatherRecord));
                    else
                        precipitation[i].setTemperature(String.format(Locale.US, "%.1f", 0f));
                    precipitation[i].setTime(rainTotal.getTime());
                    // conv receives the summed record, not the second series, and is later indexed
                    // by position for the snow and storm overlays.
                    conv.add(precipitation[i]);

                    // The loaded total record is changed in place to its rounded hourly value, or
                    // 0.0, before it joins biggerRain.
                    if (totalHourly >= 0.05)
                        rainTotal.setTemperature(String.format(Locale.US, "%.1f", totalHourly));
                    else
                        rainTotal.setTemperature(String.format(Locale.US, "%.1f", 0f));

                    biggerRain.add(rainTotal);

                    i++;
                }

                // The maximum starts from the first entry. With no total records, that entry is
                // null or the array is empty, and the outer catch shows the no-data error.
                float graphMax = Float.parseFloat(precipitation[0].getTemperature());
                for (WeatherRecord record : precipitation) {
                    if (record == null)
                        continue;
                    final float value = Float.parseFloat(record.getTemperature());
                    if (graphMax < value)
                        graphMax = value;
                }

                // The scale top is rounded up in display units: to 0.01 in mode 1 (0.123 gives
                // 0.13), otherwise to a whole unit (3.2 gives 4). It is then converted back to
                // base units. The bottom is fixed at 0.
                if (WeatherUnits.getPrecipitationConversion(getContext()) == 1) {
                    maxTemperature = 0.01f * (int) Math.ceil(WeatherUnits.convertPrecipitation(getContext(), graphMax) * 100);
                    maxTemperature = WeatherUnits.precipitationToBase(getContext(), maxTemperature);
                } else {
                    maxTemperature = (int) Math.ceil(WeatherUnits.convertPrecipitation(getContext(), graphMax));
                    maxTemperature = WeatherUnits.precipitationToBase(getContext(), maxTemperature);
                }
                final float ratio4 = ((maxTemperature - 0) == 0 ? 1f : (80f / (maxTemperature - 0)));
                drawPrecipitationScale(rulerTextPaint, rulerLinePaint, plot, 0, maxTemperature);

                for (WeatherRecord weatherRecord : precipitation) {
                    if (weatherRecord == null)
                        continue;
                    final float temper = Float.parseFloat(weatherRecord.getTemperature());
                    final long time = Long.parseLong(weatherRecord.getTime());
                    String text;
                    // The label uses the default locale, while the zero test parses a Locale.US
                    // string so parseFloat can read it. Values that show as zero at the printed
                    // precision are skipped.
                    if (WeatherUnits.getPrecipitationConversion(getContext()) == 1) {
                        text = String.format(Locale.getDefault(), "%.3f", WeatherUnits.convertPrecipitation(getContext(), temper));
                        if (Float.parseFloat(String.format(Locale.US, "%.3f", WeatherUnits.convertPrecipitation(getContext(), temper))) == 0)
                            continue;
                    } else {
                        text = String.format(Locale.getDefault(), "%.1f", WeatherUnits.convertPrecipitation(getContext(), temper));
                        if (Float.parseFloat(String.format(Locale.US, "%.1f", WeatherUnits.convertPrecipitation(getContext(), temper))) == 0)
                            continue;
                    }
                    plot.addPlainPoint(text, time - referenceTime, 405 + (temper - 0) * ratio4,
                            rulerValuesDarkTextPaint);

                }

                // Summed bars are added first, from the 405 baseline with plotValuePaint.
                for (WeatherRecord liquid : conv) {
                    if (liquid == null)
                        continue;
                    final float temper = Float.parseFloat(liquid.getTemperature());
                    final long time = Long.parseLong(liquid.getTime()) - referenceTime;
                    final int tile = 3 * 60 * 60 / 2;
                    plot.addRect(time - tile, 405 + (temper - 0) * ratio4, time + tile, 405, plotValuePaint);
                }

                // The total-only bar for the same time is added next, from the same baseline. With
                // a non-negative second part, it is never taller than the summed bar.
                for (WeatherRecord large : biggerRain) {
                    if (large == null)
                        continue;
                    final float lr = Float.parseFloat(large.getTemperature());
                    final long tt = Long.parseLong(large.getTime()) - referenceTime;
                    final int tile = 3 * 60 * 60 / 2;
                    plot.addRect(tt - tile, 405 + (lr - 0) * ratio4, tt + tile, 405, largeTextValuePaint);
                }

                int ii = 0;
                // Snow records earlier than the first summed record are skipped, and ii then
                // indexes conv by position from that record on.
                long convTime = Long.parseLong(conv.get(0).getTime());
                for (WeatherRecord snow : rawSnow) {
                    if (ii < 0) {
                        ii++;
                        continue;
                    }

                    if (snow == null)
                        continue;
                    try {
                        float temper = Math.round(Float.parseFloat(snow.getTemperature()));
                        final long time = Long.parseLong(snow.getTime());
                        // This continue and the null check above skip ii++, so ii counts only
                        // records at or after convTime.
                        if (time < convTime)
                            continue;
                        final float weatherRecord = Float.parseFloat(conv.get(ii).getTemperature());
                        final int tile = 3 * 60 * 60 / 2;

                        // The bar height is the summed value scaled by the rounded snow value as a
                        // percentage. Example: a summed value of 2.0 and a snow value of 40 give a
                        // bar 0.8 high.
                        plot.addRect(time - referenceTime - tile, 405 + (((weatherRecord * temper) / 100f) - 0) * ratio4,
                                time - referenceTime + tile, 405, rulerPaint);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ii++;
                }

                // the first record is skipped, the rest are matched to the precipitation entries by position
                int liIndex = -1;
                for (WeatherRecord liftedIndex : rawLargeRain) {
                    if (liftedIndex == null)
                        continue;
                    if (liIndex < 0) {
                        liIndex++;
                        continue;
                    }
                    final float li = Float.parseFloat(liftedIndex.getTemperature());
                    final long time = Long.parseLong(liftedIndex.getTime());
                    Log.d(TAG, "LI: " + li);

                    int stormColor = 0;
                    // Values in (−2, 0), (−6, −2] and at or below −6 pick three icon colours; 0
                    // and above, or a non-number, leave stormColor at 0 and draw nothing.
                    if (li < 0 && li > -2)
                        stormColor = R.color.colorLiftedIndexStormPossible;
                    else if (li <= -2 && li > -6)
                        stormColor = R.color.colorLiftedIndexStormLikely;
                    else if (li <= -6)
                        stormColor = R.color.colorLiftedIndexSevereStormLikely;

                    if (stormColor != 0) {
                        try {
                            final Paint stormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            stormPaint.setColor(getResources().getColor(stormColor));
                            stormPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
                            stormPaint.setTextAlign(Paint.Align.LEFT);
                            // conv is matched by position, not by time, so this relies on both
                            // series listing the same times in the same order.
                            final WeatherRecord precipitationAtTime = conv.get(liIndex);
                            // The icon sits 2700 s left of the record's time and 5% of the scale
                            // top above the summed bar. Example: scale top 4 (ratio 20) and a
                            // summed value of 2.0 give 405 + 2.2 × 20 = 449.
                            if (precipitationAtTime != null)
                                plot.addIconPoint("", time - referenceTime - 2700,
                                        405 + (Float.parseFloat(precipitationAtTime.getTemperature()) + 0.05f * maxTemperature - 0) * ratio4,
                                        stormPaint, stormPaint, R.drawable.ic_storm_plot_black_24px,
                                        (int) getResources().getDimension(R.dimen.SimpleImage0x5),
                                        (int) getResources().getDimension(R.dimen.SimpleImage0x5), 0.0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    liIndex++;
                }

                // Two component series and a gust series feed the band based at 105.
                WeatherRecord windURecords = new WeatherRecord();
                windURecords.setLocationName(locationName);
                windURecords.applyLocation(context, "103", "0", "10");
                windURecords.resolvePairId(context, "2", "2");
                final WeatherRecord[] windU = windURecords.loadAllMatching(getContext());

                WeatherRecord windVRecords = new WeatherRecord();
                windVRecords.setLocationName(locationId + "");
                windVRecords.applyLocation(context, "103", "0", "10");
                windVRecords.resolvePairId(context, "2", "3");
                final WeatherRecord[] windV = windVRecords.loadAllMatching(getContext());

                WeatherRecord gustRecords = new WeatherRecord();
                gustRecords.setLocationName(locationName);
                gustRecords.applyLocation(context, "1", "0", "0");
                gustRecords.resolvePairId(context, "2", "22");
                final WeatherRecord[] gusts = gustRecords.loadAllMatching(context);

                // Both arrays are indexed together by windIndex. Skipped duplicate times leave
                // nulls at the end of windSpeed and zeros at the end of windDirection.
                final WeatherRecord[] windSpeed = new WeatherRecord[windU.length];
                final double[] windDirection = new double[windSpeed.length];
                lastTime = "";
                int windIndex = 0;
                for (WeatherRecord uRecord : windU) {
                    if (lastTime.equals(uRecord.getTime()))
                        continue;
                    lastTime = uRecord.getTime();
                    final float uValue = Float.parseFloat(uRecord.getTemperature());
                    float vValue = 0;
                    for (WeatherRecord vRecord : windV)
                        if (uRecord.getTime().equals(vRecord.getTime())) {
                            vValue = Float.parseFloat(vRecord.getTemperature());
                            break;
                        }
                    // Speed is the length of the (u, v) vector and direction is atan2(v, u) in
                    // degrees, from −180 to 180. Example: u = 3, v = 4 gives 5.0 and 53.13°. A
                    // missing v counts as 0.
                    final double speed = Math.sqrt(Math.pow(uValue, 2) + Math.pow(vValue, 2));
                    windSpeed[windIndex] = new WeatherRecord();
                    windSpeed[windIndex].setTemperature(String.format(Locale.US, "%.1f", speed));
                    windSpeed[windIndex].setTime(uRecord.getTime());
                    windDirection[windIndex] = Math.atan2(vValue, uValue) * 180.0 / Math.PI;
                    windIndex++;
                }

                // The maximum starts from windURecords' own value after the load, then widens over
                // computed speeds and gusts, so the scale has room for the highest gust.
                float maxWind = Float.parseFloat(windURecords.getTemperature());
                for (WeatherRecord record : windSpeed) {
                    if (record == null)
                        continue;
                    final float value = Float.parseFloat(record.getTemperature());
                    if (maxWind < value)
                        maxWind = value;
                }
                for (WeatherRecord record : gusts) {
                    if (record == null)
                        continue;
                    final float value = Float.parseFloat(record.getTemperature());
                    if (maxWind < value)
                        maxWind = value;
                }

                float windScaleMax;
                // The top is rounded up in display units: to a whole unit in mode 3, otherwise to
                // a multiple of 5. It is then converted back to base units.
                if (WeatherUnits.getWindConversion(getContext()) == 3)
                    windScaleMax = WeatherUnits.windSpeedToBase(getContext(), (int) Math.ceil(WeatherUnits.convertWindSpeed(getContext(), maxWind)));
                else
                    windScaleMax = WeatherUnits.windSpeedToBase(getContext(), (int) Math.ceil(WeatherUnits.convertWindSpeed(getContext(), maxWind) / 5d) * 5);

                // The band's bottom is fixed at −5. Example: top 15 gives ratio = 80 / 20 = 4, so
                // speed 10 sits at 105 + 15 × 4 = 165.
                final float ratio5 = (windScaleMax == -5 ? 1f : (80f / (windScaleMax + 5)));
                drawWindScale(rulerTextPaint, rulerLinePaint, plot, -5, windScaleMax);

                windIndex = 0;
                for (WeatherRecord record : windSpeed) {
                    if (record == null)
                        continue;
                    final float speed = Float.parseFloat(record.getTemperature());
                    final long time = Long.parseLong(record.getTime());
                    // A segment is added only when the next slot holds a record, so the trailing
                    // nulls from skipped duplicates end the line cleanly.
                    if (windIndex < windSpeed.length - 1 && windSpeed[windIndex + 1] != null)
                        plot.addLine(time - referenceTime, 105 + (speed + 5) * ratio5,
                                (float) (Long.parseLong(windSpeed[windIndex + 1].getTime()) - referenceTime),
                                105 + (Float.parseFloat(windSpeed[windIndex + 1].getTemperature()) + 5) * ratio5,
                                rulerValuesDarkTextPaint);
                    final float x = time - referenceTime;
                    plot.addPoint(String.format(Locale.getDefault(), "%.1f", WeatherUnits.convertWindSpeed(getContext(), speed)), x,
                            105 + (speed + 5) * ratio5, rulerValuesDarkTextPaint, rulerValuesDarkTextPaint);
                    // The direction label is (270 − direction) mod 360. Since the direction lies
                    // in (−180, 180], the left side is at least 90 and the result is never
                    // negative. Example: 53.13° gives 216.87, shown as 217. The icon is drawn at
                    // fixed y 109, rotated by the raw direction.
                    plot.addIconPoint(String.format(Locale.getDefault(), "%d", Math.round((270.0 - windDirection[windIndex]) % 360.0)), x, 109,
                            rulerValuesTextPaint, rulerValuesTextPaint, R.drawable.ic_wind_vector_black_24px,
                            (int) getResources().getDimension(R.dimen.SimpleMargin),
                            (int) getResources().getDimension(R.dimen.SimpleMargin), windDirection[windIndex]);
                    windIndex++;
                }

                // gustMin changes only for a gust below −5, so non-negative gusts use the same −5
                // offset and ratio as the speed curve.
                float gustMin = -5;
                for (WeatherRecord gust : gusts) {
                    if (gust == null)
                        continue;
                    final float gustValue = Float.parseFloat(gust.getTemperature());
                    final long time = Long.parseLong(gust.getTime());
                    plot.addIconPoint(String.format(Locale.getDefault(), "%.1f", WeatherUnits.convertWindSpeed(context, gustValue)),
                            time - referenceTime, 105 + (gustValue - gustMin) * ratio5, maxTextValuePaint, maxTextValuePaint,
                            R.drawable.ic_wind_gust_rect_black_24px,
                            (int) getResources().getDimension(R.dimen.SimpleImage0x75),
                            (int) getResources().getDimension(R.dimen.SimpleImage0x75), 0.0);
                    if (windScaleMax < gustValue)
                        windScaleMax = gustValue;
                    if (gustMin > gustValue)
                        gustMin = gustValue;
                }

                // This series goes in the band based at 505. Values are converted with
                // kelvinToDisplayTemp for limits and labels.
                WeatherRecord temperatureRecords = new WeatherRecord();
                temperatureRecords.setLocationName(locationName);
                temperatureRecords.applyLocation(context, "103", "0", "2");
                temperatureRecords.resolvePairId(context, "0", "0");
                final WeatherRecord[] temperatures = temperatureRecords.loadAllMatching(getContext());
                maxTemperature = minTemperature = Float.parseFloat(temperatureRecords.getTemperature());
                for (WeatherRecord record : temperatures) {
                    final float value = Float.parseFloat(record.getTemperature());
                    if (maxTemperature < value)
                        maxTemperature = value;
                    if (minTemperature > value)
                        minTemperature = value;
                }

                // Limits are rounded outward to multiples of 5 in display units, then converted
                // back. Example: display values 7.3–18.9 give 5–20.
                final float scaleMaxTemperature = WeatherUnits.displayTempToKelvin(getContext(),
                        (float) ((int) Math.ceil(WeatherUnits.kelvinToDisplayTemp(getContext(), maxTemperature) / 5f) * 5));
                final float scaleMinTemperature = WeatherUnits.displayTempToKelvin(getContext(),
                        (float) ((int) Math.floor(WeatherUnits.kelvinToDisplayTemp(getContext(), minTemperature) / 5f) * 5));
                final float ratio6 = (scaleMaxTemperature == scaleMinTemperature ? 1f : (80f / (scaleMaxTemperature - scaleMinTemperature)));
                drawHumidityScale(rulerTextPaint, rulerLinePaint, plot, scaleMinTemperature, scaleMaxTemperature);

                // Same pattern as the first band: n records give n label points and n − 1
                // segments, with labels in display units.
                i = 0;
                for (WeatherRecord record : temperatures) {
                    final float temperature = Float.parseFloat(record.getTemperature());
                    final long time = Long.parseLong(record.getTime());
                    if (i < temperatures.length - 1)
                        plot.addLine(time - referenceTime, 505 + (temperature - scaleMinTemperature) * ratio6,
                                (float) (Long.parseLong(temperatures[i + 1].getTime()) - referenceTime),
                                505 + (Float.parseFloat(temperatures[i + 1].getTemperature()) - scaleMinTemperature) * ratio6,
                                rulerValuesDarkTextPaint);
                    plot.addPoint(String.format(Locale.getDefault(), "%d", Math.round(WeatherUnits.kelvinToDisplayTemp(getContext(), temperature))),
                            time - referenceTime, 505 + (temperature - scaleMinTemperature) * ratio6,
                            rulerValuesDarkTextPaint, rulerValuesDarkTextPaint);
                    i++;
                }

                // Panel separators and titles are added after every band, just before the time
                // axis.
                drawPanelLabels(boldTextPrimaryPaint, boldTextPrimaryPaint, plot);

                // Must stay last: it posts the Runnable that attaches and sets up the Plot, so
                // anything added afterwards could arrive after setup.
                drawTimeAxis(referenceTime, rulerTextPaint, rulerValuesBoldTextPaint, maxTextStrokePaint, plot);
            }


        } catch (Exception ex) {
            // The message is posted only while isAdded() holds and an activity exists; otherwise the
            // failure is dropped.
            if (isAdded() && getActivity() != null)
                plotLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        getViewController().showError(getString(R.string.no_data));
                        getViewController().exitFullScreen();
                    }
                });
        }
    }

    /**
     * Adds a horizontal separator at every multiple of 100 above minY, and places a unit label and
     * a title 50 units below each separator, in the middle of the band beneath it. The arrays are
     * indexed by y / 100; index 0 is never used because y = 0 is skipped, and index 7 is reached
     * only if maxY reaches 700.
     */
    void drawPanelLabels(Paint rulerTextPaint, Paint rulerLinePaint, Plot plot) {
        Context context = getContext();
        final String units[] = new String[8];
        final String titles[] = new String[8];
        units[1] = "[%]";
        units[2] = String.format(Locale.getDefault(), "[%s, °]", WeatherUnits.getWindUnitLabel(context));
        units[3] = String.format(Locale.getDefault(), "[%s]", WeatherUnits.getPressUnitLabel(context));
        units[4] = "[%]";
        units[5] = String.format(Locale.getDefault(), "[%s]", WeatherUnits.getPrecipitationUnitLabel(context));
        units[6] = String.format(Locale.getDefault(), "[%s]", WeatherUnits.getTempUnitLabel(context));
        units[7] = "";
        titles[1] = getString(R.string.plot_clouds);
        titles[2] = getString(R.string.homepage_wind);
        titles[3] = getString(R.string.home_page_pressure);
        titles[4] = getString(R.string.home_page_humidity);
        titles[5] = getString(R.string.home_page_precipitation);
        titles[6] = getString(R.string.temperature_plot);
        titles[7] = "";


        // The loop start is aligned down to a multiple of 100; with minY 0 and maxY 600,
        // separators fall at 100–600 and titles[1] sits at y 50.
        final int toSubtract = (int) (plot.getMinY()) % 100;
        for (int i = (int) (plot.getMinY()) - toSubtract; i <= (int) (plot.getMaxY()); i += 100) {
            if (i > plot.getMinY()) {
                plot.addLine(plot.getMinX(), i, plot.getMaxX(), i, rulerLinePaint);
                try {
                    // A failure here, such as an index past the arrays, is logged; the separator
                    // for that y has already been added.
                    plot.addVerticalTextLabel(units[i / 100], i - 50, rulerTextPaint, rulerLinePaint);
                    plot.addRightTextLabel(titles[i / 100], i - 50, rulerTextPaint, rulerLinePaint);
                } catch (Exception ex) {
                    Log.e(TAG, "Labels ruler failure!");
                }
            }
        }
    }

    /**
     * Ruler for the band based at 505, computed in display units. It labels every 5 units and adds
     * a line at every multiple of 10, mapping each value back through displayTempToKelvin for its
     * y. Example, assuming display and base units coincide: limits 5–20 give ratio 80 / 15, so 10
     * lands at 505 + 5 × 5.33 ≈ 531.7.
     */
    void drawHumidityScale(Paint rulerTextPaint, Paint rulerLinePaint, Plot plot, float min, float max) {
        // Java's % keeps the sign, so a negative display minimum starts at or above it (−7 gives
        // −7 − (−2) = −5). The y filter below drops anything outside the band anyway.
        int toSubtract = (int) WeatherUnits.kelvinToDisplayTemp(getContext(), min) % 5;
        float ratio = max == min ? 1f : 80f / (max - min);

        for (int i = (int) WeatherUnits.kelvinToDisplayTemp(getContext(), min) - toSubtract;
             i <= (int) (WeatherUnits.kelvinToDisplayTemp(getContext(), max)); i += 5) {
            float newRatio = 505 + (WeatherUnits.displayTempToKelvin(getContext(), i) - min) * ratio;
            // Only labels strictly between 500 and 600 are kept, so stray steps cannot spill into
            // the neighbouring band.
            if (newRatio > 500 && newRatio < 600) {
                plot.addTextLabel(String.format(Locale.getDefault(), "%d", Math.round(i * 1f)), newRatio, rulerTextPaint, rulerTextPaint);

                if (i % 10 == 0)
                    plot.addLine(plot.getMinX(), newRatio, plot.getMaxX(), newRatio, rulerLinePaint);
            }
        }
    }

    /**
     * Sets up the toolbar, reads the location, and starts the first background rebuild. The
     * inflated plot is hidden, and the Plot drawn later is added in its place.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getViewController().setTitle(getString(R.string.home_page_meteogram));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);
        getViewController().setToolbarVisibility(View.GONE);

        plotLayout = view.findViewById(R.id.layoutPlot);
        plot = view.findViewById(R.id.plot);
        FloatingActionButton floatingActionButton = view.findViewById(R.id.fullScreen);


        if (getActivity() == null)
            return;

        plot.setVisibility(View.INVISIBLE);

        String location = WeatherUnits.getStringPreference(getContext(), "location");
        // An empty preference leaves locationId at 0, and onPrepare() then skips refreshing.
        if (!location.isEmpty())
            locationId = Long.parseLong(location);

        // drawMeteogram runs on this thread. It reaches the views only through posted Runnables,
        // so loading and scaling stay off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A detached fragment has no context to build the plot with.
                if (!isAdded()) return;
                // The new Plot is built from the current plot field, which is the inflated view on
                // the first run and the last shown Plot afterwards.
                final Plot localPlot = new Plot(getContext(), plot);
                localPlot.setShowLabel(WeatherUnits.getBooleanPreference(getContext(), labelsKey));
                if (isAdded())
                    drawMeteogram(locationId, localPlot);

            }
        }).start();

        // The button only leaves full-screen mode through the view controller.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewController().exitFullScreen();
            }
        });

        getViewController().onCreateAdView(view);
    }

    /**
     * Rebuilds the meteogram when the fragment is prepared again, only once a location id has been
     * read and while the fragment is attached.
     */
    @Override
    public void onPrepare() {
        super.onPrepare();

        // update plot
        if (locationId == 0 || !isAdded())
            return;
        // Each call starts its own thread. Every thread draws a separate Plot, and each posted
        // swap replaces the container's first child.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A detached fragment has no context to build the plot with.
                if (!isAdded()) return;
                final Plot localPlot = new Plot(getContext(), plot);
                localPlot.setShowLabel(WeatherUnits.getBooleanPreference(getContext(), labelsKey));
                if (isAdded())
                    drawMeteogram(locationId, localPlot);

            }
        }).start();
    }

    /**
     * Ruler for the band based at 305: a label and a line every 10 units from min up to max.
     * Example: 40–90 with ratio 1.6 gives lines at 305, 321 … 385. The y values are truncated to
     * int.
     */
    void drawPressureScale(Paint rulerTextPaint, Paint rulerLinePaint, Plot plot, float min, float max) {
        int toLowerThanValue = (int) min;
        int subtract = toLowerThanValue % 10;
        float ratio = max == min ? 1f : 80f / (max - min);

        for (int i = toLowerThanValue - subtract; i <= (int) max; i += 10) {
            if (i >= min) {
                plot.addTextLabel(String.format(Locale.getDefault(), "%d", Math.round(i * 1f)), (int) (305 + (i - min) * ratio), rulerTextPaint,
                        rulerTextPaint);
                plot.addLine(plot.getMinX(), (int) (305 + (i - min) * ratio), plot.getMaxX(), (int) (305 + (i - min) * ratio), rulerLinePaint);
            }
        }
    }

    /**
     * Ruler for the band based at 5: a label and a line every 25 units. Example: 0–75 gives y 5,
     * 31, 58 and 85 after truncation to int.
     */
    void drawCloudScale(Paint rulerTextPaint, Paint rulerLinePaint, Plot plot, float min, float max) {
        int toLowerThanValue = (int) min;
        int subtract = toLowerThanValue % 25;
        float ratio = max == min ? 1f : 80f / (max - min);

        for (int i = toLowerThanValue - subtract; i <= (int) max; i += 25) {
            if (i >= min) {
                plot.addTextLabel(String.format(Locale.getDefault(), "%d", Math.round(i * 1f)), (int) (5 + (i - min) * ratio), rulerTextPaint,
                        rulerTextPaint);
                plot.addLine(plot.getMinX(), (int) (5 + (i - min) * ratio), plot.getMaxX(), (int) (5 + (i - min) * ratio), rulerLinePaint);
            }
        }
    }

    /**
     * Ruler for the band based at 205, computed in display units and mapped back through
     * pressureToBase for each y. Labels use Locale.US. Lines are drawn every 10 display units
     * whatever the label step.
     */
    void drawTemperatureScale(Paint rulerTextPaint, Paint rulerLinePaint, Plot plot, float min, float max) {
        int toSubtract = (int) WeatherUnits.convertPressure(getContext(), min) % 5;
        int toSubtract5 = (int) WeatherUnits.convertPressure(getContext(), min) % 10;
        float ratio = max == min ? 1f : 80f / (max - min);
        // A display range under 5 labels in tenths stepped by 5, so every 0.5 units with one
        // decimal; wider ranges label every 5 whole units, aligned down to a multiple of 5 and
        // kept only from the minimum up.
        if (WeatherUnits.convertPressure(getContext(), max) - WeatherUnits.convertPressure(getContext(), min) < 5) {
            for (int i = (int) WeatherUnits.convertPressure(getContext(), (min * 10));
                 i <= (int) (WeatherUnits.convertPressure(getContext(), max) * 10); i += 5) {
                if (i >= (int) WeatherUnits.convertPressure(getContext(), (min * 10))) {
                    float ip = i * 0.1f;
                    plot.addTextLabel(String.format(Locale.US, "%.1f", ip),
                            205 + (WeatherUnits.pressureToBase(getContext(), ip) - min) * ratio, rulerTextPaint, rulerTextPaint);
                }
            }
        } else {
            for (int i = (int) WeatherUnits.convertPressure(getContext(), min) - toSubtract;
                 i <= (int) WeatherUnits.convertPressure(getContext(), max); i += 5) {
                if (i >= (int) WeatherUnits.convertPressure(getContext(), min)) {
                    plot.addTextLabel(String.format(Locale.US, "%d", Math.round(i * 1f)),
                            205 + (WeatherUnits.pressureToBase(getContext(), i) - min) * ratio, rulerTextPaint, rulerTextPaint);
                }
            }
        }
        // Line positions are aligned down to a multiple of 10 and kept only from the converted
        // minimum up.
        for (int i = (int) WeatherUnits.convertPressure(getContext(), min) - toSubtract5;
             i <= (int) WeatherUnits.convertPressure(getContext(), max); i += 10) {
            if (i >= (int) WeatherUnits.convertPressure(getContext(), min))
                plot.addLine(plot.getMinX(), 205 + (WeatherUnits.pressureToBase(getContext(), i) - min) * ratio, plot.getMaxX(),
                        205 + (WeatherUnits.pressureToBase(getContext(), i) - min) * ratio, rulerLinePaint);
        }
    }

    /**
     * Ruler for the band based at 105. Labels and lines start at the converted value of 0, not at
     * min, so the −5 margin below zero gets neither.
     */
    void drawWindScale(Paint rulerTextPaint, Paint rulerLinePaint, Plot plot, float min, float max) {
        float ratio = max == min ? 1f : 80f / (max - min);

        // Mode 3 labels every whole unit. Otherwise the step is 10 when the display range is 30 or
        // more, and 5 below that.
        if (WeatherUnits.getWindConversion(getContext()) == 3) {
            for (int i = (int) WeatherUnits.convertWindSpeed(getContext(), 0); i <= (int) WeatherUnits.convertWindSpeed(getContext(), max); i++) {
                plot.addTextLabel(String.format(Locale.getDefault(), "%d", Math.round(i * 1f)),
                        105 + (WeatherUnits.windSpeedToBase(getContext(), (i * 1f)) - min) * ratio, rulerTextPaint,
                        rulerTextPaint);
            }
        } else if (WeatherUnits.convertWindSpeed(getContext(), max) - WeatherUnits.convertWindSpeed(getContext(), min) >= 30) {
            for (int i = (int) WeatherUnits.convertWindSpeed(getContext(), 0) - 0; i <= (int) WeatherUnits.convertWindSpeed(getContext(), max); i += 10) {
                plot.addTextLabel(String.format(Locale.getDefault(), "%d", Math.round(i * 1f)),
                        105 + (WeatherUnits.windSpeedToBase(getContext(), i) - min) * ratio, rulerTextPaint,
                        rulerTextPaint);
            }
        } else {
            for (int i = (int) WeatherUnits.convertWindSpeed(getContext(), 0) - 0; i <= (int) WeatherUnits.convertWindSpeed(getContext(), max); i += 5) {
                plot.addTextLabel(String.format(Locale.getDefault(), "%d", Math.round(i * 1f)),
                        105 + (WeatherUnits.windSpeedToBase(getContext(), i) - min) * ratio, rulerTextPaint,
                        rulerTextPaint);
            }
        }

        // Lines every 10 display units from 0, regardless of the label step.
        for (int i = (int) WeatherUnits.convertWindSpeed(getContext(), 0) - 0; i <= (int) WeatherUnits.convertWindSpeed(getContext(), max); i += 10) {
            plot.addLine(plot.getMinX(), 105 + (WeatherUnits.windSpeedToBase(getContext(), i) - min) * ratio, plot.getMaxX(),
                    105 + (WeatherUnits.windSpeedToBase(getContext(), i) - min) * ratio, rulerLinePaint);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Ruler for the band based at 405, mapped back through precipitationToBase for each y. The
     * caller passes min 0, so subtract is 0.
     */
    void drawPrecipitationScale(Paint rulerTextPaint, Paint rulerLinePaint, Plot plot, float min, float max) {
        int toLowerThanValue = (int) min;
        int subtract = toLowerThanValue % 5;
        float ratio = max == min ? 1f : 80f / (max - min);

        // Mode 1 works in hundredths: labels every 0.02 with two decimals, lines every 0.10.
        // Example: top 0.13 gives labels 0.00–0.12 and lines at 0.00 and 0.10.
        if (WeatherUnits.getPrecipitationConversion(getContext()) == 1) {
            for (int i = (int) (100 * WeatherUnits.convertPrecipitation(getContext(), min));
                 i <= (int) (100 * WeatherUnits.convertPrecipitation(getContext(), max)); i += 2) {
                float ii = i * 0.01f;

                plot.addTextLabel(String.format(Locale.getDefault(), "%.2f",
                        ii), 405 + (WeatherUnits.precipitationToBase(getContext(), ii) - min) * ratio, rulerTextPaint, rulerTextPaint);
            }
            for (int i = (int) (100 * WeatherUnits.convertPrecipitation(getContext(), min));
                 i <= (int) (100 * WeatherUnits.convertPrecipitation(getContext(), max)); i += 10) {
                float ii = i * 0.01f;

                plot.addLine(plot.getMinX(), 405 + (WeatherUnits.precipitationToBase(getContext(), ii) - min) * ratio, plot.getMaxX(),
                        405 + (WeatherUnits.precipitationToBase(getContext(), ii) - min) * ratio, rulerLinePaint);
            }
        } else {
            // Other modes label every whole unit and draw lines every 5. Example: top 4 gives
            // labels 0–4 and a line only at 0.
            for (int i = (int) WeatherUnits.convertPrecipitation(getContext(), min);
                 i <= (int) WeatherUnits.convertPrecipitation(getContext(), max); i++) {
                plot.addTextLabel(String.format(Locale.getDefault(), "%d", Math.round(i * 1f)),
                        405 + (WeatherUnits.precipitationToBase(getContext(), i) - min) * ratio, rulerTextPaint,
                        rulerTextPaint);

            }
            for (int i = (int) WeatherUnits.convertPrecipitation(getContext(), min) - subtract;
                 i <= (int) WeatherUnits.convertPrecipitation(getContext(), max); i += 5) {
                plot.addLine(plot.getMinX(), 405 + (WeatherUnits.precipitationToBase(getContext(), i) - min) * ratio, plot.getMaxX(),
                        405 + (WeatherUnits.precipitationToBase(getContext(), i) - min) * ratio, rulerLinePaint);
            }
        }
    }
}
