/*
 * Runs a home-screen weather widget that shows, for each widget id, a stored place title, the
 * current and felt temperature, a short description and an icon built from several stored weather
 * values. onEnabled and onDisabled start and cancel a repeating alarm. The alarm's custom action,
 * like an options change, reaches onReceive, which gathers every id of this provider and hands
 * them to onUpdate, which calls updateWidget once per id. updateWidget reads the title and
 * location saved by AppWidgetConfigureActivity and loads one reference record with
 * loadNearestToNow. It then fetches every other value at that record's time, so all readings
 * describe the same moment. onDeleted drops the two preferences that updateWidget reads.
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

/** Implementation of App Widget functionality. */
public class AppWidgetMedium extends AppWidgetProvider {

    public static final String TAG = "belratiaCode" + AppWidget.class.getSimpleName();

    /**
     * Builds the whole RemoteViews for one widget and pushes it with updateAppWidget once on each
     * path that completes: early for a blank location or stale data, otherwise after the try
     * block. It is static and keeps no instance state, so every call queries the stored records
     * afresh.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        Log.d(TAG, "updateAppWidget "+ appWidgetId);
        // hideText fills every field that should show no text, and it is also what locationPref
        // keeps if loading the location throws.
        String hideText = "";
        // The title is read outside any try, so an exception here escapes updateWidget, while the
        // location read below is guarded.
        String currentLocation = AppWidgetConfigureActivity.loadPref(context, appWidgetId, "title");
        String locationPref = hideText;
        try {
            locationPref = AppWidgetConfigureActivity.loadPref(context, appWidgetId, "location");
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The layout comes from the provider info registered for this id, so the views match
        // whatever initialLayout the widget was declared with.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("location", locationPref);

        // PendingIntents whose intents differ only in extras are matched as equal, so this
        // id-specific data URI keeps each widget's PendingIntent separate. Without it,
        // FLAG_UPDATE_CURRENT on the shared request code 0 would overwrite the location extra of
        // every other widget.
        Uri data = Uri.withAppendedPath(
                Uri.parse("myapp://widget/id/#togetituniqie" + appWidgetId),
                String.valueOf(appWidgetId));
        intent.setData(data);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widgetRelativeLayout, pendingIntent);

        // Placeholder icon shared by the empty-location, stale-data and failure paths; it always
        // uses the 3x size, unlike the weather icon chosen later.
        Bitmap cachedIcon = WeatherUnits.createTintedIcon(context, R.drawable.ic_cached_black_24px,
                R.color.colorPrimaryLight, R.dimen.SimpleImage3x);

        // A null or empty location means nothing is configured: texts are cleared, the placeholder
        // is shown, the felt-temperature image is hidden and the method returns. The title text is
        // not set on this path.
        if(locationPref==null || locationPref.equals(""))//no data default view
        {
            views.setTextViewText(R.id.appwidget_temp, hideText);
            views.setImageViewBitmap(R.id.weatherImage, cachedIcon);
            views.setViewVisibility(R.id.weatherImage, View.VISIBLE);
            views.setTextViewText(R.id.weatherDescription, hideText);

            views.setTextViewText(R.id.appwidget_apparent, hideText);
            views.setViewVisibility(R.id.appwidget_apparent_image, View.INVISIBLE);

            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        // The title is shown only once a location is known, and the title value may be null if it
        // was never saved.
        String displayedLocality = currentLocation;
        views.setTextViewText(R.id.appwidget_text, displayedLocality);

        try {
            // Both times are compared as plain seconds, so getTime must hold a numeric string;
            // otherwise parseLong throws into the outer catch.
            long now = TimeUtils.currentUtcSeconds();

            // Reference record: loadNearestToNow picks its time, and every later record reuses
            // that time through setTime before refreshExisting.
            WeatherRecord temperature = new WeatherRecord();
            temperature.setLocationName(locationPref);
            temperature.applyLocation(context, "103", "0", "2");
            temperature.resolvePairId(context, "0", "0");
            temperature.loadNearestToNow(context);

            String refTime = temperature.getTime();
            long end = Long.parseLong(refTime);
            long currentOffset = now-end;
            // 10800 seconds is three hours; a record four hours old gives an offset of 14400 and
            // shows the placeholder. A record dated in the future gives a negative offset and
            // passes.
            if(currentOffset>10800) {//data too old
                views.setTextViewText(R.id.appwidget_temp, hideText);
                views.setImageViewBitmap(R.id.weatherImage, cachedIcon);
                views.setViewVisibility(R.id.weatherImage, View.VISIBLE);
                views.setTextViewText(R.id.weatherDescription, hideText);

                views.setTextViewText(R.id.appwidget_apparent, hideText);
                views.setViewVisibility(R.id.appwidget_apparent_image, View.INVISIBLE);

                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }

            // A negative record id is treated as no record and leaves the text blank. Otherwise
            // the converted value is rounded and followed by the unit label, so a converted 20.5
            // shows as 21.
            String displayedTemperature = temperature.getRecordId()>=0 ? String.format(Locale.getDefault(), "%d%s",
                    Math.round(WeatherUnits.kelvinToDisplayTemp(context, Float.parseFloat(temperature.getTemperature()))),
                    WeatherUnits.getTempUnitLabel(context)) : hideText;
            views.setTextViewText(R.id.appwidget_temp, displayedTemperature);

            // The felt temperature uses the same location arguments as the reference but a
            // different pair, and is pinned to refTime. Its image is made visible even when its
            // text stays blank.
            WeatherRecord apparent = new  WeatherRecord();
            apparent.setLocationName(locationPref);
            apparent.applyLocation(context, "103", "0", "2");
            apparent.resolvePairId(context, "0", "21");
            apparent.setTime(refTime);
            apparent.refreshExisting(context);

            String displayedApparent = apparent.getRecordId()>=0 ? String.format(Locale.getDefault(), "%d%s",
                    Math.round(WeatherUnits.kelvinToDisplayTemp(context, Float.parseFloat(apparent.getTemperature()))),
                    WeatherUnits.getTempUnitLabel(context)) : hideText;
            views.setTextViewText(R.id.appwidget_apparent, displayedApparent);
            views.setViewVisibility(R.id.appwidget_apparent_image, View.VISIBLE);

            // Daylight is checked against the current clock, not refTime, so the sun or moon
            // choice follows the present moment.
            boolean inDaylight = WeatherUnits.isInDaylightWindow(context, ""+locationPref, ""+TimeUtils.currentUtcSeconds());

            WeatherRecord cloudCover = new  WeatherRecord();
            cloudCover.setLocationName(locationPref);
            cloudCover.applyLocation(context, "10", "0", "0");
            cloudCover.resolvePairId(context, "6", "1");
            cloudCover.setTime(refTime);
            cloudCover.refreshExisting(context);

            // Unlike the two precipitation values, a cloud-cover value that fails to parse is not
            // defaulted. It aborts to the outer catch, which keeps the temperature texts already
            // set but shows the placeholder icon.
            float cloudCoverTemp = Float.parseFloat(cloudCover.getTemperature());

            WeatherRecord convectiveCloudCover = new  WeatherRecord();
            convectiveCloudCover.setLocationName(locationPref);
            convectiveCloudCover.applyLocation(context, "1", "0", "0");
            convectiveCloudCover.resolvePairId(context, "1", "192");
            convectiveCloudCover.setTime(refTime);
            convectiveCloudCover.refreshExisting(context);

            WeatherRecord precipitationConvective = new  WeatherRecord();
            precipitationConvective.setLocationName(locationPref);
            precipitationConvective.applyLocation(context, "1", "0", "0");
            precipitationConvective.resolvePairId(context, "1", "7");
            precipitationConvective.setTime(refTime);
            precipitationConvective.refreshExisting(context);
            // Starting at 0 makes a missing or unparsable reading count as no precipitation in the
            // tests below; the same holds for precipitationScaleTemp.
            float accumulatedPrecipitationConvective = 0;

            try {
                accumulatedPrecipitationConvective = Float.parseFloat(precipitationConvective.getTemperature());
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            WeatherRecord precipitationScaleIntensity = new  WeatherRecord();
            precipitationScaleIntensity.setLocationName(locationPref);
            precipitationScaleIntensity.applyLocation(context, "1", "0", "0");
            precipitationScaleIntensity.resolvePairId(context, "1", "196");
            precipitationScaleIntensity.setTime(refTime);
            precipitationScaleIntensity.refreshExisting(context);

            float precipitationScaleTemp = 0;

            try {
                precipitationScaleTemp = Float.parseFloat(precipitationScaleIntensity.getTemperature());
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            WeatherRecord precipitationTypeFreezing = new  WeatherRecord();
            precipitationTypeFreezing.setLocationName(locationPref);
            precipitationTypeFreezing.applyLocation(context, "1", "0", "0");
            precipitationTypeFreezing.resolvePairId(context, "1", "193");
            precipitationTypeFreezing.setTime(refTime);
            precipitationTypeFreezing.refreshExisting(context);

            WeatherRecord precipitationTypeSnow = new  WeatherRecord();
            precipitationTypeSnow.setLocationName(locationPref);
            precipitationTypeSnow.applyLocation(context, "1", "0", "0");
            precipitationTypeSnow.resolvePairId(context, "1", "194");
            precipitationTypeSnow.setTime(refTime);
            precipitationTypeSnow.refreshExisting(context);

            WeatherRecord precipitationTypeDiscrete = new  WeatherRecord();
            precipitationTypeDiscrete.setLocationName(locationPref);
            precipitationTypeDiscrete.applyLocation(context, "1", "0", "0");
            precipitationTypeDiscrete.resolvePairId(context, "1", "39");
            precipitationTypeDiscrete.setTime(refTime);
            precipitationTypeDiscrete.refreshExisting(context);

            // Without a discrete record, the value from pair 195 is used instead, multiplied by
            // 100 to reach the scale the type tests below compare against. For example, 0.5
            // becomes 50.0, which lands in the mixed freezing branch.
            if(precipitationTypeDiscrete.getRecordId()<0) {
                WeatherRecord precipitationTypeRange = new  WeatherRecord();
                precipitationTypeRange.setLocationName(locationPref);
                precipitationTypeRange.applyLocation(context, "1", "0", "0");
                precipitationTypeRange.resolvePairId(context, "1", "195");
                precipitationTypeRange.setTime(refTime);
                precipitationTypeRange.refreshExisting(context);

                float precipitationTypeRangeTemp = Float.parseFloat(precipitationTypeRange.getTemperature());

                precipitationTypeDiscrete.setTemperature(""+(precipitationTypeRangeTemp*100));
            }

            WeatherRecord pseudoAdiabaticLiftedIndex = new  WeatherRecord();
            pseudoAdiabaticLiftedIndex.setLocationName(locationPref);
            pseudoAdiabaticLiftedIndex.applyLocation(context, "1", "0", "0");
            pseudoAdiabaticLiftedIndex.resolvePairId(context, "7", "193");
            pseudoAdiabaticLiftedIndex.setTime(refTime);
            pseudoAdiabaticLiftedIndex.refreshExisting(context);

            // Setting 1 sends the lifted-index tests below to the plain tinted icon with no storm
            // mark.
            if(pseudoAdiabaticLiftedIndex.getRecordId()<0) {
                pseudoAdiabaticLiftedIndex.setTemperature("1");//just not negative
            }



            int suggestedIcon;



            // Either value times 3600 at 0.05 or more counts as precipitation. For example,
            // 0.00002 gives 0.072 and qualifies, while the 0 default never does.
            if((precipitationScaleTemp*3600)>=0.05 ||
                    accumulatedPrecipitationConvective*3600>=0.05) {//rainy.snowy
                // The negated test also takes this branch when the parsed value is NaN. Inside it
                // the order matters: a positive freezing value wins, then a discrete value of 90
                // or more means snow, below 10 means rain, and 10 up to 90 gives the freezing
                // text.
                if(!(Float.parseFloat(convectiveCloudCover.getTemperature())>0)) {//no convective clouds
                    if(Float.parseFloat(precipitationTypeFreezing.getTemperature())>0) {
                        views.setTextViewText(R.id.weatherDescription, context.getString(R.string.freezing));
                        suggestedIcon = R.drawable.ic_cloud_rain_snow_black_24px;
                    }
                    else
                    if(Float.parseFloat(precipitationTypeDiscrete.getTemperature())>=90) {
                        views.setTextViewText(R.id.weatherDescription, context.getString(R.string.snow));
                        suggestedIcon = R.drawable.ic_cloud_snow_black_24px;
                    }
                    else if(!(Float.parseFloat(precipitationTypeDiscrete.getTemperature())>=10)) {
                        views.setTextViewText(R.id.weatherDescription, context.getString(R.string.rain));
                        suggestedIcon = R.drawable.ic_cloud_rain_black_24px;
                    }
                    else {
                        views.setTextViewText(R.id.weatherDescription, context.getString(R.string.freezing));
                        suggestedIcon = R.drawable.ic_cloud_rain_snow_black_24px;
                    }
                }
                else {
                    // Any positive convective value together with precipitation gives the hail
                    // text with the snow icon.
                    views.setTextViewText(R.id.weatherDescription, context.getString(R.string.hail));
                    suggestedIcon = R.drawable.ic_cloud_snow_black_24px;
                }
            }
            else
            if(cloudCoverTemp>80) {
                views.setTextViewText(R.id.weatherDescription, context.getString(R.string.cloudy));
                suggestedIcon = R.drawable.ic_cloud_black_24px;
            }
            else if(cloudCoverTemp>60) {
                suggestedIcon = inDaylight ? R.drawable.ic_cloud_sun_black_24px : R.drawable.ic_cloud_moon_black_24px;
                views.setTextViewText(R.id.weatherDescription, context.getString(R.string.cloudy));
            }
            else if(cloudCoverTemp>40) {
                suggestedIcon = inDaylight ? R.drawable.ic_2clouds_sun_black_24px : R.drawable.ic_2clouds_moon_black_24px;
                views.setTextViewText(R.id.weatherDescription, context.getString(R.string.small_cloudy));
            }
            else if(cloudCoverTemp>20) {
                suggestedIcon = inDaylight ? R.drawable.ic_small_cloud_sun_black_24px : R.drawable.ic_small_cloud_moon_black_24px;
                views.setTextViewText(R.id.weatherDescription, context.getString(R.string.almost_cloudless));
            }
            else {
                suggestedIcon = inDaylight ? R.drawable.ic_sun_black_24px : R.drawable.ic_moon_black_24px;
                views.setTextViewText(R.id.weatherDescription, context.getString(R.string.cloudless));
            }



            // This is parsed after the description is already set, so a bad value here still
            // aborts to the placeholder icon with that description cleared.
            float pseudoAdiabaticLiftedIndexTemp = Float.parseFloat(pseudoAdiabaticLiftedIndex.getTemperature());

            Configuration screenConfig = context.getResources().getConfiguration();
            // The screen-size bucket sets the bitmap size: large uses 4x, xlarge uses 5x, and
            // every other bucket, including undefined, uses 3x.
            int dimenImage = R.dimen.SimpleImage3x;
            if((screenConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
                dimenImage = R.dimen.SimpleImage4x;
            else if((screenConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                dimenImage = R.dimen.SimpleImage5x;

            Bitmap weatherIcon;

            // This is the same precipitation test as above, plus cloud cover over 60. Those heavy
            // skies get the storm mark through createLayeredIcon, while lighter skies use
            // createBadgedIcon below.
            if(cloudCoverTemp>60 || accumulatedPrecipitationConvective*3600>=0.05 ||
                    (precipitationScaleTemp*3600)>=0.05) {
                // Lifted-index bands pick the storm colour: above 0 gives no mark, above -2
                // possible, above -6 likely, and anything else severe. For example, -3 falls in
                // the likely band and -6 in the severe one.
                if(pseudoAdiabaticLiftedIndexTemp>0) {
                    weatherIcon = WeatherUnits.createTintedIcon(context, suggestedIcon, R.color.colorPrimaryLight, dimenImage);
                    views.setImageViewBitmap(R.id.weatherImage, weatherIcon);
                }
                else {
                    if(pseudoAdiabaticLiftedIndexTemp>-2) {
                        weatherIcon = WeatherUnits.createLayeredIcon(context, suggestedIcon,
                                R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, R.color.colorLiftedIndexStormPossible, dimenImage);
                        views.setImageViewBitmap(R.id.weatherImage, weatherIcon);
                    }
                    else if(pseudoAdiabaticLiftedIndexTemp>-6) {
                        weatherIcon = WeatherUnits.createLayeredIcon(context, suggestedIcon,
                                R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, R.color.colorLiftedIndexStormLikely, dimenImage);
                        views.setImageViewBitmap(R.id.weatherImage, weatherIcon);
                    }
                    else {
                        weatherIcon = WeatherUnits.createLayeredIcon(context, suggestedIcon,
                                R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, R.color.colorLiftedIndexSevereStormLikely, dimenImage);
                        views.setImageViewBitmap(R.id.weatherImage, weatherIcon);
                    }
                }
            }
            else {
                // The same bands and colours as the branch above, drawn with createBadgedIcon
                // instead.
                if(pseudoAdiabaticLiftedIndexTemp>0) {
                    weatherIcon = WeatherUnits.createTintedIcon(context, suggestedIcon, R.color.colorPrimaryLight, dimenImage);
                    views.setImageViewBitmap(R.id.weatherImage, weatherIcon);
                }
                else {
                    if(pseudoAdiabaticLiftedIndexTemp>-2) {
                        weatherIcon = WeatherUnits.createBadgedIcon(context, suggestedIcon,
                                R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, R.color.colorLiftedIndexStormPossible, dimenImage);
                        views.setImageViewBitmap(R.id.weatherImage, weatherIcon);
                    }
                    else if(pseudoAdiabaticLiftedIndexTemp>-6) {
                        weatherIcon = WeatherUnits.createBadgedIcon(context, suggestedIcon,
                                R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, R.color.colorLiftedIndexStormLikely, dimenImage);
                        views.setImageViewBitmap(R.id.weatherImage, weatherIcon);
                    }
                    else {
                        weatherIcon = WeatherUnits.createBadgedIcon(context, suggestedIcon,
                                R.color.colorPrimaryLight, R.drawable.ic_storm_plot_black_24px, R.color.colorLiftedIndexSevereStormLikely, dimenImage);
                        views.setImageViewBitmap(R.id.weatherImage, weatherIcon);
                    }
                }
            }


            views.setViewVisibility(R.id.weatherImage, View.VISIBLE);
        }
        catch(Exception e) {//weather data failure -> default icon
            // Texts set before the failure, such as the temperature and title, stay in the views;
            // only the icon and description are replaced.
            views.setImageViewBitmap(R.id.weatherImage, cachedIcon);
            views.setViewVisibility(R.id.weatherImage, View.VISIBLE);
            views.setTextViewText(R.id.weatherDescription, hideText);
        }

        // Single push shared by the completed and failed weather paths.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Removes the title and location stored for each deleted id, which are the two keys
     * updateWidget reads.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG, "onDeleted");
        for (int appWidgetId : appWidgetIds) {
            AppWidgetConfigureActivity.deletePref(context, appWidgetId, "title");
            AppWidgetConfigureActivity.deletePref(context, appWidgetId, "location");
        }
    }

    /**
     * Runs when the last instance of this provider is removed and cancels the alarm with the same
     * request code and action that onEnabled passed.
     */
    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled");
        AppWidgetAlarm.cancelAlarm(context, 30100010, new Intent("com.blogspot.belratia.wearher.pocketweather.AppWidgetMedium.AUTO_UPDATE"));
    }

    /**
     * Runs when the first instance is added; the alarm's action string is the one onReceive checks
     * before refreshing every widget.
     */
    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled");
        AppWidgetAlarm.startMinuteAlarm(context, 30100010, new Intent("com.blogspot.belratia.wearher.pocketweather.AppWidgetMedium.AUTO_UPDATE"));
    }

    /**
     * super.onReceive first dispatches the standard widget broadcasts, including APPWIDGET_UPDATE
     * to onUpdate, so only the alarm action and options changes are handled here. Both refresh
     * every id of this provider, not just an id carried in the intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.d(TAG, "onReceive "+intent.getAction());
        if (intent.getAction() != null) {
            if (intent.getAction().equals("com.blogspot.belratia.wearher.pocketweather.AppWidgetMedium.AUTO_UPDATE") ||
                    intent.getAction().equals("android.appwidget.action.APPWIDGET_UPDATE_OPTIONS")) {
                Log.d(TAG, "onReceive performing "+intent.getAction()+"!");
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                ComponentName cn = new ComponentName(context,
                        AppWidgetMedium.class);
                Log.d(TAG, "name "+cn);
                int[] widgetIDs = mgr.getAppWidgetIds(cn);
                Log.d(TAG, "ids len: "+widgetIDs.length);
                for(int widgetId:widgetIDs)
                    Log.d(TAG, "id: "+widgetId);
                onUpdate(context, mgr, widgetIDs);
            }
        }
    }

    /**
     * Called by the framework and by onReceive; rebuilds each id in turn, in array order, through
     * updateWidget.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.d(TAG, "onUpdate");
        // Update each of the widgets
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

}
