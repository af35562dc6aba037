/*
 * Full-screen humidity chart: onViewCreated reads the stored location and starts a worker thread
 * that builds a new Plot; loadPlotData fills it with points and axis ranges, drawRuler adds y
 * labels and grid lines, and drawGrid adds time labels, daylight bands and a marker for now. X
 * values are seconds after a base time read from the record used for the query. The finished Plot
 * is swapped into plotLayout on the UI thread through post, then set up and scrolled toward the
 * present. Failures while loading show a no-data error and leave full screen.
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

import com.blogspot.belratia.wearher.pocketweather.LocationRecord;
import com.blogspot.belratia.wearher.pocketweather.Plot;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.SavedLocation2;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;

import java.util.Date;
import java.util.Locale;

public class HumidityPlotFragment extends ViewControllerFragment
{
    public static String humidityLogTag = "belratiaCode" + HumidityPlotFragment.class.getSimpleName();

    /**
     * Preference key whose boolean value is passed to setShowLabel on each new plot.
     */
    private static String humidityCheckLabelsKey = "humidityCheckLabels";
    /**
     * Location id parsed from the "location" preference; left unchanged when that preference is
     * empty.
     */
    private long location;
    private LinearLayout plotLayout;
    private Plot plot;

    public HumidityPlotFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_humidity_full_plot, container, false);
    }

    /**
     * baseTime is in epoch seconds, and X values are seconds relative to it. Returns early when
     * getContext() is null.
     */
    void drawGrid(final long baseTime, Paint hourTextPaint, Paint dayTextPaint, Paint rangePaint, Paint currentTimePaint, final Plot plot)
    {
        final Context context = getContext();

        if(context == null)
        {
            return;
        }

        // Hour labels every 3 hours (10800 s), starting one step after minX so none sits on the
        // left edge; the int casts truncate both bounds.
        for(long x = (int)plot.getMinX() + 3*60*60; x < (int)plot.getMaxX(); x += 3*60*60)
        {
            long utcTimeMillis = baseTime + x;

            Date utcTime = new Date(utcTimeMillis*1000);
            // Locale.US keeps the two-digit hour in ASCII digits so Integer.parseInt below can
            // read it.
            String hour = TimeUtils.formatLocal("HH", utcTime, Locale.US);

            plot.addAxisLabel(hour, x, hourTextPaint, hourTextPaint, false);

            int intHour = Integer.parseInt(hour);

            // A day label is added when the 3-hour span starting at this hour reaches noon, that
            // is hours 9, 10 or 11; for an 09 label it lands 1.5 hours later (x + 5400 s), near
            // midday of that day.
            if(intHour < 12)
            {
                intHour += 3;

                if(intHour >= 12)
                {
                    plot.addAxisLabel(TimeUtils.formatLocal("EEE - dd MMM yyyy", utcTime, Locale.getDefault()), 60*60 + x + 30*60, dayTextPaint, dayTextPaint, true);
                }
            }
        }

        long lastRange[] = {0, 0};

        // Daylight bands: the window is queried every 12 hours from half a day before minX to half
        // a day after maxX, so days that only partly overlap the plot still get a band.
        for(long x = (int)plot.getMinX() - 12*60*60; x <= (int)plot.getMaxX() + 12*60*60; x += 12*60*60)
        {
            long[] range = WeatherUnits.getDaylightWindow(context, location + "", baseTime + x + "");

            // Neighbouring queries often return the same day's window; matching on either bound
            // skips the duplicate rectangle.
            if(lastRange[0] == range[0] || lastRange[1] == range[1])
            {
                continue;
            }

            // The band is clipped to the plot's x range and spans the whole y range; its bounds
            // are converted from epoch seconds to offsets from baseTime.
            plot.addRect(Math.max(range[0] - baseTime, plot.getMinX()), plot.getMaxY(), Math.min(range[1] - baseTime, plot.getMaxX()), plot.getMinY(), rangePaint);

            lastRange[0] = range[0];
            lastRange[1] = range[1];
        }

        // Vertical line for the current time, with its offset passed through clampX before drawing
        // from maxY down to minY.
        long now = TimeUtils.currentUtcSeconds();
        plot.addLine(plot.clampX(now - baseTime), plot.getMaxY(), plot.clampX(now - baseTime), plot.getMinY(), currentTimePaint);

        // This method runs on the worker thread, so view changes are posted to plotLayout; isAdded
        // is checked again inside each Runnable because the fragment can be detached before they
        // run.
        if(plotLayout != null && isAdded())
        {
            final long finalNow = now;

            plotLayout.post(new Runnable() {
                @Override
                public void run() {
                    if(getActivity() == null)
                    {
                        return;
                    }

                    if(isAdded())
                    {
                        plotLayout.removeView(plotLayout.getChildAt(0));

                        plotLayout.addView(plot);

                        // Setup and scrolling are posted once more so they run after the addView
                        // above has been handled.
                        plot.post(new Runnable() {
                            @Override
                            public void run() {
                                if(isAdded())
                                {
                                    plot.setup();

                                    // The scroll target is now's offset scaled by maxScroll over
                                    // maxX, floored at 0 for the case where now falls before
                                    // baseTime.
                                    plot.setScrollWithAnimation(Math.max((int)((finalNow - baseTime)/plot.getMaxX()*plot.getMaxScroll()), 0));

                                    HumidityPlotFragment.this.plot = plot;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Runs on the worker thread from onViewCreated: builds paints, loads the records, joins each
     * pair of consecutive points with a line and labels each point, sets the axis ranges, then
     * calls drawRuler and drawGrid. Any exception, including a NumberFormatException from an empty
     * time or value, ends in the no-data error below.
     */
    void loadPlotData(final long location, final Plot plot)
    {
        final Context context = getContext();

        if(context == null)
        {
            return;
        }

        try
        {
            Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            int labelColor = getResources().getColor(R.color.colorPrimary);
            whitePaint.setColor(labelColor);
            whitePaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            whitePaint.setTextAlign(Paint.Align.LEFT);

            Paint blueSmallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            blueSmallPaint.setColor(getResources().getColor(R.color.colorPrimary));
            blueSmallPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            blueSmallPaint.setTextAlign(Paint.Align.LEFT);
            blueSmallPaint.setFakeBoldText(true);

            Paint grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            grayPaint.setStyle(Paint.Style.STROKE);
            int gridColor = getResources().getColor(R.color.colorGrayFade);
            grayPaint.setColor(gridColor);

            Paint whitePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            int whiteColor = getResources().getColor(R.color.colorWhite);
            whitePaint1.setColor(whiteColor);

            Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            int textColor = getResources().getColor(R.color.colorTextDark);
            blackPaint.setColor(textColor);
            blackPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            blackPaint.setTextAlign(Paint.Align.LEFT);

            Paint minPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            minPaint.setStyle(Paint.Style.STROKE);
            minPaint.setStrokeWidth(3);
            int minMaxColor = getResources().getColor(R.color.colorMax);
            minPaint.setColor(minMaxColor);

            plot.clearAll();
            plot.setLabelText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.home_page_humidity), "%"));
            plot.setLabelTextY(String.format(Locale.getDefault(), "[%s]", "%"));

            FragmentActivity activity = getActivity();

            // Checked again because this thread may run after the fragment has left its activity.
            if(activity == null)
            {
                return;
            }

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);

            int size = point.y;
            // Plot height is half the screen height but at least 300 dp; a 1920 px tall screen at
            // 3x density gives max(960, 900) = 960 px.
            plot.setSuggestedMinimumHeight(Math.max(size/2, (int)WeatherUnits.dpToPixels(context, 300)));

            // The query record is filled from fixed values and from the stored location and
            // saved-location ids, and loadAllMatching then returns the records to plot.
            WeatherRecord weatherRecord = new WeatherRecord();
            weatherRecord.setLocationName(location + "");

            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setType("103");
            locationRecord.load(context);
            weatherRecord.setDescription(locationRecord.getId() + "");
            weatherRecord.setIcon("0");
            weatherRecord.setHumidity("2");

            SavedLocation2 savedLocation2 = new SavedLocation2();
            savedLocation2.setLatitude("1");
            savedLocation2.setLongitude("1");
            savedLocation2.loadLocation(context);

            weatherRecord.setWind(savedLocation2.getRowId() + "");

            WeatherRecord[] list = weatherRecord.loadAllMatching(context);

            // The query record's own time becomes the base for every x offset and its value seeds
            // min and max, so it counts toward the y range even if it is not in the list.
            long x = Long.parseLong(weatherRecord.getTime());
            float y = Float.parseFloat(weatherRecord.getTemperature());
            float min = y;
            float max = min;
            float tempY;
            long tempX = x;

            for(int i = 0; i < list.length; ++i)
            {
                WeatherRecord record = list[i];
                tempY = Float.parseFloat(record.getTemperature());
                tempX = Long.parseLong(record.getTime());

                if(i < list.length - 1)
                {
                    WeatherRecord nextRecord = list[i+1];
                    float nextTempY = Float.parseFloat(nextRecord.getTemperature());
                    long nextTempX = Long.parseLong(nextRecord.getTime());

                    plot.addLine(tempX - x, tempY, nextTempX - x, nextTempY, blackPaint);
                }

                // The label is the value rounded to a whole number, so 67.5 shows as 68.
                plot.addPoint(String.format(Locale.getDefault(), "%d", Math.round(Float.parseFloat(record.getTemperature()))), tempX - x, tempY, blackPaint, blackPaint);

                if(max < tempY)
                {
                    max = tempY;
                }

                if(min > tempY)
                {
                    min = tempY;
                }
            }

            // 3 hours of padding on each side of the data; after the loop tempX is the last
            // record's time, or x itself when the list is empty, giving -10800 to 10800.
            plot.setMinX(-10800);
            plot.setMaxX(tempX - x + 10800);

            // 5 units of padding above and below, truncated by the int cast: min 41.7 and max 88.2
            // give a y range of 36 to 93.
            plot.setMinY((int)(min - 5));
            plot.setMaxY((int)(max + 5));

            drawRuler(whitePaint, grayPaint, plot);
            drawGrid(x, whitePaint, blueSmallPaint, whitePaint1, minPaint, plot);
        }
        catch (Exception e)
        {
            // The error is shown on the UI thread, and only while getActivity() is not null and
            // isAdded() holds.
            if(getActivity() == null || !isAdded())
            {
                return;
            }

            plotLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(getActivity() == null)
                    {
                        return;
                    }

                    getViewController().showError(getString(R.string.no_data));
                    getViewController().exitFullScreen();
                }
            });
        }
    }

    void drawRuler(Paint paint, Paint grayPaint, Plot plot)
    {
        int stepX = 5;
        int stepY = 10;

        int startY = (int)plot.getMinY();
        int startY1 = (int)plot.getMinY();

        // Java's % keeps the sign, so for a negative minY such as -7 the start is -7 - (-2) = -5,
        // still a multiple of 5.
        startY %= stepX;
        startY1 %= stepY;

        for(int y = (int)plot.getMinY() - startY; y <= (int)plot.getMaxY(); y += stepX)
        {
            if(y > plot.getMinY())
            {
                plot.addTextLabel(String.format(Locale.US, "%.0f", y*1.0), y, paint, paint);
            }
        }

        for(int y = (int)plot.getMinY() - startY1; y <= (int)plot.getMaxY(); y += stepY)
        {
            if(y > plot.getMinY())
            {
                plot.addLine(plot.getMinX(), y, plot.getMaxX(), y, grayPaint);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        getViewController().setTitle(getString(R.string.home_page_humidity));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);

        // The toolbar is hidden for this full-screen view; the floating button exits full screen
        // instead.
        getViewController().setToolbarVisibility(View.GONE);

        plotLayout = (LinearLayout) view.findViewById(R.id.layoutPlot);
        plot = (Plot) view.findViewById(R.id.plot);

        FloatingActionButton fullScreenButton = (FloatingActionButton)view.findViewById(R.id.fullScreen);

        if(getActivity() == null || !isAdded())
        {
            return;
        }

        plot.setVisibility(View.INVISIBLE);

        String locationStr = WeatherUnits.getStringPreference(getContext(), "location");

        if(!locationStr.isEmpty())
        {
            location = Long.parseLong(locationStr);
        }

        new Thread(new Runnable()
        {
            @Override
            public void run() {
                // A detached fragment has no context to build the plot with.
                if (!isAdded()) return;
                Plot newPlot = new Plot(HumidityPlotFragment.this.getContext(), plot);
                newPlot.setShowLabel(WeatherUnits.getBooleanPreference(HumidityPlotFragment.this.getContext(), humidityCheckLabelsKey));

                if(!isAdded())
                {
                    return;
                }

                loadPlotData(location, newPlot);
            }
        }).start();

        fullScreenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getViewController().exitFullScreen();
            }
        });

        getViewController().onCreateAdView(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
