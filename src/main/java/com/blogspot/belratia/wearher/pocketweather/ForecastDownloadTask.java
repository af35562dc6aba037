/*
 * Downloads forecast data for saved locations and stores it as weather records, along three paths
 * that share the static downloadInProgress flag so that only one download runs at a time.
 * startDownload and downloadFileInBackground ask the forecast server for its run ids, snap the
 * location to a quarter-degree grid and fetch one JSON body per run, turning each value into a
 * WeatherRecord through applyGribParameters before WeatherRecord.saveAll stores them. When that
 * server fails and the user asks again, downloadLatestForecast walks back through six-hourly GFS
 * cycles and executes an instance of this task, whose doInBackground streams each file through a
 * pipe to WeatherStreamParser. Each path writes the run id it saved into the location's third
 * extra field, and later calls compare that field with the newest run to skip needless downloads.
 * Dialog changes and the keep-screen-on window flag are posted with runOnUiThread, while the
 * network work runs on other threads.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.blogspot.belratia.wearher.pocketweather.fragments.ViewControllerFragment;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The download task for the remote GFS forecast
 */
public class ForecastDownloadTask extends AsyncTask<String[], String, String> {
    /**
     * Used by every static helper and returned by getLogTag, so log lines from all the download
     * paths carry the same tag.
     */
    private static final String LOG_TAG = "appLog" + ForecastDownloadTask.class.getSimpleName();
    /**
     * Default root of the forecast server. Each request first reads the system property
     * pocketweather.forecast_url and falls back to this value only when the property is unset. Run
     * ids and script names are appended directly, so either value has to end with a slash.
     */
    private static String BASE_URL = "http://forecast-data.example/";
    /**
     * Process-wide guard shared by every instance and every static path. It is set to true just
     * before a download starts and set back to false on each exit, by the cancel button of the
     * progress dialog and by showServerUnavailableDialog. A path that finds it already true
     * returns at once, and only startDownload and downloadLatestForecast have checked the network
     * before that.
     */
    private static boolean downloadInProgress = false;
    /**
     * Fragment that owns the dialogs and supplies the context. The cancel button sets it to null.
     * After that, showProgressDialog, updateProgress, hideProgressDialog and openRefreshActivity
     * return without doing anything, and a later doInBackground returns "1".
     */
    private ViewControllerFragment host;
    /**
     * Run id handed to WeatherStreamParser by doInBackground. downloadLatestForecast builds it as
     * the eight-digit UTC date followed by the two-digit cycle hour.
     */
    private String runId;
    /**
     * Key of the SavedLocation being downloaded. It gives the dialog title, is passed to the
     * parser and selects the records deleted before a retry.
     */
    private String locationKey;
    /**
     * Horizontal progress dialog, created on the UI thread by showProgressDialog. Only its cancel
     * button sets it back to null, and doInBackground reads a null value as a cancel by the user
     * and returns "2".
     */
    private ProgressDialog progressDialog;

    /**
     * @param caller The host
     * @param _runId The run id. The run id is used to store metadata of the downloaded forecast, so we know when we don't have to re-download it.
     * @param _locationKey The key of the location
     */
    private ForecastDownloadTask(ViewControllerFragment caller, String _runId, String _locationKey) {
        // The constructor is private, so instances are created only by the static helpers of this
        // class: one per run in startDownload and one per cycle in downloadLatestForecast.
        runId = _runId;
        host = caller;
        locationKey = _locationKey;
    }

