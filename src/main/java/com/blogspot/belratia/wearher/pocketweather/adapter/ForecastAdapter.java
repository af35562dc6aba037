/*
 * Builds the daily forecast cards for the fragment's selected location from stored weather
 * records. The constructor reuses days from a static cache shared by every instance when the
 * cached entry still matches the saved location and no day is stale. Otherwise it starts a
 * background thread that runs loadForecast. That method lets buildDays set the day windows, fills
 * each DayForecast through the compute methods in a fixed order, then publishes the list on the UI
 * thread. Each compute method walks its records with one cursor carried from day to day, so both
 * records and days must be in ascending time order. Positions past the last day become a refresh
 * row that asks the fragment's view controller to download again.
 */
package com.blogspot.belratia.wearher.pocketweather.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.SavedLocation;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;
import com.blogspot.belratia.wearher.pocketweather.fragments.HomePageFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ForecastAdapter extends RecyclerView.Adapter {

	private static String logTag = "devCode" + ForecastAdapter.class.getSimpleName();
	private Context context;
	private String cityId;
	/**
	 * Shared by all adapter instances and keyed by cityId. loadForecast appends without removing
	 * older entries, so several entries may match one city; the constructor then uses the last
	 * match in list order.
	 */
	private static ArrayList<CacheEntry> cache = new ArrayList();
	private HomePageFragment fragment;
	private RecyclerView recyclerView;
	/**
	 * While true, onBindViewHolder hides every row. It is cleared by a cache hit, by
	 * showLoadFailed, or at the end of loadForecast.
	 */
	private boolean loading;
	/**
	 * Holds the fragment's getLocationName() value. It is stored in new cache entries and later
	 * compared against the saved location's getExtraThree().
	 */
	private String updateTime;
	private ArrayList<DayForecast> days = new ArrayList();
	/**
	 * When true, getItemCount adds one trailing position that has no DayForecast; it is bound as
	 * the refresh row.
	 */
	private boolean hasPastDay = false;
	private boolean horizontal;
	/**
	 * Widest card width seen so far. Post callbacks in onBindViewHolder use it to give every card
	 * the same minimum width.
	 */
	private int maxWidth = 0;

	/**
	 * Must run on the UI thread, because it reads fragment state and the layout manager. It either
	 * takes days from the cache or starts exactly one background load; it never does both.
	 */
	public ForecastAdapter(RecyclerView recyclerView, HomePageFragment homePageFragment) {

		this.recyclerView = recyclerView;
		this.fragment = homePageFragment;
		this.context = homePageFragment.getContext();
		// Concatenating with an empty string turns the numeric id into the String key used for the
		// cache and for record queries.
		this.cityId = (homePageFragment.getSelectedLocationId()) + "";
		this.updateTime = homePageFragment.getLocationName();
		this.loading = true;

		// Horizontal only with a layout manager whose getOrientation() returns 1. The cast assumes it
		// is a LinearLayoutManager.
		this.horizontal = (this.recyclerView == null || this.recyclerView.getLayoutManager() == null) == false && ((LinearLayoutManager)this.recyclerView.getLayoutManager()).getOrientation() == 1;

		CacheEntry foundCache = null;
		ArrayList<CacheEntry> invalidCachePosition = new ArrayList();
		// Entries for this city that fail the match are collected first and removed after the
		// loop. Removing them inside the for-each would throw ConcurrentModificationException.
		for(CacheEntry cacheEntry : cache){
			if(cacheEntry.cityId.equals(this.cityId)){
				SavedLocation location = new SavedLocation();
				location.loadById(context, cacheEntry.cityId);

				// An entry is reused only if its stored update value, latitude and longitude equal
				// the saved location's getExtraThree, getExtraOne and getExtraTwo. Any change to
				// those values forces a reload.
				if(cacheEntry.updateTime.equals(location.getExtraThree()) && cacheEntry.latitude.equals(location.getExtraOne()) && cacheEntry.longitude.equals(location.getExtraTwo())){
					this.days = cacheEntry.days;
					this.hasPastDay = cacheEntry.hasPastDay;
					this.loading = false;
					foundCache = cacheEntry;
				}else invalidCachePosition.add(cacheEntry);
			}
		}
		// removeAll drops every listed entry, so no mismatched entry for this city survives this
		// pass.
		if(invalidCachePosition.size() > 0) cache.removeAll(invalidCachePosition);
		// With no selected location, nothing is loaded. Unless a cache hit cleared it, loading
		// stays true and the single row stays hidden.
		if(fragment.getSelectedLocationId() <= 0) return;

		if(days.size() > 0) {

			// Cached days are stale once any day's computed time is in the past: the midpoint of
			// sunrise and sunset, plus secondsToEndOfDay of that midpoint. The first stale day drops the
			// entry and starts a single reload.
			for(DayForecast dayForecast : days){
				long now = TimeUtils.currentUtcSeconds();
				long sunriseLength = dayForecast.sunset - dayForecast.sunrise;
				long timeSunrise = dayForecast.sunrise + sunriseLength / 2;
				long midDayTime = timeSunrise + TimeUtils.secondsToEndOfDay(timeSunrise);
				if(midDayTime >= now){
					continue;
				}
				// foundCache is the entry whose days were just assigned. Removing it lets
				// loadForecast add a fresh entry, while the stale days are still shown until the
				// reload publishes.
				cache.remove(foundCache);
				// loadForecast reads the record store, so it runs off the UI thread. Any exception
				// switches the view to the refresh row through showLoadFailed.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							loadForecast();
						} catch (Exception e) {
							e.printStackTrace();
							showLoadFailed();
						}
					}
				}).start();
				return;
			}
			// Every cached day is still current, so the cached list is used without reloading.
			return;
		}

		// No usable cache entry exists: days is empty and loading is true until loadForecast or
		// showLoadFailed finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loadForecast();
				} catch (Exception e) {
					e.printStackTrace();
					showLoadFailed();
				}
			}
		}).start();
	}

	/**
	 * After a failed load the rows are bound again with loading cleared and the refresh row added,
	 * so the forecast can be downloaded anew.
	 */
	private void showLoadFailed() {
		// getActivity returns null once the fragment is detached; the failure is then dropped,
		// because no UI thread can be reached.
		final android.support.v4.app.FragmentActivity activity = fragment.getActivity();
		if(activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Setting hasPastDay makes getItemCount return at least one row with no
				// DayForecast. For example, with no days, position 0 makes days.get throw, the
				// caught error leaves dayForecast null, and the refresh row is shown.
				ForecastAdapter.this.hasPastDay = true;
				ForecastAdapter.this.loading = false;
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Day temperature is the highest record between sunrise and sunset, and night the lowest from
	 * sunset to the next sunrise; the last day's night value is the lowest record after its sunset.
	 * -271 and 500 are no-value sentinels that onBindViewHolder
	 * checks.
	 */
	private void computeTemperatures(WeatherRecord[] tempMinMaxResultSet, ArrayList<DayForecast> daysResultSet) {

		// Days are collected here and removed after the loop, so the list is not changed while it
		// is indexed.
		ArrayList<DayForecast> invalid = new ArrayList();
		DayForecast prevDay = null;
		// The record index carries over from one day to the next.
		int tempMinmaxIndex = 0;
		// Each pass sets this day's daytime value and the previous day's night value, because a
		// night spans from one day's sunset to the next day's sunrise.
		for (int i = 0; i < daysResultSet.size(); i++) {
			DayForecast dayForecast = daysResultSet.get(i);

			float maxDayTemp = -271.0F;
			float minDayTemp = 500.0F;
			float minNightTemp = 500.0F;

			// A record exactly at sunrise or sunset satisfies none of the strict comparisons below
			// and is ignored.
			for (; tempMinmaxIndex < tempMinMaxResultSet.length; tempMinmaxIndex++) {
				WeatherRecord tempMaxRecord = tempMinMaxResultSet[tempMinmaxIndex];
				long tempMinMaxTime = Long.parseLong(tempMaxRecord.getTime());

				if (dayForecast.sunrise < tempMinMaxTime && dayForecast.sunset > tempMinMaxTime) {
					float tempValue = Float.parseFloat(tempMaxRecord.getTemperature());
					if (tempValue > maxDayTemp) {
						maxDayTemp = tempValue;
					}
				}

				// Records between the previous sunset and this sunrise belong to the previous
				// day's night, held here in minDayTemp.
				if (prevDay != null) {
					if (dayForecast.sunrise > tempMinMaxTime && prevDay.sunset < tempMinMaxTime) {
						float tempValue = Float.parseFloat(tempMaxRecord.getTemperature());
						if (tempValue < minDayTemp) {
							minDayTemp = tempValue;
						}
					}
				}

				// Only the last day scans to the end of the records. Any other day stops at the
				// first record after its sunset and leaves that record for the next day's night
				// window.
				if (i == daysResultSet.size() - 1 && dayForecast.sunset < tempMinMaxTime) {
					float tempValue = Float.parseFloat(tempMaxRecord.getTemperature());
					if (tempValue < minNightTemp) {
						minNightTemp = tempValue;
					}
				} else if (dayForecast.sunset < tempMinMaxTime) {
					break;
				}
			}

			// A day with no daytime records stays valid and keeps -271 as tempDay; the row then
			// shows a dash.
			dayForecast.valid = true;
			dayForecast.tempDay = maxDayTemp;
			if (prevDay != null) {
				prevDay.tempNight = minDayTemp;
			}

			if (i == daysResultSet.size() - 1) {
				dayForecast.tempNight = minNightTemp;
				// The last day is dropped only when it found no night value and the previous day
				// did have one (or there is no previous day). If the previous night is also empty,
				// the last day is kept.
				if (minNightTemp == 500.0F && (prevDay == null || prevDay.tempNight != 500.0F)) {
					dayForecast.valid = false;
					invalid.add(dayForecast);
				}
			}
			prevDay = dayForecast;

		}

		daysResultSet.removeAll(invalid);
	}

	/**
	 * Sets cloudCover to the mean of the records strictly between dayStart and dayEnd. With no
	 * such records, nr is 0 and the float division gives NaN; every threshold test in
	 * onBindViewHolder then fails and the sun icon is chosen.
	 */
	private void computeCloudCover(WeatherRecord[] cloudResultSet, ArrayList<DayForecast> daysResultSet) {

		int cloudIndex = 0;
		for (DayForecast dayForecast : daysResultSet) {

			float max = 0;
			int nr = 0;
			for (; cloudIndex < cloudResultSet.length; cloudIndex++) {
				WeatherRecord cloudRecord = cloudResultSet[cloudIndex];
				long cloudTime = Long.parseLong(cloudRecord.getTime());

				// A record exactly at dayEnd is neither inside nor after the window, so the loop
				// moves past it without using it.
				if (dayForecast.dayStart < cloudTime && dayForecast.dayEnd > cloudTime) {
					float cloudValue = Float.parseFloat(cloudRecord.getTemperature());
					max += cloudValue;
					nr++;
				} else if (dayForecast.dayEnd < cloudTime) {
					break;
				}
			}
			dayForecast.cloudCover = max / nr;
		}
	}

	/**
	 * Keeps the largest per-record value of the day as convective. Values that reach the threshold
	 * are counted and their times are recorded for computePrecipitationChance.
	 */
	private void computeConvective(WeatherRecord[] convectiveResultSet, ArrayList<DayForecast> daysResultSet) {

		int convectiveIndex = 0;
		for (DayForecast dayForecast : daysResultSet) {

			float max = 0;
			int nr = 0;
			for (; convectiveIndex < convectiveResultSet.length; convectiveIndex++) {
				WeatherRecord rainRecordConvective = convectiveResultSet[convectiveIndex];
				long rainTimeConvective = Long.parseLong(rainRecordConvective.getTime());

				if (dayForecast.dayStart < rainTimeConvective && dayForecast.dayEnd > rainTimeConvective) {
					float rainValueConvective = Float.parseFloat(rainRecordConvective.getTemperature());
					if (max < rainValueConvective) max = rainValueConvective;
					// The value is scaled by 3600 before the 0.05 test; for example, 0.00002 gives
					// 0.072 and counts as a precipitating step.
					if (rainValueConvective * 3600.0F >= 0.05) {
						nr++;
						dayForecast.precipitationTimes.add(rainTimeConvective);
					}

				} else if (dayForecast.dayEnd < rainTimeConvective) {
					break;
				}
			}
			dayForecast.convective = max;
			// precipitationSteps keeps the larger of this count and the one computeLarge set
			// earlier.
			if(dayForecast.precipitationSteps < nr) dayForecast.precipitationSteps = nr;
			// hasPrecipitation is only ever set to true, so a day flagged by computeLarge stays
			// flagged. The ice, freezing, snow and chance passes read this flag, so they must run
			// after both passes that set it.
			if(max * 3600.0F >= 0.05){
				dayForecast.hasPrecipitation = true;
			}
		}
	}

	/**
	 * Sets ice to 1 as soon as the running sum of in-window values is positive, and to 0
	 * otherwise. Days without precipitation are skipped without advancing the cursor; their
	 * records are passed over later because they fall before the next dayStart.
	 */
	private void computeIce(WeatherRecord[] iceResultSet, ArrayList<DayForecast> daysResultSet) {

		int iceIndex = 0;

		for (DayForecast dayForecast : daysResultSet) {

			if (!dayForecast.hasPrecipitation) continue;
			float max = 0;

			for (; iceIndex < iceResultSet.length; iceIndex++) {
				WeatherRecord rainRecordIce = iceResultSet[iceIndex];
				long rainTimeIce = Long.parseLong(rainRecordIce.getTime());

				if (dayForecast.dayStart < rainTimeIce && dayForecast.dayEnd > rainTimeIce) {
					float rainValue = Float.parseFloat(rainRecordIce.getTemperature());
					max += rainValue;
					// Breaking leaves the cursor on a record inside this day. It lies before the
					// next dayStart, so the next day skips it.
					if(max > 0) break;
				} else if(dayForecast.dayEnd < rainTimeIce) {
					break;
				}
			}
			dayForecast.ice = max > 0 ? 1 : 0;
		}
	}

	/**
	 * Works like computeIce, but only for precipitating days that computeIce did not flag, and
	 * writes the result to freezing.
	 */
	private void computeFreezing(WeatherRecord[] freezingResultSet, ArrayList<DayForecast> daysResultSet){
		int freezingIndex = 0;

		for (DayForecast dayForecast : daysResultSet) {

			if (!dayForecast.hasPrecipitation) continue;
			if (dayForecast.ice != 0) continue;
			float max = 0;

			for (; freezingIndex < freezingResultSet.length; freezingIndex++) {
				WeatherRecord rainRecordIce = freezingResultSet[freezingIndex];
				long rainTimeIce = Long.parseLong(rainRecordIce.getTime());

				if (dayForecast.dayStart < rainTimeIce && dayForecast.dayEnd > rainTimeIce) {
					float rainValue = Float.parseFloat(rainRecordIce.getTemperature());
					max += rainValue;
					if (max > 0) break;
				} else if (dayForecast.dayEnd < rainTimeIce) break;
			}
			dayForecast.freezing = max > 0 ? 1 : 0;
		}
	}

	/**
	 * Works like computeIce for precipitating days that have neither ice nor freezing. It also
	 * overwrites precipitationChance with 100 when snow is found and 0 otherwise.
	 */
	private void computeSnow(WeatherRecord[] snowResultSet, ArrayList<DayForecast> daysResultSet){

		int freezingIndex = 0;
		for (DayForecast dayForecast : daysResultSet) {

			if (!dayForecast.hasPrecipitation) continue;
			if (dayForecast.ice != 0) continue;
			if (dayForecast.freezing != 0) continue;
			float max = 0;

			for (; freezingIndex < snowResultSet.length; freezingIndex++) {
				WeatherRecord rainRecordIce = snowResultSet[freezingIndex];
				long rainTimeIce = Long.parseLong(rainRecordIce.getTime());

				if (dayForecast.dayStart < rainTimeIce && dayForecast.dayEnd > rainTimeIce) {
					float rainValue = Float.parseFloat(rainRecordIce.getTemperature());
					max += rainValue;
					if (max > 0) break;
				} else if (dayForecast.dayEnd < rainTimeIce) break;
			}
			dayForecast.snow = max > 0 ? 1 : 0;
			if(dayForecast.snow == 1) dayForecast.precipitationChance = 100;
			else dayForecast.precipitationChance = 0;
		}	
	}

	/**
	 * Appends one DayForecast for each day from today up to the last record's day, and sets
	 * hasPastDay when the records start well before now. Each day window runs from half a day
	 * before to half a day after a centre time shifted by the longitude offset.
	 */
	private void buildDays(WeatherRecord[] tempResultSet, ArrayList<DayForecast> daysResultSet){

		long nowTime = TimeUtils.currentUtcSeconds();
		SavedLocation savedLocation = new SavedLocation();
		savedLocation.loadById(this.context, this.cityId + "");
		// The saved location stores longitude in millionths of a degree; for example, "30000000"
		// becomes 30.0.
		double longitudine = Double.parseDouble(savedLocation.getExtraTwo()) / 1000000;
		long dayHour = Math.round(Math.floor(nowTime / (double) TimeUtils.SECONDS_PER_DAY)) * TimeUtils.SECONDS_PER_DAY;
		// The cast applies to longitudine before the multiplication, so whole degrees are used:
		// 30.7 becomes 30, giving 30 * 3600 / 15 = 7200 seconds.
		long zoneOffsetSeconds = (long) longitudine * 3600 / 15;
		dayHour = dayHour - zoneOffsetSeconds;
		// todayTime is the centre of today's window and tomorrowTime its end; both are used to
		// classify each generated day.
		long todayTime = dayHour + (TimeUtils.SECONDS_PER_DAY / 2);
		long tomorrowTime = dayHour + TimeUtils.SECONDS_PER_DAY;

		long minRecordTime = 0;
		// If the first record's time cannot be parsed, the loop below takes the first parseable
		// one. An empty array throws here, the loop does not run, and minRecordTime stays 0.
		try {
			minRecordTime = Long.parseLong(tempResultSet[0].getTime());
		} catch (Exception ex) {
			boolean found = false;
			for (WeatherRecord mintempRecord : tempResultSet) {
				try {
					minRecordTime = Long.parseLong(mintempRecord.getTime());
					found = true;
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!found) minRecordTime = 0;
		}
		long maxRecordTime = 0;
		try {
			maxRecordTime = Long.parseLong(tempResultSet[tempResultSet.length - 1].getTime());
		} catch (Exception ex) {
			boolean found = false;
			// Scans backward from the last record, so i = 1 is the last element and i = length is
			// the first.
			for (int i = 1; i <= tempResultSet.length; i++) {
				try {
					maxRecordTime = Long.parseLong(tempResultSet[tempResultSet.length - i].getTime());
					found = true;
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!found) maxRecordTime = 0;
		}

		// The first centre is the middle of the shifted day that holds the first record.
		long tmpTime = Math.round(Math.floor(minRecordTime / (double) TimeUtils.SECONDS_PER_DAY)) * TimeUtils.SECONDS_PER_DAY;
		tmpTime = tmpTime - zoneOffsetSeconds;
		long halfDayTime = TimeUtils.SECONDS_PER_DAY / 2;
		tmpTime = tmpTime + halfDayTime;
		// ceil rounds up to the day boundary after the last record. With both times 0, maxTempTime
		// is -offset and the first centre is -offset plus half a day, so no days are built.
		long maxTempTime = Math.round(Math.ceil(maxRecordTime / (double) TimeUtils.SECONDS_PER_DAY)) * TimeUtils.SECONDS_PER_DAY;
		maxTempTime = maxTempTime - zoneOffsetSeconds;

		while (tmpTime <= maxTempTime) {

			long endTimeDay = tmpTime + halfDayTime;

			// Windows ending before tomorrowTime lie before today's window and produce no card.
			if (endTimeDay < tomorrowTime) {
				// A past day counts only if the first record is more than three quarters of a day
				// before now; this adds the refresh row.
				if (minRecordTime < nowTime && Math.abs(minRecordTime - nowTime) > (TimeUtils.SECONDS_PER_DAY*3/4)) {
					hasPastDay = true;
				}

				tmpTime += TimeUtils.SECONDS_PER_DAY;
				continue;
			}

			String sunriseSunsetGroup = tmpTime + "";
			// The daylight window is looked up by the day's centre time as a string. A 0 sunrise
			// or sunset falls back to that centre time.
			long[] sunriseSunsetArray = WeatherUnits.getDaylightWindow(this.context, this.cityId, sunriseSunsetGroup);
			long sunrise = sunriseSunsetArray[0];
			long sunset = sunriseSunsetArray[1];
			if (sunrise == 0) sunrise = tmpTime;
			if (sunset == 0) sunset = tmpTime;

			final DayForecast dayForecast = new DayForecast();

			dayForecast.dayStart = tmpTime - halfDayTime;
			dayForecast.sunrise = sunrise;
			dayForecast.sunset = sunset;
			dayForecast.dayEnd = endTimeDay;
			dayForecast.complete = false;

			// The window whose centre is within half a day of todayTime gets the localized "today"
			// label; other days get the short weekday name in the default locale.
			if (Math.abs(tmpTime - todayTime) < halfDayTime) {
				dayForecast.dayLabel = context.getResources().getString(R.string.day_today).toUpperCase();
			} else {
				dayForecast.dayLabel = TimeUtils.formatLocal("EEE", new Date(1000L * tmpTime), Locale.getDefault());
			}

			daysResultSet.add(dayForecast);
			tmpTime += TimeUtils.SECONDS_PER_DAY;
		}
	}

	/**
	 * Stores the lowest in-window value, starting from 10, so a day with no records gets 10 and
	 * onBindViewHolder shows the plain icon.
	 */
	private void computeLiftIndex(WeatherRecord[] liftIndexResultSet, ArrayList<DayForecast> daysResultSet) {

		int liftIndexIndex = 0;
		for (DayForecast dayForecast : daysResultSet) {

			float liftedIndexMinim = 10;
			for (; liftIndexIndex < liftIndexResultSet.length; liftIndexIndex++) {
				WeatherRecord liitedIndexRecord = liftIndexResultSet[liftIndexIndex];
				long liftedIndexTime = Long.parseLong(liitedIndexRecord.getTime());

				if (dayForecast.dayStart < liftedIndexTime && dayForecast.dayEnd > liftedIndexTime) {
					float liftedIndexValue = Float.parseFloat(liitedIndexRecord.getTemperature());
					if (liftedIndexMinim > liftedIndexValue) {
						liftedIndexMinim = liftedIndexValue;
						// Below -6 the most severe colour is already chosen in onBindViewHolder,
						// so later records cannot change the outcome.
						if (liftedIndexMinim < -6) break;
					}
				} else if (dayForecast.dayEnd < liftedIndexTime) {
					break;
				}
			}
			dayForecast.liftIndex = liftedIndexMinim;
		}
	}

	/**
	 * Averages the rounded positive values whose times were flagged by computeLarge or
	 * computeConvective. For example, 40.4 and 59.6 round to 40 and 60 and give 50. With no
	 * flagged positive values, nr is 0 and the result is NaN.
	 */
	private void computePrecipitationChance(WeatherRecord[] residentResultSet, ArrayList<DayForecast> daysResultSet){
		int residentIndex = 0;
		for (DayForecast dayForecast : daysResultSet) {

			if (!dayForecast.hasPrecipitation) continue;
			float max = 0;
			int nr = 0;

			for (; residentIndex < residentResultSet.length; residentIndex++) {
				WeatherRecord convectiveRecord = residentResultSet[residentIndex];
				long rainTimeConvective = Long.parseLong(convectiveRecord.getTime());

				if (dayForecast.dayStart < rainTimeConvective && dayForecast.dayEnd > rainTimeConvective) {
					float value = Float.parseFloat(convectiveRecord.getTemperature());
					value = Math.round(value);
					// The contains lookup requires precipitationTimes to be filled first, so this
					// pass must run after computeLarge and computeConvective.
					if (value > 0 && dayForecast.precipitationTimes.contains(rainTimeConvective)) {
						max += value;
						nr++;
					}

				} else if (dayForecast.dayEnd < rainTimeConvective) {
					break;
				}
			}
			dayForecast.precipitationChance = max / nr;
		}
	}

	/**
	 * Same scan as computeConvective, storing the day's largest value in large. It runs first, so
	 * its count sets precipitationSteps before computeConvective compares against it.
	 */
	private void computeLarge(WeatherRecord[] largeResultSet, ArrayList<DayForecast> daysResultSet){

		int residentIndex = 0;
		for (DayForecast dayForecast : daysResultSet) {

			float max = 0;
			int nr = 0;

			for (; residentIndex < largeResultSet.length; residentIndex++) {
				WeatherRecord largeRecord = largeResultSet[residentIndex];
				long rainTimeConvective = Long.parseLong(largeRecord.getTime());

				if (dayForecast.dayStart < rainTimeConvective && dayForecast.dayEnd > rainTimeConvective) {
					float value = Float.parseFloat(largeRecord.getTemperature());
					if (max < value) max = value;
					if (value * 3600.0F >= 0.05) {
						nr++;
						dayForecast.precipitationTimes.add(rainTimeConvective);
					}
				} else if (dayForecast.dayEnd < rainTimeConvective) {
					break;
				}
			}
			dayForecast.large = max;
			if(dayForecast.precipitationSteps < nr) dayForecast.precipitationSteps = nr;
			if(max * 3600.0F >= 0.05){
				dayForecast.hasPrecipitation = true;
			}
		}
	}

	/**
	 * Runs on a background thread. Each series is fetched as a separate WeatherRecord query, and
	 * the compute passes are applied in a dependency order, so reordering them changes the
	 * results.
	 */
	private void loadForecast() {

		// A local list hides the field, so onBindViewHolder never sees a half-built list; only the
		// UI-thread step below publishes it.
		ArrayList<DayForecast> days = new ArrayList();

		String cityKey = cityId + "";

		WeatherRecord weatherRecordTemperature = new WeatherRecord();
		weatherRecordTemperature.setLocationName(cityKey);
		weatherRecordTemperature.applyLocation(context, "103", "0", "2");
		weatherRecordTemperature.resolvePairId(context, "0", "0");
		WeatherRecord[] resultSet = weatherRecordTemperature.loadAllMatching(context);
		// The temperature series both defines the day windows and supplies the temperatures, so
		// buildDays must run before every compute pass.
		buildDays(resultSet, days);
		computeTemperatures(resultSet, days);

		WeatherRecord weatherRecordLarge = new WeatherRecord();
		weatherRecordLarge.setLocationName(cityKey);
		weatherRecordLarge.applyLocation(context, "1", "0", "0");
		weatherRecordLarge.resolvePairId(context, "1", "7");
		computeLarge(weatherRecordLarge.loadAllMatching(context), days);

		WeatherRecord weatherRecordConvective = new WeatherRecord();
		weatherRecordConvective.setLocationName(cityKey);
		weatherRecordConvective.applyLocation(context, "1", "0", "0");
		weatherRecordConvective.resolvePairId(context, "1", "196");
		computeConvective(weatherRecordConvective.loadAllMatching(context), days);

		WeatherRecord weatherRecordIce = new WeatherRecord();
		weatherRecordIce.setLocationName(cityKey);
		weatherRecordIce.applyLocation(context, "1", "0", "0");
		weatherRecordIce.resolvePairId(context, "1", "194");
		computeIce(weatherRecordIce.loadAllMatching(context), days);

		WeatherRecord weatherRecordFreezing = new WeatherRecord();
		weatherRecordFreezing.setLocationName(cityKey);
		weatherRecordFreezing.applyLocation(context, "1", "0", "0");
		weatherRecordFreezing.resolvePairId(context, "1", "193");
		computeFreezing(weatherRecordFreezing.loadAllMatching(context), days);

		WeatherRecord weatherRecordResident = new WeatherRecord();
		weatherRecordResident.setLocationName(cityKey);
		weatherRecordResident.applyLocation(context, "1", "0", "0");
		weatherRecordResident.resolvePairId(context, "1", "39");
		WeatherRecord[] residentResultSet = weatherRecordResident.loadAllMatching(context);
		computePrecipitationChance(residentResultSet, days);

		WeatherRecord weatherRecordSnow = new WeatherRecord();
		weatherRecordSnow.setLocationName(cityKey);
		weatherRecordSnow.applyLocation(context, "1", "0", "0");
		weatherRecordSnow.resolvePairId(context, "1", "195");
		// computeSnow runs only when the series passed to computePrecipitationChance was empty. In
		// that case it replaces the chance values for days that are neither ice nor freezing.
		if(residentResultSet.length == 0) computeSnow(weatherRecordSnow.loadAllMatching(context), days);

		WeatherRecord weatherRecord = new WeatherRecord();
		weatherRecord.setLocationName(cityKey);
		weatherRecord.applyLocation(context, "10", "0", "0");
		weatherRecord.resolvePairId(context, "6", "1");
		computeCloudCover(weatherRecord.loadAllMatching(context), days);

		weatherRecord = new WeatherRecord();
		weatherRecord.setLocationName(cityKey);
		weatherRecord.applyLocation(context, "1", "0", "0");
		weatherRecord.resolvePairId(context, "7", "193");
		computeLiftIndex(weatherRecord.loadAllMatching(context), days);

		final android.support.v4.app.FragmentActivity activity = fragment.getActivity();
		// If the activity is gone or the fragment is paused, the result is discarded and no cache
		// entry is written.
		if(activity != null && !fragment.isPaused){

			final ArrayList<DayForecast> finalDays = days;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The adapter and the new cache entry share one list, so later changes to
					// these DayForecast objects are also seen through the cache.
					ForecastAdapter.this.days = finalDays;
					CacheEntry cacheEntry = new CacheEntry();
					cacheEntry.cityId = ForecastAdapter.this.cityId;
					SavedLocation location = new SavedLocation();
					location.loadById(ForecastAdapter.this.context, ForecastAdapter.this.cityId);
					cacheEntry.latitude = location.getExtraOne();
					cacheEntry.longitude = location.getExtraTwo();
					cacheEntry.updateTime = ForecastAdapter.this.updateTime;
					cacheEntry.hasPastDay = ForecastAdapter.this.hasPastDay;
					cacheEntry.days = ForecastAdapter.this.days;
					cache.add(cacheEntry);
					// Setting the adapter again and notifying it rebinds every row from the
					// published list.
					recyclerView.setAdapter(ForecastAdapter.this);
					RecyclerView.Adapter newAdapter = recyclerView.getAdapter();
					if (newAdapter != null) newAdapter.notifyDataSetChanged();
				}
			});
		}

		// Written from the background thread, so it may be cleared before the posted UI update
		// runs.
		this.loading = false;
	}

	@Override
	public int getItemCount() {
		// With no days one placeholder row is kept; it stays hidden while loading and becomes the
		// refresh row after a failure.
		if(this.days.size() == 0) return 1;
		return this.hasPastDay ? days.size() + 1 : days.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// getAdapterPosition is used instead of position; an index past the list, such as the
		// extra hasPastDay row, is caught and leaves dayForecast null.
		ForecastViewHolder forecastViewHolder = (ForecastViewHolder) holder;
		if(loading){
			forecastViewHolder.root.setVisibility(View.INVISIBLE);
			return;
		}

		DayForecast dayForecast = null;
		try{
			dayForecast = days.get(holder.getAdapterPosition());
		}catch (Exception e){
			Log.d(logTag, "List get element error!!!");
		}

		if(dayForecast != null) {
			Locale locale = Locale.getDefault();
			float firstTemp = WeatherUnits.kelvinToDisplayTemp(this.context, dayForecast.tempDay);
			float secondTemp = WeatherUnits.kelvinToDisplayTemp(this.context, dayForecast.tempNight);

			String measureUnit = WeatherUnits.getTempUnitLabel(this.context);
			// The horizontal layout may lack a day view, in which case the label goes into the
			// temperature text; for example, "MON 21/12" followed by the unit label. The else
			// branch requires the row to have a day view.
			if(horizontal && forecastViewHolder.dayText == null){
				if(dayForecast.tempDay != -271.0F && dayForecast.tempNight != 500.0F)
					forecastViewHolder.temperatureText.setText(String.format(locale, "%s %d/%d%s", dayForecast.dayLabel, Math.round(firstTemp), Math.round(secondTemp), measureUnit));
				else if(dayForecast.tempDay == -271.0F && dayForecast.tempNight != 500.0F)
					forecastViewHolder.temperatureText.setText(String.format(locale, "%s -/%d%s", dayForecast.dayLabel, Math.round(secondTemp), measureUnit));
				else if(dayForecast.tempDay != -271.0F)
					forecastViewHolder.temperatureText.setText(String.format(locale, "%s %d/-%s", dayForecast.dayLabel, Math.round(firstTemp), measureUnit));
				else
					forecastViewHolder.temperatureText.setText(String.format(locale, "%s -/-%s", dayForecast.dayLabel, measureUnit));
			}else{
				forecastViewHolder.dayText.setText(String.format(Locale.getDefault(), "%s", dayForecast.dayLabel));

				if(dayForecast.tempDay != -271.0F && dayForecast.tempNight != 500.0F)
					forecastViewHolder.temperatureText.setText(String.format(locale, "%d/%d%s", Math.round(firstTemp), Math.round(secondTemp), measureUnit));
				else if(dayForecast.tempDay == -271.0F && dayForecast.tempNight != 500.0F)
					forecastViewHolder.temperatureText.setText(String.format(locale, "-/%d%s", Math.round(secondTemp), measureUnit));
				else if(dayForecast.tempDay != -271.0F)
					forecastViewHolder.temperatureText.setText(String.format(locale, "%d/-%s", Math.round(firstTemp), measureUnit));
				else
					forecastViewHolder.temperatureText.setText(String.format(locale, "-/-%s", measureUnit));
			}
		}else{
			forecastViewHolder.root.setVisibility(View.INVISIBLE);
		}
		// A day left invalid by computeTemperatures keeps its place, so later positions still line
		// up, but it is hidden.
		if(dayForecast != null && !dayForecast.valid) {
			forecastViewHolder.root.setVisibility(View.INVISIBLE);
			return;
		}else if(dayForecast == null){
			forecastViewHolder.root.setVisibility(View.GONE);
			if(this.days == null) return;
			// With no days and no past-day flag, the placeholder row stays GONE instead of
			// offering a refresh.
			if(this.days.size() <= 0 && !hasPastDay) return;

			if(forecastViewHolder.dayText != null) forecastViewHolder.dayText.setVisibility(View.INVISIBLE);
			forecastViewHolder.root.setVisibility(View.VISIBLE);

			forecastViewHolder.weatherImage.setVisibility(View.GONE);
			forecastViewHolder.temperatureText.setVisibility(View.VISIBLE);
			forecastViewHolder.temperatureText.setText(R.string.location_refresh);
			forecastViewHolder.refreshButton.setVisibility(View.VISIBLE);
			forecastViewHolder.refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The download runs through the fragment's view controller for this adapter's
					// city id.
					fragment.getViewController().downloadForecast(fragment, ForecastAdapter.this.cityId);
				}
			});
			return;
		}else if(forecastViewHolder.dayText != null){
			forecastViewHolder.dayText.setVisibility(View.VISIBLE);
		}
		forecastViewHolder.root.setVisibility(View.VISIBLE);
		forecastViewHolder.weatherImage.setVisibility(View.VISIBLE);
		forecastViewHolder.temperatureText.setVisibility(View.VISIBLE);
		forecastViewHolder.refreshButton.setVisibility(View.GONE);
		// Views are recycled, so the refresh listener and visibilities set for the refresh row
		// must be reset on normal rows.
		forecastViewHolder.refreshButton.setOnClickListener(null);


		// Precipitation icons depend, in order, on ice, freezing and precipitation chance (90 and
		// above, 10 and above, below 10). Dry days step through cloud cover above 80, 60, 40 and
		// 20; for example, 45 selects the two-clouds-and-sun icon.
		int resource = R.drawable.ic_cloud_rain_snow_black_24px;
		if(dayForecast.hasPrecipitation){
			if(dayForecast.ice > 0.){
				if(dayForecast.cloudCover > 80) resource = R.drawable.ic_cloud_snow_black_24px;
				else resource = R.drawable.ic_cloud_sun_snow_black_24px;
			}else if(dayForecast.freezing > 0){
				if(dayForecast.cloudCover > 80) resource = R.drawable.ic_cloud_rain_snow_black_24px;
				else resource = R.drawable.ic_cloud_sun_rain_snow_black_24px;
			}else if(dayForecast.precipitationChance >= 90){
				if(dayForecast.cloudCover > 80) resource = R.drawable.ic_cloud_snow_black_24px;
				else resource = R.drawable.ic_cloud_sun_snow_black_24px;
			}else if(dayForecast.precipitationChance >= 10){
				if(dayForecast.cloudCover > 80) resource = R.drawable.ic_cloud_rain_snow_black_24px;
				else resource = R.drawable.ic_cloud_sun_rain_snow_black_24px;
			}else{
				if(dayForecast.cloudCover > 80) resource = R.drawable.ic_cloud_rain_black_24px;
				else resource = R.drawable.ic_cloud_sun_rain_black_24px;
			}
		}else{
			if(dayForecast.cloudCover > 80) resource = R.drawable.ic_cloud_black_24px;
			else if(dayForecast.cloudCover > 60) resource = R.drawable.ic_cloud_sun_black_24px;
			else if(dayForecast.cloudCover > 40) resource = R.drawable.ic_2clouds_sun_black_24px;
			else if(dayForecast.cloudCover > 20) resource = R.drawable.ic_small_cloud_sun_black_24px;
			else resource = R.drawable.ic_sun_black_24px;
		}
		// Icon size follows the screen layout size class: large uses the 4x dimension, extra large
		// the 5x dimension, and all others the 3x dimension.
		int simpleResource = R.dimen.SimpleImage3x;
		int currentScreenType = this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if(currentScreenType == Configuration.SCREENLAYOUT_SIZE_LARGE) simpleResource = R.dimen.SimpleImage4x;
		else if(currentScreenType == Configuration.SCREENLAYOUT_SIZE_XLARGE) simpleResource = R.dimen.SimpleImage5x;

		Bitmap bitmap;
		// A positive lift index gives a plain tinted icon. Otherwise a storm badge is added, with
		// its colour chosen by the ranges (-2, 0], (-6, -2] and -6 or below; for example, -3
		// selects the storm-likely colour.
		if(dayForecast.liftIndex > 0){
			bitmap = WeatherUnits.createTintedIcon(this.context, resource, R.color.colorPrimaryLight, simpleResource);
		}else{
			int layerResourceColor;
			if(dayForecast.liftIndex > -2) layerResourceColor = R.color.colorLiftedIndexStormPossible;
			else if(dayForecast.liftIndex > -6) layerResourceColor = R.color.colorLiftedIndexStormLikely;
			else layerResourceColor = R.color.colorLiftedIndexSevereStormLikely;
			bitmap = WeatherUnits.createBadgedIcon(this.context, resource, R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, layerResourceColor, simpleResource);
		}
		forecastViewHolder.weatherImage.setImageBitmap(bitmap);

		// Runs after layout, when the card width is known. A narrower card gets the widest width
		// as its minimum and triggers a full rebind; this repeats until no card is narrower than
		// maxWidth.
		forecastViewHolder.root.post(new Runnable() {
			@Override
			public void run() {

				if(maxWidth < forecastViewHolder.cardView.getWidth()){
					maxWidth = forecastViewHolder.cardView.getWidth();
				}
				if(forecastViewHolder.cardView.getWidth() < maxWidth){
					forecastViewHolder.cardView.setMinimumWidth(maxWidth);
					ForecastAdapter.this.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Setting updateTime to "0" makes the next constructor's comparison with the saved location's
	 * getExtraThree fail unless that value is also "0". The entry is then removed and the forecast
	 * reloaded.
	 */
	public void invalidateLocation(String locationId) {

		for(CacheEntry cacheEntry : cache) {
			if(cacheEntry.cityId.equals(locationId)) {
				cacheEntry.updateTime = "0";
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int isHorizontal) {

		View v;
		if (horizontal){
			v = LayoutInflater.from(this.context).inflate(R.layout.item_row_day_forecast, parent, false);
		}else{
			v = LayoutInflater.from(this.context).inflate(R.layout.item_row_day_vertical_forecast, parent, false);
		}

		return new ForecastViewHolder(v);
	}

	/**
	 * Times are epoch seconds compared against TimeUtils.currentUtcSeconds(); dayStart and dayEnd
	 * bound the window used by every compute pass.
	 */
	private class DayForecast {
		long sunrise = 0;
		long sunset = 0;
		long dayStart = 0;
		long dayEnd = 0;
		String dayLabel = "";
		/**
		 * tempDay uses -271 and tempNight uses 500 as no-value markers; real values go through
		 * kelvinToDisplayTemp before display.
		 */
		float tempDay = 0;
		float tempNight = 0;
		/**
		 * ice, freezing and snow hold 1 or 0, as set by their compute passes.
		 */
		float ice = 0;
		float freezing = 0;
		float snow = 0;
		double convective = 0;
		double large = 0;
		boolean hasPrecipitation = false;
		/**
		 * Times may appear twice when both computeLarge and computeConvective flag the same record
		 * time; only contains is used on the list.
		 */
		ArrayList<Long> precipitationTimes = new ArrayList();
		int precipitationSteps = 0;

		double cloudCover = 0;
		double liftIndex = 0;

		float precipitationChance = 0;

		/**
		 * Set to true by computeTemperatures for each day it keeps; false hides the row.
		 */
		boolean valid = false;
		boolean complete = false;

		@Override
		public String toString() {
			return "Sunrise:" + sunrise + " Sunset:" + sunset + " beginDay"+dayStart+" endDay:"+dayEnd+" day:" + dayLabel + " tempDay:" + tempDay + " tempNight:" + tempNight + " ice:" + ice + " freezing:" + freezing + " snow:" + snow + " convective:" + convective + " large:" + large + " clouds:" + cloudCover + " liftIndex:" + liftIndex + "\n";
		}
	}

	/**
	 * Holds the views of one card. dayText may be null for layouts without a day view, and
	 * onBindViewHolder checks for that.
	 */
	private class ForecastViewHolder extends RecyclerView.ViewHolder {

		View root;
		TextView dayText;
		TextView temperatureText;
		ImageView weatherImage;
		ImageView refreshButton;
		CardView cardView;


		ForecastViewHolder(View itemView) {
			super(itemView);

			this.root =itemView;
			this.weatherImage = (ImageView) itemView.findViewById(R.id.weatherImage);
			this.dayText = (TextView) itemView.findViewById(R.id.day);
			this.temperatureText = (TextView) itemView.findViewById(R.id.temperatureDayNight);
			this.refreshButton = (ImageView) itemView.findViewById(R.id.refresh);
			this.cardView = (CardView) itemView.findViewById(R.id.cardView);
		}
	}

	/**
	 * One cached forecast per city, with the location values that must still match for the
	 * constructor to reuse its days.
	 */
	private class CacheEntry{
		String cityId;
		String latitude;
		String longitude;
		String updateTime;
		boolean hasPastDay;
		private ArrayList<DayForecast> days;
	}
}
