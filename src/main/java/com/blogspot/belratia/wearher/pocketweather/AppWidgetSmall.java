/*
 * Draws the small home-screen weather widget. For each widget id it reads the saved title and
 * location and builds RemoteViews with a tap action that opens MainActivity. When a forecast
 * record near the current time is no older than three hours, it shows the temperature and an icon
 * chosen from several WeatherRecord lookups at that same time. A missing location, a stale record
 * or a failure while reading values leaves a refresh icon instead. Redraws come from onUpdate and
 * from onReceive, for the provider's own AUTO_UPDATE alarm and for options changes. The alarm is
 * started in onEnabled and cancelled in onDisabled.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidgetSmall extends AppWidgetProvider {

  public static final String logTag =  "belratiaCode" + AppWidget.class.getSimpleName();

  /**
   * Builds the full view for one widget, and each return path pushes it with updateAppWidget
   * before leaving. It is static so BootReceiver.updateAllWidgets can call it without a provider
   * instance.
   */
  static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                           int appWidgetId) {
    Log.d(logTag, "updateAppWidget "+appWidgetId);
    String title = AppWidgetConfigureActivity.loadPref(context, appWidgetId, "title");
    // Starts as empty, so a failure to read the location falls through to the refresh-icon branch
    // below.
    String location = "";
    try {
      location = AppWidgetConfigureActivity.loadPref(context, appWidgetId, "location");
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Inflates whichever layout the provider info declares as initial for this widget id.
    int widgetLayout = appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout;
    RemoteViews views = new RemoteViews(context.getPackageName(),
        widgetLayout);

    Intent configIntent = new Intent(context, MainActivity.class);
    configIntent.putExtra("location", location);
    // The data URI embeds the widget id so the intents of different widgets are not equal. With
    // request code 0 and FLAG_UPDATE_CURRENT, equal intents would share one PendingIntent, and the
    // last widget drawn would overwrite the location extra of the others.
    configIntent.setData(Uri
        .withAppendedPath(
            Uri.parse("myapp://widget/id/#togetituniqie"
                + appWidgetId), String.valueOf(appWidgetId)));
    PendingIntent configPendingIntent = PendingIntent.getActivity(context,
        0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.widgetRelativeLayout, configPendingIntent);

    // Created up front because the no-location, stale-data and error paths all fall back to it.
    Bitmap refreshIcon = WeatherUnits.createTintedIcon(context, R.drawable.ic_cached_black_24px, R.color.colorPrimaryLight, R.dimen.SimpleImage3x);
    // No location configured: the temperature is cleared and only the refresh icon is shown, and
    // the title text is not set on this path.
    if (location == null || location.equals("")) {
      views.setTextViewText(R.id.appwidget_temp, "");
      views.setImageViewBitmap(R.id.weatherImage, refreshIcon);
      views.setViewVisibility(R.id.weatherImage, View.VISIBLE);
      appWidgetManager.updateAppWidget(appWidgetId, views);
      return;
    }
    views.setTextViewText(R.id.appwidget_text, title);
    try {
      long now = TimeUtils.currentUtcSeconds();
      WeatherRecord forecastLine = new WeatherRecord();
      forecastLine.setLocationName(location);
      forecastLine.applyLocation(context, "103", "0", "2");
      forecastLine.resolvePairId(context, "0", "0");
      // This first lookup picks the record nearest to now, and its time becomes the reference time
      // for every later lookup, so all values shown belong to the same forecast step.
      forecastLine.loadNearestToNow(context);
      String lastConnectionTime = forecastLine.getTime();
      // Staleness is checked in seconds. With a record time of 1000 and now at 12000, the
      // difference of 11000 exceeds 10800 (three hours), so the widget shows the refresh icon and
      // no temperature.
      if (now-Long.parseLong(lastConnectionTime)>3*3600) {
        views.setTextViewText(R.id.appwidget_temp, "");
        views.setImageViewBitmap(R.id.weatherImage, refreshIcon);
        views.setViewVisibility(R.id.weatherImage, View.VISIBLE);
        appWidgetManager.updateAppWidget(appWidgetId, views);
        return;
      }
      String temp = "";
      // A negative record id means no record was found, which leaves the temperature text empty.
      if (forecastLine.getRecordId()>=0) {
        // Rounds the converted value to a whole number and appends the unit label, formatted with
        // the default locale.
        temp = String.format(Locale.getDefault(), "%d%s", Math.round(WeatherUnits.kelvinToDisplayTemp(context, Float.parseFloat(forecastLine.getTemperature()))), WeatherUnits.getTempUnitLabel(context));
      }
      views.setTextViewText(R.id.appwidget_temp, temp);

      // The daylight flag for this location at the current time chooses between the sun and moon
      // variants of the clear and partly cloudy icons.
      boolean day = WeatherUnits.isInDaylightWindow(context, "" + location, "" + TimeUtils.currentUtcSeconds());

      forecastLine = new WeatherRecord();
      forecastLine.setLocationName(location);
      forecastLine.applyLocation(context, "10", "0", "0");
      forecastLine.resolvePairId(context, "6", "1");
      forecastLine.setTime(lastConnectionTime);
      // Each following lookup sets the reference time before refreshExisting, so it reads the
      // value at the time of the record found above.
      forecastLine.refreshExisting(context);
      // Read with no fallback, so an unparsable cloud cover value jumps to the outer catch and the
      // refresh icon.
      float cloudCover = Float.parseFloat(forecastLine.getTemperature());

      forecastLine = new WeatherRecord();
      forecastLine.setLocationName(location);
      forecastLine.applyLocation(context, "1", "0", "0");
      forecastLine.resolvePairId(context, "1", "192");
      forecastLine.setTime(lastConnectionTime);
      forecastLine.refreshExisting(context);

      forecastLine = new WeatherRecord();
      forecastLine.setLocationName(location);
      forecastLine.applyLocation(context, "1", "0", "0");
      forecastLine.resolvePairId(context, "1", "7");
      forecastLine.setTime(lastConnectionTime);
      forecastLine.refreshExisting(context);
      // Both rates default to 0 when unreadable, so missing precipitation records count
      // as dry.
      float precipitationRate = 0;
      try {
        precipitationRate = Float.parseFloat(forecastLine.getTemperature());
      } catch (Exception e) {
        e.printStackTrace();
      }

      forecastLine = new WeatherRecord();
      forecastLine.setLocationName(location);
      forecastLine.applyLocation(context, "1", "0", "0");
      forecastLine.resolvePairId(context, "1", "196");
      forecastLine.setTime(lastConnectionTime);
      forecastLine.refreshExisting(context);
      float convectiveRate = 0;
      try {
        convectiveRate = Float.parseFloat(forecastLine.getTemperature());
      } catch (Exception e) {
        e.printStackTrace();
      }

      WeatherRecord rainSnowLine = new WeatherRecord();
      rainSnowLine.setLocationName(location);
      rainSnowLine.applyLocation(context, "1", "0", "0");
      rainSnowLine.resolvePairId(context, "1", "193");
      rainSnowLine.setTime(lastConnectionTime);
      rainSnowLine.refreshExisting(context);
      WeatherRecord snowLine = new WeatherRecord();
      snowLine.setLocationName(location);
      snowLine.applyLocation(context, "1", "0", "0");
      snowLine.resolvePairId(context, "1", "194");
      snowLine.setTime(lastConnectionTime);
      snowLine.refreshExisting(context);
      WeatherRecord sleetPossibilityLine = new WeatherRecord();
      sleetPossibilityLine.setLocationName(location);
      sleetPossibilityLine.applyLocation(context, "1", "0", "0");
      sleetPossibilityLine.resolvePairId(context, "1", "39");
      sleetPossibilityLine.setTime(lastConnectionTime);
      sleetPossibilityLine.refreshExisting(context);
      // When the record for pair "1","39" is missing, the value of pair "1","195" times 100 is
      // used instead. For example, 0.25 becomes 25.0, which falls in the 10-to-90 band below and
      // picks the rain-snow icon.
      if (sleetPossibilityLine.getRecordId()<0) {
        forecastLine = new WeatherRecord();
        forecastLine.setLocationName(location);
        forecastLine.applyLocation(context, "1", "0", "0");
        forecastLine.resolvePairId(context, "1", "195");
        forecastLine.setTime(lastConnectionTime);
        forecastLine.refreshExisting(context);
        float frozenPercent = Float.parseFloat(forecastLine.getTemperature()) * 100;
        sleetPossibilityLine.setTemperature("" + frozenPercent);
      }

      forecastLine = new WeatherRecord();
      forecastLine.setLocationName(location);
      forecastLine.applyLocation(context, "1", "0", "0");
      forecastLine.resolvePairId(context, "7", "193");
      forecastLine.setTime(lastConnectionTime);
      forecastLine.refreshExisting(context);
      // A missing record is treated as 1, which is above zero and so gives the plain icon with no
      // storm mark.
      if (forecastLine.getRecordId()<0) {
        forecastLine.setTemperature("1");
      }
      float liftedIndex = Float.parseFloat(forecastLine.getTemperature());

      int id = R.drawable.ic_sun_black_24px;
      // Rates are multiplied by 3600 before comparing. A rate of 0.00002 gives 0.072, meets the
      // 0.05 threshold and selects the precipitation icons; otherwise cloud cover decides.
      if (convectiveRate*3600>=0.05 || precipitationRate*3600>=0.05) {
        // Order matters here. A positive snow value wins over a positive rain-snow value, and only
        // when both are zero or below does the sleet percentage decide: 90 and above gives snow,
        // and 10 up to 90 gives rain-snow.
        if (Float.parseFloat(snowLine.getTemperature())>0) {
          id = R.drawable.ic_cloud_snow_black_24px;
        } else if (Float.parseFloat(rainSnowLine.getTemperature())>0) {
          id = R.drawable.ic_cloud_rain_snow_black_24px;
        } else {
          if (Float.parseFloat(sleetPossibilityLine.getTemperature())>=90) {
            id = R.drawable.ic_cloud_snow_black_24px;
          } else if (Float.parseFloat(sleetPossibilityLine.getTemperature())>=10) {
            id = R.drawable.ic_cloud_rain_snow_black_24px;
          } else {
            id = R.drawable.ic_cloud_rain_black_24px;
          }
        }
      } else {
        // Above 80 the overcast icon is used whatever the time of day. A cover of 50 falls in the
        // over-40 band and gives the two-cloud sun or moon icon, depending on day.
        if (cloudCover>80) {
          id = R.drawable.ic_cloud_black_24px;
        } else if (cloudCover>60) {
          if (day) {
            id = R.drawable.ic_cloud_sun_black_24px;
          } else {
            id = R.drawable.ic_cloud_moon_black_24px;
          }
        } else if (cloudCover>40) {
          if (day) {
            id = R.drawable.ic_2clouds_sun_black_24px;
          } else {
            id = R.drawable.ic_2clouds_moon_black_24px;
          }
        } else if (cloudCover>20) {
          if (day) {
            id = R.drawable.ic_small_cloud_sun_black_24px;
          } else {
            id = R.drawable.ic_small_cloud_moon_black_24px;
          }
        } else {
          if (day) {
            id = R.drawable.ic_sun_black_24px;
          } else {
            id = R.drawable.ic_moon_black_24px;
          }
        }
      }

      // Picks a larger bitmap dimension on large and extra-large screens and keeps the three-times
      // size otherwise.
      int screenSize = context.getResources().getConfiguration().screenLayout &
          Configuration.SCREENLAYOUT_SIZE_MASK;
      int imageSize = R.dimen.SimpleImage3x;
      if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
        imageSize = R.dimen.SimpleImage4x;
      } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
        imageSize = R.dimen.SimpleImage5x;
      }

      // Cloudy weather (over 60) or precipitation gets createLayeredIcon, and anything else gets
      // createBadgedIcon. In both cases the lifted index sets the storm overlay colour: above 0
      // none, above -2 possible, above -6 likely, and -6 or below severe, so -3 picks the likely
      // colour.
      if (cloudCover>60 || convectiveRate*3600>=0.05 || precipitationRate*3600>=0.05) {
        if (liftedIndex>0) {
          Bitmap bmp = WeatherUnits.createTintedIcon(context, id, R.color.colorPrimaryLight, imageSize);
          views.setImageViewBitmap(R.id.weatherImage, bmp);
        } else if (liftedIndex>-2) {
          Bitmap bmp = WeatherUnits.createLayeredIcon(context, id, R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, R.color.colorLiftedIndexStormPossible, imageSize);
          views.setImageViewBitmap(R.id.weatherImage, bmp);
        } else if (liftedIndex>-6) {
          Bitmap bmp = WeatherUnits.createLayeredIcon(context, id, R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, R.color.colorLiftedIndexStormLikely, imageSize);
          views.setImageViewBitmap(R.id.weatherImage, bmp);
        } else {
          Bitmap bmp = WeatherUnits.createLayeredIcon(context, id, R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, R.color.colorLiftedIndexSevereStormLikely, imageSize);
          views.setImageViewBitmap(R.id.weatherImage, bmp);
        }
      } else {
        if (liftedIndex>0) {
          Bitmap bmp = WeatherUnits.createTintedIcon(context, id, R.color.colorPrimaryLight, imageSize);
          views.setImageViewBitmap(R.id.weatherImage, bmp);
        } else if (liftedIndex>-2) {
          Bitmap bmp = WeatherUnits.createBadgedIcon(context, id, R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, R.color.colorLiftedIndexStormPossible, imageSize);
          views.setImageViewBitmap(R.id.weatherImage, bmp);
        } else if (liftedIndex>-6) {
          Bitmap bmp = WeatherUnits.createBadgedIcon(context, id, R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, R.color.colorLiftedIndexStormLikely, imageSize);
          views.setImageViewBitmap(R.id.weatherImage, bmp);
        } else {
          Bitmap bmp = WeatherUnits.createBadgedIcon(context, id, R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, R.color.colorLiftedIndexSevereStormLikely, imageSize);
          views.setImageViewBitmap(R.id.weatherImage, bmp);
        }
      }
      views.setViewVisibility(R.id.weatherImage, View.VISIBLE);
    } catch (Exception e) {
      views.setImageViewBitmap(R.id.weatherImage, refreshIcon);
      views.setViewVisibility(R.id.weatherImage, View.VISIBLE);
    }

    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /**
   * Redraws every id passed in, one after another.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                       int[] appWidgetIds) {
    // There may be multiple widgets active, so update all of them
    Log.d(logTag, "onUpdate");
    for (int appWidgetId : appWidgetIds) {
      updateWidget(context, appWidgetManager, appWidgetId);
    }
  }

  @Override
  public void onEnabled(Context context) {
    Log.d(logTag, "onEnabled");
    // Starts the periodic alarm for this provider. The request code and action match those in
    // onDisabled and BootReceiver.scheduleUpdates, so all three refer to the same alarm.
    AppWidgetAlarm.startMinuteAlarm(context, 30100110, new Intent("com.blogspot.belratia.wearher.pocketweather.AppWidgetSmall.AUTO_UPDATE"));

  }

  @Override
  public void onDisabled(Context context) {
    Log.d(logTag, "onDisabled");
    // Uses the same request code and action as onEnabled, so the alarm started there is the one
    // cancelled.
    AppWidgetAlarm.cancelAlarm(context, 30100110, new Intent("com.blogspot.belratia.wearher.pocketweather.AppWidgetSmall.AUTO_UPDATE"));
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    Log.d(logTag, "onDeleted");
    // Removes both per-widget settings, so nothing is kept for the deleted ids.
    for (int appWidgetId : appWidgetIds) {
      AppWidgetConfigureActivity.deletePref(context, appWidgetId, "title");
      AppWidgetConfigureActivity.deletePref(context, appWidgetId, "location");
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // super dispatches the standard widget broadcasts to onUpdate, onDeleted and the other
    // callbacks before the custom checks below.
    super.onReceive(context, intent);
    Log.d(logTag, "onReceive " + intent.getAction());
    // The AUTO_UPDATE alarm action and an options change both redraw every instance of this
    // provider, found through its ComponentName, not only the widget named in the intent.
    if (intent.getAction() != null && (intent.getAction().equals("com.blogspot.belratia.wearher.pocketweather.AppWidgetSmall.AUTO_UPDATE") || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED))) {
      Log.d(logTag, "onReceive performing " + intent.getAction() + "!");
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      ComponentName name = new ComponentName(context, AppWidgetSmall.class);
      Log.d(logTag, "name " + name);
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(name);
      Log.d(logTag, "ids len: " + appWidgetIds.length);
      for (int appWidgetId : appWidgetIds) {
        Log.d(logTag, "id: " + appWidgetId);
      }
      onUpdate(context, appWidgetManager, appWidgetIds);
    }
  }

}
