/*
 * Draws a pressure-over-time plot for the location picked in a spinner, building each plot on a
 * worker thread and handing it to the UI thread. A selection or onPrepare creates a Plot from the
 * current one and calls loadPlot, which reads records through WeatherRecord, adds lines and
 * labeled points, and sets the axis ranges. Unless a newer load has started, loadPlot then calls
 * drawValueRulers and drawTimeMarkers, and the latter posts the swap into plotLayout and a scroll
 * to the current time. fullScreenPlot carries a plot taken out for full-screen display back into
 * the layout when the view is recreated.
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

/**
 * Displays the pressure plot for the selected location.
 */

public class PressureFragment2 extends ViewControllerFragment {

    public static String TAG = "appCode" + PressureFragment2.class.getSimpleName();
    /**
     * Preference key for the labels checkbox; it is written in onDestroyView and read back in
     * onViewCreated.
     */
    private static String CHECK_LABELS_KEY = "pressureCheckLabels";
    /**
     * Container whose first child is the plot on screen; each new plot replaces child 0.
     */
    LinearLayout plotLayout;
    private Spinner locationSpinner;
    /**
     * The plot on screen. It is set in onViewCreated and, after each load, replaced only once the
     * new plot has been set up, so until then the listeners act on the previous plot.
     */
    private Plot plot;
    private CheckBox labelsCheckBox;
    /**
     * 0 means no location has been chosen yet; the checkbox listener and onPrepare do nothing
     * while it is 0.
     */
    private long selectedLocationId;
    /**
     * Holds the plot removed for full-screen display until onViewCreated puts it back into
     * plotLayout.
     */
    private Plot fullScreenPlot;
    /**
     * Incremented by each loadPlot call; only the call holding the latest value goes on to draw
     * rulers and markers.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pressure_plot, container, false);
    }

    /**
     * Adds hour labels every 3 hours, a date label near each midday, shaded daylight spans and a
     * line at the current time. X values are seconds after timeOrigin. It then posts the plot into
     * plotLayout; since it is called from the loading thread, every view change is posted.
     */
    void drawTimeMarkers(final long timeOrigin, Paint paintRulerText, Paint paintRulerTextBottom,
                         Paint paintNight, Paint paintNow, final Plot plot) {
        //TIME RULERS
        int HOUR_LENGTH = 60 * 60;
        long ms;
        // Ticks start 3 hours after minX. loadPlot sets minX to -3 hours, so the first tick falls
        // at offset 0, the time origin.
        for (long x = (int) plot.getMinX() + 3 * HOUR_LENGTH; x < (int) plot.getMaxX(); x += 3 * HOUR_LENGTH) {
            ms = (timeOrigin + x) * 1000;
            String time = TimeUtils.formatLocal("HH", new Date(ms), Locale.US);

            plot.addAxisLabel(time, x, paintRulerText, paintRulerText, false);

            // HH always gives two digits, so this parses. Hours 9, 10 and 11 pass the test, which
            // with 3-hour spacing is usually one tick a day. The date is placed 1.5 hours (5400
            // seconds) later, so a 09 tick puts it at 10:30.
            int intTime = Integer.parseInt(time);
            if (intTime < 12) if (intTime + 3 >= 12) {
                plot.addAxisLabel(TimeUtils.formatLocal("EEE - dd MMM yyyy", new Date(ms), Locale.getDefault()), x + 3 * HOUR_LENGTH / 2, paintRulerTextBottom, paintRulerTextBottom, true);
            }
        }

        //RECTANGLES BETWEEN DAYTIME BOUNDS
        long[] daytimes = {0, 0};
        // Samples the daylight window every 12 hours across the X range plus 12 hours on each
        // side. A rectangle is added only when both bounds differ from the last window found, so
        // repeated samples of the same window add nothing.
        for (long x = (int) plot.getMinX() - 12 * HOUR_LENGTH; x <= (int) plot.getMaxX() + 12 * HOUR_LENGTH; x += 12 * HOUR_LENGTH) {
            long[] newDaytimes = WeatherUnits.getDaylightWindow(getContext(), selectedLocationId + "", x + timeOrigin + "");
            if (daytimes[0] != newDaytimes[0] && daytimes[1] != newDaytimes[1]) {
                daytimes = newDaytimes;
                // Window bounds are absolute seconds, so timeOrigin is subtracted and both ends
                // are clamped to the X range; the rectangle spans the full Y range.
                plot.addRect(Math.max(daytimes[0] - timeOrigin, plot.getMinX()),
                        plot.getMaxY(),
                        Math.min(daytimes[1] - timeOrigin, plot.getMaxX()),
                        plot.getMinY(),
                        paintNight);
            }
        }


        //CURRENT TIME LINE
        final long now = TimeUtils.currentUtcSeconds();
        // clampX keeps the line on the plot even when the current time lies outside the loaded
        // data.
        plot.addLine(plot.clampX(now - timeOrigin),
                plot.getMaxY(),
                plot.clampX(now - timeOrigin),
                plot.getMinY(),
                paintNow);

        // Before onViewCreated sets the spinner there is no view to post through, so the plot is
        // not shown.
        if (locationSpinner == null) return;

        if (!isAdded())
            return;

        // Runs on the UI thread: the old child 0 is removed and then the new plot is added.
        locationSpinner.post(new Runnable() {
            @Override
            public void run() {
                plotLayout.removeView(plotLayout.getChildAt(0));
                plotLayout.addView(plot);
                if (!isAdded())
                    return;

                // Posted again on the new plot, so setup and the scroll run in a later UI pass
                // after the add above. The field is assigned last, so the new plot becomes the
                // current one only once it has been set up.
                plot.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded() || getActivity() == null)
                            return;
                        plot.setup();
                        // Maps the position of the current time within the X range onto the scroll
                        // range, with a floor of 0.
                        plot.setScrollWithAnimation(Math.max((int) ((now - timeOrigin) / plot.getMaxX() * plot.getMaxScroll()), 0));
                        PressureFragment2.this.plot = plot;
                    }
                });
            }
        });
    }

    /**
     * Loads data from database and records them into plot
     *
     * @param remoteId id of the location whose records are loaded
     * @param plot     plot to be loaded with records
     */
    void loadPlot(final long remoteId, final Plot plot) {
        // Any exception while building, such as an unparsable time or value, or no records, ends
        // in the no-data message below.
        // Each load takes a fresh id. The check just before drawing compares it with the counter,
        // so an older load that finishes late is discarded.
        final int requestId = requestCounter.incrementAndGet();
        try {

            // Every load builds its own paints from the color and dimension resources.
            Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintText.setColor(getResources().getColor(R.color.colorPrimary));
            paintText.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            paintText.setTextAlign(Paint.Align.LEFT);

            Paint paintDate = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintDate.setColor(getResources().getColor(R.color.colorPrimary));
            paintDate.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            paintDate.setTextAlign(Paint.Align.LEFT);
            paintDate.setFakeBoldText(true);

            Paint paintTimeValLines = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintTimeValLines.setStyle(Paint.Style.STROKE);
            paintTimeValLines.setColor(getResources().getColor(R.color.colorGray));

            Paint paintNight = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintNight.setColor(getResources().getColor(R.color.colorWhite));

            Paint paintValue = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintValue.setColor(getResources().getColor(R.color.colorTextDark));
            paintValue.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            paintValue.setTextAlign(Paint.Align.LEFT);

            Paint paintNow = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintNow.setStyle(Paint.Style.STROKE);
            paintNow.setStrokeWidth(3);
            paintNow.setColor(getResources().getColor(R.color.colorMax));

            Context context = getContext();

            //CLEAN PLOT FROM DATA
            plot.clearAll();

            //SET TITLE
            plot.setLabelText(String.format(Locale.getDefault(),
                    "%s [%s]",
                    getString(R.string.home_page_pressure),
                    WeatherUnits.getPressUnitLabel(context)));
            plot.setLabelTextY(String.format(Locale.getDefault(),
                    "[%s]",
                    WeatherUnits.getPressUnitLabel(context)));

            android.support.v4.app.FragmentActivity activity = getActivity();

            if (activity == null || context == null)
                return;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Height is the larger of half the screen height and 300 dp. For example, a 1920 px
            // tall screen gives 960 px when 300 dp comes to 900 px.
            plot.setSuggestedMinimumHeight(Math.max((int) (0.5F * (float) size.y), (int) WeatherUnits.dpToPixels(context, 300)));

            WeatherRecord weatherRecord = new WeatherRecord();
            weatherRecord.setLocationName("" + remoteId);
            String high_res = "0";
            // With the MSL setting on, the query uses the "101" parameter set and high_res "1". If
            // that returns nothing, the block below retries with the "1" set and "0".
            if (WeatherUnits.isPressMslEnabled(context)) {
                high_res = "1";
                weatherRecord.applyLocation(context, "101", "0", "0");
            } else {
                weatherRecord.applyLocation(context, "1", "0", "0");
            }

            //LOAD RECORDS
            weatherRecord.resolvePairId(context, "3", high_res);
            weatherRecord.refreshExisting(context);
            WeatherRecord[] records = weatherRecord.loadAllMatching(context);

            // Falls back to the parameters used when the MSL setting is off; a null or empty
            // result here leaves records as it is.
            if (records == null || records.length <= 0) {
                weatherRecord.applyLocation(context, "1", "0", "0");
                weatherRecord.resolvePairId(context, "3", "0");
                weatherRecord.refreshExisting(context);
                records = weatherRecord.loadAllMatching(context);
            }

            // The origin and the starting min and max come from weatherRecord after the query, not
            // from records[0]. Every X value below is seconds after this origin.
            long earliestTime = Long.parseLong(weatherRecord.getTime());
            long latestTime = earliestTime;
            float minValue = Float.parseFloat(weatherRecord.getTemperature());
            float maxValue = minValue;

            int index = 0;
            // Y values stay in the stored base unit; only the point labels are converted for
            // display.
            for (WeatherRecord r : records) {
                float temper = Float.parseFloat(r.getTemperature());
                long time = Long.parseLong(r.getTime());
                latestTime = time;

                // Each record except the last draws a segment to the next one, so n records give n
                // - 1 segments.
                if (index < records.length - 1) {
                    //PLOT LINE TO THE NEXT POINT
                    plot.addLine(time - earliestTime, temper, (float) (Long.parseLong(records[index + 1].getTime()) - earliestTime), Float.parseFloat(records[index + 1].getTemperature()), paintValue);
                }

                //PLOT POINTS
                if (WeatherUnits.getPressConversion(context) != 3) {
                    plot.addPoint(String.format(Locale.getDefault(), "%d", Math.round(WeatherUnits.convertPressure(context, temper))),
                            time - earliestTime,
                            temper,
                            paintValue,
                            paintValue);
                } else {
                    plot.addPoint(String.format(Locale.getDefault(), "%.2f", WeatherUnits.convertPressure(context, temper)),
                            time - earliestTime,
                            temper,
                            paintValue,
                            paintValue);
                }

                if (maxValue < temper)
                    maxValue = temper;

                if (minValue > temper)
                    minValue = temper;

                index++;
            }

            //PLOT RULERS

            //time
            plot.setMinX(-3 * 3600);
            // The X range is padded by 3 hours on each side of the data, so records spanning 48
            // hours give -10800 to 183600 seconds.
            plot.setMaxX(latestTime - earliestTime + 3 * 3600);
            //value
            plot.setMinY((int) ((minValue) - 200));
            // Y is padded by 200 below and 300 above in base units, so values from 100500 to
            // 102000 give 100300 to 102300. Both ranges must be set before the rulers and markers,
            // which read these bounds.
            plot.setMaxY((int) ((maxValue) + 300));

            if (requestId != requestCounter.get()) return;
            drawValueRulers(paintText, paintTimeValLines, plot);

            drawTimeMarkers(earliestTime, paintText, paintDate, paintNight, paintNow, plot);

        } catch (Exception e) {
            // Views may only be changed on the UI thread, so the error is posted through the
            // spinner; nothing is shown once the fragment is detached.
            if (!isAdded())
                return;

            if (getActivity() == null)
                return;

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
     * Adds Y labels and horizontal grid lines in display units, converting each value back with
     * pressureToBase to place it on the base-unit axis.
     */
    void drawValueRulers(Paint paintText, Paint paintTimeValLines, Plot plot) {
        int minorStep = 5;
        int majorStep = 10;
        Context context = getContext();

        // Remainders that bring the converted minimum down to a multiple of 5 and of 10; for
        // example, a minimum of 1003.7 gives 1003 % 5 = 3 and 1003 % 10 = 3.
        int minorMod = (int) WeatherUnits.convertPressure(context, plot.getMinY()) % minorStep;
        int majorMod = (int) WeatherUnits.convertPressure(context, plot.getMinY()) % majorStep;

        // A converted range under 5 units gets a label every 0.1, and x counts tenths. For
        // example, with min 29.73 and max 30.52, x runs from 290 to 305 and the labels go from
        // 29.0 to 30.5.
        if (WeatherUnits.convertPressure(context, plot.getMaxY()) - WeatherUnits.convertPressure(context, plot.getMinY()) < minorStep) {
            for (int x = (int) WeatherUnits.convertPressure(context, plot.getMinY()) * majorStep;
                 x <= (int) ((float) majorStep * WeatherUnits.convertPressure(context, plot.getMaxY()));
                 x++) {
                plot.addTextLabel(String.format(Locale.US, "%.1f", x * 0.1F),
                        WeatherUnits.pressureToBase(context,
                                x * 0.1F),
                        paintText,
                        paintText);
            }
        } else {
            // Starts at the multiple of 5 at or below the minimum and skips values not above it.
            // For example, min 1003.7 starts at 1000 and labels 1005, 1010 and so on, up to the
            // converted maximum.
            for (int x = ((int) WeatherUnits.convertPressure(context, plot.getMinY())) - minorMod;
                 x <= (int) WeatherUnits.convertPressure(context, plot.getMaxY());
                 x += minorStep) {
                if (x > (int) WeatherUnits.convertPressure(context, plot.getMinY())) {
                    plot.addTextLabel(String.format(Locale.US, "%d", (int) ((1.0f) * (float) x)),
                            WeatherUnits.pressureToBase(context, x),
                            paintText,
                            paintText);
                }
            }
        }

        // Grid lines every 10 units, found the same way and drawn across the whole X range; min
        // 1003.7 gives lines at 1010, 1020 and so on.
        for (int x = (int) WeatherUnits.convertPressure(context, plot.getMinY()) - majorMod;
             x <= (int) WeatherUnits.convertPressure(context, plot.getMaxY());
             x += majorStep) {
            if (x > (int) WeatherUnits.convertPressure(context, plot.getMinY())) {
                plot.addLine(plot.getMinX(),
                        WeatherUnits.pressureToBase(context, x),
                        plot.getMaxX(),
                        WeatherUnits.pressureToBase(context, x),
                        paintTimeValLines);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getViewController().setTitle(getString(R.string.home_page_pressure));

        ViewController vc = getViewController();

        vc.setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);

        //WIDGETS PLACEHOLDERS
        Context context = getContext();
        android.support.v4.app.FragmentActivity activity = getActivity();
        // Nothing is set up when either is null or isAdded() is false.
        if (activity == null || context == null || !isAdded())
            return;

        locationSpinner = (Spinner) view.findViewById(R.id.spinnerLocation);
        plotLayout = (LinearLayout) view.findViewById(R.id.layoutPlot);
        plot = (Plot) view.findViewById(R.id.plot);
        labelsCheckBox = (CheckBox) view.findViewById(R.id.checkLabels);
        FloatingActionButton expand = (FloatingActionButton) view.findViewById(R.id.fullScreen);

        TextView tv = (TextView) view.findViewById(R.id.press);
        tv.setText(String.format(Locale.getDefault(), "%s [%s]",
                getString(R.string.home_page_pressure),
                WeatherUnits.getPressUnitLabel(context)));


        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        plot.setSuggestedMinimumHeight(Math.max((int) (0.5F * (float) height), (int) WeatherUnits.dpToPixels(context, 300)));

        // Hidden here; the selection listener checks this visibility to decide whether to reload.
        plot.setVisibility(View.INVISIBLE);

        // After full screen, the plot moved out is detached from its parent and put back at
        // position 0 in place of the layout's plot, then becomes the current plot. Clearing the
        // field stops it being reused on the next creation.
        if (fullScreenPlot != null) {
            if (fullScreenPlot.getParent() != null)
                ((LinearLayout) fullScreenPlot.getParent()).removeView(fullScreenPlot);

            plotLayout.removeView(plotLayout.getChildAt(0));
            plotLayout.addView(fullScreenPlot, 0);
            plot = fullScreenPlot;
            fullScreenPlot = null;
        }


        CompoundButton.OnCheckedChangeListener myCheckChangeList = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignored until a location has been chosen.
                if (selectedLocationId == 0)
                    return;
                plot.setShowLabel(labelsCheckBox.isChecked());
            }
        };

        //Fill widgets
        labelsCheckBox.setChecked(WeatherUnits.getBooleanPreference(context, CHECK_LABELS_KEY));
        // The saved state is applied before the listener is attached, so restoring it does not
        // trigger the listener.
        labelsCheckBox.setOnCheckedChangeListener(myCheckChangeList);

        LocationSpinnerAdapter spinnerAdapter = new LocationSpinnerAdapter(activity);
        locationSpinner.setAdapter(spinnerAdapter);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, final long id) {

                // Skips reloading when the same location is picked again and its plot is already
                // visible.
                if (selectedLocationId == id && plot.getVisibility() == View.VISIBLE)
                    return;

                selectedLocationId = id;
                getViewController().checkForecastAge(PressureFragment2.this, getContext(), selectedLocationId);
                plot.setVisibility(View.INVISIBLE);

                // The plot is built off the UI thread, and the thread reads selectedLocationId
                // when it runs. requestCounter in loadPlot keeps an older load from drawing over a
                // newer one.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A detached fragment has no context to build the plot with.
                        if (!isAdded()) return;
                        // A new Plot is built from the current one and filled, so the plot on
                        // screen stays in place until drawTimeMarkers swaps it.
                        Plot tempPlot = new Plot(getContext(), plot);
                        tempPlot.setShowLabel(labelsCheckBox.isChecked());
                        if (!isAdded())
                            return;

                        loadPlot(selectedLocationId, tempPlot);
                    }
                }).start();
                // Saved under the "location" preference, which the loop below reads to restore the
                // selection.
                WeatherUnits.putStringPreference(getContext(), "location", "" + selectedLocationId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Selecting the item whose id matches the saved one makes the listener above load that
        // location. An unparsable value is only logged, on each pass.
        String location = WeatherUnits.getStringPreference(context, "location");
        if (!location.isEmpty()) {
            for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                long testId = spinnerAdapter.getItemId(i);
                try {
                    if (Long.parseLong(location) == testId) {
                        locationSpinner.setSelection(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a visible plot is handed over; it is detached here, and onViewCreated
                // reattaches it when the view is created again.
                if (plot.getVisibility() == View.VISIBLE) {
                    fullScreenPlot = plot;
                    ((LinearLayout) fullScreenPlot.getParent()).removeView(fullScreenPlot);
                }

                getViewController().showPressurePlotFull(true, true);
            }
        });

        getViewController().onCreateAdView(view);
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        // Reloads the current location the same way a new selection does, but only once a location
        // has been chosen and while the fragment is attached.
        if (selectedLocationId != 0 && isAdded()) {
            plot.setVisibility(View.INVISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A detached fragment has no context to build the plot with.
                    if (!isAdded()) return;
                    Plot tempPlot = new Plot(getContext(), plot);
                    tempPlot.setShowLabel(labelsCheckBox.isChecked());
                    if (!isAdded())
                        return;

                    loadPlot(selectedLocationId, tempPlot);
                }
            }).start();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stores the checkbox state under CHECK_LABELS_KEY for the next onViewCreated.
        WeatherUnits.putBooleanPreference(getContext(), CHECK_LABELS_KEY, labelsCheckBox.isChecked());
    }
}
