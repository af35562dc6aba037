/*
 * Shows a scrollable plot of visibility readings over time for the location picked in a spinner,
 * with daylight bands, hour and day labels on the time axis, and a line at the current time.
 * Picking a location, or onPrepare once one is set, starts a background thread that builds a fresh
 * Plot in buildPlot. buildPlot loads the records, sets the axis ranges and calls drawAxisLabels
 * and drawPlotContent, which posts back to the UI thread to swap the new plot into plotLayout,
 * scroll it to now and store it as the fragment's plot. requestCounter lets only the newest of
 * overlapping builds reach drawing, and the full-screen button parks the visible plot in
 * detachedPlot for the next onViewCreated to put back.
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

public class VisibilityPlotFragment extends ViewControllerFragment {
    public static String TAG = "appCode" + VisibilityPlotFragment.class.getSimpleName();

    private Spinner locationSpinner;
    private LinearLayout plotLayout;
    private Plot plot;
    private CheckBox labelsCheckBox;

    /**
     * Plot taken out of the layout by the full-screen button; onViewCreated inserts it in place of
     * the layout's own plot and clears this field.
     */
    private Plot detachedPlot;
    private final AtomicInteger requestCounter = new AtomicInteger();

    /**
     * Spinner item id of the chosen location; zero means none is chosen yet, which the labels
     * listener and onPrepare check before touching the plot.
     */
    private long locationId;

    private static String CHECK_LABELS_KEY = "visibilityCheckLabels";

    @Override
    public void onPause() {
        super.onPause();

        // Stores the labels checkbox state under CHECK_LABELS_KEY so the next view creation
        // restores it; onDestroyView() does the same.
        boolean checkedLabels = labelsCheckBox.isChecked();
        WeatherUnits.putBooleanPreference(getContext(), CHECK_LABELS_KEY, checkedLabels);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visibility_plot, container, false);
    }

    /**
     * Adds the time-axis labels, daylight rectangles and current-time line to the given plot, then
     * hands it to the UI thread. All x values are seconds relative to startTime. Inside the posted
     * runnables, plot means this parameter, not the field of the same name.
     */
    void drawPlotContent(final long startTime, Paint textPaint, Paint textBoldPaint, Paint rectPaint, Paint linePaint, final Plot plot) {
        // Puts an hour label every 10800 s (three hours), starting one step after minX and
        // stopping before maxX; hours are formatted in local time.
        for(long timeX = (int)plot.getMinX()+10800; timeX < (int)plot.getMaxX(); timeX += 10800L) {
            long time = startTime+timeX;
            String hourStr = TimeUtils.formatLocal("HH", new Date(time*1000L), Locale.US);
            plot.addAxisLabel(hourStr, timeX, textPaint, textPaint, false);
            int hour = Integer.parseInt(hourStr);
            // A day label is added only for ticks at hours 9, 10 or 11, where adding three reaches
            // 12 or more. For example, a 09 tick gives 12, so the bold day label goes 5400 s
            // later, at about 10:30 that day.
            if(hour < 12) {
                hour += 3;
                if(hour >= 12) {
                    String dayStr = TimeUtils.formatLocal("EEE - dd MMM yyyy", new Date(time*1000L), Locale.getDefault());
                    plot.addAxisLabel(dayStr, 5400L+timeX, textBoldPaint, textBoldPaint, true);
                }
            }
        }

        // Sunrise and sunset of the last window drawn; the half-day steps below often return the
        // same window twice, and a rectangle is added only when both values differ from these.
        long[] lastIteration = new long[] { 0, 0 };

        // draw each day interval only once
        for(long timeX = (int)plot.getMinX()- 43200; timeX <= (int)plot.getMaxX()+43200; timeX += 43200L) {
            long[] sunRiseSet = WeatherUnits.getDaylightWindow(getContext(),""+locationId, ""+(timeX+startTime));
            if(lastIteration[0] != sunRiseSet[0] && lastIteration[1] != sunRiseSet[1]) {
                // Clamps the window to [minX, maxX] so the rectangle never reaches past the axis
                // range.
                float sunRise = Math.max(sunRiseSet[0]-startTime, plot.getMinX());
                float sunSet = Math.min(sunRiseSet[1]-startTime, plot.getMaxX());
                plot.addRect(sunRise, plot.getMaxY(), sunSet, plot.getMinY(), rectPaint);
                lastIteration[0] = sunRiseSet[0];
                lastIteration[1] = sunRiseSet[1];
            }
        }
        final long nowTime = TimeUtils.currentUtcSeconds();
        float nowX = nowTime-startTime;
        // clampX keeps the now line inside the plot when the current time falls outside the data
        // range.
        plot.addLine(plot.clampX(nowX), plot.getMaxY(), plot.clampX(nowX), plot.getMinY(), linePaint);

         if (locationSpinner != null) {
             if (isAdded()) {
                 // This method runs on the build thread, so view changes are posted to the UI
                 // thread via the spinner.
                 locationSpinner.post(new Runnable() {
                     @Override
                     public void run() {
                         // Replaces the first child of plotLayout, which holds the plot shown
                         // until now, with the newly built one.
                         plotLayout.removeView(plotLayout.getChildAt(0));
                         plotLayout.addView(plot);
                         if (isAdded()) {
                             // A second post defers setup and scrolling to a later UI pass after
                             // the plot has been added.
                             plot.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     if (isAdded()) {
                                         plot.setup();
                                         // Scroll is now's share of maxX times the maximum scroll,
                                         // floored at 0. With a now offset of 50000, maxX 100000
                                         // and maxScroll 2000, it scrolls to 1000.
                                         int now = Math.max((int) ((nowTime - startTime) / plot.getMaxX() * plot.getMaxScroll()), 0);
                                         plot.setScrollWithAnimation(now);
                                         // The field is switched to the new plot only here, so
                                         // listeners keep using the previous plot until this
                                         // point.
                                         VisibilityPlotFragment.this.plot = plot;
                                     }
                                 }
                             });
                         }
                     }
                 });
             }
         }
    }

    /**
     * Runs on a worker thread: styles the paints, loads the records for location id, fills
     * builtPlot with lines and value points, sets the axis ranges and then draws labels and
     * content. Any exception, such as a number that fails to parse, ends the build and shows the
     * no-data error.
     */
    void buildPlot(long id, Plot builtPlot) {
        // Each load takes a fresh id. The check just before drawing compares it with the counter,
        // so an older load that finishes late is discarded.
        final int requestId = requestCounter.incrementAndGet();
        try {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(getResources().getColor(R.color.colorPrimary));
            textPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            textPaint.setTextAlign(Paint.Align.LEFT);

            Paint textBoldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textBoldPaint.setColor(getResources().getColor(R.color.colorPrimary));
            textBoldPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            textBoldPaint.setTextAlign(Paint.Align.LEFT);
            textBoldPaint.setFakeBoldText(true);

            Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setColor(getResources().getColor(R.color.colorGrayFade));

            Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dayPaint.setColor(getResources().getColor(R.color.colorWhite));

            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(getResources().getColor(R.color.colorTextDark));
            fillPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            fillPaint.setTextAlign(Paint.Align.LEFT);

            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(3.f);
            linePaint.setColor(getResources().getColor(R.color.colorMax));

            // Empties the plot before anything is added, so a reused Plot carries no old shapes.
            builtPlot.clearAll();

            final Context context = getContext();
            final FragmentActivity activity = getActivity();
            // A fragment without an activity or context cannot read resources or preferences, so
            // the build stops quietly.
            if (activity == null || context == null)
                return;

            String visibilityUnitStr = WeatherUnits.getVisibilityConversion(context) == 0 ? "km" : "mi";
            builtPlot.setLabelText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.home_page_visibility), visibilityUnitStr));
            builtPlot.setLabelTextY(String.format(Locale.getDefault(), "[%s]", visibilityUnitStr));

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int screenHeight = size.y;

            // Minimum height is the larger of half the screen height and 300 dp.
            builtPlot.setSuggestedMinimumHeight(Math.max(screenHeight / 2, (int) WeatherUnits.dpToPixels(context, 300)));

            WeatherRecord plotRefRecord = new WeatherRecord();
            plotRefRecord.setLocationName("" + id);
            plotRefRecord.applyLocation(context, "1", "0", "0");
            plotRefRecord.resolvePairId(context, "19", "0");
            WeatherRecord[] records = plotRefRecord.loadAllMatching(context);

            // The reference record's time is the origin: every x value below is seconds after
            // startTime.
            long startTime = Long.parseLong(plotRefRecord.getTime());
            long endTime = startTime;

            // Min and max start from the reference record's getTemperature value and widen as the
            // records are scanned.
            float lowestVisibility = Float.parseFloat(plotRefRecord.getTemperature());
            float highestVisibility = lowestVisibility;
            int idx = 0;
            for (WeatherRecord rec : records) {
                float visibility = Float.parseFloat(rec.getTemperature());
                endTime = Long.parseLong(rec.getTime());
                // Each record is joined to the next by a line; the last one has none, so n records
                // draw n-1 segments.
                if (idx < records.length - 1) {
                    float visibilityNext = Float.parseFloat(records[idx + 1].getTemperature());
                    builtPlot.addLine(endTime - startTime, visibility, (float) (Long.parseLong(records[idx + 1].getTime()) - startTime), visibilityNext, fillPaint);
                }

                // The point label uses the value rounded to an int, converted, and then rounded
                // again for display.
                int visibilityRnd = Math.round(Float.parseFloat(rec.getTemperature()));
                builtPlot.addPoint(String.format(Locale.getDefault(), "%d %s", Math.round(WeatherUnits.convertVisibilityAdaptive(context, visibilityRnd)),
                        WeatherUnits.getVisibilityUnitLabelAdaptive(context, visibilityRnd)), endTime - startTime, visibility, fillPaint, fillPaint);

                if (highestVisibility < visibility) // update global max
                    highestVisibility = visibility;

                if (lowestVisibility > visibility) // update global min
                    lowestVisibility = visibility;
                ++idx;
            }

            // Pads the x range by three hours on each side of the first and last record.
            float margin = 10800;
            builtPlot.setMinX(-margin);
            builtPlot.setMaxX(endTime - startTime + margin);

            // In display units the minimum is rounded down and the maximum up to a multiple of
            // 5000, with 5% headroom on top, then converted back to base units. For example, 7300
            // gives 5000, and 23100 gives 25000 × 1.05 = 26250.
            builtPlot.setMinY(WeatherUnits.visibilityToBase(context, ((float) (Math.floor(WeatherUnits.convertVisibility(context, lowestVisibility) / 5000.f) * 5000))));
            builtPlot.setMaxY(WeatherUnits.visibilityToBase(context, ((float) (Math.ceil(WeatherUnits.convertVisibility(context, highestVisibility) / 5000.f) * 5000 * 1.05))));
            // A newer build has started since this one began, so this result is dropped before
            // anything is drawn.
            if (requestId != requestCounter.get()) return;
            drawAxisLabels(textPaint, rectPaint, builtPlot);
            // dayPaint is passed as the rectangle paint, so daylight bands use the white fill.
            drawPlotContent(startTime, textPaint, textBoldPaint, dayPaint, linePaint, builtPlot);
        }
        catch(final Exception except) {
            // The error is posted to the UI thread, and only while the fragment is still attached.
            if(isAdded() && getActivity() != null) {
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
     * Adds y-axis text labels every 5000 display units and full-width grid lines every 10000, both
     * starting at the minimum rounded down to that step. For a minimum of 7300, start is 2300, so
     * the first label is at 5000, and veryLongLinesStart is 7300, so the first line is at 0.
     */
    void drawAxisLabels(Paint textPaint, Paint horizontalAxisPaint, Plot builtPlot) {
        int start = ((int)WeatherUnits.convertVisibility(getContext(), builtPlot.getMinY())%5000);
        int veryLongLinesStart = ((int)WeatherUnits.convertVisibility(getContext(), builtPlot.getMinY())%10000);
        for(int idX = (int) WeatherUnits.convertVisibility(getContext(), builtPlot.getMinY()) - start; idX <= (int) WeatherUnits.convertVisibility(getContext(), builtPlot.getMaxY()); idX += 5000) {
            String ruler;
            // Conversion setting 0 labels the value divided by 1000; any other setting divides by
            // 1760. For example, 15000 becomes "15".
            if(WeatherUnits.getVisibilityConversion(getContext()) == 0)
                ruler = String.format(Locale.US, "%d", Math.round((float)idX/1000.f));
            else ruler = String.format(Locale.US, "%d", Math.round((float)idX/1760.f));
            // The label position is converted back from display units to the plot's base units.
            builtPlot.addTextLabel(ruler, WeatherUnits.visibilityToBase(getContext(), (float)idX), textPaint, textPaint);
        }

        for(int idX = (int) WeatherUnits.convertVisibility(getContext(), builtPlot.getMinY()) - veryLongLinesStart; idX <= (int) WeatherUnits.convertVisibility(getContext(), builtPlot.getMaxY()); idX += 10000) {
            builtPlot.addLine(builtPlot.getMinX(), WeatherUnits.visibilityToBase(getContext(), idX), builtPlot.getMaxX(), WeatherUnits.visibilityToBase(getContext(), idX), horizontalAxisPaint);
        }

    }

    /**
     * Finds the views, sizes the plot, restores a detached plot and the labels checkbox, and wires
     * the spinner, checkbox and full-screen button. Restoring the saved location selects a spinner
     * item, which triggers the first build.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getViewController().setTitle(getString(R.string.home_page_visibility));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);

        locationSpinner = view.findViewById(R.id.spinnerLocation);
        plotLayout = view.findViewById(R.id.layoutPlot);
        plot = view.findViewById(R.id.plot);

        labelsCheckBox = view.findViewById(R.id.checkLabels);

        FloatingActionButton fullScreen = view.findViewById(R.id.fullScreen);

        TextView title = view.findViewById(R.id.humidity);
        String visibilityUnitStr = WeatherUnits.getVisibilityConversion(getContext()) == 0 ? "km" : "mi";

        title.setText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.home_page_visibility), visibilityUnitStr));

        final FragmentActivity activity = getActivity();
        Context baseContext = getContext();
        if(activity == null || baseContext == null)
            return;

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenHeight = size.y;

        plot.setSuggestedMinimumHeight(Math.max(screenHeight / 2, (int)WeatherUnits.dpToPixels(baseContext, 300)));
        // Kept hidden until a build finishes.
        plot.setVisibility(View.INVISIBLE);


        // Removes the plot from its old parent before adding it, because a view may have only one
        // parent, and puts it at index 0 in place of the layout's plot.
        if(detachedPlot != null) {
            if(detachedPlot.getParent() != null)
                ((LinearLayout)detachedPlot.getParent()).removeView(detachedPlot);
            plotLayout.removeView(plotLayout.getChildAt(0));
            plotLayout.addView(detachedPlot, 0);
            plot = detachedPlot;
            detachedPlot = null;
        }

        CheckBox.OnCheckedChangeListener modeChange = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Before a location is chosen there is no built plot to update, so the change is
                // only stored on pause.
                if(locationId != 0)
                    plot.setShowLabel(labelsCheckBox.isChecked());
            }
        };

        // Restores the saved state before the listener is attached, so restoring does not call it.
        labelsCheckBox.setChecked(WeatherUnits.getBooleanPreference(getContext(), CHECK_LABELS_KEY));
        labelsCheckBox.setOnCheckedChangeListener(modeChange);

        LocationSpinnerAdapter adapter = new LocationSpinnerAdapter(activity);
        locationSpinner.setAdapter(adapter);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Rebuilds when the location changes or when the plot is not showing, so
                // reselecting the same location still refreshes a hidden plot.
                if(locationId != l || plot.getVisibility() != View.VISIBLE) {
                    locationId = l;
                    getViewController().checkForecastAge(VisibilityPlotFragment.this, getContext(), locationId);
                    plot.setVisibility(View.INVISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A detached fragment has no context to build the plot with.
                            if (!isAdded()) return;
                            // The new Plot is built from the current one; the view swap happens
                            // later in drawPlotContent.
                            Plot builtPlot = new Plot(getContext(), plot);
                            builtPlot.setShowLabel(labelsCheckBox.isChecked());
                            if(isAdded()) {
                                buildPlot(locationId, builtPlot);
                            }
                        }
                    }).start();
                    // Saves the chosen id so the next onViewCreated can reselect it.
                    WeatherUnits.putStringPreference(getContext(), "location", ""+locationId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Reselects the saved location; setSelection fires onItemSelected, which starts the build.
        String location = WeatherUnits.getStringPreference(getContext(), "location");
        if(!location.isEmpty()) {
            for(int i = 0; i < adapter.getCount(); i++) {
                long id = adapter.getItemId(i);
                try {
                    // An unparsable saved value is caught for each item, so the spinner keeps its
                    // default selection.
                    if(Long.parseLong(location) == id)
                        locationSpinner.setSelection(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a visible plot is detached, so a plot still loading is not carried into
                // full screen.
                if(plot.getVisibility() == View.VISIBLE) {
                    detachedPlot = plot;
                    ((LinearLayout)detachedPlot.getParent()).removeView(detachedPlot);
                }
                getViewController().showVisibilityPlotFull(true, true);
            }
        });

        getViewController().onCreateAdView(view);
    }

    /**
     * Rebuilds the current location's plot on a worker thread when a location is already chosen
     * and the fragment is attached.
     */
    @Override
    public void onPrepare() {
        super.onPrepare();

        if(locationId != 0 && isAdded()) {
            plot.setVisibility(View.INVISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A detached fragment has no context to build the plot with.
                    if (!isAdded()) return;
                    Plot builtPlot = new Plot(getContext(), plot);
                    builtPlot.setShowLabel(labelsCheckBox.isChecked());
                    if(isAdded()) {
                        buildPlot(locationId, builtPlot);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        boolean checkedLabels = labelsCheckBox.isChecked();
        WeatherUnits.putBooleanPreference(getContext(), CHECK_LABELS_KEY, checkedLabels);
    }

}
