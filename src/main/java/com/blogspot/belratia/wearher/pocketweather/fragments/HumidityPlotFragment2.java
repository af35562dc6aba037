/*
 * Shows a scrollable plot of values loaded for the location chosen in a spinner, rebuilt on a
 * background thread whenever the selection changes or onPrepare runs. Each load builds a fresh
 * Plot from the current one. loadPlotData fills it with points and axis ranges, then drawRuler
 * adds Y labels and grid lines and drawGrid adds hour and date labels, daylight bands and a now
 * marker. drawGrid then posts to the UI thread to swap the new plot into plotLayout, and only
 * after that stores it in the plot field. For full screen the plot can be detached into savedPlot
 * and is put back the next time the view is created.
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

import com.blogspot.belratia.wearher.pocketweather.LocationRecord;
import com.blogspot.belratia.wearher.pocketweather.Plot;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.SavedLocation2;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;
import com.blogspot.belratia.wearher.pocketweather.adapter.LocationSpinnerAdapter;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class HumidityPlotFragment2 extends ViewControllerFragment {
    public static String TAG = "belratiaCode" + HumidityPlotFragment2.class.getSimpleName();

    /**
     * Preference key for the labels checkbox state, written in onPause and onDestroyView and read
     * back in onViewCreated.
     */
    private static String humidityCheckLabelsKey = "humidityCheckLabels";

    private Spinner locationSpinner;
    /**
     * Id of the chosen spinner row; 0 means nothing is chosen yet, and onPrepare and the labels
     * listener then do nothing.
     */
    private long locationId = 0;
    private LinearLayout plotLayout;
    /**
     * Plot currently in the layout and the source for the next background Plot; drawGrid replaces
     * it only after the new plot has been added and set up.
     */
    private Plot plot;
    /**
     * Holds the plot detached for full screen so onViewCreated can reinsert the same instance;
     * null otherwise.
     */
    private Plot savedPlot;
    private final AtomicInteger requestCounter = new AtomicInteger();
    private CheckBox labelsCheckBox;

    /**
     * Empty public constructor, which the platform uses when it recreates the fragment.
     */
    public HumidityPlotFragment2()
    {
    }

    @Override
    public void onPause() {
        super.onPause();
        WeatherUnits.putBooleanPreference(getContext(), humidityCheckLabelsKey, labelsCheckBox.isChecked());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_humidity_plot, container, false);
    }

    /**
     * Adds X-axis decorations to a plot whose X values are seconds relative to offset, the epoch
     * second of the first record, and then hands the plot to the UI thread. It must run after
     * loadPlotData has set the X and Y ranges, because every label, band and line is placed or
     * clamped against them.
     */
    void drawGrid(final long offset,
                  Paint labelsPaint, Paint labelsPaint2,
                  Paint rangePaint,
                  Paint nowPaint,
                  final Plot plot)
    {
        // hour labels every three hours (in seconds)
        int step = 10800;
        long i;
        String label, date;
        int hour;
        // Starts one step past minX, so with minX at -10800 the first hour label falls at x = 0,
        // the first record's time, and stops before maxX.
        for(i = step+(int) plot.getMinX(); i<(int) plot.getMaxX(); i+=step ) {
            date = TimeUtils.formatLocal("HH",
                    new Date((i +offset)*1000), Locale.US);
            plot.addAxisLabel(date, i,
                    labelsPaint, labelsPaint, false);
            // A date label is added only for hours 9, 10 and 11, where hour + 3 reaches 12, and it
            // is placed half a step (1.5 hours) later. For example, an 09 label puts the day name
            // at 10:30. With three-hour steps, one of these hours normally falls in each day.
            hour = Integer.parseInt(date);
            if (hour < 12) {
                hour = hour + 3;
                if (hour >= 12) {
                    label = TimeUtils.formatLocal("EEE - dd MMM yyyy", new Date((i + offset) * 1000), Locale.getDefault());
                    plot.addAxisLabel(label, step / 2 + i, labelsPaint2, labelsPaint2, true);
                }
            }
        }
        // daylight bands, probed every twelve hours
        long[] rangeRecord = new long[]{0L,0L};
        long[] range;
        float x1,x2,y1,y2;
        step = 43200;
        // Probes from 12 hours before minX to 12 hours past maxX, so bands that start or end
        // outside the span are found too, then clamped to the X range.
        for (i = -step + (int) plot.getMinX(); i <= step + (int) plot.getMaxX(); i += step) {
            range = WeatherUnits.getDaylightWindow(getContext(), "" + locationId, "" + (offset+i));
            if((rangeRecord[0]!=range[0])&&(rangeRecord[1]!=range[1])) {
                // The window is given in absolute seconds and is shifted by offset into plot
                // coordinates.
                x1 = range[0]-offset; x2 = range[1]-offset;
                y1 = plot.getMaxY(); y2 = plot.getMinY();
                x1 = Math.max(x1, plot.getMinX());
                x2 = Math.min(x2 , plot.getMaxX());
                plot.addRect(x1,y1, x2, y2, rangePaint);
                rangeRecord[0] = range[0]; rangeRecord[1] = range[1];
            }
        }
        // Vertical marker at the current time, passed through clampX with the plot's full height.
        final long now = TimeUtils.currentUtcSeconds();
        x1 = x2 = now-offset;
        y1 = plot.getMaxY(); y2 = plot.getMinY();
        x1 = plot.clampX(x1);
        x2 = plot.clampX(x2);
        plot.addLine(x1,y1, x2, y2, nowPaint);
        // Views can only change on the UI thread, so the swap is posted. When the fragment is
        // detached nothing is posted, and the new plot is dropped.
        if((locationSpinner!=null)&&(isAdded())) {
            locationSpinner.post(new Runnable() {
                @Override
                public void run() {
                    plotLayout.removeView(plotLayout.getChildAt(0));
                    plotLayout.addView(plot);
                    if(isAdded()) {
                        // A second post defers setup and scrolling until after the plot has been
                        // added to the layout.
                        plot.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    plot.setup();
                                    // Scroll is the offset of now from the first record as a share
                                    // of maxX, times maxScroll. A now earlier than the first
                                    // record gives a negative value, which is raised to 0.
                                    int scroll = (int) ((now-offset)/(plot.getMaxX())*plot.getMaxScroll());
                                    scroll = Math.max(scroll, 0);
                                    plot.setScrollWithAnimation(scroll);
                                    HumidityPlotFragment2.this.plot = plot;
                                }
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Runs on a background thread. It loads the records, draws a line between each pair of
     * neighbours and a labelled point for each record, sets the axis ranges, and then calls
     * drawRuler and drawGrid. X is padded by 10800 s on each side and Y by 5 units: values from 40
     * to 70 give a minY of 35 and a maxY of 75.
     */
    void loadPlotData(final long locationId, final Plot plot)
    {
        // Any failure below becomes a "no data" error posted to the UI thread, including an
        // unparsable number or a missing time.
        // Each load takes a fresh id. The check just before drawing compares it with the counter,
        // so an older load that finishes late is discarded.
        final int requestId = requestCounter.incrementAndGet();
        try {
            final Paint rulerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulerPaint.setColor(getResources().getColor(R.color.colorPrimary));
            rulerPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            rulerPaint.setTextAlign(Paint.Align.LEFT);
            final Paint rulerPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            rulerPaint2.setColor(getResources().getColor(R.color.colorPrimary));
            rulerPaint2.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            rulerPaint2.setTextAlign(Paint.Align.LEFT);
            rulerPaint2.setFakeBoldText(true);
            final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setColor(getResources().getColor(R.color.colorGrayFade));
            final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rangePaint.setColor(getResources().getColor(R.color.colorWhite));
            final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setColor(getResources().getColor(R.color.colorTextDark));
            linePaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            linePaint.setTextAlign(Paint.Align.LEFT);

            final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pathPaint.setStyle(Paint.Style.STROKE);
            pathPaint.setStrokeWidth(3);

            pathPaint.setColor(getResources().getColor(R.color.colorMax));
            plot.clearAll();
            plot.setLabelText(
                    String.format(Locale.getDefault(), "%s [%s]", getString(R.string.home_page_humidity), "%"));
            plot.setLabelTextY(
                    String.format(Locale.getDefault(), "[%s]", "%" ));
            final FragmentActivity activity = getActivity();
            Context context = getContext();
            // Without a host activity the display size can't be read, so the load stops with no
            // error shown.
            if((activity==null)||(context==null))
                return;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int h = Math.max((int) (size.y/2), (int) WeatherUnits.dpToPixels(context, 300));
            plot.setSuggestedMinimumHeight(h);

            // The measurement type row and the saved location row are loaded first so their ids
            // can go into the record passed to loadAllMatching.
            WeatherRecord record = new WeatherRecord();
            record.setLocationName("" + locationId);
            LocationRecord measurementRecord = new LocationRecord();
            measurementRecord.setType("103");
            measurementRecord.load(getContext());
            record.setDescription("" + measurementRecord.getId());
            record.setIcon("0");
            record.setHumidity("2");
            SavedLocation2 location = new SavedLocation2();
            location.setLatitude("1");
            location.setLongitude("1");
            location.loadLocation(getContext());
            record.setWind("" + location.getRowId());
            WeatherRecord[] data = record.loadAllMatching(getContext());
            // time0, read from record after loadAllMatching, is the origin of the X axis and is
            // passed to drawGrid as offset.
            long time0 = Long.parseLong(record.getTime());

            float minValue, maxValue, v, v2;
            // Min and max start from record's own value, so the Y range always includes it.
            minValue = maxValue = Float.parseFloat(record.getTemperature());
            int i=0;
            long x1 = 0;
            float x2;
            for(WeatherRecord d: data)
            {
                v = Float.parseFloat( d.getTemperature());
                x1 = Long.parseLong( d.getTime() ) - time0;
                // The last entry has no successor, so it gets a point but no line.
                if(i<data.length-1) {
                    v2 = Float.parseFloat( data[i+1].getTemperature());
                    x2 = (float) (Long.parseLong( data[i+1].getTime() ) - time0);
                    plot.addLine(x1, v, x2, v2, linePaint);
                }
                // Each point is labelled with its value rounded to a whole number, so 63.6 shows
                // as 64.
                plot.addPoint(String.format(Locale.getDefault(),
                        "%d",  Math.round(Float.parseFloat( d.getTemperature()))),
                        x1, v, linePaint, linePaint);
                if (maxValue < v)
                    maxValue = v;
                if (minValue > v)
                    minValue = v;
                i++;
            }
            // x1 still holds the last record's offset, or 0 when data is empty, which gives an X
            // range of -10800 to 10800.
            long endx = x1;
            plot.setMinX( -10800 );
            plot.setMaxX(endx + 10800);
            plot.setMinY((int) (minValue - 5));
            plot.setMaxY((int) (maxValue + 5));
            if (requestId != requestCounter.get()) return;
            drawRuler(rulerPaint, gridPaint, plot);
            drawGrid(time0, rulerPaint, rulerPaint2, rangePaint, pathPaint, plot);

        }catch (final Exception ex) {
            // The error is posted to the UI thread, and only while the fragment is attached,
            // because getString and the view controller need it.
            if((isAdded())&&(getActivity()!=null))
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
     * Adds a Y label every 5 units and a horizontal line every 10 units across the full X range.
     * Each series starts at the multiple at or below minY and skips values at or below minY. With
     * a minY of 37, labels begin at 40 (35 is skipped) and lines run 40, 50 and on up to maxY.
     * Java's % keeps the sign, so a minY of -3 starts the labels at 0.
     */
    void drawRuler(Paint rulerPaint, Paint rulerSecondaryPaint, Plot plot) {
        int startx=0, starty;
        int step, y;
        step=5;
        starty = (int) plot.getMinY()%step;
        step=10;
        startx = (int) plot.getMinY()%step;

        step=5;
        for(y=(int) plot.getMinY()-starty; y<= (int) plot.getMaxY(); y+=step)
        {
            if(y>plot.getMinY())
                plot.addTextLabel(
                        String.format(Locale.getDefault(), "%.0f", y * 1.),
                        y, rulerPaint, rulerPaint);
        }
        step=10;
        for(y=(int) plot.getMinY()-startx; y<= (int) plot.getMaxY(); y+=step)
        {
            if(y>plot.getMinY())
                plot.addLine(plot.getMinX(), y, plot.getMaxX(), y, rulerSecondaryPaint);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewController().setTitle(getString(R.string.home_page_humidity));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);
        locationSpinner = (Spinner) view.findViewById(R.id.spinnerLocation);
        plotLayout = (LinearLayout) view.findViewById(R.id.layoutPlot);
        plot = (Plot) view.findViewById(R.id.plot);
        labelsCheckBox = (CheckBox) view.findViewById(R.id.checkLabels);
        FloatingActionButton fullScreenButton = (FloatingActionButton) view.findViewById(R.id.fullScreen);
        TextView humidityText = (TextView) view.findViewById(R.id.humidity);
        humidityText.setText( String.format(Locale.getDefault(), "%s [%s]", getString(R.string.home_page_humidity), "%"));
        final FragmentActivity activity = getActivity();
        Context context = getContext();
        if((activity==null)||(context==null))
            return;
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int h = Math.max((int) (size.y/2), (int) WeatherUnits.dpToPixels(context, 300));
        plot.setSuggestedMinimumHeight(h);
        // The spinner handler reads this visibility: while the plot is invisible, even a
        // reselected location loads again.
        plot.setVisibility(View.INVISIBLE);

        // put back the plot detached when switching to full screen
        if(savedPlot!=null) {
            // The saved plot may still belong to the old layout, and a View can have only one
            // parent, so it is detached first.
            if(savedPlot.getParent()!=null)
                ((LinearLayout)savedPlot.getParent()).removeView(savedPlot);
            plotLayout.removeView(plotLayout.getChildAt(0));
            plotLayout.addView(savedPlot, 0);
            plot = savedPlot; savedPlot = null;
        }

        CompoundButton.OnCheckedChangeListener checkLabelsListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (locationId != 0) {
                    plot.setShowLabel(labelsCheckBox.isChecked());
                }
            }
        };
        // The saved state is applied before the listener is attached, so restoring it does not
        // trigger the listener.
        labelsCheckBox.setChecked( WeatherUnits.getBooleanPreference(getContext(),
                humidityCheckLabelsKey));
        labelsCheckBox.setOnCheckedChangeListener(checkLabelsListener);



        final LocationSpinnerAdapter adapter = new LocationSpinnerAdapter(activity);
        locationSpinner.setAdapter(adapter);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if( (locationId == l)&&(plot.getVisibility()==View.VISIBLE))
                    return;
                locationId = l;
                getViewController().checkForecastAge(HumidityPlotFragment2.this, getContext(), locationId);
                plot.setVisibility(View.INVISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A detached fragment has no context to build the plot with.
                        if (!isAdded()) return;
                        // Each load works on a new Plot built from the current one, so the visible
                        // plot stays untouched until drawGrid swaps the new one in.
                        final Plot nPlot = new Plot(getContext(), plot);
                        nPlot.setShowLabel(labelsCheckBox.isChecked());
                        if(isAdded())
                            loadPlotData(locationId, nPlot );
                    }
                }).start();
                WeatherUnits.putStringPreference(getContext(), "location", locationId + "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Looks for the row whose id equals the stored one and hands it to the listener above
        // through setSelection. An empty or unmatched value leaves the spinner's own selection in
        // place.
        String data = WeatherUnits.getStringPreference(getContext(), "location");
        if(!data.isEmpty())
        {
            long itemId;
            for(int i=0; i<adapter.getCount(); i++) {
                itemId = adapter.getItemId(i);
                try {
                    if (Long.parseLong(data) == itemId)
                        locationSpinner.setSelection(i);
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a visible plot is kept. It is taken out of its layout so onViewCreated can
                // reinsert this same instance.
                if(plot.getVisibility()==View.VISIBLE)
                {
                    savedPlot = plot;
                    ((LinearLayout)savedPlot.getParent()).removeView(savedPlot);
                }
                getViewController().showHumidityPlotFull(true, true);
            }
        });
        getViewController().onCreateAdView(view);
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        if((locationId!=0)&&(isAdded())) {
            plot.setVisibility(View.INVISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A detached fragment has no context to build the plot with.
                    if (!isAdded()) return;
                    final Plot nPlot = new Plot(getContext(), plot);
                    nPlot.setShowLabel(labelsCheckBox.isChecked());
                    if(isAdded())
                        loadPlotData(locationId, nPlot);
                }
            }).start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WeatherUnits.putBooleanPreference(getContext(), humidityCheckLabelsKey, labelsCheckBox.isChecked());
    }
}