    /**
     * Downloads the forecast JSON in the current thread and stores it
     * @param context the context
     * @param runId the run id of the new forecast
     * @param _locationKey the key for the new location
     * @param strings The URLs and the forecast times
     */
    private static String downloadJsonInCurrentThread(Context context, String runId, String _locationKey, String[]... strings) {
        // Returns null when every address was fetched and saved by saveForecastJson, and "1"
        // when a body fails to parse or save, or after the fifth failure in a row on one
        // address. Only strings[0] is checked for null; strings[1] must hold one forecast time
        // per address.
        Log.d(LOG_TAG, "downloadInCurrentThreadJSON("+runId+", "+_locationKey+")");
        // A null first array skips all network work and returns null, the same value that success
        // returns.
        if (strings[0] != null) {
            try {
                String[] addresses = strings[0];
                String[] t_forecast_h_s = strings[1];
                int i_polls = 0;
                for (int i = 0; i < addresses.length; i++) {
                    // "&json" is appended here, so callers pass the bare script address built from
                    // the run id and the coordinates.
                    String address = addresses[i] + "&json";
                    Log.d(LOG_TAG, "URL: " + address);
                    URL url = new URL(address);
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(10000);
                    // connect() runs outside the inner try. A failure to connect is therefore not
                    // retried: it goes to the outer catch and the method returns "1" at once.
                    connection.connect();
                    long length = 0;
                    StringBuffer buffer = new StringBuffer();
                    try {
                        InputStream input = new BufferedInputStream(url.openStream(), 2048);
                        byte data[] = new byte[2048];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            length += count;
                            buffer.append(new String(data, 0, count, "UTF-8"));
                        }
                        Log.d(LOG_TAG, "Lenght:" + length);
                        // A body that fails to parse or save throws from saveForecastJson, and the
                        // download ends with "1".
                        input.close();
                        //store the data
                        ForecastDownloadTask.saveForecastJson(context, buffer.toString(), runId, _locationKey);
                        // A saved body resets the failure count, so each address gets its own run
                        // of attempts.
                        i_polls = 0;
                        continue;
                    } catch (SocketException e) {
                        if (i_polls > 3) {
                            throw new FileNotFoundException();
                        }
                    } catch (IOException e) {
                        if (i_polls > 3) {
                            throw new FileNotFoundException();
                        }
                        // Before the same address is fetched again after any other I/O error, the
                        // location's stored records for this file's forecast time are deleted, and
                        // the log shows whether any were removed.
                        boolean bdrop = WeatherRecord.deleteRecords(context, _locationKey, t_forecast_h_s[i]);
                        Log.d(LOG_TAG, "fileNumber:" + i + " t_forecast_h:" + t_forecast_h_s[i] + " dropped:" + bdrop);
                    }
                    //retry the same file
                    i--;
                    i_polls += 1;
                }
            } catch (Exception ex) {
                downloadInProgress = false;
                return "1";
            } finally {
                // The flag is cleared on every exit, success included, so the caller may start
                // cleanup or another download as soon as this returns.
                downloadInProgress = false;
            }
        }
        return null;
    }

    /**
     * Shows a progress dialog in the main thread
     * @param max the number of items to be downloaded
     */
    private void showProgressDialog(int max) {
        // With no host there is no activity to show a dialog in, for example after the cancel
        // button has cleared it.
        if (host == null) return;
        final Context context = host.getContext();
        // Any dialog this task showed earlier is dismissed first. downloadJsonInForeground calls
        // this once per address, so at most one bar of this task is visible.
        hideProgressDialog();
        // The location is loaded on the calling thread, and only its name is captured for the
        // dialog title that the UI thread sets.
        final SavedLocation location = new SavedLocation();
        location.loadById(context, locationKey);
        FragmentActivity myActivity = host.getActivity();
        if (myActivity != null)
            myActivity.runOnUiThread(new Runnable() {
                // Dialog widgets may only be built and shown on the main thread, which is why all
                // of this runs inside the posted Runnable.
                public void run() {
                    try {
                        Context dialogContext = host.getContext();
                        if (dialogContext != null) {
                            // ContextThemeWrapper applies the app's alert style to the dialog
                            // without changing the activity's own theme.
                            progressDialog = new ProgressDialog(new ContextThemeWrapper(host.getActivity(), R.style.myAlertDialog));
                            progressDialog.setTitle(location.getName());
                            progressDialog.setMessage(dialogContext.getString(R.string.downloading));
                            // Back presses and outside touches cannot close the dialog, so the
                            // neutral button is the only way for the user to cancel.
                            progressDialog.setCancelable(false);
                            progressDialog.setMax(max);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            // With max 100 the bar stands for a percentage and the count text is
                            // blanked. Any other max shows done/total, for example 3/41 while
                            // doInBackground fetches 41 files.
                            progressDialog.setProgressNumberFormat(max == 100 ? "" : "%1d/%2d");
                            progressDialog.setInverseBackgroundForced(false);
                            progressDialog.setButton(Dialog.BUTTON_NEUTRAL, dialogContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The cancel signal is the null field that doInBackground
                                    // polls. Clearing host stops all later dialog updates from
                                    // this task, and clearing the flag lets a new download start
                                    // while the old worker may still be finishing.
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                    progressDialog = null;
                                    FragmentActivity myActivity = host.getActivity();
                                    if (myActivity != null)
                                        myActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    host = null;
                                    downloadInProgress = false;
                                }
                            });
                            progressDialog.show();
                            host.addProgressDialog(progressDialog);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The screen is kept on while the download runs. hideProgressDialog and the
                    // cancel button clear this window flag again.
                    try {
                        FragmentActivity myActivity = host.getActivity();
                        if (myActivity != null)
                            myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
    }

    /**
     * Downloads all forecasts from the server
     * @param context The context
     */
    static void downloadAllInBackground(Context context) {
        // Locations are downloaded one after another on the calling thread, with blocking network
        // calls, so this has to be called off the main thread. A location is skipped silently when
        // downloadInProgress is already set at its turn.
        Log.d(LOG_TAG, "downloadAllInBackground()");
        for (SavedLocation savedLocation : SavedLocation.loadAll(context)) {
            if (savedLocation != null) {
                Log.d(LOG_TAG, "location: " + savedLocation.getExtraThree() +" "+ savedLocation.getId());
                // The numeric id is turned into the string key that downloadFileInBackground loads
                // with loadById.
                ForecastDownloadTask.downloadFileInBackground(context, "" + savedLocation.getId());
            }
        }
    }

    /**
     * Converts the level and parameter names from the server format to their GRIB2 numeric codes
     */
    private static void applyGribParameters(Context context, WeatherRecord weatherRecord, String p, String l) {
        // An unknown level is only logged, and the parameter is still applied. An unknown
        // parameter returns before resolvePairId, and the caller still adds the record.
        switch (l) {
            // Each of the five level names maps to three code strings passed to applyLocation. For
            // example, "2m" and "10m" differ only in the third code.
            case "s":
                weatherRecord.applyLocation(context, "1", "0", "0");
                break;
            case "2m":
                weatherRecord.applyLocation(context, "103", "0", "2");
                break;
            case "10m":
                weatherRecord.applyLocation(context, "103", "0", "10");
                break;
            case "msl":
                weatherRecord.applyLocation(context, "101", "0", "0");
                break;
            case "ea":
                weatherRecord.applyLocation(context, "10", "0", "0");
                break;
            default:
                Log.e(LOG_TAG, "Level not known!");
                break;
        }
        String category;
        String number;
        // Each of the 22 parameter names maps to a category and a number for resolvePairId,
        // independent of the level. "TMP" at "2m" therefore gives applyLocation("103", "0", "2")
        // followed by resolvePairId("0", "0").
        switch (p) {
            case "VIS":
                category = "19";
                number = "0";
                break;
            case "GUST":
                category = "2";
                number = "22";
                break;
            case "PRES":
                category = "3";
                number = "0";
                break;
            case "TMP":
                category = "0";
                number = "0";
                break;
            case "DPT":
                category = "0";
                number = "6";
                break;
            case "RH":
                category = "1";
                number = "1";
                break;
            case "APTMP":
                category = "0";
                number = "21";
                break;
            case "TMAX":
                category = "0";
                number = "4";
                break;
            case "TMIN":
                category = "0";
                number = "5";
                break;
            case "UGRD":
                category = "2";
                number = "2";
                break;
            case "VGRD":
                category = "2";
                number = "3";
                break;
            case "CPOFP":
                category = "1";
                number = "39";
                break;
            case "CPRAT":
                category = "1";
                number = "196";
                break;
            case "PRATE":
                category = "1";
                number = "7";
                break;
            case "CSNOW":
                category = "1";
                number = "195";
                break;
            case "CICEP":
                category = "1";
                number = "194";
                break;
            case "CFRZR":
                category = "1";
                number = "193";
                break;
            case "CRAIN":
                category = "1";
                number = "192";
                break;
            case "TCDC":
                category = "6";
                number = "1";
                break;
            case "4LFTX":
                category = "7";
                number = "193";
                break;
            case "PRMSL":
                category = "3";
                number = "1";
                break;
            case "DUVB":
                category = "4";
                number = "194";
                break;
            default:
                Log.e(LOG_TAG, "Parameter not known!");
                return;
        }
        // Reached only for a known parameter, after the level has already been applied or logged
        // as unknown.
        weatherRecord.resolvePairId(context, category, number);
    }

    /**
     * Downloads the forecast from the remote server
     * @param context The context
     * @param locationName The name of the location
     */
    private static void downloadFileInBackground(Context context, final String locationName) {
        Log.d(LOG_TAG, "downloadFileInBackground()");

        //check parameters
        if (context == null) return;
        if (locationName == null) return;

        //check if location is known
        SavedLocation savedLocationLocal = new SavedLocation();
        // An unknown key ends the call with no download and no message.
        if (!savedLocationLocal.loadById(context, locationName)) return;
        // The second extra field holds the longitude and the first the latitude. Dividing either
        // by 10000 gives hundredths of a degree, which the snapping below relies on.
        String longitude = savedLocationLocal.getExtraTwo();
        String latitude = savedLocationLocal.getExtraOne();

        //check if network is available
        ConnectivityManager connMgr = null;
        connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If no ConnectivityManager is returned, the network check is skipped and the download is
        // tried anyway.
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null) return;
            if (!networkInfo.isConnected()) return;
        }

        // The flag is tested and set only after the cheap checks, so a call rejected by them never
        // leaves it set.
        if (downloadInProgress) return;
        downloadInProgress = true;

        //convert the long/lat to the grid lines used by NCEP (resolution 1/4 of a degree)
        //convert the longitude
        int longitude_c = (int) (Float.parseFloat(longitude) / 10000f);
        int longitude_m = (longitude_c % 25 + 25) % 25; //remainder used for rounding
        // c - m is always a multiple of 25, so the division is exact, and the optional +1 rounds
        // remainders of 13 to 24 up to the next quarter degree.
        longitude_c = longitude_m > 12 ? ((longitude_c - longitude_m) / 25) + 1 : ((longitude_c - longitude_m) / 25); //steps of 1/4 of a degree
        double longitude_cd = longitude_c;
        longitude_cd /= 4.0;
        if (longitude_cd < 0) longitude_cd += 360.0; //convert negative numbers to degrees above 180 degrees ==> west to east
        longitude = String.format(Locale.US, "%.2f", longitude_cd);
        // Formatting with two decimals and then stripping trailing zeros and a bare dot gives the
        // shortest text: 13.50 becomes "13.5", 13.00 becomes "13", and 13.25 stays as it is.
        if (longitude.contains(".")) {
            longitude = longitude.replaceAll("0*$", "");
            longitude = longitude.replaceAll("\\.$", "");
        }

        //convert the latitude
        int latitude_c = (int) (Float.parseFloat(latitude) / 10000f);
        int latitude_m = (latitude_c % 25 + 25) % 25; //remainder used for rounding
        // Latitude is snapped the same way but with no shift. For example, 52520000 gives 5252
        // hundredths, remainder 2, step 210 and "52.5".
        latitude_c = latitude_m > 12 ? ((latitude_c - latitude_m) / 25) + 1 : ((latitude_c - latitude_m) / 25); //steps of 1/4 of a degree
        double latitude_cd = latitude_c;
        latitude_cd /= 4.0;
        latitude = String.format(Locale.US, "%.2f", latitude_cd);
        if (latitude.contains(".")) {
            latitude = latitude.replaceAll("0*$", "");
            latitude = latitude.replaceAll("\\.$", "");
        }

        //download only if the newest run is not stored yet
        ArrayList<String> runs = fetchAvailableRuns();
        // A download starts only when the server lists at least one run and the first run listed
        // differs from the run stored in the third extra field. An empty list, or a location that
        // is already current, ends quietly.
        if (runs.size() > 0 && !savedLocationLocal.getExtraThree().equals(runs.get(0))) {
            // Runs are tried in the order the server lists them, including the one already stored,
            // and the loop stops at the first result of null or "2".
            for (String run : runs) {
                String[] addresses = new String[1];
                String[] t_forecast_h_s = new String[1];
                // One address per run, built from the run id and the snapped coordinates.
                // downloadJsonInCurrentThread appends the "&json" suffix itself.
                addresses[0] = System.getProperty("pocketweather.forecast_url", BASE_URL) + run + "/getgrib.pl?lon=" + longitude + "&lat=" + latitude;
                Log.d(LOG_TAG, "address: " + addresses[0]);
                t_forecast_h_s[0] = run;
                WeatherRecord.deleteOtherSources(context, locationName);
                // Blocks until the body is fetched, parsed and saved. Here the result is only null
                // or "1", and the called method clears downloadInProgress itself.
                String downloadResult = downloadJsonInCurrentThread(context, run, locationName, addresses, t_forecast_h_s);
                Thread tmpthread;
                if (downloadResult == null) {
                    // saveForecastJson already stored the run on its own freshly loaded copy. This
                    // copy was loaded before the download, so its run id is updated before it is
                    // saved as well.
                    savedLocationLocal.setExtraThree(run);
                    savedLocationLocal.save(context);
                    // Cleanup runs on its own thread so that this call returns without waiting for
                    // it.
                    tmpthread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WeatherRecord.deleteOtherSources(context, locationName);
                            WeatherRecord.removeDuplicates(context, locationName);
                        }
                    });
                } else {
                    // A "1" skips to the next, older run instead of ending the download.
                    if (!downloadResult.equals("2")) continue;
                    tmpthread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WeatherRecord.deleteOtherSources(context, locationName);
                        }
                    });
                }
                tmpthread.start();
                downloadInProgress = false;
                return;
            }
        }
        // Reached when the run list is empty, when the location is already current, or when every
        // run failed.
        downloadInProgress = false;
    }


    /**
     * Starts the download
     * @param caller The caller ViewController
     * @param locationName The location to download
     */
    static void startDownload(final ViewControllerFragment caller, final String locationName) {
        //check parameters
        if (caller == null) return;
        if (locationName == null) return;

        // The context is read once here and captured by the Runnables below. It may be null, in
        // which case the network check is skipped and the UI steps that need it are left out.
        final Context context = caller.getContext();
        // A detached fragment has no activity to show dialogs in. The check is made only on API 17
        // and newer.
        if (Build.VERSION.SDK_INT >= 17)
            if(caller.isDetached())
                return;

        //check if location is known
        final SavedLocation savedLocation = new SavedLocation();
        if (!savedLocation.loadById(context, locationName)) return;
        final String longitude = savedLocation.getExtraTwo();
        final String latitude = savedLocation.getExtraOne();

        //check if network is available
        if (context != null) {
            ConnectivityManager connMgr = null;
            connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // A missing or unconnected network is reported to the user here, whereas
                // downloadFileInBackground returns silently in the same case.
                if (networkInfo == null) {
                    caller.getViewController().showMessage(context, savedLocation.getName(), context.getString(R.string.downloading_check_network_connection));
                    return;
                }
                if (!networkInfo.isConnected()) {
                    caller.getViewController().showMessage(context, savedLocation.getName(), context.getString(R.string.downloading_check_network_connection));
                    return;
                }
            }
        }

        // A second request while any download runs returns without a message.
        if (downloadInProgress) return;
        downloadInProgress = true;

        // The spinner is created and registered with the fragment right away, but its title,
        // buttons and show() are applied later on the UI thread by the worker.
        final ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(caller.getActivity(), R.style.myAlertDialog));
        caller.addProgressDialog(dialog);

        // All network work happens on this worker thread, and each UI change is posted back with
        // runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                FragmentActivity myActivity = caller.getActivity();
                if (myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (context != null) {
                                    dialog.setTitle(savedLocation.getName());
                                    dialog.setMessage(context.getString(R.string.downloading));
                                    dialog.setCancelable(false);
                                    // A spinner is used while the runs are fetched.
                                    // downloadJsonInForeground later shows its own horizontal bar
                                    // for each file.
                                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    dialog.setInverseBackgroundForced(false);
                                    dialog.setButton(Dialog.BUTTON_NEUTRAL, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            // Cancelling this spinner only hides it and releases
                                            // the screen. The worker thread and downloadInProgress
                                            // are left alone.
                                            caller.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        }
                                    });
                                    dialog.show();
                                    FragmentActivity myActivity = caller.getActivity();
                                    if (myActivity != null)
                                        myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

                //convert the long/lat to the grid lines used by NCEP (resolution 1/4 of a degree)
                //convert the longitude
                int longitude_c = (int) (Float.parseFloat(longitude) / 10000f);
                // Worked example: a stored value of 13404954 gives 1340 hundredths of a degree.
                // The remainder 15 is above 12, so it rounds up to grid step 54, i.e. 13.5
                // degrees, sent as "13.5". The remainder is taken as 0..24, so negative values
                // round the same way: -12241 is step -490 with remainder 9, giving -122.5, then
                // 237.5 after adding 360.
                int longitude_m = (longitude_c % 25 + 25) % 25; //remainder used for rounding
                longitude_c = longitude_m > 12 ? ((longitude_c - longitude_m) / 25) + 1 : ((longitude_c - longitude_m) / 25); //steps of 1/4 of a degree
                double longitude_cd = longitude_c;
                longitude_cd /= 4.0;
                if (longitude_cd < 0)
                    longitude_cd += 360.0; //convert negative numbers to degrees above 180 degrees ==> west to east
                String gridLongitude = String.format(Locale.US, "%.2f", longitude_cd);
                if (gridLongitude.contains(".")) {
                    gridLongitude = gridLongitude.replaceAll("0*$", "");
                    gridLongitude = gridLongitude.replaceAll("\\.$", "");
                }

                //convert the latitude
                int latitude_c = (int) (Float.parseFloat(latitude) / 10000f);
                int latitude_m = (latitude_c % 25 + 25) % 25; //remainder used for rounding
                latitude_c = latitude_m > 12 ? ((latitude_c - latitude_m) / 25) + 1 : ((latitude_c - latitude_m) / 25); //steps of 1/4 of a degree
                double latitude_cd = latitude_c;
                latitude_cd /= 4.0;
                String gridLatitude = String.format(Locale.US, "%.2f", latitude_cd);
                if (gridLatitude.contains(".")) {
                    gridLatitude = gridLatitude.replaceAll("0*$", "");
                    gridLatitude = gridLatitude.replaceAll("\\.$", "");
                }

                // Any exception from here on, including the ones thrown deliberately after every
                // run failed, lands in the catch below, which chooses between a server message and
                // a network message.
                try {
                    //fetch available runs
                    ArrayList<String> runs = fetchAvailableRuns();

                    for (String run : runs) {
                        Log.d(ForecastDownloadTask.getLogTag(), " " + run);
                    }

                    // The spinner is dismissed as soon as the run list arrives, whatever the list
                    // holds.
                    myActivity = caller.getActivity();
                    if (myActivity != null)
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                caller.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        });

                    //show error
                    if (runs.size() == 0) {
                        // An empty list means the forecast server gave no run ids, and the dialog
                        // offers the cycle-by-cycle fallback download.
                        ForecastDownloadTask.showServerUnavailableDialog(caller, locationName);
                    } else {
                        //check if download is needed
                        if (savedLocation.getExtraThree().equals(runs.get(0))) {
                            downloadInProgress = false;
                            myActivity = caller.getActivity();
                            if (myActivity != null) {
                                myActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        caller.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        if (context != null) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(caller.getActivity(), R.style.myAlertDialog));
                                            builder.setTitle(savedLocation.getName());
                                            builder.setMessage(context.getString(R.string.downloading_not_needed));
                                            builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            });
                                            AlertDialog dialog = builder.show();
                                            caller.addDialog(dialog);
                                        }
                                    }
                                });
                            }
                            return;
                        }

                        //download forecasts
                        int counter = 0;
                        // Every listed run except the stored one is tried in order until one gives
                        // null or "2", and counter counts the attempts.
                        for (String run : runs) {
                            if (runs.size() > 0) {
                                if (savedLocation.getExtraThree().equals(run)) continue;
                                counter += 1;

                                String[] addresses = new String[1];
                                String[] t_forecast_h_s = new String[1];
                                String address = System.getProperty("pocketweather.forecast_url", BASE_URL) + run + "/getgrib.pl?lon=" + gridLongitude + "&lat=" + gridLatitude;
                                Log.d(ForecastDownloadTask.getLogTag(), "address: " + address);
                                addresses[0] = address;
                                t_forecast_h_s[0] = run;
                                WeatherRecord.deleteOtherSources(context, locationName);
                                // The fresh instance serves only as the owner of the progress
                                // dialog and its host. Its AsyncTask machinery is never started on
                                // this path.
                                ForecastDownloadTask task = new ForecastDownloadTask(caller, run, locationName);
                                // Runs on this worker thread and blocks until done. It shows the
                                // horizontal bar, returns null or "1", and clears
                                // downloadInProgress in its finally block.
                                String downloadResult = task.downloadJsonInForeground(context, run, locationName, addresses, t_forecast_h_s);
                                //process result of download
                                if (downloadResult == null) {
                                    // The run is stored on this early-loaded copy too, so its save
                                    // matches what the saving step already wrote.
                                    savedLocation.setExtraThree(run);
                                    savedLocation.save(context);
                                    Thread tmpthread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            WeatherRecord.deleteOtherSources(context, locationName);
                                            WeatherRecord.removeDuplicates(context, locationName);
                                        }
                                    });
                                    tmpthread.start();
                                    downloadInProgress = false;
                                    myActivity = caller.getActivity();
                                    if (myActivity != null)
                                        myActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The fragment is notified on the UI thread with
                                                // onPrepare and showDialog(null). The cleanup thread
                                                // started above may still be running at that point.
                                                caller.onPrepare();
                                                caller.getViewController().showDialog(null);
                                            }
                                        });
                                    return;
                                } else if (downloadResult.equals("2")) {
                                    Thread tmpthread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            WeatherRecord.deleteOtherSources(context, locationName);
                                        }
                                    });
                                    tmpthread.start();
                                    downloadInProgress = false;
                                    myActivity = caller.getActivity();
                                    if (myActivity != null)
                                        myActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                caller.onPrepare();
                                                caller.getViewController().showDialog(null);
                                            }
                                        });
                                    return;
                                }
                                // When no listed run equals the stored one, counter reaches
                                // runs.size() on the last run, and the failure is thrown here.
                                if (counter == runs.size()) throw new Exception();
                            }
                        }
                        // With the stored run skipped the counter stops one short of the list
                        // size; here too every other run failed.
                        throw new Exception();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    downloadInProgress = false;

                    //show error
                    if (ForecastDownloadTask.isNomadsReachable()) {
                        try {
                            myActivity = caller.getActivity();
                            if (myActivity != null)
                                myActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            FragmentActivity myActivity = caller.getActivity();
                                            if (myActivity != null)
                                                myActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                            caller.getViewController().showDialog(null);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                        // Both posts come from this same thread, so the dismissal above runs on
                        // the UI thread before the new dialog appears.
                        ForecastDownloadTask.showServerUnavailableDialog(caller, locationName);
                    } else {
                        try {
                            myActivity = caller.getActivity();
                            if (myActivity != null)
                                myActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            FragmentActivity myActivity = caller.getActivity();
                                            if (myActivity != null)
                                                myActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                            if (context != null) {
                                                caller.getViewController().showMessage(caller.getContext(), savedLocation.getName(), context.getString(R.string.downloading_check_network_connection));
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * Returns true if a download takes place
     * @return true if a download takes place
     */
    public static boolean isDownloading() {
        // Reads the shared flag, so it is true during any of the download paths, not only while an
        // instance's doInBackground runs.
        return downloadInProgress;
    }

    /**
     * Parse Timestamp into seconds since 1970
     * @param timeS the timestamp
     * @return the seconds since 1970
     */
    private static long parseTimestamp(String timeS) {
        try {
            // A new formatter is made on each call, because a SimpleDateFormat is not thread-safe
            // and this runs on several download threads. The text is read as UTC in this fixed
            // pattern.
            DateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = dataFormat.parse(timeS);
            // Milliseconds are divided down to whole seconds, the unit in which the records store
            // time.
            return date.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Unparsable text gives 0, so the record is still stored, at the epoch, rather than
        // dropped.
        return 0;
    }

    /**
     * Downloads the new forecast from the server in the foreground
     * @param context the context
     * @param runId the run id
     * @param locationKey the locationKey
     * @param strings The request addresses and the forecast times
     * @return null if the request and save operation was successful, "1" otherwise
     */
    private String downloadJsonInForeground(Context context, String runId, String locationKey, String[]... strings) {
        Log.d(LOG_TAG, "downloadInForegroundThreadJSON("+runId+", "+locationKey+")");
        // A null first array returns null, the success value, without any network work.
        if (strings[0] != null) {
            try {
                String[] addresses = strings[0];
                String[] t_forecast_h_s = strings[1];
                int i_polls = 0;
                for (int i=0; i<addresses.length; i++) {
                    String address = addresses[i]+"&json";
                    Log.d(LOG_TAG, "URL: "+address);
                    // showProgressDialog(100) dismisses any earlier bar of this task and then
                    // posts a fresh percentage bar for this address.
                    showProgressDialog(100);
                    URL url = new URL(address);
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.connect();
                    long length = 0;
                    StringBuffer buffer = new StringBuffer();
                    // The content length is quadrupled so that the download fills only the first
                    // quarter of the bar and saving fills the rest. With 8000 bytes, fileLength is
                    // 32000, and after the last chunk 100*8000/32000 gives 25.
                    int fileLength = connection.getContentLength();
                    fileLength *= 4;
                    try {
                        InputStream input = new BufferedInputStream(url.openStream(), 2048);
                        byte data[] = new byte[2048];
                        int count;
                        while ((count = input.read(data)) != - 1) {
                            length += count;
                            buffer.append(new String(data, 0, count, "UTF-8"));
                            updateProgress((int) (100 * length) / fileLength);
                        }
                        Log.d(LOG_TAG, "Lenght:"+length);
                        input.close();
                        //store the data
                        saveForecastJsonWithProgress(context, buffer.toString(), runId, locationKey);
                        hideProgressDialog();
                        i_polls = 0;
                        continue;
                    } catch (SocketException e) {
                        // Retry trace: the first four failures on an address see i_polls at 0, 1,
                        // 2 and 3, step i back and count up. The fifth failure sees 4 and throws,
                        // and the outer catch returns "1".
                        if (i_polls>3) {
                            throw new FileNotFoundException();
                        }
                    } catch (IOException e) {
                        if (i_polls>3) {
                            throw new FileNotFoundException();
                        }
                        // Only non-socket I/O errors delete the stored records for this file's
                        // forecast time, because SocketException is caught first as a subclass of
                        // IOException.
                        boolean bdrop = WeatherRecord.deleteRecords(context, locationKey, t_forecast_h_s[i]);
                        Log.d(LOG_TAG, "fileNumber:"+i+" t_forecast_h:"+t_forecast_h_s[i]+" dropped:"+bdrop);
                    }
                    //retry the same file
                    i--;
                    i_polls += 1;
                }
            } catch (Exception ex) {
                downloadInProgress = false;
                return "1";
            } finally {
                // Cleared on every exit, so startDownload can start its cleanup thread right after
                // this returns.
                downloadInProgress = false;
            }
        }
        return null;
    }

    /**
     * Updates the progress of the progress dialog
     * @param progress the count of the currently downloaded items
     */
    private void updateProgress(final int progress) {
        // Posted to the UI thread because the dialog may only change there. The value shown is one
        // higher than the value passed, so 25 appears as 26.
        if (host == null) return;
        FragmentActivity myActivity = host.getActivity();
        if (myActivity != null)
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        //show the progress
                        if (progressDialog != null)
                            if (progressDialog.isShowing()) {
                                progressDialog.setProgress(progress+1);
                            }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
    }

    /**
     * Saves the forecast data at once and shows the saving progress in the progress dialog
     * @param context the context
     * @param jsonString the JSON String representation of the forecast
     * @param runId the run id
     * @param locationKey the locationKey
     */
    private void saveForecastJsonWithProgress(Context context, String jsonString, String runId, String locationKey) throws Exception {
        // The bar jumps to 25 before parsing, matching the quarter that the quadrupled length
        // reserved for the download.
        updateProgress(25);
        //parse JSON
        ArrayList<WeatherRecord> records = new ArrayList<>();
        try {
            // The body must be an object with a "prs" array. Each entry holds "ts" time steps,
            // each with a "t" timestamp and a "ds" array of values with keys "p", "l" and "v". A
            // missing key throws a JSONException and fails the whole body.
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray prs = jsonObject.getJSONArray("prs");
            Log.d(LOG_TAG, "prs: "+prs.length());
            for (int i_prs=0; i_prs<prs.length(); i_prs++) {
                JSONObject prs_o = prs.getJSONObject(i_prs);
                JSONArray ts = prs_o.getJSONArray("ts");
                for (int i_ts=0; i_ts<ts.length(); i_ts++) {
                    JSONObject ts_o = ts.getJSONObject(i_ts);
                    String t = ts_o.getString("t");
                    long time = parseTimestamp(t);
                    JSONArray ds = ts_o.getJSONArray("ds");
                    for (int i_ds=0; i_ds<ds.length(); i_ds++) {
                        JSONObject ds_o = ds.getJSONObject(i_ds);
                        String p = ds_o.getString("p");
                        String l = ds_o.getString("l");
                        String v = ds_o.getString("v");
                        // One record per value: its source is the run id, its time is epoch
                        // seconds as text, and the value is set through setTemperature whatever
                        // the parameter is.
                        WeatherRecord weatherRecord = new WeatherRecord();
                        weatherRecord.setSource(runId);
                        weatherRecord.setLocationName(locationKey);
                        weatherRecord.setTime(""+time);
                        applyGribParameters(context, weatherRecord, p, l);
                        weatherRecord.setTemperature(v);
                        records.add(weatherRecord);
                    }

                }

            }

            // percent*3/4+25 with integer division maps saving progress into the rest of the bar:
            // 0 gives 25, 50 gives 62 and 100 gives 100.
            WeatherRecord.saveAll(context, records, new WeatherRecord.ProgressListener() {
                @Override
                public void onProgress(int percent) {
                    //map the saving progress to the range from 25 to 100
                    updateProgress(percent * 3 / 4 + 25);
                }
            });

            // Only after all records are saved is the location reloaded and its third extra field
            // set to the run id. That field is what marks the run as stored for later checks.
            String key = ""+locationKey;
            SavedLocation sl = new SavedLocation();
            sl.loadById(context, key);
            sl.setExtraThree(runId);
            sl.save(context);
        } catch (Exception ex) {
            // Errors are logged and rethrown, so the caller reports the download as failed.
            Log.e(LOG_TAG, ex.getMessage());
            Log.e(LOG_TAG, Arrays.toString(ex.getStackTrace()));
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Saves the forecast data at once to minimize performance impact
     * @param context the context
     * @param jsonString the JSON String representation of the forecast
     * @param runId the run id
     * @param locationKey the locationKey
     */
    private static void saveForecastJson(Context context, String jsonString, String runId, String locationKey) throws Exception {
        //parse JSON
        ArrayList<WeatherRecord> records = new ArrayList<>();
        try {
            // Same parse as saveForecastJsonWithProgress, but the whole body and every single
            // value are logged at debug level.
            Log.d(LOG_TAG, jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray prs = jsonObject.getJSONArray("prs");
            Log.d(LOG_TAG, "prs: "+prs.length());
            for (int i_prs=0; i_prs<prs.length(); i_prs++) {
                JSONObject prs_o = prs.getJSONObject(i_prs);
                JSONArray ts = prs_o.getJSONArray("ts");
                Log.d(LOG_TAG, "ts: "+ts.length());
                for (int i_ts=0; i_ts<ts.length(); i_ts++) {
                    JSONObject ts_o = ts.getJSONObject(i_ts);
                    String t = ts_o.getString("t");
                    long time = parseTimestamp(t);
                    JSONArray ds = ts_o.getJSONArray("ds");
                    Log.d(LOG_TAG, "ds: "+ds.length());
                    for (int i_ds=0; i_ds<ds.length(); i_ds++) {
                        JSONObject ds_o = ds.getJSONObject(i_ds);
                        String p = ds_o.getString("p");
                        String l = ds_o.getString("l");
                        String v = ds_o.getString("v");
                        Log.d(LOG_TAG, "time: "+time+" p: "+p+" l: "+l+" v: "+v);
                        WeatherRecord weatherRecord = new WeatherRecord();
                        weatherRecord.setSource(runId);
                        weatherRecord.setLocationName(locationKey);
                        weatherRecord.setTime(""+time);
                        applyGribParameters(context, weatherRecord, p, l);
                        weatherRecord.setTemperature(v);
                        records.add(weatherRecord);
                    }

                }

            }

            // No listener is passed, so saving reports no progress on this path.
            WeatherRecord.saveAll(context, records, null);

            // As in the dialog variant, the run is marked as stored only after saveAll returns
            // without an exception.
            String key = ""+locationKey;
            SavedLocation sl = new SavedLocation();
            sl.loadById(context, key);
            sl.setExtraThree(runId);
            sl.save(context);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage());
            Log.e(LOG_TAG, Arrays.toString(ex.getStackTrace()));
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Returns the log tag
     * @return the log tag
     */
    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Shows a server unreachable dialog with an event listener to download everything again
     * @param caller The caller ViewController
     * @param locationKey The location to download everything again
     */
    private static void showServerUnavailableDialog(final ViewControllerFragment caller, final String locationKey) {
        // The flag is cleared first so that the Download button's fallback is not blocked by the
        // attempt that just failed.
        downloadInProgress = false;
        final SavedLocation foundLocation = new SavedLocation();
        Context context = caller.getContext();
        if (context != null) {
            // An unknown location ends here without a dialog. With a null context the check is
            // skipped, and the title comes from a location that was never loaded.
            if (!foundLocation.loadById(context, locationKey)) return;
        }
        FragmentActivity myActivity = caller.getActivity();
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(caller.getActivity(), R.style.myAlertDialog));
                    builder.setTitle(foundLocation.getName());
                    builder.setMessage(caller.getContext().getString(R.string.main_server_is_not_available));
                    builder.setPositiveButton(caller.getContext().getString(R.string.download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The Download button starts the cycle-by-cycle fallback against the
                            // GFS filter service.
                            ForecastDownloadTask.downloadLatestForecast(caller, locationKey);
                        }
                    });
                    // Try later only closes the dialog and leaves the stored forecast unchanged.
                    builder.setNegativeButton(caller.getContext().getString(R.string.try_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    AlertDialog dialog = builder.show();
                    caller.addDialog(dialog);
                    // The dialog is passed to showDialog here, while the success paths in
                    // startDownload pass null.
                    caller.getViewController().showDialog(dialog);
                }
            });
        }
    }

    /**
     * The method of the silent download if the download server isn't reachable
     * @param caller The caller ViewController
     * @param locationKey The location to download everything again
     */
        private static void downloadLatestForecast(final ViewControllerFragment caller, final String locationKey) {
            final SavedLocation savedLocation = new SavedLocation();
            final Context context = caller.getContext();
            savedLocation.loadById(context, locationKey);
            final String longitude = savedLocation.getExtraTwo();
            final String latitude = savedLocation.getExtraOne();

            // Unlike startDownload, a missing NetworkInfo does not stop the download. Only an
            // existing but unconnected network shows the message and returns.
            ConnectivityManager connMgr = null;
            if (context != null) {
                connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (connMgr != null) {
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (!networkInfo.isConnected()) {
                        caller.getViewController().showMessage(context, savedLocation.getName(), context.getString(R.string.downloading_check_network_connection));
                        return;
                    }
                }
            }

            // Tested only after the network check, so a rejected call leaves the flag as it was.
            if (downloadInProgress) return;
            downloadInProgress = true;

            new Thread(new Runnable() {
                public void run() {
                    //convert the long/lat to the grid lines used by NCEP (resolution 1/4 of a degree)
                    //convert the longitude
                    int longitude_c = (int) (Float.parseFloat(longitude) / 10000f);
                    int longitude_m = (longitude_c % 25 + 25) % 25; //remainder used for rounding
                    longitude_c = longitude_m > 12 ? ((longitude_c - longitude_m) / 25) + 1 : ((longitude_c - longitude_m) / 25); //steps of 1/4 of a degree
                    String gridLongitude = String.format(Locale.US, "%.2f", (longitude_c / 4.0));

                    //convert the latitude
                    int latitude_c = (int) (Float.parseFloat(latitude) / 10000f);
                    int latitude_m = (latitude_c % 25 + 25) % 25; //remainder used for rounding
                    latitude_c = latitude_m > 12 ? ((latitude_c - latitude_m) / 25) + 1 : ((latitude_c - latitude_m) / 25); //steps of 1/4 of a degree
                    String gridLatitude = String.format(Locale.US, "%.2f", (latitude_c / 4.0));

                    String downloadResult = "";
                    FragmentActivity myActivity;
                    //start six hours in the past and step back one cycle per try
                    long currentTimestamp = TimeUtils.currentUtcSeconds() - (6l * 3600l);
                    long cycleTimestamp = currentTimestamp;
                    int tries = 0;
                    //download the file
                    while (downloadResult != null && tries < 100) {
                        tries++;

                        SimpleDateFormat month_date = new SimpleDateFormat("yyyyMMdd", Locale.US);
                        month_date.setTimeZone(TimeZone.getTimeZone("GMT"));
                        String latestUpdate = month_date.format(new Date(cycleTimestamp*1000));

                        month_date = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                        month_date.setTimeZone(TimeZone.getTimeZone("GMT"));
                        String today01 = month_date.format(new Date(cycleTimestamp*1000));

                        //the cycle time at 00:00, 06:00, 12:00, 18:00
                        SimpleDateFormat df = new SimpleDateFormat("HH", Locale.US);
                        df.setTimeZone(TimeZone.getTimeZone("GMT"));
                        // Worked example: with the clock at 14:30 UTC, the first try uses 08:30,
                        // and hour 8 floors to cycle 06. The next try steps back to 02:30 and
                        // cycle 00, and the one after that to the previous day's 18 cycle.
                        int cycleHour = Integer.parseInt(df.format(new Date(cycleTimestamp*1000)));
                        cycleHour = (cycleHour / 6) * 6;
                        String cycleHourS = String.format(Locale.US, "%02d", cycleHour);
                        //date with the newest update
                        String newestUpdate = latestUpdate + cycleHourS;

                        // Reaching the stored run ends the search. On the first try it means the
                        // location is current; on a later try it means every newer cycle failed.
                        if (savedLocation.getExtraThree().equals(newestUpdate)) {
                            if (currentTimestamp == cycleTimestamp) {
                                myActivity = caller.getActivity();
                                if (myActivity != null)
                                    if (context != null)
                                        myActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(caller.getActivity(), R.style.myAlertDialog));
                                                builder.setTitle(savedLocation.getName());
                                                builder.setMessage(context.getString(R.string.downloading_not_needed));
                                                builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                    }
                                                });
                                                AlertDialog dialog = builder.show();
                                                caller.addDialog(dialog);
                                            }
                                        });
                            } else {
                                myActivity = caller.getActivity();
                                if (myActivity != null)
                                    if (context != null)
                                        myActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(caller.getActivity(), R.style.myAlertDialog));
                                                builder.setTitle(savedLocation.getName());
                                                builder.setMessage(context.getString(R.string.downloading_check_network_connection));
                                                builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                    }
                                                });
                                                AlertDialog dialog = builder.show();
                                                caller.addDialog(dialog);
                                            }
                                        });
                            }
                            downloadInProgress = false;
                            return;
                        }

                        // 41 files cover forecast hours 120 down to 0 in steps of 3: i=0 asks for
                        // f120 and i=40 for f000.
                        String[] addresses = new String[41];
                        String[] t_forecast_h_s = new String[41];
                        for (int i = 0; i < addresses.length; i++) {
                            int hours = (120-i*3);
                            // The query asks the filter service for five levels and all variables
                            // over a one-point box at the snapped position. The system property
                            // pocketweather.nomads_url can replace the script address.
                            String address = System.getProperty("pocketweather.nomads_url", "http://nomads.ncep.noaa.gov/cgi-bin/filter_gfs_0p25.pl") + "?file=gfs.t" + cycleHourS + "z.pgrb2.0p25.f" + String.format(Locale.US, "%03d", hours) +
                                    "&lev_mean_sea_level=on&lev_10_m_above_ground=on&lev_2_m_above_ground=on&lev_entire_atmosphere=on&lev_surface=on&all_var=on&" +
                                    "subregion=&leftlon=" + gridLongitude +
                                    "&rightlon=" + gridLongitude + "&toplat=" + gridLatitude + "&bottomlat=" + gridLatitude + "&dir=%2Fgfs." + latestUpdate + cycleHourS;
                            Log.d(getLogTag(), " ++ " + address);
                            addresses[i] = address;
                            //forecast time of the file
                            SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                            df2.setTimeZone(TimeZone.getTimeZone("GMT"));
                            // Each file's forecast time is the cycle start in epoch seconds plus
                            // its hour offset, so f120 of the 06 cycle is 06:00 plus 432000
                            // seconds. If parsing fails, the current time is used instead.
                            long tmpTime = TimeUtils.currentUtcSeconds();
                            try {
                                tmpTime = (df2.parse(today01 + " " + cycleHourS + ":00:00").getTime() / 1000l);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            t_forecast_h_s[i] = "" + (tmpTime + (hours * 3600));
                        }
                        // A new task is created per cycle, because an AsyncTask instance can be
                        // executed only once.
                        ForecastDownloadTask task = new ForecastDownloadTask(caller, latestUpdate + cycleHourS, locationKey);
                        AsyncTask<String[], ?, ?> aTask;
                        if (!task.isCancelled()) {
                            try {
                                // execute starts doInBackground on the AsyncTask executor, and
                                // get() blocks this worker thread until the result, null, "1" or
                                // "2", is ready.
                                aTask = task.execute(addresses, t_forecast_h_s);
                                if (aTask != null) {
                                    downloadResult = (String) aTask.get();
                                }
                                //process result of download
                                if (downloadResult == null) {
                                    savedLocation.setExtraThree(latestUpdate + cycleHourS);
                                    savedLocation.save(caller.getContext());
                                    Thread tmpthread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            WeatherRecord.deleteOtherSources(caller.getContext(), locationKey);
                                            WeatherRecord.removeDuplicates(caller.getContext(), locationKey);
                                        }
                                    });
                                    tmpthread.start();
                                    // openRefreshActivity does something only while the task's
                                    // host is set. After a cancel it does nothing, and the
                                    // fragment is still notified below.
                                    task.openRefreshActivity();
                                    myActivity = caller.getActivity();
                                    downloadInProgress = false;
                                    if (myActivity != null)
                                        myActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                caller.onPrepare();
                                            }
                                        });
                                    return;
                                } else if (downloadResult.equals("2")) {
                                    Thread tmpthread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            WeatherRecord.deleteOtherSources(caller.getContext(), locationKey);
                                        }
                                    });
                                    tmpthread.start();
                                    task.openRefreshActivity();
                                    //ignore the error
                                    myActivity = caller.getActivity();
                                    downloadInProgress = false;
                                    if (myActivity != null)
                                        myActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                caller.onPrepare();
                                            }
                                        });
                                    return;
                                } else {
                                    //give up if the run is older than five days
                                    if (Math.abs(TimeUtils.currentUtcSeconds() - cycleTimestamp) > 432000) {
                                        myActivity = caller.getActivity();
                                        downloadInProgress = false;
                                        if (myActivity != null)
                                            myActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (context != null) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(caller.getActivity(), R.style.myAlertDialog));
                                                        builder.setTitle(savedLocation.getName());
                                                        builder.setMessage(context.getString(R.string.downloading_check_network_connection));
                                                        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                            }
                                                        });
                                                        AlertDialog dialog = builder.show();
                                                        caller.addDialog(dialog);
                                                    }
                                                }
                                            });
                                        return;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        cycleTimestamp -= (6l * 3600l);
                    }
                    // Reached only after 100 cycles without a final result, and no message is
                    // shown.
                    downloadInProgress = false;
                }
            }).start();

        }

    /**
     * Hides the progress dialog
     */
    private void hideProgressDialog() {
        // Dismissing keeps the field's reference. Only the cancel button sets it to null, which is
        // the value doInBackground treats as a cancel.
        if (host == null) return;
        FragmentActivity myActivity = host.getActivity();
        if (myActivity != null)
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (progressDialog != null)
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        // The keep-screen-on flag set by showProgressDialog is released together
                        // with the dialog.
                        host.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
    }

    /**
     * Opens the refreshing Activity
     */
    private void openRefreshActivity() {
        // Without a host there is no activity to start from, so nothing opens.
        if (host == null) return;
        FragmentActivity myActivity = host.getActivity();
        if (myActivity != null)
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The activity is read again on the UI thread, because the fragment may have
                    // changed state since the Runnable was posted.
                    Intent myIntent = new Intent(host.getActivity(), RefreshActivity.class);
                    host.startActivity(myIntent);
                }
            });
    }

    /**
     * Fetches the available forecast run Ids from the server hosting the GFS forecast
     * @return a List with available run Ids
     */
    private static ArrayList<String> fetchAvailableRuns() {
        // Any failure is only printed, and the list then comes back empty. Callers treat an empty
        // list as the forecast server being unavailable.
        ArrayList<String> versions = new ArrayList<>();
        try {
            //fetch the running run id
            String version = "";
            // The same system property as the download addresses decides which server is asked.
            URL url = new URL(System.getProperty("pocketweather.forecast_url", BASE_URL) + "gfs3h.pl");
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(10000);
            connection.connect();

            InputStream input = new BufferedInputStream(url.openStream(), 1024);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                version = version.concat(new String(data, 0, count, "UTF-8"));
            }

            input.close();

            //extract the run ids
            Matcher matcher = Pattern.compile("([0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9])").matcher(version);
            while (matcher.find()) {
                versions.add(matcher.group(1));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return versions;
    }

    /**
     * Checks if the GFS forecast can be loaded from the GFS server
     * @return true if the server lists at least one run id
     */
    private static boolean isNomadsReachable() {
        ArrayList<String> versions = new ArrayList<>();
        try {
            //fetch the running run id
            String version = "";
            // The script is requested with no parameters, and its reply is scanned for cycle
            // directory names.
            URL url = new URL(System.getProperty("pocketweather.nomads_url", "http://nomads.ncep.noaa.gov/cgi-bin/filter_gfs_0p25.pl"));
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(10000);
            connection.connect();

            InputStream input = new BufferedInputStream(url.openStream(), 1024);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                version = version.concat(new String(data, 0, count, "UTF-8"));
            }

            input.close();

            //extract the run ids
            Matcher matcher = Pattern.compile("gfs.([0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9])").matcher(version);
            while (matcher.find()) {
                versions.add(matcher.group(1));
            }
        } catch (Exception ex) {
            ex.getMessage();
            return false;
        }
        return versions.size() > 0;
    }

    /**
     * Downloads the forecast in the background and passes it to the stream parser
     * @param strings The remote URLs and the forecast times
     * @return null on success, "1" on error, "2" if the progress dialog was cancelled
     */
    @Override
    protected String doInBackground(String[]... strings) {
        // With no host there is no context or dialog, so the task reports a failure without
        // downloading.
        if (host == null) return "1";
        final Context context = host.getContext();

        if (strings[0] != null) {
            try {
                String[] addresses = strings[0];
                String[] t_forecast_h_s = strings[1];
                // Several files get a count bar with one step per file; a single file gets a
                // percentage bar that follows its bytes.
                if (addresses.length > 1) {
                    showProgressDialog(addresses.length);
                } else {
                    showProgressDialog(100);
                }
                int i_polls = 0;
                for (int i=0; i<addresses.length; i++) {
                    String address = addresses[i];
                    URL url = new URL(address);
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.connect();
                    // The value may be -1 when the server sends no length, and then the per-chunk
                    // debug percentage is skipped.
                    int lengthOfFile = connection.getContentLength();

                    InputStream input = null;
                    // A new pipe and parser thread are made for every attempt, so a retry feeds a
                    // fresh parser rather than the one that saw the failed bytes.
                    PipedOutputStream pout = new PipedOutputStream();
                    try {
                        input = new BufferedInputStream(url.openStream(), 1024);
                        final PipedInputStream in = new PipedInputStream();
                        pout.connect(in);
                        // The parser reads on its own thread while this loop writes. A pipe needs
                        // its reader and writer on different threads, since a full pipe blocks the
                        // writer until the reader drains it.
                        new Thread(new Runnable() {
                            public void run() {
                                WeatherStreamParser parser = new WeatherStreamParser(runId, locationKey);
                                try {
                                    parser.parseStream(in, context);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).start();

                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            if (lengthOfFile > 0) {
                                // Overall percent across files: with 41 files, at i=10 and halfway
                                // through the current file, 10*100/41 gives 24, plus
                                // (total*100/41)/length, about 1, gives 25.
                                Log.d(LOG_TAG, "Download process ["+i+"] "+(int) (i*100/strings[0].length+(total*100/strings[0].length)/lengthOfFile));
                            }
                            if (addresses.length == 1) {
                                // For a single file the bar follows the bytes. A null
                                // progressDialog means the cancel button was pressed, and the
                                // download stops with "2".
                                updateProgress((int) (total * 100) / lengthOfFile);
                                //the progress dialog was cancelled
                                if (progressDialog == null) {
                                    return "2";
                                }
                            }
                            //pass the data to the parser
                            pout.write(data, 0, count);
                        }
                        if (addresses.length > 1) {
                            // With several files the bar moves once per finished file.
                            // updateProgress(i) shows i+1, so the last of 41 files shows 41/41.
                            updateProgress(i);
                            //the progress dialog was cancelled
                            if (progressDialog == null) {
                                return "2";
                            }
                        }
                        if (lengthOfFile <= 0) {
                            Log.d(LOG_TAG, "Downloaded process ["+i+"] "+(i*100/strings[0].length));
                        }

                        // Closing the pipe ends the parser's input once the whole file was
                        // written into it.
                        pout.flush();
                        pout.close();
                        input.close();

                        // A finished file resets the failure count. Unlike the static downloaders
                        // there is no continue here, so the catch blocks hold the retry steps
                        // themselves.
                        i_polls = 0;
                    } catch (SocketException e) {
                        if (i_polls>3) {
                            hideProgressDialog();
                            throw new FileNotFoundException();
                        }
                        e.printStackTrace();
                        //retry the same file
                        i--;
                        i_polls += 1;
                    } catch (IOException e) {
                        if (i_polls>3) {
                            hideProgressDialog();
                            throw new FileNotFoundException();
                        }
                        e.printStackTrace();
                        // Before retrying, the records already stored for this file's forecast
                        // time are deleted. SocketException is caught above, so this happens only
                        // for other I/O errors.
                        boolean bdrop = WeatherRecord.deleteRecords(context, locationKey, t_forecast_h_s[i]);
                        Log.d(LOG_TAG, "fileNumber:"+i+" t_forecast_h:"+t_forecast_h_s[i]+" dropped:"+bdrop);
                        //retry the same file
                        i--;
                        i_polls += 1;
                    } finally {
                        // A cancel or an error in the middle of a file also ends the parser's input.
                        pout.close();
                        if (input != null) input.close();
                    }
                }
                // null means every address was written in full to its parser. Parser errors are
                // only printed on the parser threads, so they do not change this result.
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
                downloadInProgress = false;
                hideProgressDialog();
                return "1";
            } finally {
                // The finally clears the flag and hides the dialog on every exit, including the
                // "2" return and the success return.
                downloadInProgress = false;
                hideProgressDialog();
            }
        }
        // A null first array returns null, the success value, without any network work.
        return null;
    }

    /**
     * Log Message of the download update
     * @param downloadResult The status of the download
     */
    @Override
    protected void onPostExecute(String downloadResult) {
        // Runs after doInBackground, and the result is not used here. downloadLatestForecast reads
        // it through get() instead.
        super.onPostExecute(downloadResult);
        Log.d(LOG_TAG, "Download finished!");
    }

    /**
     * Updates the downloaded message count to the console
     * @param progress The current progress
     */
    @Override
    protected void onProgressUpdate(String... progress) {
        // Logs the first value published by the task.
        Log.d(LOG_TAG, "progress "+progress[0]);
    }

    /**
     * Called when the download task is started
     */
    @Override
    protected void onPreExecute() {
        // Only logs the start. The progress dialog is shown from doInBackground through
        // showProgressDialog.
        super.onPreExecute();
        Log.d(LOG_TAG, "Download started!");
    }
}
