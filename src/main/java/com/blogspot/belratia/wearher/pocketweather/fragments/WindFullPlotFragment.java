/*
 * Shows a full-screen, horizontally scrolling chart of wind over time for the location stored in
 * preferences. onViewCreated reads the location id and starts a background thread that builds a
 * fresh Plot and passes it to loadPlotData. loadPlotData loads speed, direction and gust records,
 * merges speed and direction per timestamp into a magnitude and an angle, adds lines, values and
 * rotated arrow icons, and sets the axis ranges. It then calls drawAxes for value labels and grid
 * lines, and drawPlotGrid for hour and date labels, daylight boxes and the current-time line.
 * drawPlotGrid hands the finished plot to the UI thread, which swaps it into plotLayout, scrolls
 * it to now and stores it in the plot field; any failure during loading instead shows a no-data
 * error and leaves full screen.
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
import android.widget.LinearLayout;

import com.blogspot.belratia.wearher.pocketweather.Plot;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;

import java.util.Date;
import java.util.Locale;

/**
 * Extends ViewControllerFragment, whose getViewController supplies the toolbar state, ad view,
 * error display and full-screen exit used here.
 */
public class WindFullPlotFragment extends ViewControllerFragment {

    public static String TAG = "belratiaCode" + WindFullPlotFragment.class.getSimpleName();
    /**
     * Preference key read on the loader thread to decide whether the new plot shows labels.
     */
    private static String labelsKey = "windCheckLabels";
    /**
     * Container whose first child is replaced by the loaded plot; also used to post work back to
     * the UI thread.
     */
    private LinearLayout plotLayout;
    /**
     * Starts as the plot from the layout and is replaced by the loaded plot once that plot has
     * been set up and scrolled.
     */
    private Plot plot;
    /**
     * Location id from the location preference; stays 0 when that preference is empty, and is
     * passed as text to the record queries and the daylight lookup.
     */
    private long locationId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wind_full_plot, container, false);
    }

    /**
     * offset is the absolute start time in epoch seconds that plot x values are measured from, so
     * i + offset gives an absolute time. Runs on the loader thread and only adds items to the
     * plot; attaching and scrolling happen through posted runnables.
     */
    void drawPlotGrid(final long offset, Paint rulerPaint, Paint rulerSecondPaint, Paint whitePaint, Paint boxPaint, final Plot plot) {
        // The x range set by loadPlotData runs from 3 hours before the first wind time to 3 hours
        // after the last wind or gust time.
        long max = (int) plot.getMaxX();
        long min = (int) plot.getMinX();
        // Labels every 3 hours (10800 s) starting one step past minX, so with minX at -10800 the
        // first label sits at x = 0, the first wind time.
        long timeInterval = 60 * 60 * 3;
        int day = 60 * 60 * 24;
        final long now = TimeUtils.currentUtcSeconds();
        // Draw numbers
        for (long i = min + timeInterval; i < max; i += timeInterval) {
            // Hour of day in the local zone; the offset is added back and seconds are turned into
            // milliseconds for Date.
            String time12h = TimeUtils.formatLocal("HH", new Date((i + offset) * 1000), Locale.US);
            plot.addAxisLabel(time12h, i, rulerPaint, rulerPaint, false);

            // Only hours 09, 10 and 11 reach 12 after adding 3, so with regular 3-hour steps the
            // date label appears once per local day, centred 1.5 hours after that step; for
            // example 09 gives 12 and the date goes at i + 5400.
            int time12hInt = Integer.parseInt(time12h);
            if (time12hInt < 12) {
                time12hInt += 3;
                if (time12hInt >= 12) {
                    String date = TimeUtils.formatLocal("EEE - dd MMM yyyy", new Date((i + offset) * 1000), Locale.getDefault());
                    plot.addAxisLabel(date, i + timeInterval / 2, rulerSecondPaint, rulerSecondPaint, true);
                }
            }
        }

        // Samples the daylight window every 12 hours from half a day before minX to half a day
        // after maxX, so the days at both edges are included.
        long middayUnix = day / 2;
        long last[] = {0, 0};
        for (long i = min - middayUnix; i <= max + middayUnix; i += middayUnix) {
            // The returned pair is used as the absolute start and end seconds of a daylight window
            // for the location around the sampled time.
            long[] sunrise = WeatherUnits.getDaylightWindow(getContext(), locationId + "", (i + offset) + "");
            // Consecutive samples often return the same window; the last pair skips such repeats
            // so each box is added once. A window that differs from the last one in only one end
            // is skipped as well.
            if (last[0] != sunrise[0] && last[1] != sunrise[1]) {
                // Draw sunrise border box
                float left = Math.max(sunrise[0] - offset, plot.getMinX());
                float right = Math.min(sunrise[1] - offset, plot.getMaxX());
                plot.addRect(left, plot.getMaxY(), right, plot.getMinY(), whitePaint);
                last[0] = sunrise[0];
                last[1] = sunrise[1];
            }
        }

        // Now line
        float nowPos = now - offset;
        // Both ends are clamped to the x range, so the line stays vertical, at the nearer edge when
        // now lies outside it.
        float lineLeftX = plot.clampX(nowPos);
        float lineRightX = plot.clampX(nowPos);
        float lineTopY = plot.getMaxY();
        float lineBottomY = plot.getMinY();
        plot.addLine(lineLeftX, lineTopY, lineRightX, lineBottomY, boxPaint);

        // This method runs on the loader thread, so view changes are posted to the UI thread, and
        // each step checks isAdded again because the fragment may be detached before the runnable
        // runs.
        if (plotLayout != null && (isAdded())) {
            plotLayout.post(new Runnable() {
                public void run() {
                    if (getActivity() != null && isAdded()) {
                        // Replaces the placeholder plot, the first child, with the new one.
                        plotLayout.removeView(plotLayout.getChildAt(0));
                        plotLayout.addView(plot);
                        if (isAdded()) {
                            // Posting to the plot delays setup until after the view has been
                            // added, on a later pass of the UI message queue.
                            plot.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        plot.setup();
                                        // Scrolls so the now position is visible: x as a fraction
                                        // of maxX times the maximum scroll, never below 0. For
                                        // example now 12 h after the start gives x = 43200, and
                                        // with maxX = 97200 the scroll is about 0.44 of the
                                        // maximum.
                                        int x = (int) (now - offset);
                                        plot.setScrollWithAnimation(Math.max((int) (x / plot.getMaxX() * plot.getMaxScroll()), 0));
                                        // Only after setup does the field point at the new plot.
                                        WindFullPlotFragment.this.plot = plot;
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
     * Runs on the loader thread with a Plot that is not yet on screen; id is the location id,
     * passed as text to the queries. Any exception, such as a number that does not parse, ends in
     * the catch block, which reports no data and leaves full screen.
     */
    void loadPlotData(long id, final Plot plot) {
        String param = id + "";
        try {
            // Setup ruler
            Paint rulerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulerPaint.setColor(getResources().getColor(R.color.colorPrimary));
            rulerPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            rulerPaint.setTextAlign(Paint.Align.LEFT);

            // Setup ruler (second)
            Paint rulerSecondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulerSecondPaint.setColor(getResources().getColor(R.color.colorPrimary));
            rulerSecondPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            rulerSecondPaint.setTextAlign(Paint.Align.LEFT);
            rulerSecondPaint.setFakeBoldText(true);

            // Setup grid
            Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setColor(getResources().getColor(R.color.colorGray));

            // Setup border line paint
            Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            boxPaint.setColor(getResources().getColor(R.color.colorWhite));

            // Setup generic values paint
            Paint valuesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            valuesPaint.setColor(getResources().getColor(R.color.colorTextDark));
            valuesPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            valuesPaint.setTextAlign(Paint.Align.LEFT);

            // Setup line paint
            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(3);
            linePaint.setColor(getResources().getColor(R.color.colorMax));

            // Setup paint (gust)
            Paint gustPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gustPaint.setColor(getResources().getColor(R.color.colorMax));
            gustPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            gustPaint.setTextAlign(Paint.Align.LEFT);

            // Nothing is drawn once the fragment has lost its activity or context.
            final Context c = getContext();
            FragmentActivity a = getActivity();
            if (a == null || c == null || !isAdded()) {
                return;
            }
            // Removes anything the plot already holds before new items are added.
            plot.clearAll();

            // Set plot labels from string resources
            plot.setLabelText(String.format(Locale.getDefault(), "%s [%s, °]", getString(R.string.homepage_wind), WeatherUnits.getWindUnitLabel(c)));
            plot.setLabelTextY(String.format(Locale.getDefault(), "[%s, °]", WeatherUnits.getWindUnitLabel(c)));

            // Set suggested minimum height from screen size
            Display display = a.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Holds half the screen height despite its name; the plot's minimum height is that or
            // 300 dp, whichever is larger.
            int width = size.y / 2;
            plot.setSuggestedMinimumHeight(Math.max(width, (int) WeatherUnits.dpToPixels(c, 300f)));

            // Speed and direction records are queried with the same location arguments and differ
            // only in the pair id; gust uses other arguments.
            WeatherRecord recordTemperatures = new WeatherRecord();
            recordTemperatures.setLocationName(param);
            recordTemperatures.applyLocation(c, "103", "0", "10");
            recordTemperatures.resolvePairId(c, "2", "2");
            WeatherRecord[] windS = recordTemperatures.loadAllMatching(c);

            WeatherRecord recordHumidity = new WeatherRecord();
            recordHumidity.setLocationName(param);
            recordHumidity.applyLocation(c, "103", "0", "10");
            recordHumidity.resolvePairId(c, "2", "3");
            WeatherRecord[] windD = recordHumidity.loadAllMatching(c);

            WeatherRecord recordGust = new WeatherRecord();
            recordGust.setLocationName(param);
            recordGust.applyLocation(c, "1", "0", "0");
            recordGust.resolvePairId(c, "2", "22");
            WeatherRecord[] g = recordGust.loadAllMatching(c);

            // One slot per speed record. Slots left unfilled, for example after skipped duplicate
            // times, stay null and are skipped by the drawing loop.
            WeatherRecord[] windVector = new WeatherRecord[windS.length];
            // Angle in degrees for each slot, kept at the same index as windVector.
            double vectorDirection[] = new double[windVector.length];
            String lastDate = "";
            // Slots are filled from index 0 with no gaps, so any null slots are at the end.
            int vectorIdx = 0;
            for (WeatherRecord v : windS) {
                // Only a time equal to the previous record's is skipped; duplicates that are not
                // adjacent are both kept.
                if (lastDate.equals(v.getTime()))
                    continue;
                else
                    lastDate = v.getTime();

                float wS = Float.parseFloat(v.getTemperature());
                // Stays 0 when no direction record has the same time; the first match wins.
                float wD = 0;
                for (WeatherRecord d : windD) {
                    if (v.getTime().equals(d.getTime())) {
                        wD = Float.parseFloat(d.getTemperature());
                        break;
                    }
                }

                // Vector
                double power2 = Math.pow(wS, 2) + Math.pow(wD, 2);
                double modulus = Math.sqrt(power2);

                windVector[vectorIdx] = new WeatherRecord();
                // US locale keeps a dot as the decimal separator, so Float.parseFloat can read the
                // value back in the drawing loop.
                windVector[vectorIdx].setTemperature(String.format(Locale.US, "%.1f", modulus));
                windVector[vectorIdx].setTime(v.getTime());

                // Angle
                vectorDirection[vectorIdx] = Math.atan2(wD, wS) * 180 / Math.PI;
                vectorIdx++;
            }

            // x values are seconds after this start time, read from the query record.
            long pStartTime = Long.parseLong(recordTemperatures.getTime());
            long pEndTime = pStartTime;
            // The y range starts at the query record's value and widens over every wind and gust
            // value.
            float maxY = Float.parseFloat(recordTemperatures.getTemperature()), minY = maxY;
            float currentY = 0, nextY = 0;
            vectorIdx = 0;
            // Draw wind speed and direction
            for (WeatherRecord v : windVector) {
                // loop all elements
                if (v != null) {
                    currentY = Float.parseFloat(v.getTemperature());
                    pEndTime = Long.parseLong(v.getTime());

                    // draw line if only elements not last
                    if (vectorIdx < windVector.length - 1) {
                        if (windVector[vectorIdx + 1] != null) {
                            nextY = Float.parseFloat(windVector[vectorIdx + 1].getTemperature());
                            plot.addLine(pEndTime - pStartTime, currentY, (float) (Long.parseLong(windVector[vectorIdx + 1].getTime()) - pStartTime), nextY, valuesPaint);
                        }
                    }
                    // draw value
                    plot.addPoint(String.format(Locale.getDefault(), "%.1f", WeatherUnits.convertWindSpeed(c, currentY)), pEndTime - pStartTime, currentY, valuesPaint, valuesPaint);
                    // draw direction
                    plot.addIconPoint(String.format(Locale.getDefault(), "%d", (int) ((270 - vectorDirection[vectorIdx]) % 360)),
                            pEndTime - pStartTime, -2, rulerPaint, rulerPaint, R.drawable.ic_wind_vector_black_24px,
                            (int) getResources().getDimension(R.dimen.SimpleImage),
                            (int) getResources().getDimension(R.dimen.SimpleImage), vectorDirection[vectorIdx]);

                    if (maxY < currentY)
                        maxY = currentY;
                    if (minY > currentY)
                        minY = currentY;

                    // Advances only on filled slots; since those come first, the index stays in
                    // step with windVector and vectorDirection.
                    vectorIdx++;
                }
            }
            // The x range ends at the later of the last wind and the last gust time.
            long windEndTime = pEndTime;
            // draw gust
            for (WeatherRecord v : g) {
                // loop all elements
                if (v != null) {
                    // Gusts are icon points at their own value with no rotation, and pEndTime ends
                    // at the last gust time.
                    currentY = Float.parseFloat(v.getTemperature());
                    pEndTime = Long.parseLong(v.getTime());

                    // draw value
                    plot.addIconPoint(String.format(Locale.getDefault(), "%.1f", WeatherUnits.convertWindSpeed(c, currentY)),
                            pEndTime - pStartTime, currentY, gustPaint, gustPaint, R.drawable.ic_wind_gust_rect_black_24px,
                            (int) getResources().getDimension(R.dimen.SimpleImage),
                            (int) getResources().getDimension(R.dimen.SimpleImage), 0);

                    if (maxY < currentY)
                        maxY = currentY;
                    if (minY > currentY)
                        minY = currentY;
                }
            }
            // Set Min/Max limit values
            plot.setMinX(-10800);
            plot.setMaxX(Math.max(pEndTime, windEndTime) - pStartTime + 10800);
            plot.setMinY(-4);
            plot.setMaxY((int) (maxY + 3));

            drawAxes(rulerPaint, gridPaint, plot);
            // boxPaint, white, is passed as the daylight box paint and linePaint as the now-line
            // paint.
            drawPlotGrid(pStartTime, rulerPaint, rulerSecondPaint, boxPaint, linePaint, plot);
        } catch (Exception e) {
            if (getActivity() != null && isAdded()) {
                // Posted so the error display and full-screen exit run on the UI thread.
                plotLayout.post(new Runnable() {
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
    }

    /**
     * Labels are counted in the user's wind unit and placed at the base-unit height from
     * windSpeedToBase, so they line up with values drawn in base units. Needs maxY set first,
     * because the loops run up to maxY converted.
     */
    void drawAxes(Paint rulerPaint, Paint gridPaint, Plot plot) {
        Context c = getContext();
        int unit = WeatherUnits.getWindConversion(c);
        // Y Axes
        if (unit == 3) {
            for (int j = (int) WeatherUnits.convertWindSpeed(c, 0); j <= (int) WeatherUnits.convertWindSpeed(c, plot.getMaxY()); j++) {
                plot.addTextLabel(String.format(Locale.US, "%d", (int) (j * 1f)), WeatherUnits.windSpeedToBase(c, j * 1f), rulerPaint, rulerPaint);
            }
        } else {
            for (int j = (int) WeatherUnits.convertWindSpeed(c, 0) - 0; j <= (int) WeatherUnits.convertWindSpeed(c, plot.getMaxY()); j += 5) {
                plot.addTextLabel(String.format(Locale.US, "%d", (int) (j * 1f)), WeatherUnits.windSpeedToBase(c, j), rulerPaint, rulerPaint);
            }
        }

        // Horizontal line
        for (int j = (int) WeatherUnits.convertWindSpeed(c, 0) - 0; j <= (int) WeatherUnits.convertWindSpeed(c, plot.getMaxY()); j += 10) {
            // Each grid line spans the whole x range, so minX and maxX must be set before this
            // call.
            plot.addLine(plot.getMinX(), WeatherUnits.windSpeedToBase(c, j), plot.getMaxX(), WeatherUnits.windSpeedToBase(c, j), gridPaint);
        }
    }

    /**
     * Sets the toolbar state, reads the location and starts loading; the layout's plot stays
     * invisible until the loaded one replaces it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup activity specification layout
        getViewController().setTitle(getString(R.string.homepage_wind));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);
        getViewController().setToolbarVisibility(View.GONE);

        // Setup layout and views
        plotLayout = (LinearLayout) view.findViewById(R.id.layoutPlot);
        plot = (Plot) view.findViewById(R.id.plot);
        FloatingActionButton buttonFullscreen = (FloatingActionButton) view.findViewById(R.id.fullScreen);

        if (getActivity() != null && (isAdded())) {
            // Setup view in specific state
            plot.setVisibility(View.INVISIBLE);

            // Setup locationId variable
            String s = WeatherUnits.getStringPreference(getContext(), "location");
            // An empty preference leaves locationId at 0.
            if (!s.isEmpty()) {
                locationId = Long.parseLong(s);
            }

            // Load plot data in separate thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A detached fragment has no context to build the plot with.
                    if (!isAdded()) return;
                    Context c = getContext();
                    // create temporary plot view used for safe loading plot data, completed view add to parent later main thread
                    final Plot plotX = new Plot(c, plot);
                    // use the same properties as in main plot view
                    plotX.setShowLabel(WeatherUnits.getBooleanPreference(c, labelsKey));
                    // Checked again because the fragment can be detached between the checks.
                    if (isAdded()) {
                        loadPlotData(locationId, plotX);
                    }
                }
            }).start();

            // Setup onFullscreen button behaviour
            buttonFullscreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Return to main fragment
                    getViewController().exitFullScreen();
                }
            });

            // Setup ad view
            getViewController().onCreateAdView(view);
        }
    }

    /**
     * Only calls the superclass; the loader thread and the posted runnables check isAdded
     * themselves.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
