/*
 * Builds a scrollable temperature chart for one stored location and rebuilds it whenever the user
 * picks a location or toggles a series. onViewCreated wires the spinner and the checkboxes, and
 * each location or series change starts a worker thread that calls loadPlot on a new Plot built
 * from the current one. loadPlot reads the main series and any checked min, max, dew and
 * feels-like series into that Plot. It sets the X range in seconds from the first record and the Y
 * range from the values seen, then drawRuler and drawTimeAxis add the grid, labels, daylight
 * shading and a marker for the current time. drawTimeAxis posts to the UI thread to swap the new
 * Plot into plotLayout and store it in the plot field, and a shared request counter lets only the
 * latest load reach the drawing and swap steps.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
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

import com.blogspot.belratia.wearher.pocketweather.Plot;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;
import com.blogspot.belratia.wearher.pocketweather.adapter.LocationSpinnerAdapter;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class TemperaturePlotFragment2 extends ViewControllerFragment {
    public static String TAG = "exampledevCode" + TemperaturePlotFragment2.class.getSimpleName();
    /**
     * Preference key for the labels checkbox state, saved in onPause and restored in
     * onViewCreated.
     */
    private static String checkLabelsKey = "temperatureCheckLabels";


    CheckBox maxCheckBox;
    CheckBox minCheckBox;
    CheckBox dewCheckBox;
    CheckBox feelCheckBox;
    CheckBox labelsCheckBox;
    LinearLayout plotLayout;
    private Spinner locationSpinner;
    /**
     * The Plot currently shown; drawTimeAxis replaces it on the UI thread once a load finishes,
     * and onViewCreated replaces it when a detached plot is restored.
     */
    private Plot plot;
    /**
     * Id of the selected spinner item; 0 means no location is chosen yet, and the checkbox and
     * onPrepare reloads are skipped while it is 0.
     */
    private long locationId;
    /**
     * Each loadPlot call increments this and keeps its own value. A load draws only while its
     * value still matches, so a load overtaken by a newer one stops before touching the plot;
     * onPause sets it to -1, which stops every load in flight.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Holds the plot taken out of the layout when full screen is opened, so the next onViewCreated
     * can put the same view back.
     */
    private Plot detachedPlot;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TemperaturePlotFragment2() {
    }


    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_temperature_plot, container, false);
    }

    /**
     * Adds hour labels, day labels, daylight shading and a current-time marker to plot, then hands
     * it to the UI thread to replace the shown plot. now is the absolute time in seconds that X =
     * 0 stands for, so every absolute time is shifted by it. It runs on the loader thread, which
     * is why all view changes are posted.
     */
    void drawTimeAxis(final long now, Paint paint, Paint paintBold, Paint shadePaint, Paint paintLive, final Plot plot) {
        // One label every 3 hours (10800 s), starting 3 hours past minX and stopping before maxX;
        // X values are seconds, so they are multiplied by 1000 for Date.
        for (long i = (int) plot.getMinX() + 3 * 3600; i < (int) plot.getMaxX(); i += 3 * 3600) {
            Date date = new Date((now + i) * 1000);
            String value = TimeUtils.formatLocal("HH", date, Locale.US);
            plot.addAxisLabel(value, i, paint, paint, false);
            int hour = Integer.parseInt(value);
            // A day label is added after a tick whose hour is 9, 10 or 11, because only those
            // reach 12 after adding 3. With evenly spaced 3-hour ticks exactly one tick per day
            // falls in that window; for a 09 tick the bold date goes 5400 s (1.5 h) later, at
            // 10:30.
            if (hour < 12) {
                hour += 3;
                if (hour >= 12) {
                    value = TimeUtils.formatLocal("EEE - dd MMM yyyy", date, Locale.getDefault());
                    plot.addAxisLabel(value, i + 3 * 1800, paintBold, paintBold, true);
                }
            }
        }
        // The last daylight window drawn. A rectangle is added only when both its start and end
        // differ from that one, so samples falling inside the same window add it once.
        long[] lastShade = new long[]{0, 0};
        // Samples every 12 hours from 12 hours before minX to 12 hours after maxX so windows that
        // start or end outside the data still get shaded; each rectangle is clipped to [minX,
        // maxX] and spans the full Y range.
        for (long i = (int) plot.getMinX() - 12 * 3600; i <= (int) plot.getMaxX() + 12 * 3600; i += 12 * 3600) {
            // The location id and the absolute time are passed as strings; the returned pair is
            // used as absolute start and end seconds, hence the subtraction of now.
            long[] daylight = WeatherUnits.getDaylightWindow(getContext(), "" + locationId, "" + (i + now));
            if (lastShade[0] != daylight[0] && lastShade[1] != daylight[1]) {
                plot.addRect(Math.max(daylight[0] - now, plot.getMinX()),
                        plot.getMaxY(), Math.min(daylight[1] - now, plot.getMaxX()),
                        plot.getMinY(), shadePaint);
                lastShade[0] = daylight[0];
                lastShade[1] = daylight[1];
            }
        }
        // Vertical marker at the current UTC time, expressed relative to now and passed through
        // clampX, drawn over the full Y range.
        final long time = TimeUtils.currentUtcSeconds();
        plot.addLine(plot.clampX(time - now), plot.getMaxY(), plot.clampX(time - now), plot.getMinY(), paintLive);
        // The swap happens only for a fragment still attached; posting to the spinner moves the
        // view work onto the UI thread.
        if (locationSpinner != null && isAdded()) {
            locationSpinner.post(new Runnable() {
                @Override
                public void run() {
                    // Replaces the first child of plotLayout, the plot shown, with the newly built
                    // one.
                    plotLayout.removeView(plotLayout.getChildAt(0));
                    plotLayout.addView(plot);
                    if (isAdded()) {
                        // setup and scrolling are posted again so they run in a later UI message,
                        // after the new view has been added.
                        plot.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    plot.setup();
                                    // Scrolls so the current time is in view, using the fraction
                                    // (time - now) / maxX of maxScroll floored at 0. Example: a
                                    // marker at 43200 s with maxX 172800 and maxScroll 1000 gives
                                    // 250, and a current time before the first record gives 0.
                                    plot.setScrollWithAnimation(Math.max((int) ((float) (time - now) / (float) plot.getMaxX() * (float) plot.getMaxScroll()), 0));

                                    // Only at this point does the field switch to the new plot, so
                                    // until the swap the listeners keep acting on the plot on
                                    // screen.
                                    TemperaturePlotFragment2.this.plot = plot;
                                    plot.setShowLabel(labelsCheckBox.isChecked());
                                }
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Fills plot with the checked series for locationId and, unless a newer request has started,
     * draws its axes and queues the swap. It is called on worker threads. Any exception, such as a
     * record whose time or temperature does not parse, ends the load and shows the no-data error
     * on the UI thread.
     */
    void loadPlot(final long locationId, final Plot plot) {
        try {
            // Taken first so any later call gets a larger id; it is compared with the counter
            // again just before drawing.
            final int requestId = requestCounter.incrementAndGet();
            Paint axisP = new Paint(Paint.ANTI_ALIAS_FLAG);
            axisP.setColor(getResources().getColor(R.color.colorPrimary));
            axisP.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            axisP.setTextAlign(Paint.Align.LEFT);
            Paint axisBoldP = new Paint(Paint.ANTI_ALIAS_FLAG);
            axisBoldP.setColor(getResources().getColor(R.color.colorPrimary));
            axisBoldP.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            axisBoldP.setTextAlign(Paint.Align.LEFT);
            axisBoldP.setFakeBoldText(true);
            Paint gridP = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridP.setStyle(Paint.Style.STROKE);
            gridP.setColor(getResources().getColor(R.color.colorGray));
            Paint dayP = new Paint(Paint.ANTI_ALIAS_FLAG);
            dayP.setColor(getResources().getColor(R.color.colorWhite));
            Paint tempP = new Paint(Paint.ANTI_ALIAS_FLAG);
            tempP.setStrokeWidth(3);
            tempP.setColor(getResources().getColor(R.color.colorTextDark));
            tempP.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            tempP.setTextAlign(Paint.Align.LEFT);

            Paint tempMinP = new Paint(Paint.ANTI_ALIAS_FLAG);
            tempMinP.setColor(getResources().getColor(R.color.colorMin));
            tempMinP.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            tempMinP.setTextAlign(Paint.Align.LEFT);

            Paint tempMaxP = new Paint(Paint.ANTI_ALIAS_FLAG);
            tempMaxP.setColor(getResources().getColor(R.color.colorMax));
            tempMaxP.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            tempMaxP.setTextAlign(Paint.Align.LEFT);

            Paint tempDewP = new Paint(Paint.ANTI_ALIAS_FLAG);
            tempDewP.setColor(getResources().getColor(R.color.colorDew));
            tempDewP.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            tempDewP.setTextAlign(Paint.Align.LEFT);

            Paint tempFeelP = new Paint(Paint.ANTI_ALIAS_FLAG);
            tempFeelP.setColor(getResources().getColor(R.color.colorFeel));
            tempFeelP.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            tempFeelP.setTextAlign(Paint.Align.LEFT);

            // Stroke paint for the current-time marker drawn in drawTimeAxis.
            Paint indicateP = new Paint(Paint.ANTI_ALIAS_FLAG);
            indicateP.setStyle(Paint.Style.STROKE);
            indicateP.setStrokeWidth(3);
            indicateP.setColor(getResources().getColor(R.color.colorMax));

            float minY = 0;
            float maxY = 0;
            // Clears whatever the plot already holds before the new series are added.
            plot.clearAll();

            plot.setLabelText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.temperature_plot), WeatherUnits.getTempUnitLabel(getContext())));
            plot.setLabelTextY(String.format(Locale.getDefault(), "[%s]", WeatherUnits.getTempUnitLabel(getContext())));
            FragmentActivity activity = getActivity();
            Context context = getContext();
            if (activity != null && context != null) {
                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // The plot is half the screen height tall, but never shorter than 300 dp.
                plot.setSuggestedMinimumHeight(Math.max(size.y / 2, (int) WeatherUnits.dpToPixels(context, 300)));
                // Query for the main series. Every series reuses the same applyLocation arguments;
                // only the second argument of resolvePairId differs.
                WeatherRecord weatherRecord = new WeatherRecord();
                weatherRecord.setLocationName(locationId + "");
                weatherRecord.applyLocation(context, "103", "0", "2");
                weatherRecord.resolvePairId(context, "0", "0");
                WeatherRecord[] weatherList = weatherRecord.loadAllMatching(context);


                WeatherRecord tempMin;
                WeatherRecord tempMax;
                WeatherRecord tempDewPoint;
                WeatherRecord tempFeelsLike;

                long lastTime;
                // X = 0 is the time held by weatherRecord after loadAllMatching, and every X value
                // is seconds from it. The Y range starts at its temperature and widens as values
                // are seen.
                long startTime = Long.parseLong(weatherRecord.getTime());
                lastTime = startTime;
                minY = maxY = Float.parseFloat(weatherRecord.getTemperature());

                int index = 0;
                // Main series: a line to the next record plus one labelled point per record. The
                // label is the value passed through kelvinToDisplayTemp and rounded, while Y keeps
                // the stored value.
                for (WeatherRecord temp : weatherList) {
                    float value = Float.parseFloat(temp.getTemperature());
                    lastTime = Long.parseLong(temp.getTime());
                    if (index < weatherList.length - 1)
                        plot.addLine(lastTime - startTime, value, (float) (Long.parseLong(weatherList[index + 1].getTime()) - startTime), Float.parseFloat(weatherList[index + 1].getTemperature()), tempP);
                    plot.addPoint(String.format(Locale.getDefault(), "%d", Math.round(WeatherUnits.kelvinToDisplayTemp(context, value))), (float) (lastTime - startTime), value, tempP, tempP);
                    if (maxY < value) {
                        maxY = value;
                    }
                    if (minY > value) {
                        minY = value;
                    }
                    index++;
                }
                // X runs from 3 hours before the first record to 3 hours after the last main
                // record; the series added below do not widen it.
                plot.setMinX(-3 * 3600);
                plot.setMaxX(lastTime - startTime + 3 * 3600);
                // Min series. When it has fewer records than the main series, it is rebuilt to
                // hold one entry per main record so both line up in time.
                if (minCheckBox.isChecked()) {
                    tempMin = new WeatherRecord();
                    tempMin.setLocationName(locationId + "");
                    tempMin.applyLocation(context, "103", "0", "2");
                    tempMin.resolvePairId(context, "0", "5");
                    WeatherRecord[] tmp = tempMin.loadAllMatching(context);
                    if (tmp.length < weatherList.length) {
                        WeatherRecord[] minTemps = new WeatherRecord[weatherList.length];
                        // Pairs each main record with a min record whose time string is exactly
                        // equal; unmatched slots stay null.
                        for (index = 0; index < weatherList.length; index++) {
                            String basedTime = weatherList[index].getTime();
                            if (basedTime != null) {
                                for (WeatherRecord temp : tmp) {
                                    if (temp != null && basedTime.equals(temp.getTime())) {
                                        minTemps[index] = temp;
                                        break;
                                    }
                                }
                            }
                        }
                        // An unmatched slot copies the main record and takes the temperature
                        // tempMin.loadNearest finds for that time. A matched one is lowered to the
                        // main temperature when that is smaller, so the min never sits above the
                        // main value there; for example, a main 285.0 with a min 286.2 becomes
                        // 285.0.
                        for (index = 0; index < minTemps.length; index++) {
                            if (minTemps[index] == null) {
                                minTemps[index] = new WeatherRecord(weatherList[index]);
                                tempMin.loadNearest(context, Long.parseLong(weatherList[index].getTime()));
                                minTemps[index].setTemperature(tempMin.getTemperature());
                            } else {
                                float value = Float.parseFloat(weatherList[index].getTemperature());
                                if (value < Float.parseFloat(minTemps[index].getTemperature())) {
                                    minTemps[index].setTemperature(value + "");
                                }
                            }
                        }
                        tmp = minTemps;
                    }
                    // lastTime starts one second before startTime so the first record is not taken
                    // as a repeat; -1111 marks that no earlier point exists, so no line is drawn
                    // into the first one.
                    lastTime = startTime - 1;
                    float lastValue = -1111;
                    long lastTimeV = startTime;
                    for (WeatherRecord temp : tmp) {
                        float value = Float.parseFloat(temp.getTemperature());
                        long time = Long.parseLong(temp.getTime());
                        // A record with the same time as the previous one is skipped. The swap
                        // leaves the previous kept time in time and the current time in lastTime
                        // and lastTimeV, so each line runs from the previous kept point to this
                        // one.
                        if (lastTime != time) {
                            lastTime = time;
                            time = lastTimeV;
                            lastTimeV = lastTime;
                            if (lastValue != -1111)
                                plot.addLine(time - startTime, lastValue, lastTime - startTime, value, tempMinP);
                            plot.addPoint(String.format(Locale.getDefault(), "%d", Math.round(WeatherUnits.kelvinToDisplayTemp(context, value))), (float) (lastTime - startTime), value, tempMinP, tempMinP);
                            if (maxY < value) {
                                maxY = value;
                            }
                            if (minY > value) {
                                minY = value;
                            }
                            lastValue = value;
                        }
                    }
                }
                // Max series, built like the min series, except that a matched entry is raised to
                // the main temperature when that is larger.
                if (maxCheckBox.isChecked()) {
                    tempMax = new WeatherRecord();
                    tempMax.setLocationName(locationId + "");
                    tempMax.applyLocation(context, "103", "0", "2");
                    tempMax.resolvePairId(context, "0", "4");
                    WeatherRecord[] tmp = tempMax.loadAllMatching(context);
                    if (tmp.length < weatherList.length) {
                        WeatherRecord[] maxTemps = new WeatherRecord[weatherList.length];
                        for (index = 0; index < weatherList.length; index++) {
                            String basedTime = weatherList[index].getTime();
                            if (basedTime != null) {
                                for (WeatherRecord tempVal : tmp) {
                                    if (tempVal != null && basedTime.equals(tempVal.getTime())) {
                                        maxTemps[index] = tempVal;
                                        break;
                                    }
                                }
                            }
                        }
                        for (index = 0; index < maxTemps.length; index++) {
                            if (maxTemps[index] == null) {
                                maxTemps[index] = new WeatherRecord(weatherList[index]);
                                tempMax.loadNearest(context, Long.parseLong(weatherList[index].getTime()));
                                maxTemps[index].setTemperature(tempMax.getTemperature());
                            } else {
                                float value = Float.parseFloat(weatherList[index].getTemperature());
                                if (value > Float.parseFloat(maxTemps[index].getTemperature())) {
                                    maxTemps[index].setTemperature(value + "");
                                }
                            }
                        }
                        tmp = maxTemps;
                    }
                    lastTime = startTime - 1;
                    float lastValue = -1111;
                    long lastTimeV = startTime;
                    for (WeatherRecord temp : tmp) {
                        float value = Float.parseFloat(temp.getTemperature());
                        long time = Long.parseLong(temp.getTime());
                        if (lastTime != time) {
                            lastTime = time;
                            time = lastTimeV;
                            lastTimeV = lastTime;
                            if (lastValue != -1111)
                                plot.addLine(time - startTime, lastValue, lastTime - startTime, value, tempMaxP);
                            plot.addPoint(String.format(Locale.getDefault(), "%d", Math.round(WeatherUnits.kelvinToDisplayTemp(context, value))), (float) (lastTime - startTime), value, tempMaxP, tempMaxP);
                            if (maxY < value) {
                                maxY = value;
                            }
                            if (minY > value) {
                                minY = value;
                            }
                            lastValue = value;
                        }
                    }
                }
                // Dew series, drawn as loaded: a line to the next record and a point per record,
                // with no alignment to the main series and no skipping of repeated times.
                if (dewCheckBox.isChecked()) {
                    tempDewPoint = new WeatherRecord();
                    tempDewPoint.setLocationName(locationId + "");
                    tempDewPoint.applyLocation(context, "103", "0", "2");
                    tempDewPoint.resolvePairId(context, "0", "6");
                    index = 0;
                    WeatherRecord[] tmp = tempDewPoint.loadAllMatching(context);
                    for (WeatherRecord dew : tmp) {
                        float value = Float.parseFloat(dew.getTemperature());
                        lastTime = Long.parseLong(dew.getTime());
                        if (index < tmp.length - 1)
                            plot.addLine(lastTime - startTime, value, (float) (Long.parseLong(tmp[index + 1].getTime()) - startTime), Float.parseFloat(tmp[index + 1].getTemperature()), tempDewP);
                        plot.addPoint(String.format(Locale.getDefault(), "%d", Math.round(WeatherUnits.kelvinToDisplayTemp(context, value))), (float) (lastTime - startTime), value, tempDewP, tempDewP);
                        if (maxY < value) {
                            maxY = value;
                        }
                        if (minY > value) {
                            minY = value;
                        }
                        index++;
                    }

                }

                // Feels-like series, drawn the same way as the dew series.
                if (feelCheckBox.isChecked()) {
                    tempFeelsLike = new WeatherRecord();
                    tempFeelsLike.setLocationName(locationId + "");
                    tempFeelsLike.applyLocation(context, "103", "0", "2");
                    tempFeelsLike.resolvePairId(context, "0", "21");
                    index = 0;
                    WeatherRecord[] tmp = tempFeelsLike.loadAllMatching(context);
                    for (WeatherRecord dew : tmp) {
                        float value = Float.parseFloat(dew.getTemperature());
                        lastTime = Long.parseLong(dew.getTime());
                        if (index < tmp.length - 1)
                            plot.addLine(lastTime - startTime, value, (float) (Long.parseLong(tmp[index + 1].getTime()) - startTime), Float.parseFloat(tmp[index + 1].getTemperature()), tempFeelP);
                        plot.addPoint(String.format(Locale.getDefault(), "%d", Math.round(WeatherUnits.kelvinToDisplayTemp(context, value))), (float) (lastTime - startTime), value, tempFeelP, tempFeelP);
                        if (maxY < value) {
                            maxY = value;
                        }
                        if (minY > value) {
                            minY = value;
                        }
                        index++;
                    }
                }
                // Adds 2 below and 3 above the extremes, truncated by the int cast; values from
                // 271.6 to 290.2 give a range of 269 to 293.
                plot.setMinY((int) (minY - 2));
                plot.setMaxY((int) (maxY + 3));

                // Stops if another load began after this one or onPause reset the counter. The
                // series already sit in this plot, but it gets no axes and is never swapped in.
                if (requestId != requestCounter.get()) return;
                drawRuler(axisP, gridP, plot);
                drawTimeAxis(startTime, axisP, axisBoldP, dayP, indicateP, plot);
            }
        } catch (Exception ignored) {
            if (getActivity() != null && isAdded())
                locationSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && isAdded()) {
                            getViewController().showError(getString(R.string.no_data));
                            getViewController().exitFullScreen();
                        }
                    }
                });
        }
    }

    /**
     * Adds temperature labels every 5 display degrees and grid lines every 10 across the whole X
     * range. Plot Y keeps stored values, so each display value is turned back with
     * displayTempToKelvin to find its height; minY and maxY must already be set.
     */
    void drawRuler(Paint paint, Paint gridPaint, Plot plot) {
        Context context = getContext();
        int gap = 5;
        // deltaFive and deltaTen are the remainders of the truncated display minimum, and
        // subtracting them starts each loop on a multiple of 5 or 10. A minimum of 12 gives labels
        // from 10 and lines from 10; a minimum of 17 gives labels from 15 and lines from 10.
        int deltaFive = (int) WeatherUnits.kelvinToDisplayTemp(context, plot.getMinY()) % gap;
        int deltaTen = (int) WeatherUnits.kelvinToDisplayTemp(context, plot.getMinY()) % (2 * gap);
        for (int i = (int) WeatherUnits.kelvinToDisplayTemp(context, plot.getMinY()) - deltaFive; i <= (int) WeatherUnits.kelvinToDisplayTemp(getContext(), plot.getMaxY()); i += gap) {
            plot.addTextLabel(String.format(Locale.US, "%d", (int) ((float) i * 1)), WeatherUnits.displayTempToKelvin(context, i), paint, paint);
        }

        for (int i = (int) WeatherUnits.kelvinToDisplayTemp(context, plot.getMinY()) - deltaTen; i <= (int) WeatherUnits.kelvinToDisplayTemp(getContext(), plot.getMaxY()); i += 2 * gap) {
            plot.addLine(plot.getMinX(), WeatherUnits.displayTempToKelvin(context, i), plot.getMaxX(), WeatherUnits.displayTempToKelvin(context, i), gridPaint);
        }
    }

    /**
     * Looks up the views, restores a detached plot, the saved checkbox states and the saved
     * location, and installs the listeners that start background loads. Everything after the label
     * texts is skipped when the activity or context is missing.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewController().setTitle(getString(R.string.temperature_plot));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);
        locationSpinner = (Spinner) view.findViewById(R.id.spinnerLocation);
        plotLayout = (LinearLayout) view.findViewById(R.id.layoutPlot);
        plot = (Plot) view.findViewById(R.id.plot);
        FloatingActionButton fullScreenButton = (FloatingActionButton) view.findViewById(R.id.fullScreen);
        plot.setLabelText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.temperature_plot), WeatherUnits.getTempUnitLabel(getContext())));
        plot.setLabelTextY(String.format(Locale.getDefault(), "[%s]", WeatherUnits.getTempUnitLabel(getContext())));

        FragmentActivity activity = getActivity();
        Context context = getContext();
        if (activity != null && context != null && isAdded()) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            plot.setSuggestedMinimumHeight(Math.max(size.y / 2, (int) WeatherUnits.dpToPixels(context, 300)));
            // Kept hidden until a load swaps in a finished plot.
            plot.setVisibility(View.INVISIBLE);
            // Puts back the plot removed when full screen was opened: it is taken from any parent
            // it still has, inserted at index 0 in place of the inflated plot, and used as the
            // current plot.
            if (detachedPlot != null) {
                if (detachedPlot.getParent() != null) {
                    ((LinearLayout) detachedPlot.getParent()).removeView(detachedPlot);
                }
                plotLayout.removeView(plotLayout.getChildAt(0));
                plotLayout.addView(detachedPlot, 0);
                plot = detachedPlot;
                detachedPlot = null;
            }
            maxCheckBox = (CheckBox) view.findViewById(R.id.maxCheckShow);
            minCheckBox = (CheckBox) view.findViewById(R.id.minCheckShow);
            dewCheckBox = (CheckBox) view.findViewById(R.id.dewCheckShow);
            feelCheckBox = (CheckBox) view.findViewById(R.id.feelCheckShow);
            labelsCheckBox = (CheckBox) view.findViewById(R.id.checkLabels);
            // A series toggle rebuilds the whole plot on a worker thread, using a Plot built from
            // the current one; nothing happens before a location is chosen.
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (locationId != 0) {
                        plot.setVisibility(View.INVISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    loadPlot(locationId, new Plot(getContext(), plot));
                                }
                            }
                        }).start();
                    }
                }
            };
            Context context1 = getContext();
            // The saved states are applied before the listeners are attached, so restoring them
            // starts no reload.
            maxCheckBox.setChecked(WeatherUnits.getBooleanPreference(context1, "maxCheckShow"));
            minCheckBox.setChecked(WeatherUnits.getBooleanPreference(context1, "minCheckShow"));
            dewCheckBox.setChecked(WeatherUnits.getBooleanPreference(context1, "dewCheckShow"));
            feelCheckBox.setChecked(WeatherUnits.getBooleanPreference(context1, "feelCheckShow"));
            maxCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            minCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            dewCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            feelCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            TextView textView = (TextView) view.findViewById(R.id.temp);
            TextView maxTextView = (TextView) view.findViewById(R.id.tempMax);
            TextView minTextView = (TextView) view.findViewById(R.id.tempMin);
            TextView dewTextView = (TextView) view.findViewById(R.id.tempDew);
            TextView feelTextView = (TextView) view.findViewById(R.id.tempFeels);
            textView.setText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.home_page_temp), WeatherUnits.getTempUnitLabel(context1)));
            maxTextView.setText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.home_page_temp_max), WeatherUnits.getTempUnitLabel(context1)));
            minTextView.setText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.home_page_temp_min), WeatherUnits.getTempUnitLabel(context1)));
            dewTextView.setText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.home_page_temp_dew_point), WeatherUnits.getTempUnitLabel(context1)));
            feelTextView.setText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.feels), WeatherUnits.getTempUnitLabel(context1)));
            // The labels toggle only changes the plot on screen and loads nothing.
            onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (locationId != 0) {
                        plot.setShowLabel(labelsCheckBox.isChecked());
                    }
                }
            };
            labelsCheckBox.setChecked(WeatherUnits.getBooleanPreference(getContext(), checkLabelsKey));
            labelsCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

            LocationSpinnerAdapter spinnerAdapter = new LocationSpinnerAdapter(activity);
            locationSpinner.setAdapter(spinnerAdapter);
            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reselecting the location already shown is ignored. While the plot is still
                    // hidden, as during a pending load, the same id loads again.
                    if (locationId == id && plot.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    locationId = id;
                    getViewController().checkForecastAge(TemperaturePlotFragment2.this, getContext(), locationId);
                    plot.setVisibility(View.INVISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A detached fragment has no context to build the plot with.
                            if (!isAdded()) return;
                            Plot thisPlot = new Plot(getContext(), plot);
                            thisPlot.setShowLabel(labelsCheckBox.isChecked());
                            if (isAdded()) {
                                loadPlot(locationId, thisPlot);
                            }
                        }
                    }).start();
                    // The selection is saved as a string and read back at the next onViewCreated.
                    WeatherUnits.putStringPreference(getContext(), "location", locationId + "");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Selects the saved location if the adapter still has an item with that id; the
            // spinner then reports it to onItemSelected, which starts the load. An empty
            // preference means no location was saved.
            String location = WeatherUnits.getStringPreference(getContext(), "location");
            if (!location.isEmpty()) {
                for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                    long loc = spinnerAdapter.getItemId(i);
                    // A saved value that does not parse as a number is printed and skipped for
                    // this item.
                    try {
                        if (Long.parseLong(location) == loc) {
                            locationSpinner.setSelection(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            // Opening full screen takes the visible plot out of its layout and keeps it in
            // detachedPlot so it can be restored on return; a hidden plot is left in place.
            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (plot.getVisibility() == View.VISIBLE) {
                        detachedPlot = plot;
                        ((LinearLayout) detachedPlot.getParent()).removeView(detachedPlot);
                    }
                    getViewController().showTemperaturePlotFull(true, true);
                }
            });
            getViewController().onCreateAdView(view);
        }
    }


    /**
     * Reloads the plot in the background for the current location, provided a location has been
     * chosen and the fragment is attached.
     */
    @Override
    public void onPrepare() {
        super.onPrepare();
        if (locationId != 0 && isAdded()) {
            plot.setVisibility(View.INVISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A detached fragment has no context to build the plot with.
                    if (!isAdded()) return;
                    Plot thisPlot = new Plot(getContext(), plot);
                    thisPlot.setShowLabel(labelsCheckBox.isChecked());
                    if (isAdded()) {
                        loadPlot(locationId, thisPlot);
                    }
                }
            }).start();
        }
    }

    /**
     * Saves the four series toggles and the labels toggle for the next onViewCreated, then sets
     * the counter to -1 so every load in progress ends before drawing; the next load then gets id
     * 0.
     */
    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();
        WeatherUnits.putBooleanPreference(context, "maxCheckShow", maxCheckBox.isChecked());
        WeatherUnits.putBooleanPreference(context, "minCheckShow", minCheckBox.isChecked());
        WeatherUnits.putBooleanPreference(context, "dewCheckShow", dewCheckBox.isChecked());
        WeatherUnits.putBooleanPreference(context, "feelCheckShow", feelCheckBox.isChecked());
        WeatherUnits.putBooleanPreference(getContext(), checkLabelsKey, labelsCheckBox.isChecked());
        requestCounter.set(-1);
    }
}
