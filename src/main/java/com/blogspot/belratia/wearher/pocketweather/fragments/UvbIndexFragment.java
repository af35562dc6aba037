/*
 * Shows a bar chart of per-record UV index values for the location picked in a spinner, with
 * daylight shading, three-hour ticks, date labels and a line at the current time. Picking a
 * location, or onPrepare once one is picked, builds a fresh Plot from the shown one on a
 * background thread. loadPlot fills that Plot from stored WeatherRecord data, and drawTimeLabels
 * then posts it to the UI thread, where it replaces the shown plot and becomes the plot field.
 * requestCounter lets only the newest load reach the drawing step. The full-screen button detaches
 * the shown plot into pendingPlot, which onViewCreated puts back when the view is rebuilt, and the
 * label checkbox and chosen location are kept in preferences that UvbIndexFullFragment also reads.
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

public class UvbIndexFragment extends ViewControllerFragment {
    public static String TAG = "devCode" + UvbIndexFragment.class.getSimpleName();

    private Spinner locationSpinner;
    private long selectedLocationId;
    /**
     * Preference key for the label checkbox; UvbIndexFullFragment reads the same key, so the
     * full-screen chart follows this setting.
     */
    private static String checkLabelsKey = "uvbIndexCheckLabels";
    private CheckBox checkLabels;

    /**
     * The plot currently in the layout; each load copies it as a template, and each finished load
     * replaces it.
     */
    private Plot plot;
    /**
     * Holds the plot detached for full screen until onViewCreated re-adds it; null at all other
     * times.
     */
    private Plot pendingPlot;

    private LinearLayout plotLayout;
    /**
     * Incremented by every loadPlot call; a load whose id is no longer the latest stops before
     * drawing.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();

    @Override
    public void onPause() {
        super.onPause();
        // Saves the label checkbox so the setting survives leaving the screen; onDestroyView saves
        // it again.
        WeatherUnits.putBooleanPreference(getContext(), checkLabelsKey, checkLabels.isChecked());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_uvb_index_plot, container, false);

        return rootView;
    }

    /**
     * Adds a tick every 10800 seconds (three hours) across the x range, one date label per morning
     * and a vertical line at the current time, then hands the finished plot to the UI thread. x
     * values are seconds after min, so each tick's wall time is min + i, multiplied by 1000 for
     * Date.
     */
    void drawTimeLabels(final long min, Paint textStyle, Paint dateStyle, Paint nowLinePaint, final Plot plot) {
        for (long i = (int) plot.getMinX() + 10800; i < (int) plot.getMaxX(); i += 10800) {
            Date t = new Date(1000 * (min + i));
            // Two-digit hour formatted with Locale.US; the same string is parsed back as an int
            // below.
            String label = TimeUtils.formatLocal("HH", t, Locale.US);
            plot.addAxisLabel(label, i, textStyle, textStyle, false);
            int hour = Integer.parseInt(label);
            // date label at the last morning tick before noon
            if(hour < 12 && hour + 3 >= 12) {
                // Only hours 9, 10 and 11 pass, so with three-hour ticks normally one tick per day
                // qualifies. The date label sits 5400 seconds (half a tick) to the right of that
                // tick.
                plot.addAxisLabel(TimeUtils.formatLocal("EEE - dd MMM yyyy", t, Locale.getDefault()), i + 5400, dateStyle, dateStyle, true);
            }
        }
        // draw now line
        final long now = TimeUtils.currentUtcSeconds();
        // Seconds from the first record to now, passed through clampX before the line is drawn.
        final float xVal = now - min;
        plot.addLine(plot.clampX(xVal), plot.getMaxY(), plot.clampX(xVal), plot.getMinY(), nowLinePaint);

        // display plot data points
        if (locationSpinner != null && isAdded()) {
            // This method is reached only from the loader threads, so the swap is posted to the UI
            // thread; the new plot takes the place of child 0 of plotLayout.
            locationSpinner.post(new Runnable() {
                @Override
                public void run() {
                    plotLayout.removeView(plotLayout.getChildAt(0));
                    plotLayout.addView(plot);
                    if (isAdded()) {
                        // Setup and scrolling are posted again on the plot itself, so they run
                        // after it has been added; isAdded is rechecked at each hop because the
                        // fragment may detach in between.
                        plot.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    plot.setup();
                                    // Scrolls in proportion to how far now lies along the x span,
                                    // bringing the current time into view; a negative result, when
                                    // now is before min, becomes 0.
                                    plot.setScrollWithAnimation(Math.max((int) (((now - min) / plot.getMaxX()) * plot.getMaxScroll()), 0));
                                    // The new plot becomes the field only at this point, so
                                    // listeners keep using the old plot until the swap is
                                    // complete.
                                    UvbIndexFragment.this.plot = plot;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    // shade the daylight periods
    void drawRanges(long min, Paint rangePaint, Plot plot) {
        // Samples the daylight window every 43200 seconds (half a day), starting one step before
        // the x range and ending one step after it. Consecutive samples can return the same
        // window, so a rectangle is added only when both bounds differ from the last one drawn; it
        // is clipped to the x range and spans the full height. Example: x from -10800 to 86400
        // gives samples at -54000, -10800, 32400, 75600 and 118800.
        long[] sunRiseSet = {0,0};
        for (long i = (int) plot.getMinX() - 43200; i <= (int) plot.getMaxX() + 43200; i += 43200) {
            // Location id and sample time go in as strings; range holds absolute start and end
            // seconds, which become x values once min is subtracted.
            long[] range = WeatherUnits.getDaylightWindow(getContext(), "" + selectedLocationId, ""+(min + i));
            if(sunRiseSet[0] != range[0] && sunRiseSet[1] != range[1]) {
                plot.addRect(Math.max(range[0] - min, plot.getMinX()), plot.getMaxY(), Math.min(range[1] - min, plot.getMaxX()), plot.getMinY(), rangePaint);
                sunRiseSet[0] = range[0];
                sunRiseSet[1] = range[1];
            }
        }
    }

    /**
     * Builds the whole chart into the given plot off the UI thread: paints, axis ranges, daylight
     * shading, one bar and one value label per record, axes and time labels. Any exception, such
     * as a number that fails to parse, becomes a no-data error that also leaves full screen.
     */
    void loadPlot(long id, Plot plot) {
        // Each load takes a fresh id. The check just before drawing compares it with the counter,
        // so an older load that finishes late is discarded.
        final int requestId = requestCounter.incrementAndGet();
        try {
            final Paint rulerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulerPaint.setColor(getResources().getColor(R.color.colorPrimary));
            rulerPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            rulerPaint.setTextAlign(Paint.Align.LEFT);

            final Paint dateRulerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dateRulerPaint.setColor(getResources().getColor(R.color.colorPrimary));
            dateRulerPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            dateRulerPaint.setTextAlign(Paint.Align.LEFT);
            dateRulerPaint.setFakeBoldText(true);

            final Paint lightGreyLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            lightGreyLinePaint.setStyle(Paint.Style.STROKE);
            lightGreyLinePaint.setColor(getResources().getColor(R.color.colorGrayFade));

            final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            whitePaint.setColor(getResources().getColor(R.color.colorWhite));

            final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(getResources().getColor(R.color.colorTextDark));
            textPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            textPaint.setTextAlign(Paint.Align.LEFT);

            final Paint nowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            nowLinePaint.setStyle(Paint.Style.STROKE);
            nowLinePaint.setStrokeWidth(3);
            nowLinePaint.setColor(getResources().getColor(R.color.colorMax));

            // Clears whatever the plot already holds before drawing into it.
            plot.clearAll();
            plot.setLabelText(String.format(Locale.getDefault(), "%s", getString(R.string.home_page_uvb_index)));
            plot.setLabelTextY("");

            FragmentActivity activity = getActivity();
            Context context = getContext();
            // Without an activity or context the load stops here without showing an error.
            if (activity == null || context == null) {
                return;
            }
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // At least half the screen height and never below 300 dp.
            plot.setSuggestedMinimumHeight(Math.max(size.y / 2, (int) WeatherUnits.dpToPixels(context, 300)));

            // The query record is set up for this location; after the lookups it also supplies the
            // first time and value, which become the x origin and the starting maximum.
            WeatherRecord record = new WeatherRecord();
            record.setLocationName(""+id);
            record.applyLocation(context, "1", "0", "0");

            record.resolvePairId(context, "4", "194");
            WeatherRecord[] records = record.loadAllMatching(context);

            // min is the x origin, and every x value is measured in seconds after it.
            long min = Long.parseLong(record.getTime());
            long max = min;
            float maxUvb = Float.parseFloat(record.getTemperature());
            float minUvb = maxUvb;
            // Finds the largest rounded-up value; max ends as the time of the last record in the
            // array minus 10800, whatever order the records are in.
            for (WeatherRecord r : records) {
                float uvb = (float) Math.ceil(Float.parseFloat(r.getTemperature()));
                max = Long.parseLong(r.getTime()) - 10800;
                if (maxUvb < uvb) {
                    maxUvb = uvb;
                }
                if (minUvb > uvb) {
                    minUvb = uvb;
                }
            }
            // The x range runs from three hours before min up to the last record's time minus min.
            // Example: min 1000 and a last record at 44200 give max 33400 and maxX 43200. With no
            // records, max stays at min and maxX is 10800.
            plot.setMinX(-10800);
            plot.setMaxX(max - min + 10800);
            plot.setMinY(-0.5f);
            // Adds one unit of headroom above the highest value, rounded up: a maximum of 7 gives
            // 8, and an unrounded starting value of 7.3 gives 9.
            plot.setMaxY((int) Math.ceil(maxUvb + 1));
            drawRanges(min, whitePaint, plot);
            for (WeatherRecord r : records) {
                // Values are rounded up before banding and drawing: 2.1 becomes 3 and falls in the
                // colorLow band (up to 4).
                float uvb = (float) (Math.ceil(Float.parseFloat(r.getTemperature())));
                // Each bar is centred 10800 seconds before its record's time, is 10800 wide (5400
                // on each side) and reaches down to the minY of -0.5.
                long offsetTime = Long.parseLong(r.getTime()) - 10800;

                Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                int barColor;
                if (uvb <= 2f) {
                    barColor = getResources().getColor(R.color.colorMinimal);
                } else if (uvb <= 4f) {
                    barColor = getResources().getColor(R.color.colorLow);
                } else if (uvb <= 6f) {
                    barColor = getResources().getColor(R.color.colorModerate);
                } else if (uvb <= 9f) {
                    barColor = getResources().getColor(R.color.colorHigh);
                } else {
                    barColor = getResources().getColor(R.color.colorVeryHigh);
                }

                barPaint.setColor(barColor);
                barPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
                barPaint.setTextAlign(Paint.Align.LEFT);

                // uvb is already a whole number, so the label shows no decimals.
                String temp = String.format(Locale.getDefault(), "%d", Math.round(uvb));
                plot.addPlainPoint(temp, offsetTime - min, uvb, textPaint);
                plot.addRect(offsetTime - min - 5400, uvb, offsetTime - min + 5400, -0.5f, barPaint);
            }
            if (requestId != requestCounter.get()) return;
            // draw plot axes
            drawAxes(rulerPaint, lightGreyLinePaint, plot);

            drawTimeLabels(min, rulerPaint, dateRulerPaint, nowLinePaint, plot);
        } catch (Exception err) {
            // The error is shown on the UI thread, with locationSpinner serving only as the view
            // to post through.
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
    }

    /**
     * Places y labels every 5 units and grid lines every 10, or labels every 1 and lines every 2
     * when maxY is below 5. Example: maxY 4 gives labels 0 to 4 and lines at 0, 2 and 4; maxY 9
     * gives labels 0 and 5 and a single line at 0.
     */
    void drawAxes(Paint rulerPaint, Paint lightGreyLinePaint, Plot plot) {
        int dTemp = 5;
        int lineGap = 10;
        if(plot.getMaxY() < 5) {
            dTemp = 1;
            lineGap = 2;
        }
        // draw y axis labels
        for (int i = 0; i <= (int) plot.getMaxY(); i += dTemp) {
            plot.addTextLabel(String.format(Locale.US, "%d", i), i, rulerPaint, rulerPaint);
        }

        // draw horizontal grid lines
        for (float i = 0; i <= plot.getMaxY(); i += lineGap) {
            plot.addLine(plot.getMinX(), i, plot.getMaxX(), i, lightGreyLinePaint);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewController().setTitle(getString(R.string.home_page_uvb_index));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);

        locationSpinner = (Spinner) view.findViewById(R.id.spinnerLocation);

        plotLayout = (LinearLayout) view.findViewById(R.id.layoutPlot);
        plot = (Plot) view.findViewById(R.id.plot);
        checkLabels = (CheckBox) view.findViewById(R.id.checkLabels);

        FloatingActionButton fullScreen = (FloatingActionButton) view.findViewById(R.id.fullScreen);

        TextView humidity = (TextView) view.findViewById(R.id.humidity);
        // The TextView named humidity is used as this chart's heading.
        humidity.setText(String.format(Locale.getDefault(), "%s", getString(R.string.home_page_uvb_index)));

        FragmentActivity activity = getActivity();
        Context context = getContext();
        if (activity == null || context == null) {
            return;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        plot.setSuggestedMinimumHeight(Math.max(height / 2, (int) WeatherUnits.dpToPixels(context, 300)));
        // Hidden here; both the spinner listener and the full-screen button test the plot's
        // visibility.
        plot.setVisibility(View.INVISIBLE);

        // put back the plot that was detached for full screen
        if(pendingPlot != null) {
            // After full screen the plot may still sit in another container, and a view can have
            // only one parent, so it is removed from there first and then put in slot 0 in place
            // of the layout's own plot.
            if(pendingPlot.getParent() != null) {
                ((LinearLayout)pendingPlot.getParent()).removeView(pendingPlot);
            }

            plotLayout.removeView(plotLayout.getChildAt(0));
            plotLayout.addView(pendingPlot, 0);

            plot = pendingPlot;
            pendingPlot = null;
        }

        final CompoundButton.OnCheckedChangeListener lab = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Ignored until a location has been picked.
                if(selectedLocationId == 0) {
                    return;
                }
                plot.setShowLabel(checkLabels.isChecked());
            }
        };
        // Restored before the listener is attached, so restoring the value does not trigger the
        // listener.
        checkLabels.setChecked(WeatherUnits.getBooleanPreference(getContext(), checkLabelsKey));
        checkLabels.setOnCheckedChangeListener(lab);

        final LocationSpinnerAdapter spinnerAdapter = new LocationSpinnerAdapter(activity);
        locationSpinner.setAdapter(spinnerAdapter);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reloads unless the same location is already showing.
                if (!(selectedLocationId == l && plot.getVisibility() == View.VISIBLE)) {
                    selectedLocationId = l;

                    getViewController().checkForecastAge(UvbIndexFragment.this, getContext(), selectedLocationId);

                    plot.setVisibility(View.INVISIBLE);
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A detached fragment has no context to build the plot with.
                            if (!isAdded()) return;
                            // Each load draws into its own Plot built from the shown one;
                            // drawTimeLabels later swaps it in.
                            final Plot tempPlot = new Plot(getContext(),  plot);
                            tempPlot.setShowLabel(checkLabels.isChecked());
                            if(isAdded()) {
                                loadPlot(selectedLocationId, tempPlot);
                            }
                        }
                    })).start();

                    // Saved so that the next view and the full-screen fragment open on this
                    // location.
                    WeatherUnits.putStringPreference(getContext(), "location", "" + selectedLocationId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Selects the spinner row whose id matches the saved location; a saved value that is not a
        // number only prints a stack trace.
        String loc = WeatherUnits.getStringPreference(getContext(), "location");
        if(!loc.isEmpty()) {
            for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                long rawId = spinnerAdapter.getItemId(i);
                try {
                    if (Long.parseLong(loc) == rawId) {
                        locationSpinner.setSelection(i);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }

        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shown plot is detached and kept so that onViewCreated can put it back; the
                // full-screen fragment loads its own chart from the saved location.
                if(plot.getVisibility() == View.VISIBLE) {
                    pendingPlot = plot;
                    ((LinearLayout)pendingPlot.getParent()).removeView(pendingPlot);
                }
                getViewController().showUvbIndexPlotFull(true, true);
            }
        });
        getViewController().onCreateAdView(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The checkbox is saved here as well as in onPause.
        WeatherUnits.putBooleanPreference(getContext(), checkLabelsKey, checkLabels.isChecked());
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        // Reruns the load for the selected location, the same way a spinner selection does.
        if(selectedLocationId != 0 && isAdded()) {
            plot.setVisibility(View.INVISIBLE);

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // A detached fragment has no context to build the plot with.
                    if (!isAdded()) return;
                    final Plot pt = new Plot(getContext(),  plot);
                    pt.setShowLabel(checkLabels.isChecked());
                    if(isAdded()) {
                        loadPlot(selectedLocationId, pt);
                    }
                }
            })).start();
        }
    }
}
