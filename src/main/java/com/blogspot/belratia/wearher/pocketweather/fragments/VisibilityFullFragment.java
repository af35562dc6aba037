/*
 * Shows a full-screen, scrollable chart of stored visibility readings for the location saved in
 * preferences. onViewCreated reads that location and starts a background thread, which builds a
 * fresh Plot in buildPlot: it loads the records, plots each value as a point joined to the next,
 * fixes the axis ranges, then calls drawValueAxis and drawTimeAxis. drawTimeAxis adds hour ticks,
 * day labels, daylight rectangles and a current-time line, then posts to the UI thread to swap the
 * new plot into plotLayout and scroll it to the present. Any exception while building shows a
 * no-data error and leaves full-screen mode.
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

import com.blogspot.belratia.wearher.pocketweather.Plot;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;

import java.util.Date;
import java.util.Locale;

/**
 * Displays plot for visibility of user selected location
 */

public class VisibilityFullFragment extends ViewControllerFragment {
    public static String TAG = "appCode" + VisibilityFullFragment.class.getSimpleName();
    /**
     * Key for checked state of visibility plot labels
     */
    private static String KEY_VISIBILITY_CHECK_LABELS = "visibilityCheckLabels";

    /**
     * Holds user selected location id
     */
    private long locationId;
    /**
     * Parent layout for {@link #plot}
     */
    private LinearLayout plotLayout;
    /**
     * Plot instance demonstrating weather values for {@link #locationId} selected
     */
    private Plot plot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout must contain the layoutPlot, plot and fullScreen views that
        // onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_visibility_full_plot, container, false);
    }

    /**
     * Draws time axis for {@link #plotLayout} content
     *
     * @param min   time of the first plotted value in seconds, x values are relative to it
     * @param text  paint object for text parameters of axis
     * @param textW paint object for weak text values of axis
     * @param rectP paint object for rectangles parameters of axis
     * @param lineP paint object for lines parameters of axis
     * @param plot  Plot instance
     */
    void drawTimeAxis(final long min, Paint text, Paint textW, Paint rectP, Paint lineP,
                      final Plot plot) {
        // Hour ticks every 10800 seconds (three hours), starting one step after minX and stopping
        // before maxX; with the minX of -10800 set in buildPlot the first tick falls at x = 0, the
        // first record's time. The hour is formatted with Locale.US so its digits can be read by
        // Integer.parseInt below.
        for (long i = (int) plot.getMinX() + 10800; i < (int) plot.getMaxX(); i += 10800) {
            String date = TimeUtils
                    .formatLocal("HH", new Date((min + i) * 1000), Locale.US);
            plot.addAxisLabel(date, i, text, text, false);
            // A day label is added only for ticks whose hour is 9, 10 or 11, the three-hour span
            // that reaches noon; it sits 5400 seconds (1.5 h) later, so a tick at 09 places the
            // date near 10:30.
            if (Integer.parseInt(date) < 12 && Integer.parseInt(date) + 3 >= 12) {
                plot.addAxisLabel(TimeUtils
                        .formatLocal("EEE - dd MMM yyyy", new Date((min + i) * 1000)
                                , Locale.getDefault()), i + 5400, textW, textW, true);
            }
        }
        // Bounds of the last drawn daylight window; starting at zero lets the first window
        // through.
        long[] ranges = new long[]{0L, 0L};
        // Samples the daylight window every 43200 seconds (12 hours) from half a day before minX
        // to half a day after maxX, so days overlapping the edges are covered; neighbouring
        // samples can return the same window, which the check below skips.
        for (long i = (int) plot.getMinX() - 43200; i <= (int) plot.getMaxX() + 43200; i += 43200) {
            long[] range = WeatherUnits.getDaylightWindow(getContext(), String.valueOf(locationId),
                    String.valueOf(min + i));
            // a range is drawn only when both of its bounds changed
            if (ranges[0] == range[0] || ranges[1] == range[1]) {
                continue;
            }
            // The rectangle spans the full Y range, and its X bounds, made relative to min, are
            // clamped so a window partly outside the plot is cut at the edge.
            plot.addRect(Math.max(range[0] - min, plot.getMinX()), plot.getMaxY(),
                    Math.min(range[1] - min, plot.getMaxX()),
                    plot.getMinY(), rectP);
            ranges[0] = range[0];
            ranges[1] = range[1];
        }
        // The current-time marker is clamped, so it stays at an edge when now lies outside the
        // plotted span.
        final long now = TimeUtils.currentUtcSeconds();
        float nowX = now - min;
        plot.addLine(plot.clampX(nowX), plot.getMaxY(),
                plot.clampX(nowX), plot.getMinY(), lineP);
        if (plotLayout != null && isAdded()) {
            // Runs from the background thread started in onViewCreated, so view changes are posted
            // to the UI thread. getActivity() and isAdded() are checked again because the fragment
            // may have changed state by then.
            plotLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    // Replaces the first child of plotLayout with the newly built plot.
                    plotLayout.removeView(plotLayout.getChildAt(0));
                    plotLayout.addView(plot);
                    // Setup and scrolling are posted again so they run on a later UI-thread pass,
                    // after the addView above.
                    plot.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            plot.setup();
                            // The scroll target is the share of maxX already elapsed times
                            // maxScroll: with now - min = 54000 and maxX = 108000, a maxScroll of
                            // 2000 gives 1000; a negative result is raised to 0.
                            final int toX =
                                    Math.max((int) ((now - min) / plot.getMaxX() *
                                            plot.getMaxScroll()), 0);
                            plot.setScrollWithAnimation(toX);
                            // Only here does the field switch to the new plot, so it refers to the
                            // old view until the new one is shown.
                            VisibilityFullFragment.this.plot = plot;
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds plot demonstrating visibility pairs for {@link #locationId} data
     * <p>
     * Plot will be placed into {@link #plotLayout}
     *
     * @param location location id for getting data
     * @param plot     Plot instance
     */
    void buildPlot(final long location, final Plot plot) {
        // Any exception in here, such as a missing or unparsable time or value in the loaded
        // records, is caught below and turned into a no-data error.
        try {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(getResources().getColor(R.color.colorPrimary));
            text.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            text.setTextAlign(Paint.Align.LEFT);

            Paint textW = new Paint(Paint.ANTI_ALIAS_FLAG);
            textW.setColor(getResources().getColor(R.color.colorPrimary));
            textW.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            textW.setTextAlign(Paint.Align.LEFT);
            textW.setFakeBoldText(true);

            Paint rectP = new Paint(Paint.ANTI_ALIAS_FLAG);
            rectP.setStyle(Paint.Style.STROKE);
            rectP.setColor(getResources().getColor(R.color.colorGrayFade));

            Paint lineP = new Paint(Paint.ANTI_ALIAS_FLAG);
            lineP.setColor(getResources().getColor(R.color.colorWhite));

            Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
            value.setColor(getResources().getColor(R.color.colorTextDark));
            value.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            value.setTextAlign(Paint.Align.LEFT);

            final Paint scale = new Paint(Paint.ANTI_ALIAS_FLAG);
            scale.setStyle(Paint.Style.STROKE);
            scale.setStrokeWidth(3);
            scale.setColor(getResources().getColor(R.color.colorMax));

            Context context = getContext();
            android.support.v4.app.FragmentActivity activity = getActivity();

            // Stops before touching the plot if the fragment lost its activity or context while
            // the thread was starting.
            if (activity == null || context == null) {
                return;
            }

            plot.clearAll();

            String units;
            // A conversion setting of 0 selects kilometres; any other value is labelled miles.
            if (WeatherUnits.getVisibilityConversion(context) == 0) {
                units = "km";
            } else {
                units = "mi";
            }

            plot.setLabelText(String.format(Locale.getDefault(),
                    "%s [%s]", getString(R.string.home_page_visibility), units));
            plot.setLabelTextY(String.format(Locale.getDefault(), "[%s]", units));
            Display display =
                    activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The height is half the screen height but at least 300 dp, e.g. a 1920-pixel-tall
            // display asks for 960 pixels.
            plot.setSuggestedMinimumHeight(Math.max(size.y / 2, (int)
                    WeatherUnits.dpToPixels(context, 300f)));

            // A template record for the selected location; loadAllMatching returns the stored
            // records matching it, and the template's own time and value seed startTime and the
            // min/max search.
            WeatherRecord pair = new WeatherRecord();
            pair.setLocationName(String.valueOf(location));
            pair.applyLocation(context, "1", "0", "0");
            pair.resolvePairId(context, "19", "0");

            WeatherRecord[] pairs = pair.loadAllMatching(getContext());

            // startTime is the X origin: each record is plotted at its time minus startTime, in
            // seconds. Visibility values are read from the temperature field of each record.
            long startTime = Long.parseLong(pair.getTime());
            float min = Float.parseFloat(pair.getTemperature());
            float max = min;
            long time = startTime;
            for (int i = 0; i < pairs.length; i++) {
                float visibility = Float.parseFloat(pairs[i].getTemperature());
                time = Long.parseLong(pairs[i].getTime());
                // Each record except the last is joined by a line to the next one, so n records
                // give n - 1 segments.
                if (i < pairs.length - 1) {
                    float value1 = Float.parseFloat(pairs[i + 1].getTemperature());
                    plot.addLine(time - startTime, visibility,
                            (float) (Long.parseLong(pairs[i + 1].getTime()) - startTime), value1, value);
                }

                // The label rounds the stored value first and lets the adaptive helpers choose the
                // shown number and unit, while the point itself sits at the unrounded value.
                int intValue = Math.round(
                        Float.parseFloat(pairs[i].getTemperature()));
                plot.addPoint(String.format(Locale.getDefault(), "%d %s",
                        Math.round(WeatherUnits.convertVisibilityAdaptive(context, intValue)),
                        WeatherUnits.getVisibilityUnitLabelAdaptive(context, intValue)),
                        time - startTime, visibility, value, value);
                if (max < visibility) {
                    max = visibility;
                    //get scale for points
                }
                if (min > visibility) {
                    min = visibility;
                    //get scale for points
                }
            }

            // Three hours of padding on each side of the data; time ends as the last record's
            // offset, or 0 if no records were loaded.
            plot.setMinX(-10800);
            plot.setMaxX(time - startTime + 10800);
            // Y bounds are computed in display units on a 5000 grid and converted back to base
            // units: a converted min of 12300 floors to 10000, and a converted max of 23400 ceils
            // to 25000 then grows by 5% to 26250 for headroom.
            plot.setMinY(WeatherUnits.visibilityToBase(context,
                    (float) (Math.floor(WeatherUnits.convertVisibility(context, min) / 5000f) * 5000)));
            plot.setMaxY(WeatherUnits.visibilityToBase(context,
                    (float) ((Math.ceil(WeatherUnits.convertVisibility(context, max) / 5000f)) * 5000 * 1.05)));
            drawValueAxis(text, rectP, plot);
            // lineP is passed as the rectangle paint and scale as the line paint, so daylight
            // rectangles use the white paint and the current-time marker the 3-pixel colorMax
            // stroke. This call comes last because it ends by posting the finished plot to the UI.
            drawTimeAxis(startTime, text, textW, lineP, scale, plot);
        } catch (Exception ignored) {
            // The error is posted to plotLayout because this runs on the background thread;
            // getActivity is checked again inside since the fragment may have detached by then.
            if (getActivity() != null && isAdded()) {
                plotLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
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
     * Draws value axis for {@link #plotLayout} content
     *
     * @param text  paint object for text parameters of axis
     * @param rectP paint object for rectangle parameters of axis
     * @param plot  Plot instance
     */
    void drawValueAxis(Paint text, Paint rectP, Plot plot) {
        // rest and restL are the distances from the converted minY down to the nearest lower
        // multiple of 5000 and 10000, so labels fall on multiples of 5000 and grid lines on
        // multiples of 10000. With minY converting to 15000, labels run 15000, 20000, 25000 up to
        // maxY and lines start at 10000.
        int rest = (int) WeatherUnits.convertVisibility(getContext(), plot.getMinY()) % 5000;
        int restL = (int) WeatherUnits.convertVisibility(getContext(), plot.getMinY()) % 10000;
        for (int i = (int) WeatherUnits.convertVisibility(getContext(), plot.getMinY()) - rest;
             i <= (int) WeatherUnits.convertVisibility(getContext(), plot.getMaxY()); i += 5000) {
            // Labels divide by 1000 in kilometre mode and by 1760 otherwise, rounded to a whole
            // number; e.g. 25000 reads 25 in kilometre mode and 14 otherwise.
            if (WeatherUnits.getVisibilityConversion(getContext()) == 0) {
                String value = String.format(Locale.US, "%d",
                        Math.round(1f * i / 1000f));
                plot.addTextLabel(value, WeatherUnits.visibilityToBase(getContext(), i), text, text);
            } else {
                String value = String.format(Locale.US, "%d",
                        Math.round(1f * i / 1760f));
                plot.addTextLabel(value, WeatherUnits.visibilityToBase(getContext(), i), text, text);
            }
        }
        for (int j = (int) WeatherUnits.convertVisibility(getContext(), plot.getMinY()) - restL;
             j <= (int) WeatherUnits.convertVisibility(getContext(), plot.getMaxY()); j += 10000) {
            // Grid lines span the full X range; the first one lies below minY when minY is an odd
            // multiple of 5000.
            plot.addLine(plot.getMinX(), WeatherUnits.visibilityToBase(getContext(), j),
                    plot.getMaxX(), WeatherUnits.visibilityToBase(getContext(), j), rectP);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewController().setTitle(getString(R.string.home_page_visibility));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);
        getViewController().setToolbarVisibility(View.GONE);

        plotLayout = view.findViewById(R.id.layoutPlot);
        plot = view.findViewById(R.id.plot);
        FloatingActionButton changeScreenMode = view.findViewById(R.id.fullScreen);
        if (getActivity() != null && isAdded()) {
            // The layout's plot stays hidden; the chart shown is the Plot built on the background
            // thread and added to plotLayout by drawTimeAxis.
            plot.setVisibility(View.INVISIBLE);
            String sL = WeatherUnits.getStringPreference(getContext(), "location");
            // With no saved location, locationId keeps its current value, 0 on a fresh fragment.
            if (!sL.isEmpty()) {
                locationId = Long.parseLong(sL);
            }
            // Loading and building run off the UI thread; results come back through posts made in
            // drawTimeAxis or in buildPlot's error path.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A detached fragment has no context to build the plot with.
                    if (!isAdded()) return;
                    Plot plotTp = new Plot(getContext(), plot);
                    plotTp.setShowLabel(
                            WeatherUnits.getBooleanPreference(getContext(), KEY_VISIBILITY_CHECK_LABELS));
                    // isAdded is checked again because the Plot constructor and preference read
                    // ran in between and the fragment may have detached.
                    if (isAdded()) {
                        buildPlot(locationId, plotTp);
                    }
                }
            }).start();
            changeScreenMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewController().exitFullScreen();
                }
            });
            getViewController().onCreateAdView(view);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
