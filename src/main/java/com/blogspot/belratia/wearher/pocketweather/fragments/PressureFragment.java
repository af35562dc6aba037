/*
 * Draws a scrollable plot of stored pressure readings for the location saved in preferences.
 * onViewCreated reads that location and starts a background thread that builds a Plot and passes
 * it to populatePlot. populatePlot loads the matching WeatherRecord rows, adds a segment and a
 * labelled point for each reading, sets the axis bounds, then calls drawValueRuler and
 * drawTimeRuler. drawTimeRuler ends by posting to the UI thread, which swaps the new plot into
 * plotLayout, sets it up and scrolls it to the current time. If loading fails, the error path
 * shows a no-data message and leaves full screen.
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

public class PressureFragment extends ViewControllerFragment {

	public static String TAG = "belratiaCode" + PressureFragment.class.getSimpleName();
	/**
	 * Boolean preference key that decides whether the plot shows point labels.
	 */
	private static String CHECK_LABELS_KEY = "pressureCheckLabels";
	/**
	 * Parsed from the "location" preference; stays 0 when that preference is empty.
	 */
	private long location;

	private LinearLayout plotLayout;
	private Plot plot;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		return layoutInflater.inflate(R.layout.fragment_pressure_full_plot, viewGroup, false);
	}

	/**
	 * dt is the epoch time in seconds that plot x values are measured from, so x = t stands for dt
	 * + t. Hour labels go every 10800 s (3 h), starting one step after minX and stopping before
	 * maxX.
	 */
	void drawTimeRuler(final long dt, Paint paintRuler, Paint paintRulerT, Paint paintDashedLine, Paint paintTextLabels, final Plot p) {
		for (long t = (int) p.getMinX() + 10800; t < (int) p.getMaxX(); t += 10800L) {
			long cell = (dt + t) * 1000L;
			String dateStr = TimeUtils.formatLocal("HH", new Date(cell), Locale.US);
			p.addAxisLabel(dateStr, t, paintRuler, paintRuler, false);
			int hour = Integer.parseInt(dateStr);
			// Only hours 9, 10 and 11 reach 12 after adding 3, so a day with a 09 label gets its
			// date label 5400 s later, at 10:30.
			if (hour < 12) {
				hour += 3;
				// the full date is written once per day, around midday
				if (hour >= 12)
					p.addAxisLabel(TimeUtils.formatLocal("EEE - dd MMM yyyy", new Date(cell), Locale.getDefault()), 5400L + t, paintRulerT, paintRulerT, true);
			}
		}

		// Remembers the last window drawn, so a window returned again by the next query is not
		// drawn twice.
		long[] holder = new long[2];
		holder[0] = 0;
		holder[1] = 0;

		// one rectangle per distinct time range returned for the location
		for (long w = (int) p.getMinX() - 43200; w <= (int) p.getMaxX() + 43200; w += 43200L) {
			// Queries every 43200 s (12 h), from half a day before minX to half a day after maxX,
			// passing the location and the absolute time as strings.
			long[] data = WeatherUnits.getDaylightWindow(getContext(), location + "", w + dt + "");
			if (holder[0] != data[0] && holder[1] != data[1]) {
				// Window ends are turned back into plot x by subtracting dt and clipped to the x
				// range; the rectangle spans the full y range.
				p.addRect(Math.max(data[0] - dt, p.getMinX()), p.getMaxY(), Math.min(data[1] - dt, p.getMaxX()), p.getMinY(), paintDashedLine);
				holder[0] = data[0];
				holder[1] = data[1];
			}
		}

		final long now = TimeUtils.currentUtcSeconds();
		float x = now - dt;

		// Vertical line at the current time, clamped so that it stays inside the plot even when
		// now is outside the data range.
		p.addLine(p.clampX(x), p.getMaxY(), p.clampX(x), p.getMinY(), paintTextLabels);

		// This method runs on the background thread started in onViewCreated, so every view change
		// is posted to the UI thread.
		if (plotLayout != null && isAdded())
			plotLayout.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null && isAdded()) {
						// Replaces the layout's first child, the plot inflated from XML, with the
						// newly built one.
						plotLayout.removeView(plotLayout.getChildAt(0));
						plotLayout.addView(p);
						p.post(new Runnable() {
							@Override
							public void run() {
								if (isAdded()) {
									p.setup();
									// Scrolls by the share of maxX that has elapsed; for example
									// now - dt = 43200 with maxX = 86400 scrolls to half of
									// maxScroll. Negative values are floored at 0.
									p.setScrollWithAnimation(Math.max(((int) ((now - dt) / p.getMaxX() * p.getMaxScroll())), 0));
									// The field points to the new plot only after it has been
									// attached and set up.
									plot = p;
								}
							}
						});
					}
				}
			});
	}

	/**
	 * Values are converted to display units with convertPressure for labelling, and back with
	 * pressureToBase for y positions.
	 */
	void drawValueRuler(Paint paintRuler, Paint paintData, Plot p) {
		Context context = getContext();
		// r and s let the loops start on a multiple of 5 or 10 at or below the minimum. For a
		// minimum of 1003.4, r = s = 3, so both loops start at 1000 and the first label drawn is
		// 1005.
		int r = (int) WeatherUnits.convertPressure(context, p.getMinY()) % 5;
		int s = (int) WeatherUnits.convertPressure(context, p.getMinY()) % 10;
		// Spans under 5 display units get labels every 0.1 instead; for 29.8 to 30.1, i runs
		// 298..301.
		if (WeatherUnits.convertPressure(context, p.getMaxY()) - WeatherUnits.convertPressure(context, p.getMinY()) < 5) {
			for (int i = (int) WeatherUnits.convertPressure(context, p.getMinY()) * 10; i <= (int) (WeatherUnits.convertPressure(context, p.getMaxY()) * 10); i++) {
				p.addTextLabel(String.format(Locale.US, "%.1f", 0.1f * i), WeatherUnits.pressureToBase(context, i * 0.1f), paintRuler, paintRuler);
			}
		} else {
			for (int i = ((int) WeatherUnits.convertPressure(context, p.getMinY()) - r); i <= (int) WeatherUnits.convertPressure(context, p.getMaxY()); i += 5) {
				if (i > (int) WeatherUnits.convertPressure(context, p.getMinY()))
					p.addTextLabel(String.format(Locale.US, "%.0f", 1f * i), WeatherUnits.pressureToBase(context, i), paintRuler, paintRuler);
			}
		}
		// Horizontal grid lines every 10 display units, skipping any at or below the minimum.
		for (int i = ((int) WeatherUnits.convertPressure(context, p.getMinY()) - s); i <= (int) WeatherUnits.convertPressure(context, p.getMaxY()); i += 10) {
			if (i > (int) WeatherUnits.convertPressure(context, p.getMinY()))
				p.addLine(p.getMinX(), WeatherUnits.pressureToBase(context, i), p.getMaxX(), WeatherUnits.pressureToBase(context, i), paintData);
		}
	}

	void populatePlot(long location, final Plot p) {
		final Context context = getContext();
		// A detached fragment has no context, so nothing is drawn.
		if (context == null) return;
		try {
			Paint dashedLine = new Paint(Paint.ANTI_ALIAS_FLAG);
			dashedLine.setColor(getResources().getColor(R.color.colorPrimary));
			dashedLine.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextValues));
			dashedLine.setTextAlign(Paint.Align.LEFT);
			Paint dashedTextLine = new Paint(Paint.ANTI_ALIAS_FLAG);
			dashedTextLine.setColor(getResources().getColor(R.color.colorPrimary));
			dashedTextLine.setTextSize(getResources().getDimension(R.dimen.PlotRulerTextSecondValues));
			dashedTextLine.setTextAlign(Paint.Align.LEFT);
			dashedTextLine.setFakeBoldText(true);
			Paint axisLines = new Paint(Paint.ANTI_ALIAS_FLAG);
			axisLines.setStyle(Paint.Style.STROKE);
			axisLines.setColor(getResources().getColor(R.color.colorGray));
			Paint paintTextLabels = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintTextLabels.setColor(getResources().getColor(R.color.colorWhite));
			Paint paintData = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintData.setColor(getResources().getColor(R.color.colorTextDark));
			paintData.setTextSize(getResources().getDimension(R.dimen.PlotValuesTextSize));
			paintData.setTextAlign(Paint.Align.LEFT);
			Paint paintMax = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintMax.setStyle(Paint.Style.STROKE);
			paintMax.setStrokeWidth(3);
			paintMax.setColor(getResources().getColor(R.color.colorMax));

			// Clears anything added to this plot earlier, before content is added again.
			p.clearAll();
			p.setLabelText(String.format(Locale.getDefault(), "%s [%s]", getString(R.string.home_page_pressure), WeatherUnits.getPressUnitLabel(context)));
			p.setLabelTextY(String.format(Locale.getDefault(), "[%s]", WeatherUnits.getPressUnitLabel(context)));
			FragmentActivity activity = getActivity();

			if (activity != null && isAdded()) {
				Display display = activity.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// Despite its name, w holds the screen height. The plot is made at least half that
				// height, or 300 dp if that is larger.
				int w = size.y;
				p.setSuggestedMinimumHeight(Math.max(w / 2, (int) WeatherUnits.dpToPixels(context, 300)));

				String world;
				WeatherRecord record = new WeatherRecord();
				record.setLocationName(location + "");
				// The MSL preference picks which codes are used for the query; the two branches
				// differ only in those codes and the world flag.
				if (WeatherUnits.isPressMslEnabled(context)) {
					record.applyLocation(context, "101", "0", "0");
					world = "1";
				} else {
					record.applyLocation(context, "1", "0", "0");
					world = "0";
				}
				record.resolvePairId(context, "3", world);
				record.refreshExisting(context);
				WeatherRecord[] array = record.loadAllMatching(context);
				// nothing stored for the chosen source: fall back to the default one
				if (array == null || array.length <= 0) {
					record.applyLocation(context, "1", "0", "0");
					record.resolvePairId(context, "3", "0");
					record.refreshExisting(context);
					array = record.loadAllMatching(context);
				}

				WeatherRecord r;
				long time, highTime;
				float temp, high, low;
				// highTime stays fixed at the queried record's time and becomes the x origin, also
				// passed as dt to drawTimeRuler. The value read through getTemperature is the
				// pressure being plotted.
				highTime = time = Long.parseLong(record.getTime());
				low = high = Float.parseFloat(record.getTemperature());
				// Every reading adds a point, and each one except the last adds a segment to the
				// next. After the loop, time holds the last reading's time.
				for (int a = 0; a < array.length; a++) {
					r = array[a];
					temp = Float.parseFloat(r.getTemperature());
					time = Long.parseLong(r.getTime());
					float x;
					float xr;
					if (a < array.length - 1) {
						x = Float.parseFloat(array[a + 1].getTemperature());
						xr = Long.parseLong(array[a + 1].getTime());
						p.addLine(time - highTime, temp, xr - highTime, x, paintData);
					}
					// Conversion mode 3 is labelled with two decimals; every other mode uses none.
					if (WeatherUnits.getPressConversion(context) != 3)
						p.addPoint(String.format(Locale.getDefault(), "%.0f", WeatherUnits.convertPressure(context, temp)),
								time - highTime, temp, paintData, paintData);
					else
						p.addPoint(String.format(Locale.getDefault(), "%.2f", WeatherUnits.convertPressure(context, temp)),
								time - highTime, temp, paintData, paintData);
					if (high < temp)
						high = temp;
					if (low > temp)
						low = temp;
				}
				// Pads the x range by 3 h on each side of the data.
				p.setMinX(-10800.0F);
				p.setMaxX(time - highTime + 10800L);
				// Pads the y range by 200 below and 300 above, in stored units.
				p.setMinY((int) (low - 200));
				p.setMaxY((int) (high + 300));
				drawValueRuler(dashedLine, axisLines, p);
				// Ruler labels use dashedLine, date labels use dashedTextLine, time windows use
				// paintTextLabels and the current-time line uses paintMax.
				drawTimeRuler(highTime, dashedLine, dashedTextLine, paintTextLabels, paintMax, p);
			}
		} catch (Exception e) {
			// Any exception, such as a parse failure or a null result, ends in the no-data
			// message, posted to the UI thread.
			if (getActivity() != null && isAdded())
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

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getViewController().setTitle(getString(R.string.home_page_pressure));
		getViewController().setBackButtonVisible(false);
		getViewController().setHomeButtonVisible(false);
		// 8 is the value of View.GONE.
		getViewController().setToolbarVisibility(8);
		plotLayout = (LinearLayout) view.findViewById(R.id.layoutPlot);
		plot = (Plot) view.findViewById(R.id.plot);
		FloatingActionButton fullScreen = (FloatingActionButton) view.findViewById(R.id.fullScreen);
		FragmentActivity activity = getActivity();
		if (activity != null && isAdded()) {
			// Hidden until drawTimeRuler swaps in the populated plot.
			plot.setVisibility(View.INVISIBLE);
			String loc = WeatherUnits.getStringPreference(getContext(), "location");
			if (!loc.isEmpty())
				location = Long.parseLong(loc);
			// Loading runs off the UI thread; each step that touches views posts back to it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A detached fragment has no context to build the plot with.
					if (!isAdded()) return;
					Plot p = new Plot(getContext(), plot);
					p.setShowLabel(WeatherUnits.getBooleanPreference(getContext(), CHECK_LABELS_KEY));
					// Checked again because the fragment can be detached while the plot is being
					// built.
					if (isAdded())
						populatePlot(location, p);
				}
			}).start();
			fullScreen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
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
