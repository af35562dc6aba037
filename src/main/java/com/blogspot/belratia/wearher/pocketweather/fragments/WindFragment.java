/*
 * Builds and shows a scrollable wind chart for the location picked in a spinner, with speed and
 * direction derived from two component series, plus gust values. Picking a location, or onPrepare,
 * starts a background thread that builds a new Plot from the current one and runs populatePlot.
 * That method loads records, adds lines, points and icons, sets the axis ranges, then calls
 * drawAxes and drawTimeGrid. drawTimeGrid adds time labels, daylight shading and a now line, then
 * posts to the UI thread to swap the new plot into plotLayout, and only after setup stores it in
 * the plot field. requestCounter drops loads overtaken by a newer one, and savedPlot carries a
 * drawn plot across the full-screen switch.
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

public class WindFragment extends ViewControllerFragment {
  public static String TAG = "weatherdevCode" + WindFragment.class.getSimpleName();
  /**
   * Preference key under which the labels checkbox state is saved in onDestroyView and restored in
   * onViewCreated.
   */
  private static String LABELS_KEY = "windCheckLabels";


  /**
   * The plot currently in the layout. A background load draws into a separate Plot, and this field
   * is only reassigned on the UI thread once that plot has been attached and set up.
   */
  private Plot plot;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_wind_plot, container, false);
  }

  /**
   * starTimeOffset is the epoch second of the first record, and plot x values are seconds relative
   * to it, so adding it back gives absolute times for formatting and sunrise lookups.
   */
  void drawTimeGrid(long starTimeOffset, Paint gray, Paint white, Paint dayRectPaint,
      Paint currentTimePaint, Plot plot) {

    int timeOffset = (int) plot.getMinX();
    // populatePlot sets minX to minus three hours, so the first tick lands on x = 0, the first
    // record, and later ticks follow every three hours up to maxX.
    timeOffset += 60 * 60 * 3; //add 3 hours

    //Draw hours
    for (long i = timeOffset; i < (int) plot.getMaxX(); i += 60 * 60 * 3) {
      Date d = new Date((i + starTimeOffset) * 1000);
      String v = TimeUtils.formatLocal("HH", d, Locale.US);
      plot.addAxisLabel(v, i, gray, gray, false);
      // Parses the two-digit local hour just formatted, for example "09" becomes 9.
      int intVal = Integer.parseInt(v);

      int nextIntVal = intVal + 3;

      //draw the date when the next tick reaches noon
      if (intVal < 12 && nextIntVal >= 12) {
        Date dateToWrite = new Date((i + starTimeOffset) * 1000);
        v = TimeUtils.formatLocal("EEE - dd MMM yyyy", dateToWrite, Locale.getDefault());
        plot.addAxisLabel(v, (60 * 60 * 3) / 2 + i, white, white, true);
      }
    }

    //shade the periods between the two sun times
    long[] previousSun = new long[]{0, 0};
    // Samples the sunrise and sunset window every 12 hours from half a day before to half a day
    // after the visible range, so days that only partly overlap the range are shaded too.
    for (long i = (int) plot.getMinX() - (60 * 60 * 12);
        i <= (int) plot.getMaxX() + (60 * 60 * 12); i += 60 * 60 * 12) {
      long[] sun = WeatherUnits.getDaylightWindow(getContext(), "" + locationId, "" + (i + starTimeOffset));
      // Consecutive samples usually fall in the same day and return the same window, so a
      // rectangle is added only when both ends differ from the last drawn window. Its x ends are
      // clamped to the plot range.
      if (previousSun[0] != sun[0] && previousSun[1] != sun[1]) {
        plot.addRect(Math.max(sun[0] - starTimeOffset, plot.getMinX()), plot.getMaxY(),
            Math.min(sun[1] - starTimeOffset, plot.getMaxX()), plot.getMinY(), dayRectPaint);

        previousSun[0] = sun[0];
        previousSun[1] = sun[1];
      }
    }

    //Draw "Now" line
    final long currentTime = TimeUtils.currentUtcSeconds();
    // Clamping keeps the now line inside the plot when the current time falls before the first
    // record or after the last.
    plot.addLine(plot.clampX(currentTime - starTimeOffset), plot.getMaxY(),
        plot.clampX(currentTime - starTimeOffset), plot.getMinY(), currentTimePaint);


    if (locationSpinner != null && isAdded()) {
      // Runs on the UI thread through the spinner's queue, because this method is reached from a
      // background thread and views may only be changed there.
      locationSpinner.post(new Runnable() {
        @Override
        public void run() {
          // Replaces the first child of plotLayout, the previously shown plot, with the newly
          // built one.
          plotLayout.removeView(plotLayout.getChildAt(0));
          plotLayout.addView(plot);

          if (isAdded()) {
            // Posted again on the new plot so setup and scrolling run only after it has been added
            // to the layout.
            plot.post(new Runnable() {
              @Override
              public void run() {
                if (isAdded()) {
                  plot.setup();
                  // Scales the current time's x offset by maxScroll / maxX to scroll towards now,
                  // floored at 0 when now precedes the first record.
                  plot.setScrollWithAnimation(Math.max(
                      (int) (((currentTime - starTimeOffset) / plot.getMaxX()) * plot.getMaxScroll()),
                      0));
                  WindFragment.this.plot = plot;
                }
              }
            });
          }
        }
      });
    }
  }

  /**
   * Runs on a worker thread. Any exception, such as an unparsable time or value, lands in the
   * catch below and shows the no-data error instead of a chart.
   */
  void populatePlot(long locationId, Plot plot) {
    Context context = getContext();
    FragmentActivity a = getActivity();

    String locationIdText = String.valueOf(locationId);
    // Each load takes a fresh id. The check just before drawing compares it with the counter, so
    // an older load that finishes late is discarded.
    final int requestId = requestCounter.incrementAndGet();
    try {
      Paint gray = new Paint(Paint.ANTI_ALIAS_FLAG);
      gray.setColor(getResources().getColor(R.color.colorPrimary));
      gray.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
      gray.setTextAlign(Paint.Align.LEFT);

      Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
      white.setColor(getResources().getColor(R.color.colorPrimary));
      white.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
      white.setTextAlign(Paint.Align.LEFT);
      white.setFakeBoldText(true);

      Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      gridPaint.setStyle(Paint.Style.STROKE);
      gridPaint.setColor(getResources().getColor(R.color.colorGray));

      Paint dayRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      dayRectPaint.setColor(getResources().getColor(R.color.colorWhite));

      Paint valueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      valueTextPaint.setColor(getResources().getColor(R.color.colorTextDark));
      valueTextPaint.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
      valueTextPaint.setTextAlign(Paint.Align.LEFT);

      Paint currentTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      currentTimePaint.setStyle(Paint.Style.STROKE);
      currentTimePaint.setStrokeWidth(3);
      currentTimePaint.setColor(getResources().getColor(R.color.colorMax));

      Paint vectorGustTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      vectorGustTextPaint.setColor(getResources().getColor(R.color.colorMax));
      vectorGustTextPaint.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
      vectorGustTextPaint.setTextAlign(Paint.Align.LEFT);

      // Checked after the paints are built. If the fragment has detached meanwhile, nothing is
      // drawn and the layout keeps its old plot.
      if (a == null || context == null || !isAdded()) {
        return;
      }

      plot.clearAll();

      plot.setLabelText(String.format(Locale.getDefault(), "%s [%s, °]", getString(R.string.homepage_wind),
          WeatherUnits.getWindUnitLabel(context)));
      plot.setLabelTextY(String.format(Locale.getDefault(), "[%s, °]", WeatherUnits.getWindUnitLabel(context)));
      Display display = a.getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      int height = size.y;
      // Despite its name, maxHeight is a lower bound: the plot asks for at least half the screen
      // height or 300 dp, whichever is larger.
      int maxHeight = (int) WeatherUnits.dpToPixels(context, 300);
      height /= 2;
      plot.setSuggestedMinimumHeight(Math.max(height, maxHeight));

      WeatherRecord record = new WeatherRecord();
      record.setLocationName(locationIdText);
      record.applyLocation(context, "103", "0", "10");
      record.resolvePairId(context, "2", "2");
      // This series supplies the x component and the next one the y component, matched by time in
      // the loop below.
      WeatherRecord[] avgWind = record.loadAllMatching(context);

      WeatherRecord dirRecord = new WeatherRecord();
      dirRecord.setLocationName(locationIdText);
      dirRecord.applyLocation(context, "103", "0", "10");
      dirRecord.resolvePairId(context, "2", "3");
      WeatherRecord[] dirWind = dirRecord.loadAllMatching(context);

      WeatherRecord gustRecord = new WeatherRecord();
      gustRecord.setLocationName(locationIdText);
      gustRecord.applyLocation(context, "1", "0", "0");
      gustRecord.resolvePairId(context, "2", "22");
      WeatherRecord[] gustWind = gustRecord.loadAllMatching(context);

      String lastTime = "";
      // Sized for every record. Skipped duplicate times leave null slots at the end, which the
      // drawing loop skips. ang stays index-aligned with vectorWind because both use idx.
      WeatherRecord[] vectorWind = new WeatherRecord[avgWind.length];
      double ang[] = new double[vectorWind.length];


      int idx = 0;
      for (WeatherRecord r : avgWind) {
        // Only a time equal to the immediately preceding record's is treated as a duplicate and
        // skipped.
        if (!lastTime.equals(r.getTime())) {
          lastTime = r.getTime();
        } else {
          continue;
        }
        float x = Float.parseFloat(r.getTemperature());
        float y = 0;
        for (WeatherRecord d : dirWind) {
          if (r.getTime().equals(d.getTime())) {
            // The first direction record with the same time wins. If none matches, y stays 0.
            y = Float.parseFloat(d.getTemperature());
            break;
          }
        }

        // magnitude and direction (degrees) of the two wind components
        double sum = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        vectorWind[idx] = new WeatherRecord();
        // Formatted with Locale.US so that Float.parseFloat can read it back below. A locale
        // decimal comma would not parse.
        vectorWind[idx].setTemperature(String.format(Locale.US, "%.1f", sum));
        vectorWind[idx].setTime(r.getTime());
        ang[idx++] = Math.atan2(y, x) * 180 / Math.PI;
      }

      // Time origin for every x value in the chart. The time and value are read from the query
      // record itself.
      long firstRecord = Long.parseLong(record.getTime());
      long lastRecord = firstRecord;

      String temperatureValue = record.getTemperature();
      float maxTemp = Float.parseFloat(temperatureValue);
      float minTemp = maxTemp;

      int counter = 0;

      for (WeatherRecord r : vectorWind) {

        if (r == null) {
          continue;
        }

        temperatureValue = r.getTemperature();
        float currentTemp = Float.parseFloat(temperatureValue);
        lastRecord = Long.parseLong(r.getTime());

        // Joins each speed point to the next one. The last non-null point has no successor, so no
        // line starts there.
        if (counter < vectorWind.length - 1 && vectorWind[counter + 1] != null) {
          float nextTemp = Float.parseFloat(vectorWind[counter + 1].getTemperature());
          plot.addLine(lastRecord - firstRecord,
              currentTemp,
              (float) (Long.parseLong(vectorWind[counter + 1].getTime()) - firstRecord),
              nextTemp,
              valueTextPaint);
        }


        temperatureValue = String
            .format(Locale.getDefault(), "%.1f", WeatherUnits.convertWindSpeed(context, currentTemp));
        // The label shows the speed in the user's unit, while the y position stays in base units.
        // drawAxes maps its labels back with windSpeedToBase so both agree.
        plot.addPoint(temperatureValue, lastRecord - firstRecord,
            currentTemp, valueTextPaint, valueTextPaint);

        // ang lies in (-180, 180], so 270 - ang is in [90, 450) and the result is in [0, 360). For
        // example, ang = 0 gives 270, and ang = -90 gives 0.
        String rot = String
            .format(Locale.getDefault(), "%d", (int) ((270 - ang[counter]) % 360));
        // Direction icons sit on a fixed row at y = -2, below the zero speed line, which is why
        // minY is set to -4.
        plot.addIconPoint(rot, lastRecord - firstRecord,
            -2, gray, gray,
            R.drawable.ic_wind_vector_black_24px, (int)getResources().getDimension(R.dimen.SimpleImage), (int)getResources().getDimension(R.dimen.SimpleImage), ang[counter]);

        if (maxTemp < currentTemp) {
          maxTemp = currentTemp;
        }

        if (minTemp > currentTemp) {
          minTemp = currentTemp;
        }

        counter++;
      }

      // Gusts are drawn as icon labels with no connecting lines, but they widen the value range.
      // The x range ends at the later of the last wind and the last gust time.
      long lastWindRecord = lastRecord;
      for (WeatherRecord r : gustWind) {

        if (r == null) {
          continue;
        }

        temperatureValue = r.getTemperature();
        float currentTemp = Float.parseFloat(temperatureValue);
        lastRecord = Long.parseLong(r.getTime());

        temperatureValue = String
            .format(Locale.getDefault(), "%.1f", WeatherUnits.convertWindSpeed(context, currentTemp));
        plot.addIconPoint(temperatureValue, lastRecord - firstRecord,
            currentTemp, vectorGustTextPaint, vectorGustTextPaint,
            R.drawable.ic_wind_gust_rect_black_24px, (int)getResources().getDimension(R.dimen.SimpleImage), (int)getResources().getDimension(R.dimen.SimpleImage), 0);

        if (maxTemp < currentTemp) {
          maxTemp = currentTemp;
        }

        if (minTemp > currentTemp) {
          minTemp = currentTemp;
        }

      }


      plot.setMinX(-60 * 60 * 3);
      // Pads three hours on both ends. Math.max covers the case where no gust records exist, since
      // lastRecord then still holds the last wind time.
      plot.setMaxX((Math.max(lastRecord, lastWindRecord) - firstRecord) + (60 * 60 * 3));
      plot.setMinY(-4);
      // Three base units of headroom above the highest speed or gust, truncated to an int.
      plot.setMaxY((int) (maxTemp + 3));
      if (requestId != requestCounter.get()) return;
      drawAxes(gray, gridPaint, plot);
      drawTimeGrid(firstRecord, gray, white, dayRectPaint, currentTimePaint, plot);

    } catch (Exception e) {
      // Posted to the UI thread because the error UI cannot be touched from this worker thread.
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
   * The spinner selection drives every load, and its post queue is used to reach the UI thread.
   */
  private Spinner locationSpinner;
  private CheckBox labelsCheckBox;
  /**
   * 0 means no location has been selected yet. The labels listener and onPrepare do nothing until
   * it changes.
   */
  private long locationId = 0;
  private LinearLayout plotLayout;
  /**
   * Holds the drawn plot while the full-screen view is shown, so onViewCreated can reattach it
   * instead of starting empty.
   */
  private Plot savedPlot = null;
  /**
   * Incremented once per populatePlot call. A load draws only if its id is still the latest.
   */
  private final AtomicInteger requestCounter = new AtomicInteger();

  /**
   * The third parameter receives gridPaint from populatePlot and is used for the horizontal grid
   * lines.
   */
  void drawAxes(Paint gray, Paint white, Plot plot) {
    Context context = getContext();
    // When the conversion setting is 3, a label is placed at each whole unit. Otherwise one is
    // placed every 5 units. Labels are counted in display units and positioned at their base-unit
    // height.
    if (WeatherUnits.getWindConversion(context) == 3) {

      int initialKelvin = (int) (WeatherUnits.convertWindSpeed(context, 0));
      int lastKelvin = (int) WeatherUnits.convertWindSpeed(context, plot.getMaxY());
      for (int i = initialKelvin; i <= lastKelvin; i++) {
        plot.addTextLabel(String.format(Locale.US, "%d", (int) (i * 1.0)),
            WeatherUnits.windSpeedToBase(context, i), gray, gray);
      }

    } else {
      int initialTemp = (int) (WeatherUnits.convertWindSpeed(context, 0));
      int lastTemp = (int) WeatherUnits.convertWindSpeed(context, plot.getMaxY());

      for (int i = initialTemp; i <= lastTemp; i += 5) {
        plot.addTextLabel(String.format(Locale.US, "%d", (int) (i * 1.0)),
            WeatherUnits.windSpeedToBase(context, i), gray, gray);
      }

    }

    int initialTemp = (int) (WeatherUnits.convertWindSpeed(context, 0));
    int lastTemp = (int) WeatherUnits.convertWindSpeed(context, plot.getMaxY());
    // Grid lines every 10 display units across the full x range. For example, if maxY converts to
    // 23, lines fall at 0, 10 and 20, and five-step labels at 0, 5, 10, 15 and 20.
    for (int i = initialTemp; i <= lastTemp; i += 10) {
      plot.addLine(plot.getMinX(), WeatherUnits.windSpeedToBase(context, i), plot.getMaxX(),
          WeatherUnits.windSpeedToBase(context, i), white);
    }

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    getViewController().setTitle(getString(R.string.homepage_wind));
    getViewController().setBackButtonVisible(false);
    getViewController().setHomeButtonVisible(false);

    locationSpinner = (Spinner) view.findViewById(R.id.spinnerLocation);
    plotLayout = (LinearLayout) view.findViewById(R.id.layoutPlot);
    plot = (Plot) view.findViewById(R.id.plot);
    labelsCheckBox = (CheckBox) view.findViewById(R.id.checkLabels);
    FloatingActionButton fullScreen = (FloatingActionButton) view.findViewById(R.id.fullScreen);

    Context context = getContext();
    FragmentActivity a = getActivity();

    if (a != null && context != null && isAdded()) {
      TextView textView = (TextView) view.findViewById(R.id.wind);
      textView.setText(String.format(Locale.getDefault(), "%s [%s]",
          getString(R.string.homepage_wind), WeatherUnits.getWindUnitLabel(context)));
      textView = (TextView) view.findViewById(R.id.gust);
      textView.setText(String.format(Locale.getDefault(), "%s [%s]",
          getString(R.string.home_page_gust), WeatherUnits.getWindUnitLabel(context)));
      Display display = a.getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      int height = size.y;
      int maxHeight = (int) WeatherUnits.dpToPixels(context, 300);
      height /= 2;
      plot.setSuggestedMinimumHeight(Math.max(height, maxHeight));
      // The plot stays hidden until a location load runs, and a hidden plot also makes
      // onItemSelected reload the same location.
      plot.setVisibility(View.INVISIBLE);

      // After returning from full screen, the saved plot is detached from wherever it was and put
      // at index 0 in place of the freshly inflated one.
      if (savedPlot != null) {
        if (savedPlot.getParent() != null) {
          ((LinearLayout) savedPlot.getParent()).removeView(savedPlot);
        }
        plotLayout.removeView(plotLayout.getChildAt(0));
        plotLayout.addView(savedPlot, 0);
        plot = savedPlot;
        savedPlot = null;
      }

      CompoundButton.OnCheckedChangeListener labelChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
          if (locationId != 0) {
            plot.setShowLabel(labelsCheckBox.isChecked());
          }
        }
      };

      // Restored before the listener is attached, so restoring the saved state does not trigger a
      // label toggle.
      labelsCheckBox.setChecked(WeatherUnits.getBooleanPreference(context, LABELS_KEY));
      labelsCheckBox.setOnCheckedChangeListener(labelChangeListener);

      LocationSpinnerAdapter adapter = new LocationSpinnerAdapter(a);

      locationSpinner.setAdapter(adapter);
      locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {

          // Reloads when the location changes, or when the plot is hidden even though the id is
          // unchanged.
          if (locationId != id || plot.getVisibility() != View.VISIBLE) {
            final Context context = getContext();

            locationId = id;
            getViewController().checkForecastAge(WindFragment.this, context, locationId);

            plot.setVisibility(View.INVISIBLE);
            new Thread(new Runnable() {
              @Override
              public void run() {
                // A detached fragment has no context to build the plot with.
                if (!isAdded()) return;
                // A new Plot is built from the current one so drawing happens off-screen.
                // drawTimeGrid swaps it in later.
                Plot target = new Plot(getContext(), plot);
                target.setShowLabel(labelsCheckBox.isChecked());

                if (isAdded()) {
                  populatePlot(locationId, target);
                }
              }
            }).start();

            // Remembered so the block below can reselect this location the next time the view is
            // created.
            WeatherUnits
                .putStringPreference(context, "location", "" + locationId);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
      });

      String lastLocation = WeatherUnits.getStringPreference(context, "location");
      if (!lastLocation.isEmpty()) {
        // Calling setSelection fires onItemSelected, which starts the first load. A non-numeric
        // saved value throws on each item and is only printed.
        for (int i = 0; i < adapter.getCount(); i++) {
          long currentId = adapter.getItemId(i);
          try {
            if (Long.parseLong(lastLocation) == currentId) {
              locationSpinner.setSelection(i);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      fullScreen.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Only a visible, meaning drawn, plot is kept in savedPlot and detached before the
          // full-screen view is shown.
          if (plot.getVisibility()==View.VISIBLE) {
            savedPlot = plot;
            ((LinearLayout)savedPlot.getParent()).removeView(savedPlot);
          }
          getViewController().showWindPlotFull(true, true);
        }
      });

      getViewController().onCreateAdView(view);
    }
  }

  @Override
  public void onPrepare() {
    super.onPrepare();

    // Redraws the current location into a new plot, using the same background path as a spinner
    // selection.
    if (locationId != 0 && isAdded()) {
      plot.setVisibility(View.INVISIBLE);
      new Thread(new Runnable() {
        @Override
        public void run() {
          // A detached fragment has no context to build the plot with.
          if (!isAdded()) return;
          Plot target = new Plot(getContext(), plot);
          target.setShowLabel(labelsCheckBox.isChecked());

          if (isAdded()) {
            populatePlot(locationId, target);
          }
        }
      }).start();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Saves the checkbox state so onViewCreated can restore it next time.
    WeatherUnits.putBooleanPreference(getContext(), LABELS_KEY, labelsCheckBox.isChecked());
  }
}
