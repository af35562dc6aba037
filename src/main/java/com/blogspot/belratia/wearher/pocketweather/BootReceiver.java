/*
 * Restores widget refresh alarms and redraws the widgets after any broadcast it receives; a null
 * action is logged as an error but still proceeds. scheduleUpdates first starts one repeating
 * alarm for each widget provider that has placed instances. It then redraws every widget through
 * updateAllWidgets, and last schedules automatic downloads when that setting is on.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.blogspot.belratia.wearher.pocketweather.fragments.LocationPageFragment;

public class BootReceiver extends BroadcastReceiver {
  private static String logTag = "belratiaCode" + LocationPageFragment.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {

    if (intent.getAction()!=null) {
      Log.d(logTag, "action: " + intent.getAction());
    } else {
      Log.e(logTag, "action: null");
    }
    scheduleUpdates(context);
  }

  /**
   * Each provider has its own request code and action. For the small widget they equal those in
   * AppWidgetSmall.onEnabled and onDisabled, so a later cancel targets the alarm started here.
   */
  public static void scheduleUpdates(Context context) {
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
    ComponentName name = new ComponentName(context, AppWidget.class);
    int[] haveWidgets = widgetManager.getAppWidgetIds(name);

    ComponentName name2 = new ComponentName(context, AppWidgetMedium.class);
    int[] haveWidgets2 = widgetManager.getAppWidgetIds(name2);

    ComponentName name3 = new ComponentName(context, AppWidgetSmall.class);
    int[] haveWidgets3 = widgetManager.getAppWidgetIds(name3);

    // A provider with no instances gets no alarm.
    if (haveWidgets.length >0) {
      AppWidgetAlarm.startMinuteAlarm(context, 30101110, new Intent("com.blogspot.belratia.wearher.pocketweather.AppWidget.AUTO_UPDATE"));
    }
    if (haveWidgets2.length >0) {
      AppWidgetAlarm.startMinuteAlarm(context, 30100010, new Intent("com.blogspot.belratia.wearher.pocketweather.AppWidgetMedium.AUTO_UPDATE"));
    }
    if (haveWidgets3.length >0) {
      AppWidgetAlarm.startMinuteAlarm(context, 30100110, new Intent("com.blogspot.belratia.wearher.pocketweather.AppWidgetSmall.AUTO_UPDATE"));
    }

    updateAllWidgets(context);

    boolean autoDownloadOn = WeatherUnits.isAutoDownloadEnabled(context);
    if (autoDownloadOn) {
      AppWidgetAlarm.scheduleAutoDownload(context);
    }

  }

  /**
   * Redraws every placed instance of the three providers through each class's own static refresh
   * method; an empty id list simply skips that provider.
   */
  public static void updateAllWidgets(Context context) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    ComponentName name = new ComponentName(context, AppWidget.class);
    int[] haveWidgets = appWidgetManager.getAppWidgetIds(name);
    ComponentName nameB = new ComponentName(context, AppWidgetMedium.class);
    int[] haveWidgetsB = appWidgetManager.getAppWidgetIds(nameB);
    ComponentName nameC = new ComponentName(context, AppWidgetSmall.class);
    int[] haveWidgetsC = appWidgetManager.getAppWidgetIds(nameC);

    if(haveWidgets.length >0) {
      // attempt to refresh individual widgets
      for (int id : haveWidgets) {
        AppWidget.refreshWidget(context, appWidgetManager, id);
      }
    }
    if(haveWidgetsB.length >0) {
      for (int appWidgetId : haveWidgetsB) {
        AppWidgetMedium.updateWidget(context, appWidgetManager, appWidgetId);
      }
    }
    if (haveWidgetsC.length >0) {
      for (int appWidgetId : haveWidgetsC) {
        AppWidgetSmall.updateWidget(context, appWidgetManager, appWidgetId);
      }
    }

  }

}
