/*
 * Draws a weather widget for each placed instance and keeps it redrawing with a minute alarm.
 * refreshWidget reads the widget's saved title and location, writes the date and time, and loads
 * the record nearest to now. It then reads more records pinned to that record's timestamp and
 * turns them into temperatures, a description and an icon. onEnabled, onUpdate and onDisabled arm
 * and cancel alarms whose AUTO_UPDATE broadcast onReceive answers by calling onUpdate for every
 * widget id of this provider. The title and location come from the preferences that
 * AppWidgetConfigureActivity writes, and onDeleted removes them.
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
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget extends AppWidgetProvider {
    public static final String TAG = "belratiaCode" + AppWidget.class.getSimpleName();

    /**
     * Builds the full RemoteViews for one widget and pushes it with updateAppWidget on every path:
     * unconfigured, stale, failed or complete. It is called from onUpdate for each id and from the
     * configure screen once a location is chosen.
     */
    static void refreshWidget(Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId) {

        Log.d(TAG, "updateAppWidget " + appWidgetId);
        // loadPref returns an empty string, not null, for a key that was never saved, so a widget
        // that was never configured gets an empty title and location.
        String widgetText = AppWidgetConfigureActivity.loadPref(context, appWidgetId, "title");
        String location   = "";
        try {
            location = AppWidgetConfigureActivity.loadPref(context, appWidgetId, "location");
        }catch (Exception e){e.printStackTrace();}

        // Construct the RemoteViews object

        RemoteViews views = new RemoteViews(context.getPackageName(), appWidgetManager.getAppWidgetInfo
				(appWidgetId).initialLayout);
        // Tapping the widget opens MainActivity with this widget's location id as an extra.
        Intent intentLaunch = new Intent(context, MainActivity.class);
		intentLaunch.putExtra("location",location);
        // The data URI includes the widget id, so each widget's intent differs under
        // Intent.filterEquals. Without it every widget would share one PendingIntent with request
        // code 0, and FLAG_UPDATE_CURRENT would overwrite the location extra of the others.
        intentLaunch.setData(Uri.withAppendedPath(
                Uri.parse("myapp://widget/id/#" + "togetituniqie" + appWidgetId)
                , String.valueOf(appWidgetId)));

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentLaunch, PendingIntent
				.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widgetRelativeLayout, pendingIntent);
        // Fallback icon for the stale, failed and unconfigured cases. It is always drawn at the 3x
        // size, whatever the screen.
        Bitmap refreshBitmap = WeatherUnits.createTintedIcon(
                context,
                R.drawable.ic_cached_black_24px,
                R.color.colorPrimaryLight,
                R.dimen.SimpleImage3x);

        // A widget with no saved location skips all weather lookups and clears every field in the
        // else branch.
        if (location!=null&&!location.equals("")) {
            views.setTextViewText(R.id.appwidget_text, widgetText);

            try {
                //update time and date information.
                long outTimeUnix = TimeUtils.currentUtcSeconds();
                // TimeUtils returns seconds and Date takes milliseconds, so the value is
                // multiplied by 1000. outTimeUnix stays in seconds for the staleness check below.
                Date now = new Date(outTimeUnix * 1000);
                String dateString = DateUtils.formatDateTime(context, now.getTime(),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_MONTH);
                String timeString;
                // In 24-hour mode the am/pm view is removed with GONE so it takes no space. In
                // 12-hour mode the pattern "a" fills it with the locale's marker.
                if (DateFormat.is24HourFormat(context)) {
                    final String timeFormat = "HH:mm";
                    timeString = TimeUtils.formatLocal(timeFormat, now, Locale.getDefault());
                    views.setTextViewText(R.id.appwidget_ampm, "");
                    views.setViewVisibility(R.id.appwidget_ampm, View.GONE);
                } else {
                    final String strTimeFormat = "h:mm";
                    timeString = TimeUtils.formatLocal(strTimeFormat, now, Locale.getDefault());
                    views.setTextViewText(R.id.appwidget_ampm,
                            TimeUtils.formatLocal("a", now, Locale.getDefault()));
                    views.setViewVisibility(R.id.appwidget_ampm, View.VISIBLE);
                }
                views.setTextViewText(R.id.appwidget_date, dateString);
                views.setTextViewText(R.id.appwidget_time, timeString);

                //update weather information.
                WeatherRecord OutTemp = new WeatherRecord();
                OutTemp.setLocationName(location);
                // This location setup and pair id are repeated for the apparent temperature below;
                // the cloud and condition records use others.
                OutTemp.applyLocation(context, "103", "0", "2");

                OutTemp.resolvePairId(context, "0", "0");

                // Picks the stored record closest to now. Its time becomes the shared timestamp
                // for every later lookup, through setTime followed by refreshExisting.
                OutTemp.loadNearestToNow(context);
                String recordTime=OutTemp.getTime();
                // data older than three hours is treated as stale
                if(outTimeUnix-Long.parseLong(recordTime)>3*3600){
                    views.setTextViewText(R.id.appwidget_temp, "");
                    views.setViewVisibility(R.id.appwidget_temp_image,View.INVISIBLE);
                    views.setTextViewText(R.id.appwidget_apparent, "");
                    views.setViewVisibility(R.id.appwidget_apparent_image,View.INVISIBLE);
                    views.setImageViewBitmap(R.id.weatherImage,refreshBitmap);
                    views.setViewVisibility(R.id.weatherImage,View.VISIBLE);
                    views.setTextViewText(R.id.weatherDescription,"");

                    // Returns early, so the date and time set above are still pushed, but none of
                    // the weather fields are.
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                    return;
                }
                // A negative record id means no record was found, and the text is left empty.
                // Otherwise the value is converted for display, rounded and suffixed with the unit
                // label: a converted 21.6 shows as 22.
                views.setTextViewText(R.id.appwidget_temp, OutTemp.getRecordId() >= 0 ? String
                        .format(Locale.getDefault(), "%d%s", (int) Math.round(WeatherUnits.kelvinToDisplayTemp(context,
                                Float.parseFloat(OutTemp.getTemperature()))),
                                WeatherUnits.getTempUnitLabel(context)) : "");
                views.setViewVisibility(R.id.appwidget_temp_image,View.VISIBLE);

                // Uses the same location setup as the temperature but a different pair id. Its
                // time is pinned to recordTime, so both numbers describe the same moment.
                WeatherRecord ApparentTemp = new WeatherRecord();
                ApparentTemp.setLocationName(location);
                ApparentTemp.applyLocation(context, "103", "0", "2");
                ApparentTemp.resolvePairId(context, "0", "21");
                ApparentTemp.setTime(recordTime);
                ApparentTemp.refreshExisting(context);
                views.setTextViewText(R.id.appwidget_apparent, ApparentTemp.getRecordId() >= 0 ? String.format
                        (Locale.getDefault(),
                                "%d%s", (int)Math.round(WeatherUnits.kelvinToDisplayTemp(context,
                                        Float.parseFloat(ApparentTemp.getTemperature()))),
                                WeatherUnits.getTempUnitLabel(context)) : "");
                views.setViewVisibility(R.id.appwidget_apparent_image,View.VISIBLE);

                // Chooses between the sun and moon variants of the clear and partly cloudy icons
                // below.
                boolean isInDaylight = WeatherUnits.isInDaylightWindow(context, location + "",
                    TimeUtils.currentUtcSeconds() + "");

                WeatherRecord cloudCoverRec = new WeatherRecord();
                cloudCoverRec.setLocationName(location);
                cloudCoverRec.applyLocation(context, "10", "0",
                    "0");
                cloudCoverRec.resolvePairId(context, "6", "1");

                cloudCoverRec.setTime(recordTime);
                cloudCoverRec.refreshExisting(context);

                // This parse has no local catch. A missing or non-numeric cloud value aborts to
                // the outer catch, which shows the refresh icon.
                float totalCloudCover = Float.parseFloat(cloudCoverRec.getTemperature());

                WeatherRecord weatherCodeRec = new WeatherRecord();
                weatherCodeRec.setLocationName(location);
                weatherCodeRec.applyLocation(context, "1",
                    "0", "0");
                weatherCodeRec.resolvePairId(context, "1", "192");
                weatherCodeRec.setTime(recordTime);
                weatherCodeRec.refreshExisting(context);

                WeatherRecord precWRec = new WeatherRecord();
                precWRec.setLocationName(location);
                precWRec.applyLocation(context, "1", "0", "0");
                precWRec.resolvePairId(context, "1", "7");
                precWRec.setTime(recordTime);
                precWRec.refreshExisting(context);
                // Both precipitation values default to 0 when they cannot be parsed, so a missing
                // record only means "no precipitation" and does not abort.
                float totalPrecipitation4Hr = 0;
                try{
                    totalPrecipitation4Hr=Float.parseFloat(precWRec.getTemperature());
                }catch (Exception e){
                    e.printStackTrace();
                }
                WeatherRecord precCurrentWRec = new WeatherRecord();
                precCurrentWRec.setLocationName(location);
                precCurrentWRec.applyLocation(context, "1", "0", "0");
                precCurrentWRec.resolvePairId(context, "1", "196");
                precCurrentWRec.setTime(recordTime);
                precCurrentWRec.refreshExisting(context);
                float totalPrecipitation1Hr = 0;
                try{
                    totalPrecipitation1Hr=Float.parseFloat(precCurrentWRec.getTemperature());
                }catch (Exception e){
                    e.printStackTrace();
                }
                WeatherRecord freezingRainRec = new WeatherRecord();
                freezingRainRec.setLocationName(location);
                freezingRainRec.applyLocation(context, "1", "0", "0");
                freezingRainRec.resolvePairId(context, "1", "193");
                freezingRainRec.setTime(recordTime);
                freezingRainRec.refreshExisting(context);

                WeatherRecord icePelletsRec = new WeatherRecord();
                icePelletsRec.setLocationName(location);
                icePelletsRec.applyLocation(context, "1", "0", "0");
                icePelletsRec.resolvePairId(context, "1", "194");
                icePelletsRec.setTime(recordTime);
                icePelletsRec.refreshExisting(context);


                WeatherRecord frozenPercentRec = new WeatherRecord();
                frozenPercentRec.setLocationName(location);
                frozenPercentRec.applyLocation(context, "1",
                    "0", "0");
                frozenPercentRec.resolvePairId(context, "1", "39");
                frozenPercentRec.setTime(recordTime);
                frozenPercentRec.refreshExisting(context);
                // A negative record id means this lookup found nothing, so the value is replaced
                // before the thresholds below read it.
                if(frozenPercentRec.getRecordId()<0){
                    // fall back to the rate from parameter 195, scaled by 100
                    WeatherRecord categoricalSnowRec = new WeatherRecord();
                    categoricalSnowRec.setLocationName(location);
                    categoricalSnowRec.applyLocation(context, "1",
                        "0", "0");
                    categoricalSnowRec.resolvePairId(context, "1", "195");
                    categoricalSnowRec.setTime(recordTime);
                    categoricalSnowRec.refreshExisting(context);
                    // For example, a value of 1 becomes 100, which meets the >=90 snow test, and 0
                    // becomes 0, which falls through to rain.
                    frozenPercentRec.setTemperature((Float.parseFloat(categoricalSnowRec.getTemperature()) * 100)+"");
                }

                WeatherRecord liftedIndexRec = new WeatherRecord();
                liftedIndexRec.setLocationName(location);
                liftedIndexRec.applyLocation(context, "1",
                    "0", "0");
                liftedIndexRec.resolvePairId(context, "7", "193");
                liftedIndexRec.setTime(recordTime);
                liftedIndexRec.refreshExisting(context);
                // A missing record defaults to 1. That is above 0, so the icon is drawn plain,
                // with no storm overlay.
                if(liftedIndexRec.getRecordId()<0){
                    liftedIndexRec.setTemperature("1");
                }

                int icon;
                // Multiplying by 3600 turns each per-second rate into an hourly amount. A rate of
                // 0.00002 gives 0.072, which reaches 0.05 and selects the precipitation branch
                // over the cloud branches. The checks run in order: the value read from
                // icePelletsRec first, then freezingRainRec, then the frozen share at 90 and at
                // 10, with rain last. So a frozen share of 50 shows the freezing description.
                if (totalPrecipitation1Hr*3600 >= 0.05 || totalPrecipitation4Hr*3600 >= 0.05) {
                    if(Float.parseFloat(icePelletsRec.getTemperature())>0){
                        views.setTextViewText(R.id.weatherDescription,context.getString(R.string
                                .hail));
                        icon = R.drawable.ic_cloud_snow_black_24px;
                    }else if(Float.parseFloat(freezingRainRec.getTemperature())>0){
                        views.setTextViewText(R.id.weatherDescription,context.getString(R.string
                                .freezing));
                        icon = R.drawable.ic_cloud_rain_snow_black_24px;
                    }else if(Float.parseFloat(frozenPercentRec.getTemperature())>=90){
                        views.setTextViewText(R.id.weatherDescription,context.getString(R.string
                                .snow));
                        icon = R.drawable.ic_cloud_snow_black_24px;
                    }else if(Float.parseFloat(frozenPercentRec.getTemperature())>=10){
                        views.setTextViewText(R.id.weatherDescription,context.getString(R.string
                                .freezing));
                        icon = R.drawable.ic_cloud_rain_snow_black_24px;
                    }else{
                        views.setTextViewText(R.id.weatherDescription,context.getString(R.string
                                .rain));
                        icon = R.drawable.ic_cloud_rain_black_24px;
                    }
                } else if (totalCloudCover >80) {
                    views.setTextViewText(R.id.weatherDescription, context.getString(R.string
                            .cloudy));
                    icon = R.drawable.ic_cloud_black_24px;
                } else if (totalCloudCover >60) {
                    views.setTextViewText(R.id.weatherDescription, context.getString(R.string
                            .cloudy));
                    icon = isInDaylight ? R.drawable.ic_cloud_sun_black_24px : R.drawable.ic_cloud_moon_black_24px;
                } else if (totalCloudCover >40) {
                    views.setTextViewText(R.id.weatherDescription, context.getString(R.string
                            .small_cloudy));
                    icon = isInDaylight ? R.drawable.ic_2clouds_sun_black_24px
                            : R.drawable.ic_2clouds_moon_black_24px;
                } else if (totalCloudCover > 20) {
                    views.setTextViewText(R.id.weatherDescription, context.getString(R.string
                        .almost_cloudless));
                    icon = isInDaylight ? R.drawable.ic_small_cloud_sun_black_24px
                            : R.drawable.ic_small_cloud_moon_black_24px;
                } else {
                    views.setTextViewText(R.id.weatherDescription,context.getString(R.string
                            .cloudless));
                    icon = isInDaylight ? R.drawable.ic_sun_black_24px : R.drawable.ic_moon_black_24px;
                }

                //lifted index
                float liValue = Float.parseFloat(liftedIndexRec.getTemperature());

                int dim;
                // The icon size grows with the screen size class: 4x for large, 5x for extra
                // large, and 3x for normal, small and undefined.
                int size = context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK;
                if(size==Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    dim = R.dimen.SimpleImage4x;
                }else if(size==Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    dim = R.dimen.SimpleImage5x;
                }else{
                    dim = R.dimen.SimpleImage3x;
                }

                Bitmap resultBitmap;
                // This is the same test that put the icon in the precipitation or heavy cloud
                // group above. That group combines the storm mark through createLayeredIcon, and
                // the lighter-sky group uses createBadgedIcon.
                if (totalCloudCover > 60 || totalPrecipitation1Hr*3600 >= 0.05 || totalPrecipitation4Hr*3600 >= 0.05) {
                    // Lifted index bands: above 0 gets no storm mark, (-2, 0] is possible, (-6,
                    // -2] is likely, and -6 or below is severe. For example, -3 falls in the
                    // likely band.
                    if(liValue>0){
                        resultBitmap = WeatherUnits.createTintedIcon(context,
                                icon,
                                R.color.colorPrimaryLight,
                                dim);
                    }else if(liValue>-2){
                        resultBitmap = WeatherUnits.createLayeredIcon(context,
                                /*base icon*/ icon,
                                /*base icon color*/ R.color.colorPrimaryLight,
                                /*upper icon*/ R.drawable.ic_storm_plot_black_24px,
                                /*upper icon color*/ R.color.colorLiftedIndexStormPossible,
                                dim);
                    }else if(liValue>-6){
                        resultBitmap = WeatherUnits.createLayeredIcon(context,
                            /*base icon*/ icon,
                            /*base icon color*/ R.color.colorPrimaryLight,
                            /*upper icon*/ R.drawable.ic_storm_plot_black_24px,
                            /*upper icon color*/ R.color.colorLiftedIndexStormLikely,
                            dim);
                    }else{
                        resultBitmap = WeatherUnits.createLayeredIcon(context,
                            /*base icon*/ icon,
                            /*base icon color*/ R.color.colorPrimaryLight,
                            /*upper icon*/ R.drawable.ic_storm_plot_black_24px,
                            /*upper icon color*/ R.color.colorLiftedIndexSevereStormLikely,
                            dim);
                    }
                } else {
                    if(liValue>0){
                        resultBitmap = WeatherUnits.createTintedIcon(context,
                                icon,
                                R.color.colorPrimaryLight,
                                dim);
                    }else if(liValue>-2){
                        resultBitmap = WeatherUnits.createBadgedIcon(context,
                                /*base icon*/ icon,
                                /*base icon color*/ R.color.colorPrimaryLight,
                                /*upper icon*/ R.drawable.ic_storm_plot_black_24px,
                                /*upper icon color*/ R.color.colorLiftedIndexStormPossible,
                                dim);
                    }else if(liValue>-6){
                        resultBitmap = WeatherUnits.createBadgedIcon(context,
                            /*base icon*/ icon,
                            /*base icon color*/ R.color.colorPrimaryLight,
                            /*upper icon*/ R.drawable.ic_storm_plot_black_24px,
                            /*upper icon color*/ R.color.colorLiftedIndexStormLikely,
                            dim);
                    }else{
                        resultBitmap = WeatherUnits.createBadgedIcon(context,
                            /*base icon*/ icon,
                            /*base icon color*/ R.color.colorPrimaryLight,
                            /*upper icon*/ R.drawable.ic_storm_plot_black_24px,
                            /*upper icon color*/ R.color.colorLiftedIndexSevereStormLikely,
                            dim);
                    }
                }
                // Only reached when every lookup and parse above succeeded.
                views.setImageViewBitmap(R.id.weatherImage, resultBitmap);
                views.setViewVisibility(R.id.weatherImage,View.VISIBLE);
            } catch (Exception e) {
                // Any exception in the block lands here. Date, time and temperatures already set
                // stay in the views, but the icon falls back to refresh and the description is
                // cleared.
                views.setImageViewBitmap(R.id.weatherImage, refreshBitmap);
                views.setViewVisibility(R.id.weatherImage,View.VISIBLE);
                views.setTextViewText(R.id.weatherDescription, "");
            }
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }else{
            // Unconfigured widget: every text is blanked and only the refresh icon remains
            // visible.
            views.setTextViewText(R.id.appwidget_temp, "");
            views.setViewVisibility(R.id.appwidget_temp_image,View.INVISIBLE);
            views.setTextViewText(R.id.appwidget_apparent, "");
            views.setViewVisibility(R.id.appwidget_apparent_image,View.INVISIBLE);
            views.setImageViewBitmap(R.id.weatherImage,refreshBitmap);
            views.setViewVisibility(R.id.weatherImage,View.VISIBLE);
            views.setTextViewText(R.id.weatherDescription,"");
            views.setTextViewText(R.id.appwidget_date, "");
            views.setTextViewText(R.id.appwidget_time, "");
            views.setTextViewText(R.id.appwidget_ampm, "");
            views.setTextViewText(R.id.appwidget_text, "");
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG,"onDeleted");
        // Removes both slots that refreshWidget reads, so a later widget that reuses an id does
        // not inherit old values.
        for (int appWidgetId : appWidgetIds) {
            AppWidgetConfigureActivity.deletePref(context, appWidgetId,"title");
            AppWidgetConfigureActivity.deletePref(context, appWidgetId,"location");
        }
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG,"onDisabled");
        // This request code and action must match those used in onEnabled, or the cancel will not
        // find the alarm.
        AppWidgetAlarm.cancelAlarm(context, 30101110, new Intent
                ("com.blogspot.belratia.wearher.pocketweather.AppWidget.AUTO_UPDATE"));
        // onUpdate's next-minute alarm re-arms itself even with no widgets left, so it goes too.
        AppWidgetAlarm.cancelAlarm(context, 311117, new Intent("com.blogspot.belratia.wearher.pocketweather.AppWidget.AUTO_UPDATE"));
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG,"onEnabled");
        // Started once, when the first widget of this provider is added, with the same request
        // code and action that onDisabled cancels.
        AppWidgetAlarm.startMinuteAlarm(context, 30101110, new Intent("com.blogspot.belratia"
			+".wearher"
			+".pocketweather.AppWidget.AUTO_UPDATE"));
    }

    @Override
    public void onReceive(Context context, Intent intent){
        // The base class still dispatches the standard widget broadcasts, such as update, delete,
        // enable and disable, to the overrides here.
        super.onReceive(context,intent);
        Log.d(TAG,"onReceive "+intent.getAction());
        // The custom alarm action and a widget options change both redraw every instance. Other
        // actions are left to the base class.
        if ( intent.getAction() != null &&
            (intent.getAction().equals("com.blogspot.belratia.wearher.pocketweather.AppWidget.AUTO_UPDATE") ||
                intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) )) {

            Log.d(TAG,"onReceive performing "+intent.getAction()+"!");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName provider =
                new ComponentName(context.getPackageName(), AppWidget.class.getName());
            Log.d(TAG,"name "+provider);
            // Looks up the ids of this provider, because the custom broadcast carries no widget
            // ids.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);
            Log.d(TAG,"ids len: "+appWidgetIds.length);
            for(int id:appWidgetIds){
                Log.d(TAG,"id: "+id);
            }
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        Log.d(TAG,"onUpdate");
        // Each widget is drawn independently. An empty array just skips to scheduling.
        for (int appWidgetId : appWidgetIds) {
            refreshWidget(context, appWidgetManager, appWidgetId);
        }

        ComponentName cn = new ComponentName(context, AppWidget.class);
        Log.d(TAG,"getShortClassName "+cn.getShortClassName());
        // The intent carries the AUTO_UPDATE action, which onReceive answers by calling onUpdate
        // again, so each pass arms the next one.
        AppWidgetAlarm.scheduleExactNextMinute(context, new Intent("com.blogspot.belratia.wearher.pocketweather.AppWidget.AUTO_UPDATE"));
    }
}
