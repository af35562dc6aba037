/*
 * Runs a scheduled forecast download on a background thread after logging the intent's extras.
 * Like DownloadFireBaseReceiver, it skips the run while either receiver's flag is set or
 * MainActivity is resumed, so one download does not start while the other is flagged as running.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

public class DownloadReceiver extends BroadcastReceiver {
  private static String logTag = "belratiaCode" + DownloadReceiver.class.getSimpleName();
  public static int requestCode = 30101118;
  public static String wakeLockTag = "PocketWeatherWakeLockTag";
  private static boolean downloading = false;

  @Override
  public void onReceive(final Context context, Intent intent) {
    // The extras are only logged and do not change what happens next.
    Bundle extras = intent.getExtras();
    if (extras != null) {
      Object[] keys = extras.keySet().toArray();
      Log.d(logTag, "DownloadReceiver onReceive action:" + intent.getAction());
      if (keys != null) {
        for (Object key : keys) {
          Log.d(logTag, "key:" + key.toString() + " => " + intent.getExtras().get(key.toString()));
        }
      }
    }

    if (!downloading && !DownloadFireBaseReceiver.isDownloading() && !MainActivity.isActivityResumed()) {
      // Set on the calling thread before the worker starts, so a repeat broadcast in between sees
      // it and returns.
      downloading = true;
      Thread backgroundTasks = new Thread(new Runnable() {
        @Override
        public void run() {
          PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
          PowerManager.WakeLock uniqueWakeLock;
          if (powerManager != null) {
            uniqueWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            // The partial wake lock keeps the CPU awake during downloadAllInBackground and times
            // out after 20*60*1000 = 1,200,000 ms.
            uniqueWakeLock.acquire(20*60*1000L /*20 minutes*/);
            Log.d(logTag, "DownloadReceiver downloading now !!!");
            ForecastDownloadTask.downloadAllInBackground(context);
            Log.d(logTag, "DownloadReceiver downloading finished !!!");
            uniqueWakeLock.release();
          }
          // Cleared after the work and outside the power manager check, so the receiver can run
          // again even when no wake lock could be taken.
          downloading = false;
        }
      });
      backgroundTasks.start();
    }
  }

  public static boolean isDownloading() {
    return downloading;
  }

}
