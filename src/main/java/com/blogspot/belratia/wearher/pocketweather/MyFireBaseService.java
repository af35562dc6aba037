/*
 * Handles push messages by reading the "forecast" entry of the data payload as a long. When any
 * saved location's value from getExtraThree is lower, it starts the push download alarm.
 * Notification bodies are only logged.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFireBaseService extends FirebaseMessagingService {
  private static String logTag = "belratiaCode" + MyFireBaseService.class.getSimpleName();

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    Log.d(logTag, "From: " + remoteMessage.getFrom());
    Log.d(logTag, "Id: " + remoteMessage.getMessageId());

    boolean newerForecastAvailable = false;
    // Kept when the payload has no "forecast" entry or the entry does not parse as a long.
    long forecastTime = 2036123012L;

    Map<String, String> mapMessage = remoteMessage.getData();
    Log.d(logTag, "map: " + mapMessage.toString());
    if (remoteMessage.getNotification() != null) {
      Log.d(logTag, "Message Notification Body: " + remoteMessage.getNotification().getBody());
    }

    String forecast = mapMessage.get("forecast");
    if (forecast!=null) {
      try {
        forecastTime = Long.parseLong(forecast);
      } catch (Exception e) {
        Log.e(logTag, "MFBS 36: " + e.getLocalizedMessage());
      }
    }

    Log.d(logTag, "Forecast: " + forecast);

    Iterable<SavedLocation> savedLocations = SavedLocation.loadAll(getApplicationContext());
    // One lower saved value is enough. Against a forecast of 200, saved values 250 and 150 set the
    // flag because 150 < 200.
    for (SavedLocation savedLocation : savedLocations) {
      long savedTime = Long.parseLong(savedLocation.getExtraThree());
      Log.d(logTag, "production:"+savedTime+" < "+forecastTime);
      if (savedTime<forecastTime) {
        newerForecastAvailable = true;
      }
    }

    if (newerForecastAvailable) {
      try {
        Log.d(logTag, "Setting up FB Alarm!");
        // Failures while setting the alarm are printed and otherwise ignored.
        AppWidgetAlarm.startFirebaseDownloadAlarm(getApplicationContext());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

}
