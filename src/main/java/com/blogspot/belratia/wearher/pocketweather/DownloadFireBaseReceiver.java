/*
 * Starts a background forecast download when the push-triggered alarm fires. It skips the run if
 * this receiver or DownloadReceiver is already downloading, or if MainActivity is resumed.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class DownloadFireBaseReceiver extends BroadcastReceiver {
  private static String logTag = "belratiaCode" + DownloadFireBaseReceiver.class.getSimpleName();
  public static int requestCode = 30101119;
  public static String wakeLockTag = "PocketWeatherWakeLockTagFireBase";
  /**
   * Static so the guard spans receiver instances; DownloadReceiver reads it through isDownloading.
   */
  private static boolean downloading = false;

  @Override
  public void onReceive(final Context context, Intent intent) {
    Log.d(logTag, "DownloadFireBaseReceiver.onReceive()");
    if (!downloading && !DownloadReceiver.isDownloading() && !MainActivity.isActivityResumed()) {
      // Set before the thread starts, so a second broadcast arriving meanwhile is turned away.
      downloading = true;
      Thread backgroundTasks = new Thread(new Runnable() {
        @Override
        public void run() {
          PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
          PowerManager.WakeLock uniqueWakeLock;
          if (powerManager != null) {
            uniqueWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            // A partial wake lock keeps the CPU running for the download. Its timeout of 1,200,000
            // ms makes it lapse after twenty minutes if it is still held.
            uniqueWakeLock.acquire(20*60*1000L /*20 minutes*/);
            Log.d(logTag, "DownloadFireBaseReceiver downloading now !!!");
            ForecastDownloadTask.downloadAllInBackground(context);
            Log.d(logTag, "DownloadFireBaseReceiver downloading finished !!!");
            uniqueWakeLock.release();
            downloading = false;
          }
        }
      });
      backgroundTasks.start();
    }
  }

  public static boolean isDownloading() {
    return downloading;
  }

}
