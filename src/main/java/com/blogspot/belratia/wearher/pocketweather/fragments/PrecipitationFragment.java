/*
 * Loads several hourly weather series for the stored location and draws them as one precipitation
 * bar chart on a custom Plot, then swaps that plot into the layout. onViewCreated reads the
 * location, builds a fresh Plot from the layout's placeholder and calls loadPlotData on a worker
 * thread. loadPlotData merges two series into per-time totals, then calls drawRulers for the value
 * grid and drawPrecipitation for hour marks, daylight shading, the current-time line and the
 * UI-thread attach. Finally it stacks the bars and adds storm icons. Any failure on that path
 * posts a no-data error to the view controller.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class PrecipitationFragment extends ViewControllerFragment {

    /**
     * Log tag, also written by the UI-thread attach step in drawPrecipitation.
     */
    public static String TAG = "belratiaCode" + PrecipitationFragment.class.getSimpleName();

    /**
     * Starts as the plot from the layout, which serves as the template for the worker-built Plot;
     * it is reassigned to the attached plot once setup has run.
     */
    private Plot precipitationPlot;
    /**
     * Holds the plot as its first child; drawPrecipitation replaces that child, and the error and
     * attach runnables are posted through it.
     */
    private LinearLayout plotContainer;
    /**
     * Stays 0 when the location preference is empty; it is read later on the worker thread and in
     * each daylight lookup.
     */
    private long locationId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_precipitation_full_plot, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);
        getViewController().setTitle(getString(R.string.home_page_precipitation));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);
        getViewController().setToolbarVisibility(View.GONE);

        plotContainer = (LinearLayout) v.findViewById(R.id.layoutPlot);
        precipitationPlot = (Plot) v.findViewById(R.id.plot);
        FloatingActionButton fullScreen = (FloatingActionButton) v.findViewById(R.id.fullScreen);

        // Views are looked up before this check, so a detached fragment still leaves these fields
        // set while skipping data loading and button wiring.
        if (getActivity()==null||!isAdded() )
            return;

        // Stays hidden because the whole placeholder is removed from the container once the
        // worker-built plot is ready.
        precipitationPlot.setVisibility(View.INVISIBLE);
        String locationName = WeatherUnits.getStringPreference(getContext(), "location");
        // The preference holds the id as decimal text, so a non-numeric value throws here on the
        // main thread.
        if (!locationName.isEmpty())
            locationId = Long.parseLong(locationName);

        // Record queries and drawing setup run off the main thread; every view change they need is
        // posted back through plotContainer or the plot itself.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A detached fragment has no context to build the plot with.
                if (!isAdded()) return;

                // isAdded is checked before and after this because getContext returns null once
                // the fragment is detached.
                final Plot plot = new Plot(getContext(), precipitationPlot);

                plot.setShowLabel(true);

                if (!isAdded())
                    return;

                loadPlotData(locationId, plot);
            }
        });

        thread.start();

        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves full screen without touching the worker, which can still finish and post
                // its plot.
                getViewController().exitFullScreen();
            }
        });

        getViewController().onCreateAdView(v);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Sets up paints and labels, queries four record series for the region, merges two of them
     * into per-time totals and draws everything onto the given plot. Points, bars and icons are
     * placed with x as seconds after the first merged time, and y in base precipitation units. Any
     * exception thrown outside the per-item catches ends in the no-data error.
     */
    void loadPlotData(final long regionId, final Plot plot) {

        String strRegionId = "" + regionId;
        final Context context = getContext();

        // The fragment may have been detached while the thread was starting; without a context no
        // resources or records can be read.
        if (context == null) {
            return;
        }

        try {

            // Paint roles below: textPaint for ruler text and hour marks, textShortPaint for the
            // inner bars, backgroundPaint for the total bars, rainPaint for the scaled bars,
            // whitePaint for daylight bands, maxPaint for the current-time line, textDarkPaint for
            // value labels, and shortTextPaint for date labels.
            final Paint textPaint;
            final Paint textShortPaint;
            final Paint textTempPaint;
            final Paint rainPaint;
            final Paint shortTextPaint;
            final Paint nightDayPaint;
            final Paint maxPaint;
            final Paint textDarkPaint;

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(getResources().getColor(R.color.colorPrimary));
            textPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
            textPaint.setTextAlign(Paint.Align.LEFT);

            textShortPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textShortPaint.setColor(getResources().getColor(R.color.colorLarge));
            textShortPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            textShortPaint.setTextAlign(Paint.Align.LEFT);

            Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(getResources().getColor(R.color.colorConvective));
            backgroundPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            backgroundPaint.setTextAlign(Paint.Align.LEFT);

            shortTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shortTextPaint.setColor(getResources().getColor(R.color.colorPrimary));
            shortTextPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
            shortTextPaint.setTextAlign(Paint.Align.LEFT);
            shortTextPaint.setFakeBoldText(true);

            rainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rainPaint.setColor(getResources().getColor(R.color.colorGray));

            nightDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            nightDayPaint.setStyle(Paint.Style.STROKE);
            nightDayPaint.setColor(getResources().getColor(R.color.colorGray));

            Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            whitePaint.setColor(getResources().getColor(R.color.colorWhite));

            textDarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textDarkPaint.setColor(getResources().getColor(R.color.colorTextDark));
            textDarkPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            textDarkPaint.setTextAlign(Paint.Align.LEFT);

            textTempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textTempPaint.setColor(Color.TRANSPARENT);
            textTempPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
            textTempPaint.setTextAlign(Paint.Align.LEFT);

            maxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maxPaint.setStyle(Paint.Style.STROKE);
            maxPaint.setStrokeWidth(3f);
            maxPaint.setColor(getResources().getColor(R.color.colorMax));

            // Empties the plot before the labels, points and shapes below are added.
            plot.clearAll();

            plot.setLabelText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.home_page_precipitation), WeatherUnits.getPrecipitationUnitLabel(context)));
            plot.setLabelTextY(String.format(Locale.getDefault(), "[%s]", WeatherUnits.getPrecipitationUnitLabel(context)));

            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Uses half the screen height, but at least 300 dp; on a 1920-pixel-tall screen that
            // is 960 pixels.
            plot.setSuggestedMinimumHeight(Math.max(size.y / 2, (int) WeatherUnits.dpToPixels(context, 300)));

            int index = 0;

            WeatherRecord[] urlDatas;
            WeatherRecord[] irrdatas;
            WeatherRecord[] clouddatas;
            // Each of the four queries uses a fresh record with the same location and
            // applyLocation arguments, differing only in the pair passed to resolvePairId;
            // loadAllMatching returns the matching rows as an array.
            WeatherRecord hourlyDatas = new WeatherRecord();
            hourlyDatas.setLocationName(strRegionId);
            hourlyDatas.applyLocation(context,"1", "0", "0");
            hourlyDatas.resolvePairId(context, "1", "7");
            WeatherRecord[] lidata = hourlyDatas.loadAllMatching(context);

            hourlyDatas = new WeatherRecord();
            hourlyDatas.setLocationName(strRegionId);
            hourlyDatas.applyLocation(context,"1", "0", "0");
            hourlyDatas.resolvePairId(context,"1", "196");
            urlDatas = hourlyDatas.loadAllMatching(context);
            hourlyDatas = new WeatherRecord();
            hourlyDatas.setLocationName(strRegionId);
            hourlyDatas.applyLocation(context, "1", "0", "0");
            hourlyDatas.resolvePairId(context, "7", "193");
            irrdatas = hourlyDatas.loadAllMatching(context);

            hourlyDatas = new WeatherRecord();
            hourlyDatas.setLocationName(strRegionId);
            hourlyDatas.applyLocation(context, "1", "0", "0");
            hourlyDatas.resolvePairId(context,"1", "39");
            clouddatas = hourlyDatas.loadAllMatching(context);

            // Sized for the longer input, so slots past the last merged index stay null, which the
            // loops below skip.
            final WeatherRecord[] qpfDatas = new WeatherRecord[Math.max(lidata.length, urlDatas.length)];

            WeatherRecord data;
            WeatherRecord datars;
            float lastItemY;
            float lastItemX;

            ArrayList<WeatherRecord> dqpfs = new ArrayList<>();
            ArrayList<WeatherRecord> drains = new ArrayList<>();

            String lastItemTime = "";
            // Builds one merged record per distinct time in lidata, pairing each with the urlDatas
            // value at the same time, or 0 if there is none.
            for (int i = 0, length = lidata.length; i < length; ++i) {
                data = lidata[i];
                // records repeating the previous time are skipped
                if (lastItemTime.equals(data.getTime()))
                    continue;

                lastItemTime = data.getTime();
                lastItemY = Float.parseFloat(data.getTemperature());
                lastItemX = 0;

                // Linear scan taking the first record with an equal time string, so the loop cost
                // grows with the product of both lengths.
                for (int j = 0, lengthRainfall = urlDatas.length; j < lengthRainfall; ++j) {
                    datars = urlDatas[j];

                    if (data.getTime().equals(datars.getTime())) {
                        lastItemX = Float.parseFloat(datars.getTemperature());
                        break;
                    }
                }

                // hourly amounts, rounded to one decimal
                lastItemX = Float.parseFloat(String.format(Locale.US, "%.1f", lastItemX * 3600.0));
                lastItemY = Float.parseFloat(String.format(Locale.US, "%.1f", lastItemY * 3600.0));

                float sumQpf = lastItemY + lastItemX;

                // Copies data so the total can be stored without overwriting the lidata value,
                // which is rewritten just below.
                qpfDatas[index] = new WeatherRecord(data);
                // Totals stay only when either part reaches 0.05; for example, parts 0.36 and 0.07
                // round to 0.4 and 0.1, and their total of 0.5 is kept, but parts of 0.04 each are
                // stored as 0.0.
                qpfDatas[index].setTemperature(lastItemY >= 0.05 || lastItemX >= 0.05 ? String.format(Locale.US, "%.1f", sumQpf) : String.format(Locale.US, "%.1f", 0f));
                qpfDatas[index].setTime(data.getTime());
                dqpfs.add(qpfDatas[index]);

                // Rewrites the lidata record itself, so drains holds the same objects as lidata,
                // carrying the rounded hourly value.
                data.setTemperature(lastItemY >= 0.05D ? String.format(Locale.US, "%.1f", lastItemY) : String.format(Locale.US, "%.1f", 0f));
                drains.add(data);
                ++index;
            }

            // The first merged slot fixes the time origin; if lidata is empty this slot is missing
            // or null, the access throws, and the outer catch shows the no-data error.
            datars = qpfDatas[0];
            long minDateTime = Long.parseLong(datars.getTime());
            float minValue = Float.parseFloat(datars.getTemperature());
            float maxValue = minValue;
            long maxDateTime = minDateTime;

            // After this loop maxDateTime holds the last non-null time, and min and max hold the
            // extremes of the totals in base units.
            for (int j = 0, lengthRainfall = qpfDatas.length; j < lengthRainfall; ++j) {
                datars = qpfDatas[j];

                if (null == datars)
                    continue;

                lastItemY = Float.parseFloat(datars.getTemperature());
                maxDateTime = Long.parseLong(datars.getTime());

                String valueLabel;
                float shownValue;

                // A conversion mode of 1 gets three decimals, any other mode one decimal; the
                // label uses the device locale, while the parsed copy uses US formatting so that
                // parseFloat can read it.
                if (WeatherUnits.getPrecipitationConversion(context)==1) {
                    valueLabel = String.format(Locale.getDefault(), "%.3f", WeatherUnits.convertPrecipitation(context, lastItemY));
                    shownValue = Float.parseFloat(String.format(Locale.US, "%.3f", WeatherUnits.convertPrecipitation(context, lastItemY)));
                } else {
                    valueLabel = String.format(Locale.getDefault(), "%.1f", WeatherUnits.convertPrecipitation(context, lastItemY));
                    shownValue = Float.parseFloat(String.format(Locale.US, "%.1f", WeatherUnits.convertPrecipitation(context, lastItemY)));
                }

                // Totals that round to zero in the shown unit get no label, though they still
                // count toward min and max.
                if (0 != shownValue) {
                    plot.addPlainPoint(valueLabel, maxDateTime - minDateTime, lastItemY, textDarkPaint);
                }

                if (maxValue < lastItemY)
                    maxValue = lastItemY;

                if (minValue > lastItemY)
                    minValue = lastItemY;
            }

            ((Plot)plot).setMinX(- 10800f);
            ((Plot)plot).setMaxX((maxDateTime - minDateTime) + 10800L);
            ((Plot)plot).setMinY((int)minValue);
            ((Plot)plot).setMaxY((int)(maxValue+1));

            // Rulers need the y range, and drawPrecipitation needs the x range, both of which are
            // set just above; it also posts the plot to the UI while the bars below are still
            // being added.
            drawRulers(textPaint, nightDayPaint, plot);
            drawPrecipitation(minDateTime, textPaint, shortTextPaint, whitePaint, maxPaint, plot);

            // Each total becomes a bar 10800 seconds wide, centred on its time and rising from 0.
            for (Iterator iterator = dqpfs.iterator(); iterator.hasNext(); ) {
                data = (WeatherRecord) iterator.next();
                if (null == data)
                    continue;
                lastItemY = Float.parseFloat(data.getTemperature());
                long itemX = Long.parseLong(data.getTime()) - minDateTime;
                plot.addRect(itemX - 5400L, lastItemY, itemX + 5400L, 0f, backgroundPaint);
            }

            // The rewritten lidata values are drawn as narrower-valued bars over the totals, at
            // the same x spans.
            for (Iterator iterator = drains.iterator(); iterator.hasNext(); )
            {
                data = (WeatherRecord) iterator.next();
                if (null == data)
                    continue;
                lastItemY = Float.parseFloat(data.getTemperature());
                long itemX = Long.parseLong(data.getTime()) - minDateTime;
                plot.addRect(itemX - 5400L, lastItemY, itemX + 5400L, 0f, textShortPaint);
            }

            // Both later series ignore records earlier than the first merged time, so their
            // indexes line up with dqpfs from that point on.
            long firstQpfTime = Long.parseLong(dqpfs.get(0).getTime());
            int qpfIndex = 0;
            int cloudCount = clouddatas.length;

            // Pairs each cloud record at or after firstQpfTime with dqpfs by position, not by
            // time; a failed parse or an index past the end of dqpfs is caught, and that record is
            // skipped.
            for (int j = 0; j < cloudCount; ++j)
            {
                datars = clouddatas[j];
                try {

                    if (null == datars) {
                        continue;
                    }

                    lastItemY = Math.round(Float.parseFloat(datars.getTemperature()));
                    long cloudTime = Long.parseLong(datars.getTime());
                    if (cloudTime < firstQpfTime) {
                        continue;
                    }

                    // Scales the total by the record's value as a percentage; a total of 2.0 with
                    // a value of 60 draws a bar up to 1.2.
                    lastItemY = Float.parseFloat(dqpfs.get(qpfIndex).getTemperature())*lastItemY/100f;
                    long itemX = cloudTime - minDateTime;

                    plot.addRect(itemX - 5400L, lastItemY, itemX + 5400L, 0f, rainPaint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs for both drawn records and records that threw, but not for skipped ones,
                // because continue jumps past it.
                qpfIndex++;
            }

            int le = irrdatas.length;

            // stormIndex pairs each record at or after firstQpfTime with dqpfs by position, as in
            // the cloud loop.
            for (int j = 0, stormIndex = 0; j < le; ++j)
            {
                datars = irrdatas[j];

                if (datars == null) {
                    continue;
                }

                lastItemY = Float.parseFloat(datars.getTemperature());
                long stormTime = Long.parseLong(datars.getTime());

                if (stormTime < firstQpfTime) {
                    continue;
                }

                // Three bands: (-2, 0) possible, (-6, -2] likely, -6 or below severe. Values of 0
                // or above get no icon.
                if (-2.0f < lastItemY && 0.0f > lastItemY) {
                    try {
                        Paint textLightningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        textLightningPaint.setColor(getResources().getColor(R.color.colorLiftedIndexStormPossible));
                        textLightningPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
                        textLightningPaint.setTextAlign(Paint.Align.LEFT);

                        data = dqpfs.get(stormIndex);

                        if (data != null) {
                            // Raises the icon above the total by 5% of the maximum, with the
                            // maximum floored at 1; a total of 2.0 with a maximum of 4 places the
                            // icon at 2.2.
                            float iconY = Float.parseFloat(data.getTemperature()) + Math.max(1f, maxValue) * 0.05f;
                            int iconWidth = (int)getResources().getDimension(R.dimen.SimpleImage1x5);
                            int iconHeight = (int)getResources().getDimension(R.dimen.SimpleImage1x5);
                            // Shifts the icon 2700 seconds left of the record time, half of the
                            // bar's half-width.
                            float iconX = stormTime - minDateTime - 2700L;
                            plot.addIconPoint("", iconX, iconY, textLightningPaint, textLightningPaint, R.drawable.ic_storm_plot_black_24px, iconWidth, iconHeight, 0.00);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (-2.0f >= lastItemY && -6.0F < lastItemY) {
                    try {
                        Paint textLightningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        textLightningPaint.setColor(getResources().getColor(R.color.colorLiftedIndexStormLikely));
                        textLightningPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
                        textLightningPaint.setTextAlign(Paint.Align.LEFT);

                        data = dqpfs.get(stormIndex);

                        if (data != null) {
                            float iconY = Float.parseFloat(data.getTemperature()) + Math.max(1f, maxValue) * 0.05f;
                            int iconWidth = (int)getResources().getDimension(R.dimen.SimpleImage1x5);
                            int iconHeight = (int)getResources().getDimension(R.dimen.SimpleImage1x5);
                            float iconX = stormTime - minDateTime - 2700L;
                            plot.addIconPoint("", iconX, iconY, textLightningPaint, textLightningPaint, R.drawable.ic_storm_plot_black_24px, iconWidth, iconHeight, 0.00);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (-6.0F >= lastItemY) {
                    try {
                        Paint textLightningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        textLightningPaint.setColor(getResources().getColor(R.color.colorLiftedIndexSevereStormLikely));
                        textLightningPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
                        textLightningPaint.setTextAlign(Paint.Align.LEFT);

                        data = dqpfs.get(stormIndex);

                        if (data != null) {
                            float iconY = Float.parseFloat(data.getTemperature()) + Math.max(1f, maxValue) * 0.05f;
                            float iconX = stormTime - minDateTime - 2700L;
                            int iconWidth = (int)getResources().getDimension(R.dimen.SimpleImage1x5);
                            int iconHeight = (int)getResources().getDimension(R.dimen.SimpleImage1x5);
                            plot.addIconPoint("", iconX, iconY, textLightningPaint, textLightningPaint, R.drawable.ic_storm_plot_black_24px, iconWidth, iconHeight, 0.00);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Advances for values of 0 or above too, so positions stay aligned even when no
                // icon is drawn.
                stormIndex += 1;
            }
        }
        catch(Exception e){
            // Reached on an empty series, a parse failure or an index error outside the per-item
            // catches; the error is shown only if the fragment is still attached.
            e.printStackTrace();

            if (getActivity()==null||!isAdded() )
                return;

            // The view controller is touched only on the UI thread, and attachment is checked
            // again because the post may run later.
            plotContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity()==null||!isAdded() )
                        return;
                    getViewController().showError(getString(R.string.no_data));
                    getViewController().exitFullScreen();
                }
            });
        }
    }

    /**
     * Adds y-axis labels and horizontal grid lines in the user's precipitation unit, converting
     * each value back to base units for its position. Mode 1 works in hundredths: labels every
     * 0.02 and lines every 0.10, so a converted maximum of 0.19 gives labels from 0.00 to 0.18 and
     * lines at 0.00 and 0.10.
     */
    void drawRulers(Paint paint, Paint linePaint, Plot plot) {
        Context context = getContext();
        // Taken in base units but applied to converted values, so the grid lines start on a
        // multiple of 5 only when the minimum is not changed by conversion.
        int remainder = (int) plot.getMinY() % 5;
        int labelCount;
        if (WeatherUnits.getPrecipitationConversion(context) == 1) {
            // Truncation to whole hundredths can drop the top partial step.
            int minYConverted = (int) (WeatherUnits.convertPrecipitation(context, plot.getMinY()) * 100);
            int maxYConverted = (int) (WeatherUnits.convertPrecipitation(context, plot.getMaxY()) * 100);
            for (labelCount = minYConverted; labelCount <= maxYConverted; labelCount += 2) {
                plot.addTextLabel(String.format(Locale.getDefault(), "%.2f", labelCount*0.01f), WeatherUnits.precipitationToBase(context, labelCount*0.01f), paint, paint);
            }
            for (labelCount = minYConverted; labelCount <= maxYConverted; labelCount += 10) {
                plot.addLine(plot.getMinX(), WeatherUnits.precipitationToBase(context, labelCount*0.01f), plot.getMaxX(), WeatherUnits.precipitationToBase(context, labelCount*0.01f), linePaint);
            }
        } else {
            // Labels each whole converted unit from the truncated minimum to the truncated
            // maximum.
            labelCount = (int) WeatherUnits.convertPrecipitation(context, plot.getMinY());
            int plotMaxY2 = (int) WeatherUnits.convertPrecipitation(context, plot.getMaxY());
            while (labelCount <= plotMaxY2) {
                plot.addTextLabel(String.format(Locale.getDefault(), "%.0f", 1.0f * labelCount), WeatherUnits.precipitationToBase(context, (float) labelCount), paint, paint);
                labelCount++;
            }
            // Lines step by 5 from the minimum less the remainder; a minimum of 7 gives lines at
            // 5, 10 and so on.
            for (labelCount = ((int) WeatherUnits.convertPrecipitation(context, plot.getMinY())) - remainder; labelCount <= ((int) WeatherUnits.convertPrecipitation(context, plot.getMaxY())); labelCount += 5) {
                plot.addLine(plot.getMinX(), WeatherUnits.precipitationToBase(context, (float) labelCount), plot.getMaxX(), WeatherUnits.precipitationToBase(context, (float) labelCount), linePaint);
            }
        }
    }

    /**
     * Draws hour marks, day labels, daylight bands and a line at the current time, then attaches
     * the plot on the UI thread and scrolls it toward now. minDateTime converts plot x values back
     * to epoch seconds.
     */
    void drawPrecipitation(final long minDateTime, Paint paint, Paint paint2, Paint dqpfPaint, Paint thresholdPaint, final Plot plot) {
        long lastTimeRise = 0;
        long lastTimeSet = 0;

        // Marks every 3 hours from minX plus 3 hours, so with minX at -10800 the first mark falls
        // on the first data time.
        for (int i = ((int)plot.getMinX()) + 3600 * 3; i < (int)plot.getMaxX(); i += 3600 * 3) {
            Date date = new Date((i+minDateTime) * 1000L);
            String par = TimeUtils.formatLocal("HH", date, Locale.US);
            plot.addAxisLabel(par, i, paint, paint, false);
            int h = Integer.parseInt(par);
            // the date is written once a day, beside the last mark before noon
            if (h < 12 && h + 3 >= 12) {
                // Hours 9, 10 and 11 pass the test; the date text is shifted 1.5 hours right,
                // toward midday.
                plot.addAxisLabel(TimeUtils.formatLocal("EEE - dd MMM yyyy", date, Locale.getDefault()), (3600f * 1.5f) + i, paint2, paint2, true);
            }
        }

        // Samples every 12 hours over a range widened by half a day on each side, so that days
        // partly inside the range still get their band.
        for (int i = ((int)plot.getMinX()) - 3600 * 12; i <= ((int)plot.getMaxX() + 3600 * 12); i += 3600 * 12) {

            long[] minMaxLightTime = WeatherUnits.getDaylightWindow(getContext(), ""+locationId, ""+(i + minDateTime));

            // Two samples that fall in the same day return the same window, so the repeat is
            // skipped.
            if (lastTimeRise ==  minMaxLightTime[0] || lastTimeSet == minMaxLightTime[1])
                continue;

            lastTimeRise = minMaxLightTime[0];
            lastTimeSet = minMaxLightTime[1];

            // Shades the full height from sunrise to sunset, clipped to the plot's x range.
            plot.addRect(Math.max(minMaxLightTime[0] - minDateTime, plot.getMinX()), plot.getMaxY(), Math.min(minMaxLightTime[1] - minDateTime, plot.getMaxX()), plot.getMinY(), dqpfPaint);
        }

        final long now = TimeUtils.currentUtcSeconds();

        // clampX keeps the line inside the plot when now falls outside the data range.
        plot.addLine(plot.clampX(now-minDateTime), plot.getMaxY(), plot.clampX(now-minDateTime), plot.getMinY(), thresholdPaint);

        if (plotContainer == null || !isAdded())
            return;

        // Views can be changed only on the UI thread, and the plot is attached here even though
        // loadPlotData keeps adding shapes to it.
        plotContainer.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Precipitation in UI");

                if (getActivity()==null||!isAdded() )
                    return;

                // Removes whatever is first in the container, the placeholder plot on the first
                // run, before adding the worker-built plot.
                plotContainer.removeView(plotContainer.getChildAt(0));
                plotContainer.addView(plot);
                if (!isAdded())
                    return;

                // Posted again on the plot, so setup runs once it has been added to the container.
                plot.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        plot.setup();
                        // Scrolls to the share of the x range that has already passed, never below
                        // 0; for example, now at 43200 seconds with maxX at 172800 scrolls to a
                        // quarter of getMaxScroll.
                        plot.setScrollWithAnimation(Math.max((int)((now-minDateTime)/plot.getMaxX()*plot.getMaxScroll()), 0));
                        // The field now refers to the attached plot.
                        precipitationPlot = plot;
                    }
                });
            }
        });
    }
}
