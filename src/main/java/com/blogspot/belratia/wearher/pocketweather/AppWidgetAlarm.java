package com.blogspot.belratia.wearher.pocketweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Random;

public class AppWidgetAlarm {
    private final static String logTag = "belratiaCode" + AppWidgetAlarm.class.getSimpleName();

	/**
	 * Naplanuje automaticke stahovani jednou za sest hodin,
	 * s nahodnym zpozdenim 1 az 10 minut od zacatku useku.
	 */
    
	public static void scheduleAutoDownload(Context context) {
		Intent intent = new Intent("com.blogspot.belratia.wearher.pocketweather.DownloadReceiver.AUTO_DOWNLOAD");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DownloadReceiver.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		//Cas v ms pro 6 hodin
		long act_time = 6 * 60 * 60 * 1000;

		Random randomGenerator = new Random();
		int minutes = 0;

		// Aktualni cas v ms
		long actTime = System.currentTimeMillis();

		// Nahodne zpozdeni 1 az 10 minut
		minutes = (randomGenerator.nextInt(10)) + 1; 

		// Vypocet dalsiho zacatku sestihodinoveho useku + nahodne zpozdeni
		long nextTime = (((actTime / act_time) * act_time) + act_time) + (60000 * minutes);

		// Alarm co se rozchodi jednou za sest hodin
		if (null != alarmMgr) {
			// Boundaries are multiples of six hours since the epoch, so UTC 00, 06, 12 and 18, not
			// local time. At 07:30 UTC the first alarm is 12:00 plus 1 to 10 minutes. The random
			// offset is drawn once and kept by every repeat.
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, nextTime, act_time, pendingIntent);
		}
	}
    
	/**
	 * Opakovany alarm kazdou minutu, zarovnany na celou minutu.
	 * @param context
	 * @param requestCode
	 * @param intent			Co se ma provest 
	 */
    static void startMinuteAlarm(final Context context, int requestCode, Intent intent) {
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Cas v ms pro 60 sekund
		final long act_time = 60000;

		// Pro korektni synchronizaci od 00
		final long nextTime = ((System.currentTimeMillis() / 1000) / 60);

		// Alarm co se rozchodi jednou za minutu
		if (null != alarmMgr) {
			// This is the start of the current minute, already past, so the first broadcast fires
			// at once and later ones on whole minutes. RTC does not wake a sleeping device.
			alarmMgr.setRepeating(AlarmManager.RTC, nextTime * 60000, act_time, pendingIntent);
		}
    }

	/**
	 * Alarm pro widget na dalsi minutu...
	 * @param context
	 * @param intent
	 */
    static void scheduleExactNextMinute(final Context context, final Intent intent) {
		// setExact exists only from API 19, so older devices get no alarm here.
		if (Build.VERSION.SDK_INT >= 19) {
			// This fixed request code means a new call replaces the pending alarm instead of
			// adding another.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 311117, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
			// Cas v ms pro 60 sekund
			final long act_time = 60000;
	
			// Aktualni cas v ms
			final long nextTime = System.currentTimeMillis();
	
			// Vypocet dalsho zacatku aktualizace v dalsi minute
			final long trigger_time = (nextTime - nextTime % 60000) + act_time;
	
			// Alarm co se rozchodi jednou minutu
			if (null != alarmMgr) {
				// At 12:34:25.500 this fires at 12:35:00.000. It fires once, so the receiver must
				// call this again for the next minute.
				alarmMgr.setExact(AlarmManager.RTC, trigger_time, pendingIntent);
			}
		}
    }
    
	/**
	 * Zrusi alarm a prestane vysilat informaci o
	 * uplynuti casu
	 */
	public static void cancelAutoDownload(Context context) {
		Intent intent = new Intent("com.blogspot.belratia.wearher.pocketweather.DownloadReceiver.AUTO_DOWNLOAD");
		// Cancelling works only if the action and request code match those used in
		// scheduleAutoDownload.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DownloadReceiver.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (null != alarmMgr) {
			alarmMgr.cancel(pendingIntent);
		}
	}

	/**
	 * Ukonci vysilani alarmu
	 * @param context
	 * @param requestCode
	 * @param intent
	 */
    static void cancelAlarm(Context context, int requestCode, Intent intent) {
        // The intent and requestCode must match the ones passed to startMinuteAlarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (null != alarmMgr) {
            alarmMgr.cancel(pendingIntent);
        }
    }
    
    /**
     * Naplanuje jednorazove stazeni za 1 az 5 minut, pokud zadne
     * stahovani neprobiha a aplikace neni videt.
     * @param context The context
     */
    static void startFirebaseDownloadAlarm(final Context context) {
        Log.d(logTag, "AppWidgetAlarm.startFirebaseDownloadAlarm()");

        // Nothing is scheduled while either download is running.
        if (DownloadFireBaseReceiver.isDownloading() || DownloadReceiver.isDownloading())
            return;

        if (MainActivity.isActivityResumed()) {
            Log.d(logTag, "App visible!");
        } else {
            Intent intent = new Intent("com.blogspot.belratia.wearher.pocketweather.DownloadFireBaseReceiver.AUTO_DOWNLOAD");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DownloadFireBaseReceiver.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Random randomGenerator = new Random();
            int minutes = 0;

            // Nahodne zpozdeni 1 az 5 minut
            minutes = (randomGenerator.nextInt(5) + 1); // v minutach

            // Vypocet dalsho zacatku aktualizace
            long nextTime = System.currentTimeMillis() + (60000 * minutes);

            // Alarm co se rozchodi za x minut
            if (null != alarmMgr) {
                // A one-shot alarm. Calling again before it fires replaces it because the
                // PendingIntent is the same.
                alarmMgr.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
            }
            Log.d(logTag, "AppWidgetAlarm.startFirebaseDownloadAlarm()");
        }
    }
}
