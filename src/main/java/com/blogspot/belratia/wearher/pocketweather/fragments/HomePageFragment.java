/*
 * Shows the stored forecast for one saved location and keeps it current. A spinner picks the
 * location; a change of selection, each tick of a one-minute timer and each onPrepare call all
 * lead to refreshHomePage. That method rebuilds the hourly list adapter and runs updateForecast on
 * a new thread. updateForecast reads many WeatherRecord values keyed to the record nearest now,
 * works out the time and kind of the next precipitation, then posts one runnable to the UI thread
 * that fills the texts, the icon and the layout visibility. Shared state is selectedLocationId,
 * the static isFirstLoad flag that holds back refreshes and forecast-age checks until the first
 * load is over, and isPaused. Downloads, plots, dialogs and navigation all go through
 * getViewController().
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.BootReceiver;
import com.blogspot.belratia.wearher.pocketweather.ForecastDownloadTask;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.SavedLocation;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;
import com.blogspot.belratia.wearher.pocketweather.adapter.ForecastAdapter;
import com.blogspot.belratia.wearher.pocketweather.adapter.ForecastAdapter2;
import com.blogspot.belratia.wearher.pocketweather.adapter.LocationSpinnerAdapter;

import java.util.Date;
import java.util.Locale;

/**
 * Fragment that owns every home-page view reference. Fields are bound in onViewCreated and then
 * written from the UI runnable that updateForecast posts, so that runnable expects onViewCreated
 * to have run for the current view.
 */
public class HomePageFragment extends ViewControllerFragment {
    /**
     * Prefix for every Log call in this fragment. It is public and static but not final, so other
     * code could reassign it.
     */
    public static String TAG = "belratiaCode" + HomePageFragment.class.getSimpleName();

    //whether the home page is shown for the first time.
    private static boolean isFirstLoad = true;

    /**
     * Written in onCreateView from the activity configuration and read once in onViewCreated.
     * Landscape gives a vertical forecast list; every other value, including the portrait default
     * kept when the activity is null, gives a horizontal one.
     */
    int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Set INVISIBLE in onViewCreated and made VISIBLE only at the end of a successful UI pass in
     * updateForecast. An exception in that pass sets it INVISIBLE again, so half-filled data is
     * never left on screen.
     */
    LinearLayout allLayout;

    //forecast time range text.
    TextView refreshInfo;
    /**
     * Each of these clickable rows opens its own plot through the view controller (temperature,
     * pressure, precipitation, humidity, wind). They are bound and wired in onViewCreated.
     */
    LinearLayout temperatureLayout;
    LinearLayout pressureLayout;
    /**
     * rainLayout is also hidden when the forecast data record is missing and shown again once it
     * is found.
     */
    LinearLayout rainLayout;
    LinearLayout humidityLayout;
    LinearLayout windLayout;

    /**
     * Opens the meteogram through the view controller; its listener is set at the end of
     * onViewCreated.
     */
    Button meteoButton;
    /**
     * Tapping it requests a new download for the selected location and spins the icon for 2.5
     * seconds.
     */
    ImageView refreshButton;
    /**
     * One minute-tick timer per onResume. It is cancelled before being replaced and again in
     * onPause, so at most one such timer is started by this fragment at a time.
     */
    CountDownTimer refreshTimer;

    //current temperature of the day.
    TextView temperatureText;
    //forecasted apparent temperature.
    TextView apparentTemperatureText;
    //min temperature of the day.
    TextView minTemperatureText;
    //max temperature of the day.
    TextView maxTemperatureText;
    //dew point temperature of the day.
    TextView dewTemperatureText;
    //forecasted pressure for the dat.
    TextView pressureText;
    //forecasted humidity for the day.
    TextView humidityText;
    //forecast wind for the day.
    TextView windText;
    //forecasted gust for the day.
    TextView gustText;
    //wind direction.
    TextView windDirectionText;
    //wind arrow image.
    ImageView windArrow;
    //weather description image.
    ImageView weatherImage;
    //weather description text.
    TextView weatherDescriptionText;
    //sunrise time.
    TextView sunRiseText;
    //sunset time.
    TextView sunSetText;
    //forecasted cloud for the day.
    TextView cloudText;
    //forecasted visibility for the day.
    TextView visibilityText;

    /**
     * Holds either the current precipitation amount per hour or, when none is falling, the HH:mm
     * time of the next expected precipitation.
     */
    TextView rainText;
    /**
     * Label beside rainText; it is shown only in some next-precipitation cases and hidden
     * otherwise.
     */
    TextView rainLabel;
    /**
     * Container for rainText and rainLabel. It is hidden at the start of each UI pass and shown
     * again only by the precipitation branches.
     */
    LinearLayout rainForecastLayout;

    /**
     * Shows the HH:mm time of upcoming precipitation of type 0 (hail record above zero); its
     * layout stays hidden otherwise.
     */
    TextView icePelletsText;
    LinearLayout icePelletsLayout;
    /**
     * Shows the HH:mm time of upcoming precipitation for types 1, 2 and 3.
     */
    TextView snowText;
    LinearLayout snowLayout;
    /**
     * Created in onViewCreated only when the activity is non-null. onResume walks its items to
     * restore the saved selection.
     */
    LocationSpinnerAdapter locationAdapter;

    /**
     * Id of the spinner item last handled by the selection listener. 0 means nothing has been
     * picked yet, and refreshes, timer work and forecast checks run only for ids above 0.
     */
    private long selectedLocationId = 0;
    /**
     * Forecast list. A new ForecastAdapter is set on it in onViewCreated and again on every
     * refreshHomePage call.
     */
    private RecyclerView forecastList;

    //location selection spinner.
    Spinner locationSpinner;

    //whether it is daytime at the selected location.
    boolean isDaytime;

    /**
     * Set false in onResume() and in onCreateView(), and true in onPause(). onPrepare() refreshes
     * and reschedules only while it is false.
     */
    public boolean isPaused = false;


    /**
     * Runs each time the fragment becomes visible. It redirects to the tutorial when no saved
     * location exists, restores the spinner to the stored location and restarts the refresh timer.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Cleared before anything else so that onPrepare calls arriving while resumed refresh the
        // page again.
        isPaused = false;

        //no saved location exists.
        if (SavedLocation.count(getContext()) <= 0) {
            // With zero saved locations this pops the back stack and opens the tutorial in startup
            // mode. Execution then continues with the preference lookup and timer setup below;
            // nothing returns early.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().popBackStack();

            }
            getViewController().setStartupMode(true);
            getViewController().showTutorial(true, true, 0);
        }

        // The "location" preference holds the id as a decimal string; the spinner listener writes
        // it as "" + selectedLocationId.
        String locationId = WeatherUnits.getStringPreference(getContext(), "location");
        // An empty preference means no location has been stored, so the spinner keeps whatever
        // selection it has.
        if (!locationId.isEmpty()) {
            for (int position = 0; position < locationAdapter.getCount(); position++) {
                long id = locationAdapter.getItemId(position);
                try {
                    // The string is parsed again for every position. A non-numeric value throws at
                    // each position, and the exception is only printed. A match calls
                    // setSelection, and the listener then ignores the selection if its id equals
                    // selectedLocationId.
                    if (Long.parseLong(locationId) == id) {
                        locationSpinner.setSelection(position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //restart countdown timer.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        //refresh the view every minute.
        refreshTimer = new CountDownTimer(5L * 24 * 60 * 60 * 1000, 60 * 1000) {
            @Override
            public void onTick(long l) {
                // Ticks do nothing until a location with an id above 0 has been selected.
                if (selectedLocationId > 0) {
                    //refresh the view.
                    refreshHomePage();

                    // The view-controller refresh is called only after refreshHomePage has started
                    // the new adapter and the background update.
                    getViewController().refresh();
                }
            }

            @Override
            public void onFinish() {
                // After the full five days this runs the same refresh once more. The timer is not
                // restarted here; only the next onResume starts a new one.
                if (selectedLocationId > 0) {
                    //refresh the view.
                    refreshHomePage();

                    getViewController().refresh();

                }
            }
        }.start();
    }

    /**
     * Stops the minute refresh and marks the fragment paused so that onPrepare skips its refresh.
     * It also ends the first-load phase.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Assumes onResume() has already created refreshTimer.
        refreshTimer.cancel();

        isPaused = true;

        // isFirstLoad is static, so clearing it here affects every later instance of this fragment
        // in the same process, not only this one.
        if (isFirstLoad) {
            isFirstLoad = false;
        }

    }

    /**
     * Records the orientation for onViewCreated, clears isPaused, starts the widget work on its
     * own thread, and inflates the page layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Without an activity the field keeps its portrait default, which makes the forecast
            // list horizontal.
            orientation = activity.getResources().getConfiguration().orientation;
        }

        isPaused = false;
        //load the widgets and schedule updates as thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //update all widgets from here.
                BootReceiver.updateAllWidgets(getContext());
                BootReceiver.scheduleUpdates(getContext());
            }
        }).start();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home_page, container, false);

    }

    /**
     * Binds the views and sets up their listeners.
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets up the title bar for the home page: back button shown, home button hidden.
        getViewController().setTitle(getString(R.string.app_name));

        getViewController().setBackButtonVisible(true);

        getViewController().setHomeButtonVisible(false);


        // All lookups are by id in the fragment_home_page layout. windDirectionText, gustText and
        // visibilityText are null-checked later, so only those may be absent from the inflated
        // layout.
        temperatureText = view.findViewById(R.id.temperature);
        apparentTemperatureText = view.findViewById(R.id.temperature_apparent);
        minTemperatureText = view.findViewById(R.id.temperature_min);
        maxTemperatureText = view.findViewById(R.id.temperature_max);
        dewTemperatureText = view.findViewById(R.id.temperature_dew);
        pressureText = view.findViewById(R.id.pressure);
        humidityText = view.findViewById(R.id.humidity);
        windText = view.findViewById(R.id.wind);
        gustText = view.findViewById(R.id.gust);
        windArrow = view.findViewById(R.id.angleVector);
        windDirectionText = view.findViewById(R.id.windDirection);
        weatherImage = view.findViewById(R.id.weatherImage);
        weatherDescriptionText = view.findViewById(R.id.weatherDescription);

        sunRiseText = view.findViewById(R.id.sunRiseForecast);
        sunSetText = view.findViewById(R.id.sunSetForecast);

        cloudText = view.findViewById(R.id.cloudForecast);
        visibilityText = view.findViewById(R.id.visibilityForecast);
        rainText = view.findViewById(R.id.rainForecast);
        rainLabel = view.findViewById(R.id.rainText);
        rainForecastLayout = view.findViewById(R.id.rainForecastLayout);

        snowText = view.findViewById(R.id.snowForecast);
        snowLayout = view.findViewById(R.id.snowForecastLayout);
        icePelletsText = view.findViewById(R.id.icePelletsForecast);
        icePelletsLayout = view.findViewById(R.id.icePelletsForecastLayout);
        rainLayout = view.findViewById(R.id.rainLayout);

        forecastList = view.findViewById(R.id.list);

        locationSpinner = view.findViewById(R.id.spinnerLocation);
        meteoButton = view.findViewById(R.id.meteoButton);
        // When the activity is null, locationAdapter stays null and the spinner gets no adapter or
        // listener. The loop in onResume reads locationAdapter.getCount(), so it relies on this
        // branch having run.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            locationAdapter = new LocationSpinnerAdapter(activity);
            locationSpinner.setAdapter(locationAdapter);
            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The spinner reports the same item again after layout or after setSelection
                    // from onResume. Returning early on an unchanged id avoids a second refresh, a
                    // repeated preference write and a repeated forecast-age check.
                    if (selectedLocationId == l) {
                        return;
                    }

                    selectedLocationId = l;

                    // Called before the id check below. It does nothing itself for ids of 0 or
                    // less, or while isFirstLoad is still true.
                    refreshHomePage();


                    if (selectedLocationId > 0) {

                        Context context = getContext();
                        if (context != null) {
                            // The network state is only logged. Saving the preference and the
                            // forecast-age check below run whether or not a connection exists.
                            ConnectivityManager cm =
                                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                            if (cm != null) {
                                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                if (activeNetwork == null) {
                                    Log.d(TAG, "Network not available!");
                                } else if (!activeNetwork.isConnected()) {
                                    Log.d(TAG, "Network is not connected!");
                                }
                            }

                            //save the changes.
                            WeatherUnits.putStringPreference(getContext(), "location", "" + selectedLocationId);
                            // During the first load no navigation happens here, because the
                            // delayed download in onViewCreated is used instead.
                            if (!isFirstLoad) {
                                // The forecast-age check is given this fragment, the context and
                                // the new id. After the first load it runs on every change of
                                // location.
                                getViewController().checkForecastAge(HomePageFragment.this, getContext(), selectedLocationId);
                            }
                        }
                    }
                }

                // selectedLocationId is not reset here, so the page is refreshed for the location
                // that was last selected.
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    refreshHomePage();
                }
            });
        }

        refreshButton = view.findViewById(R.id.refresh);
        // Requests a download for the current id and spins the refresh icon for 2.5 seconds as
        // feedback.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param view The view that was clicked.
             */
            @Override
            public void onClick(View view) {

                // The download is requested only when getActivity() is non-null; the spin animation
                // runs either way.
                if (getActivity() != null) {
                    // The id is passed as a string; it is "0" when nothing has been selected yet.
                    getViewController().downloadForecast(HomePageFragment.this, "" + selectedLocationId);
                }

                // This timer runs for 2500 ms with a tick every 40 ms, and l is the remaining time
                // in ms, using long arithmetic. At l = 2500 the rotation is -(7500)·360/1000 =
                // -2700°, and at l = 0 it would be -3600°, so the icon turns 360°
                // counter-clockwise per second. onFinish sets 0°, which is the same angle as
                // -3600°.
                new CountDownTimer(2500, 40) {
                    @Override
                    public void onTick(long l) {
                        refreshButton.setRotation(-(10000 - l) * 360 / 1000);
                    }

                    @Override
                    public void onFinish() {
                        refreshButton.setRotation(0);
                    }
                }.start();
            }
        });
        // Receives the formatted start-to-end range of the stored forecast, or an empty string
        // when the current record is missing.
        refreshInfo = view.findViewById(R.id.refreshInfo);

        // Tapping one of these rows opens the matching plot. Both flags passed to the view
        // controller are true in every case here.
        temperatureLayout = view.findViewById(R.id.tempLayout);
        temperatureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getViewController().showTemperaturePlot(true, true);
            }
        });

        pressureLayout = view.findViewById(R.id.pressureLayouts);
        pressureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewController().showPressurePlot(true, true);
            }
        });

        // rainLayout was bound earlier together with the other precipitation views, so it needs no
        // lookup here.
        rainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewController().showPrecipitationPlot(true, true);
            }
        });

        humidityLayout = view.findViewById(R.id.humidityLayout);
        humidityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewController().showHumidityPlot(true, true);
            }
        });

        windLayout = view.findViewById(R.id.windLayout);
        windLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewController().showWindPlot(true, true);
            }
        });

        allLayout = view.findViewById(R.id.allLayout);
        // Kept hidden until updateForecast finishes a UI pass, so the placeholder texts from the
        // layout are never shown.
        allLayout.setVisibility(View.INVISIBLE);

        //create ads view.
        getViewController().onCreateAdView(view);

        // The progress indicator is turned off whenever the view is rebuilt.
        getViewController().setProgressVisible(false);



        // On the first load of a fragment started with arguments, a forecast download is started
        // after a delay. Without arguments the first-load phase ends here, so later spinner
        // selections run the forecast-age check.
        if (getArguments() != null && isFirstLoad) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The wait happens on a background thread. If the thread is interrupted,
                        // the exception is printed and the download still follows.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Posting to forecastList runs downloadForecast on the main thread. The id
                    // comes from the stored preference, not from selectedLocationId.
                    forecastList.post(new Runnable() {
                        @Override
                        public void run() {
                            getViewController().downloadForecast(HomePageFragment.this, WeatherUnits.getStringPreference(getContext(), "location"));
                        }
                    });

                }
            }).start();

        } else {
            // Ending the first-load phase lets refreshHomePage do work and lets spinner changes
            // trigger checkForecastAge.
            isFirstLoad = false;
        }

        //current forecast list adapter.
        RecyclerView.Adapter adapter = forecastList.getAdapter();

        //if already instantiated, refresh it.
        if (adapter != null) {
            // Notifies any adapter left over on a reused list before it is replaced below.
            adapter.notifyDataSetChanged();
        }

        // Item sizes may change with content, so the list measures each layout pass instead of
        // assuming a fixed size.
        forecastList.setHasFixedSize(false);
        // Landscape stacks forecast items vertically and portrait lays them out horizontally. The
        // manager's vertical scrolling is turned off.
        NonScrollingLayoutManager layoutManager = new NonScrollingLayoutManager(getContext());
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        } else {
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
        forecastList.setLayoutManager(layoutManager);
        forecastList.setItemAnimator(new DefaultItemAnimator());


        // The adapter is built from the list and this fragment. Any earlier adapter is replaced,
        // and the notify below produces the first draw.
        ForecastAdapter forecastAdapter = new ForecastAdapter(forecastList, this);
        forecastList.setAdapter(forecastAdapter);
        adapter = forecastList.getAdapter();
        //first entry.
        adapter.notifyDataSetChanged();

        // Opens the meteogram through the view controller.
        meteoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewController().showMeteogram(true, true);
            }
        });
    }

    /**
     * Does nothing until a location id above 0 is selected and the first-load phase is over.
     * Otherwise it swaps in a fresh list adapter, reloads the header values on a background
     * thread, and updates isDaytime.
     */
    public void refreshHomePage() {

        if (selectedLocationId > 0 && !isFirstLoad) {
            Log.d(TAG, "Refreshing HomePage...");
            RecyclerView.Adapter adapter;
            ForecastAdapter forecastAdapter = new ForecastAdapter(forecastList, this);
            // Setting a new ForecastAdapter on each refresh makes the list rebuild from the stored
            // data for the current id.
            forecastList.setAdapter(forecastAdapter);
            adapter = forecastList.getAdapter();

            //refresh the list.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            //update the home page in the background.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The fragment can be detached before the thread runs; updateForecast is
                    // skipped in that case.
                    if (isAdded()) {
                        updateForecast();
                    }

                }
            }).start();

            // isDaytime is assigned on the calling thread after the background thread has started.
            // The UI runnable posted by updateForecast reads it when choosing sun or moon icons.
            isDaytime = WeatherUnits.isInDaylightWindow(getContext(), "" + selectedLocationId,
                    "" + TimeUtils.currentUtcSeconds());
        }
    }

    /**
     * Runs off the main thread. It reads every displayed value into separate WeatherRecord
     * objects, decides the icon inputs, then hands everything to one UI-thread runnable. Any
     * exception in the reading stage is printed and leaves the screen unchanged.
     */
    void updateForecast() {
        try {
            final Context context = getContext();

            if (context == null) {
                return;
            }

            //choose time series for the forecast.
            WeatherRecord current = new WeatherRecord();

            // Every record below receives the id string through setLocationName, not a display
            // name.
            String locationId = "" + selectedLocationId;
            // The current record first gets its query codes, then its earliest timestamp and time
            // range. loadNearestToNow then fills it, and its time becomes the key for every other
            // record.
            current.setLocationName(locationId);
            current.applyLocation(context, "103", "0", "2");
            current.resolvePairId(context, "0", "0");
            current.findEarliestTimestamp(context, selectedLocationId);
            long forecastRange[] = current.findTimeRange(context,
                    selectedLocationId);
            // The range holds start and end in seconds. The UI pass multiplies both by 1000 before
            // formatting them with DateUtils.
            long timeRangeStart = forecastRange[0];
            long timeRangeEnd = forecastRange[1];
            // If nothing is found, getRecordId() is negative and the UI pass shows placeholders
            // for current, min and max temperature.
            current.loadNearestToNow(context);
            //now current is the current weather forecast
            String time = current.getTime();

            //minimum temperature for today.
            WeatherRecord minTemperature = new WeatherRecord();
            // Each value below follows the same steps: set the id, applyLocation with three codes,
            // resolvePairId with two codes, setTime to the current record's time, then
            // refreshExisting. A negative getRecordId() afterwards is treated as "not found" and
            // produces a placeholder.
            minTemperature.setLocationName(locationId);
            minTemperature.applyLocation(context, "103", "0", "2");
            minTemperature.resolvePairId(context, "0", "5");
            minTemperature.setTime(time);
            minTemperature.refreshExisting(context);

            //max temperature for today.
            WeatherRecord maxTemperature = new WeatherRecord();
            maxTemperature.setLocationName(locationId);
            maxTemperature.applyLocation(context, "103", "0", "2");
            maxTemperature.resolvePairId(context, "0", "4");
            maxTemperature.setTime(time);
            maxTemperature.refreshExisting(context);

            //forecasted apparent temperature.
            WeatherRecord forecastedTemperature = new WeatherRecord();
            forecastedTemperature.setLocationName(locationId);
            forecastedTemperature.applyLocation(context, "103", "0", "2");
            forecastedTemperature.resolvePairId(context, "0", "21");
            forecastedTemperature.setTime(time);
            forecastedTemperature.refreshExisting(context);

            //forecasted dew temperature.
            WeatherRecord forecastedDewTemperature = new WeatherRecord();
            forecastedDewTemperature.setLocationName(locationId);
            forecastedDewTemperature.applyLocation(context, "103", "0", "2");
            forecastedDewTemperature.resolvePairId(context, "0", "6");
            forecastedDewTemperature.setTime(time);
            forecastedDewTemperature.refreshExisting(context);

            //forecasted pressure for current time.
            WeatherRecord forecastedPressure = new WeatherRecord();
            forecastedPressure.setLocationName(locationId);
            // A preference chooses between two sets of query codes. The second element passed to
            // resolvePairId follows the same choice.
            String pressureSurfaceType;
            if (WeatherUnits.isPressMslEnabled(context)) {
                forecastedPressure.applyLocation(context, "101", "0", "0");
                pressureSurfaceType = "1";
            } else {
                forecastedPressure.applyLocation(context, "1", "0", "0");
                pressureSurfaceType = "0";
            }
            forecastedPressure.resolvePairId(context, "3", pressureSurfaceType);
            forecastedPressure.setTime(time);
            forecastedPressure.refreshExisting(context);

            // If the chosen query finds nothing, it is retried with the second set of codes. When
            // that set was already in use, the same query simply runs again.
            if (forecastedPressure.getRecordId() < 0) {
                //fall back to the surface pressure.
                forecastedPressure.applyLocation(context, "1", "0", "0");
                forecastedPressure.resolvePairId(context, "3", "0");
                forecastedPressure.refreshExisting(context);
            }

            //forecasted humidity.
            WeatherRecord forecastedHumidity = new WeatherRecord();
            forecastedHumidity.setLocationName(locationId);
            forecastedHumidity.applyLocation(context, "103", "0", "2");
            forecastedHumidity.resolvePairId(context, "1", "1");
            forecastedHumidity.setTime(time);
            forecastedHumidity.refreshExisting(context);

            //forecasted cloud cover.
            WeatherRecord forecastedCloudCover = new WeatherRecord();
            forecastedCloudCover.setLocationName(locationId);
            forecastedCloudCover.applyLocation(context, "10", "0", "0");
            forecastedCloudCover.resolvePairId(context, "6", "1");
            forecastedCloudCover.setTime(time);
            forecastedCloudCover.refreshExisting(context);

            //forecasted visibility.
            WeatherRecord visibilityRecord = new WeatherRecord();
            visibilityRecord.setLocationName(locationId);
            visibilityRecord.applyLocation(context, "1", "0", "0");
            visibilityRecord.resolvePairId(context, "19", "0");
            visibilityRecord.setTime(time);
            visibilityRecord.refreshExisting(context);

            //forecasted wind u-part and v-part.
            WeatherRecord forecastedWindU = new WeatherRecord();
            forecastedWindU.setLocationName(locationId);
            forecastedWindU.applyLocation(context, "103", "0", "10");
            forecastedWindU.resolvePairId(context, "2", "2");
            forecastedWindU.setTime(time);
            forecastedWindU.refreshExisting(context);

            WeatherRecord forecastedWindV = new WeatherRecord();
            forecastedWindV.setLocationName(locationId);
            forecastedWindV.applyLocation(context, "103", "0", "10");
            forecastedWindV.resolvePairId(context, "2", "3");
            forecastedWindV.setTime(time);
            forecastedWindV.refreshExisting(context);

            //forecasted wind gust.
            WeatherRecord forecastedGust = new WeatherRecord();
            forecastedGust.setLocationName(locationId);
            forecastedGust.applyLocation(context, "1", "0", "0");
            forecastedGust.resolvePairId(context, "2", "22");
            forecastedGust.setTime(time);
            forecastedGust.refreshExisting(context);

            //forecasted data information.
            WeatherRecord forecastedData = new WeatherRecord();
            forecastedData.setLocationName(locationId);
            forecastedData.applyLocation(context, "1", "0", "0");
            forecastedData.resolvePairId(context, "1", "192");
            forecastedData.setTime(time);
            forecastedData.refreshExisting(context);

            //forecasted precip rate for the day.
            WeatherRecord rainPrecip = new WeatherRecord();
            rainPrecip.setLocationName(locationId);
            rainPrecip.applyLocation(context, "1", "0", "0");
            // The rate read here and the one below are multiplied by 3600 and compared with 0.05.
            // The result decides between the precipitation and cloud-cover descriptions.
            rainPrecip.resolvePairId(context, "1", "7");
            rainPrecip.setTime(time);
            rainPrecip.refreshExisting(context);

            //forecasted snow precip rate for the day.
            WeatherRecord snowPrecip = new WeatherRecord();
            snowPrecip.setLocationName(locationId);
            snowPrecip.applyLocation(context, "1", "0", "0");
            snowPrecip.resolvePairId(context, "1", "196");
            snowPrecip.setTime(time);
            snowPrecip.refreshExisting(context);

            //forecasted freezing rain rate for the day.
            WeatherRecord freezingRainRate = new WeatherRecord();
            freezingRainRate.setLocationName(locationId);
            freezingRainRate.applyLocation(context, "1", "0", "0");
            freezingRainRate.resolvePairId(context, "1", "193");
            freezingRainRate.setTime(time);
            freezingRainRate.refreshExisting(context);

            //forecasted hail rate for the day.
            WeatherRecord hailRainRate = new WeatherRecord();
            hailRainRate.setLocationName(locationId);
            hailRainRate.applyLocation(context, "1", "0", "0");
            hailRainRate.resolvePairId(context, "1", "194");
            hailRainRate.setTime(time);
            hailRainRate.refreshExisting(context);

            //forecasted precipitation probability for the day.
            WeatherRecord forecastedProbability = new WeatherRecord();
            forecastedProbability.setLocationName(locationId);
            forecastedProbability.applyLocation(context, "1", "0", "0");
            forecastedProbability.resolvePairId(context, "1", "39");
            forecastedProbability.setTime(time);
            forecastedProbability.refreshExisting(context);
            // When the first probability query is missing, the value from the second query is
            // multiplied by 100 and stored as text; for example 0.5 becomes "50.0". The record id
            // stays negative, so the outdated-data check below still counts it as missing.
            if (forecastedProbability.getRecordId() < 0) {
                //convert the fraction to percentage.
                WeatherRecord forecastedProbability2 = new WeatherRecord();
                forecastedProbability2.setLocationName(locationId);
                forecastedProbability2.applyLocation(context, "1", "0", "0");
                forecastedProbability2.resolvePairId(context, "1", "195");
                forecastedProbability2.setTime(time);
                forecastedProbability2.refreshExisting(context);

                forecastedProbability.setTemperature("" + Float.parseFloat(forecastedProbability2.getTemperature()) * 100);
            }

            //forecasted lifted index.
            WeatherRecord liftedIndex = new WeatherRecord();
            liftedIndex.setLocationName(locationId);
            liftedIndex.applyLocation(getContext(), "1", "0", "0");
            liftedIndex.resolvePairId(getContext(), "7", "193");
            liftedIndex.setTime(time);
            liftedIndex.refreshExisting(context);
            // A missing lifted index is replaced by "1". That value lands in the "> 0" branch of
            // the icon choice, giving a plain tinted icon with no storm mark.
            if (liftedIndex.getRecordId() < 0) {
                liftedIndex.setTemperature("1");
            }

            // Final copies that the anonymous UI runnable can capture.
            final WeatherRecord finalMinTemperature = minTemperature;
            final WeatherRecord finalMaxTemperature = maxTemperature;
            final WeatherRecord finalForecastedTemperature = forecastedTemperature;
            final WeatherRecord finalForecastedDewTemperature = forecastedDewTemperature;
            final WeatherRecord finalForecastedPressure = forecastedPressure;
            final WeatherRecord finalForecastedHumidity = forecastedHumidity;
            final WeatherRecord finalForecastedCloudCover = forecastedCloudCover;
            final WeatherRecord finalVisibilityRecord = visibilityRecord;
            final WeatherRecord finalForecastedGust = forecastedGust;
            final WeatherRecord finalForecastedWindU = forecastedWindU;
            final WeatherRecord finalForecastedWindV = forecastedWindV;
            final long finalTimeRangeStart = timeRangeStart;
            final long finalTimeRangeEnd = timeRangeEnd;
            final WeatherRecord finalCurrent = current;
            final WeatherRecord finalForecastedData = forecastedData;
            final WeatherRecord finalForecastedFreezingRainPrecip = freezingRainRate;
            final WeatherRecord finalForecastedHailPrecip = hailRainRate;
            final WeatherRecord finalForecastedPrecipProbability = forecastedProbability;
            final WeatherRecord finalForecastedLiftedIndex = liftedIndex;

            FragmentActivity activity = getActivity();

            //the stored forecast lacks some values, offer to download it again.
            if ((liftedIndex.getRecordId() < 0 || forecastedGust.getRecordId() < 0 || forecastedProbability.getRecordId() < 0)
                    && forecastedCloudCover.getRecordId() > 0 && activity != null) {
                // Offered when the lifted index, gust or probability record is missing while the
                // cloud-cover record exists with an id above 0. The dialog is built on the UI
                // thread with the context read at the start of this method.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.forecast_outdated_new_version));
                        builder.setMessage(getString(R.string.forecast_download_question_new_version));
                        builder.setPositiveButton(context.getString(R.string.dowload), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Before downloading, the saved location's extraThree is reset to
                                // "0" and saved, list and ForecastAdapter2 caches for the id are
                                // cleared, and other sources are deleted. The new download then
                                // starts from that reset state.
                                String downloadLocationId = "" + selectedLocationId;
                                SavedLocation savedLocation = new SavedLocation();
                                savedLocation.loadById(context, downloadLocationId);
                                savedLocation.setExtraThree("0");
                                savedLocation.save(context);
                                // The cast holds because onViewCreated and refreshHomePage only
                                // ever set a ForecastAdapter on this list.
                                ForecastAdapter forecastAdapter = (ForecastAdapter) forecastList.getAdapter();
                                if (forecastAdapter != null) {
                                    forecastAdapter.invalidateLocation(downloadLocationId);
                                }
                                ForecastAdapter2.resetCacheEntry(downloadLocationId);
                                WeatherRecord.deleteOtherSources(context, "" + savedLocation.getId());
                                getViewController().downloadForecast(HomePageFragment.this, downloadLocationId);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // builder.show() displays the dialog right away and returns it, so the
                        // view controller receives a dialog that is already showing.
                        getViewController().showDialog(builder.show());
                    }
                });
            }

            // Both rates are parsed unguarded. A value that is not a number throws here and the
            // outer catch skips the whole UI update. For example, 0.00002 × 3600 = 0.072, which is
            // at least 0.05 and counts as precipitation now.
            final float rainRate = Float.parseFloat(rainPrecip.getTemperature());
            final float snowRate = Float.parseFloat(snowPrecip.getTemperature());
            final float totalRate = rainRate + snowRate;

            // 0 and -1 mean no upcoming precipitation was found. The UI pass then shows no
            // next-precipitation time.
            long forecastByIceTime = 0;
            int precipType = -1;
            //if no precipitation now, look for the next precipitation in the forecast window.
            if (snowRate * 3600.0F < 0.05 && 3600.0F * rainRate < 0.05) {
                // Only reached when both hourly rates are below 0.05, which is the exact opposite
                // of the UI pass's precipitation test. So a next-precipitation time and a current
                // precipitation amount are never both shown.
                long forecastTime = TimeUtils.currentUtcSeconds();
                long forecastAIceTime = 0;
                long forecastSnowIceTime = 0;
                forecastAIceTime = rainPrecip.loadClosest(context, forecastTime, 1.388888888888889e-05,
                        TimeUtils.secondsRemainingToday());
                forecastSnowIceTime = snowPrecip.loadClosest(context, forecastTime, 1.388888888888889e-05,
                        TimeUtils.secondsRemainingToday());
                // The snow candidate replaces the rain candidate only when it lies in the future
                // and is strictly earlier.
                if (forecastSnowIceTime > forecastTime && forecastSnowIceTime < forecastAIceTime) {
                    forecastAIceTime = forecastSnowIceTime;
                }
                // Accepted only if the time is in the future and comes before the end of today.
                // For example, with now = 1000, a candidate of 4600 and 7200 seconds left, 3600 <
                // 7200 passes.
                if (forecastAIceTime > forecastTime && TimeUtils.secondsRemainingToday() > (forecastAIceTime - forecastTime)) {
                    forecastByIceTime = forecastAIceTime;

                    // Type 4 is the default once a time is found. It stays 4 unless a
                    // classification below applies, and the UI pass then shows the rain time.
                    precipType = 4;

                    // All three records below are read at the chosen future time instead of the
                    // current record's time.
                    String newTime = forecastByIceTime + "";
                    //forecasted hail rate.
                    final WeatherRecord finalForecastedHailPrecip2 = new WeatherRecord();
                    finalForecastedHailPrecip2.setLocationName(locationId);
                    finalForecastedHailPrecip2.applyLocation(context, "1", "0", "0");
                    finalForecastedHailPrecip2.resolvePairId(context, "1", "194");
                    finalForecastedHailPrecip2.setTime(newTime);
                    finalForecastedHailPrecip2.refreshExisting(context);

                    //forecasted freezing rain rate.
                    final WeatherRecord finalFreezingRainPrecip2 = new WeatherRecord();
                    finalFreezingRainPrecip2.setLocationName(locationId);
                    finalFreezingRainPrecip2.applyLocation(context, "1", "0", "0");
                    finalFreezingRainPrecip2.resolvePairId(context, "1", "193");
                    finalFreezingRainPrecip2.setTime(newTime);
                    finalFreezingRainPrecip2.refreshExisting(context);

                    //forecasted precipitation probability for the day.
                    final WeatherRecord finalForecastedProbability2 = new WeatherRecord();
                    finalForecastedProbability2.setLocationName(locationId);
                    finalForecastedProbability2.applyLocation(context, "1", "0", "0");
                    finalForecastedProbability2.resolvePairId(context, "1", "39");
                    finalForecastedProbability2.setTime(newTime);
                    finalForecastedProbability2.refreshExisting(context);
                    // Same fallback as for the current time: the second query's value is
                    // multiplied by 100 when the first probability query finds nothing.
                    if (finalForecastedProbability2.getRecordId() < 0) {
                        //convert the fraction to percentage.
                        final WeatherRecord forecastedProbability3 = new WeatherRecord();
                        forecastedProbability3.setLocationName(locationId);
                        forecastedProbability3.applyLocation(context, "1", "0", "0");
                        forecastedProbability3.resolvePairId(context, "1", "195");
                        forecastedProbability3.setTime(newTime);
                        forecastedProbability3.refreshExisting(context);
                        finalForecastedProbability2.setTemperature("" + Float.parseFloat(forecastedProbability3.getTemperature()) * 100);
                    }

                    // The checks run in order. A hail value above 0 gives 0, a freezing value
                    // above 0 gives 1, then probability of at least 80 gives 2 and at least 20
                    // gives 3. For example, a probability of 50 with no hail or freezing gives 3,
                    // while 15 keeps type 4.
                    if (Float.parseFloat(finalForecastedHailPrecip2.getTemperature()) > 0) {
                        precipType = 0;
                    } else if (Float.parseFloat(finalFreezingRainPrecip2.getTemperature()) > 0) {
                        precipType = 1;
                    } else {
                        if (Float.parseFloat(finalForecastedProbability2.getTemperature()) >= 80) {
                            precipType = 2;
                        } else {
                            if (Float.parseFloat(finalForecastedProbability2.getTemperature()) >= 20) {
                                precipType = 3;
                            }
                        }
                    }
                }
            }

            final long finalForecastByIceTime = forecastByIceTime;
            final int finalPrecipType = precipType;

            // With no activity attached, the values read above are dropped and nothing on screen
            // changes.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception in this pass, including an unparsable value, hides
                        // allLayout instead of leaving the page partly filled.
                        try {
                            //load cached forecasts.
                            if (finalCurrent.getRecordId() >= 0) {
                                // The value is converted from kelvin to the display unit, rounded
                                // to the nearest integer, and followed by the unit label.
                                temperatureText.setText(String.format(Locale.getDefault(),
                                        "%d%s",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(context,
                                                Float.parseFloat(finalCurrent.getTemperature()))),
                                        WeatherUnits.getTempUnitLabel(context)));

                                //show the forecast time range.
                                try {
                                    // If date formatting fails, the error is logged and the
                                    // temperature set just above is kept.
                                    String range = DateUtils.formatDateRange(context,
                                            finalTimeRangeStart * 1000,
                                            finalTimeRangeEnd * 1000,
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_SHOW_TIME
                                                    | DateUtils.FORMAT_SHOW_YEAR
                                                    | DateUtils.FORMAT_ABBREV_MONTH);
                                    refreshInfo.setText(range);
                                } catch (Exception e) {
                                    Log.e(TAG, "Date formatting error.");
                                }
                            } else {
                                // "-" followed by the unit label is the placeholder pattern used
                                // for every missing value in this pass.
                                temperatureText.setText(String.format(Locale.getDefault(),
                                        "-%s",
                                        WeatherUnits.getTempUnitLabel(context)));
                                refreshInfo.setText("");
                            }

                            // The shown minimum is never above the current temperature. For
                            // example, a daily minimum of 285 with a current value of 283 shows
                            // the conversion of 283.
                            if (finalMinTemperature.getRecordId() >= 0 && finalCurrent.getRecordId() >= 0) {
                                minTemperatureText.setText(String.format(Locale.getDefault(),
                                        "%d%s",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(context,
                                                Math.min(Float.parseFloat(finalMinTemperature.getTemperature()),
                                                        Float.parseFloat(finalCurrent.getTemperature())))),
                                        WeatherUnits.getTempUnitLabel(context)));

                            } else {
                                minTemperatureText.setText(String.format(Locale.getDefault(),
                                        "-%s",
                                        WeatherUnits.getTempUnitLabel(context)));
                            }

                            // Likewise, the shown maximum is never below the current temperature;
                            // the larger of the two values is converted.
                            if (finalMaxTemperature.getRecordId() >= 0 && finalCurrent.getRecordId() >= 0) {
                                maxTemperatureText.setText(String.format(Locale.getDefault(),
                                        "%d%s",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(context,
                                                Math.max(Float.parseFloat(finalMaxTemperature.getTemperature()),
                                                        Float.parseFloat(finalCurrent.getTemperature())))),
                                        WeatherUnits.getTempUnitLabel(context)));

                            } else {
                                maxTemperatureText.setText(String.format(Locale.getDefault(),
                                        "-%s",
                                        WeatherUnits.getTempUnitLabel(context)));
                            }


                            if (finalForecastedTemperature.getRecordId() >= 0) {
                                apparentTemperatureText.setText(String.format(Locale.getDefault(),
                                        "%d%s",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(context, Float.parseFloat(finalForecastedTemperature.
                                                getTemperature()))),
                                        WeatherUnits.getTempUnitLabel(context)));
                            } else {
                                apparentTemperatureText.setText(String.format(Locale.getDefault(),
                                        "-%s",
                                        WeatherUnits.getTempUnitLabel(context)));
                            }

                            if (finalForecastedDewTemperature.getRecordId() >= 0) {
                                dewTemperatureText.setText(String.format(Locale.getDefault(),
                                        "%d%s",
                                        Math.round(WeatherUnits.kelvinToDisplayTemp(context,
                                                Float.parseFloat(finalForecastedDewTemperature.getTemperature()))),
                                        WeatherUnits.getTempUnitLabel(context)));
                            } else {
                                dewTemperatureText.setText(String.format(Locale.getDefault(),
                                        "-%s",
                                        WeatherUnits.getTempUnitLabel(context)));
                            }

                            // Pressure conversion mode 3 is shown with two decimals; every other
                            // mode is rounded to a whole number.
                            if (finalForecastedPressure.getRecordId() >= 0) {
                                if (WeatherUnits.getPressConversion(context) == 3) {
                                    pressureText.setText(String.format(Locale.getDefault(),
                                            "%.2f%s",
                                            WeatherUnits.convertPressure(context, Float.parseFloat(finalForecastedPressure.getTemperature())),
                                            WeatherUnits.getPressUnitLabel(context)));
                                } else {
                                    pressureText.setText(String.format(Locale.getDefault(),
                                            "%d%s",
                                            Math.round(WeatherUnits.convertPressure(context, Float.parseFloat(finalForecastedPressure.getTemperature()))),
                                            WeatherUnits.
                                                    getPressUnitLabel(context)));
                                }
                            } else {
                                pressureText.setText(String.format(Locale.getDefault(),
                                        "-%s",
                                        WeatherUnits.getPressUnitLabel(context)));
                            }

                            // "%d%%" prints the rounded value followed by a literal percent sign;
                            // 64.6 becomes "65%".
                            if (finalForecastedHumidity.getRecordId() >= 0) {

                                humidityText.setText(String.format(Locale.getDefault(),
                                        "%d%%",
                                        Math.round(Float.parseFloat(finalForecastedHumidity.getTemperature()))));
                            } else {
                                humidityText.setText("-%");
                            }

                            //calculate the degree.
                            double windDegree = 0;
                            double windSpeed = 0;
                            // The outer test rejects only ids equal to -1. The inner test needs
                            // both ids to be at least 0. For any other negative id, speed and
                            // direction are computed but no wind view is written.
                            if (finalForecastedWindV.getRecordId() != -1 && finalForecastedWindU.getRecordId() != -1) {
                                double u = Float.parseFloat(finalForecastedWindU.getTemperature());
                                double v = Float.parseFloat(finalForecastedWindV.getTemperature());

                                // atan2 gives the angle in radians and the root gives the
                                // magnitude. For u = 3 and v = 4: speed is 5, and the angle is
                                // 0.927 rad. In degrees that is about 53.1, so the
                                // text shows (270 - 53.1) % 360 = 217° and the arrow is rotated by -53.1.
                                windDegree = Math.atan2(v, u);
                                windSpeed = Math.sqrt(Math.pow(u, 2) + Math.pow(v, 2));
                                //get forecasts.
                                if (finalForecastedWindU.getRecordId() >= 0 && finalForecastedWindV.getRecordId() >= 0) {
                                    windText.setText(String.format(Locale.getDefault(),
                                            "%.1f%s",
                                            WeatherUnits.convertWindSpeed(context, (float) windSpeed),
                                            WeatherUnits.getWindUnitLabel(context)));

                                    // findViewById returns null when the inflated layout lacks the
                                    // id, so gust and direction are written only if their views
                                    // exist.
                                    if (gustText != null) {
                                        if (finalForecastedGust.getRecordId() >= 0) {
                                            gustText.setText(String.format(Locale.getDefault(),
                                                    "%.1f%s",
                                                    WeatherUnits.convertWindSpeed(context, Float.parseFloat(finalForecastedGust.getTemperature
                                                            ())),
                                                    WeatherUnits.getWindUnitLabel(context)));
                                        } else {
                                            gustText.setText(String.format(Locale.getDefault(),
                                                    "-%s",
                                                    WeatherUnits.getWindUnitLabel(context)));
                                        }
                                    }

                                    if (windDirectionText != null) {
                                        // windDegree lies in (-π, π], so 270 minus the degrees
                                        // lies in [90, 450) and the remainder is never negative.
                                        // For example, u = -3 and v = 0 give atan2 = π, and 270 -
                                        // 180 = 90°.
                                        windDirectionText.setText(String.format(Locale.US,
                                                "%d°",
                                                Math.round(270 - windDegree * 180 / Math.PI) % 360));
                                    }
                                    windArrow.setRotation((float) -(windDegree * 180 / Math.PI));
                                }
                            } else {
                                windText.setText("");
                                if (windDirectionText != null) {
                                    windDirectionText.setText("");
                                }
                                if (gustText != null) {
                                    gustText.setText("");
                                }
                                // Without wind data the texts are cleared and the arrow is turned
                                // 180°.
                                windArrow.setRotation(180);
                            }

                            // The return here skips the final setVisibility(VISIBLE), so allLayout
                            // keeps its earlier state, which is INVISIBLE on a fresh view. The
                            // error is held back while a forecast download is running.
                            if (finalForecastedData.getRecordId() == -1) {
                                //no forecast data available.
                                if (!ForecastDownloadTask.isDownloading()) {
                                    getViewController().showError(getString(R.string.no_data));
                                }
                                snowLayout.setVisibility(View.GONE);
                                icePelletsLayout.setVisibility(View.GONE);
                                rainForecastLayout.setVisibility(View.GONE);
                                rainLayout.setVisibility(View.GONE);
                                return;
                            } else {
                                rainLayout.setVisibility(View.VISIBLE);
                                // The saved location's extraOne and extraTwo are divided by
                                // 1,000,000 before being passed to the sunrise and sunset
                                // functions; for example "12345678" becomes 12.345678. A
                                // non-numeric value throws and hides the page through the catch.
                                SavedLocation savedLocation = new SavedLocation();
                                savedLocation.loadById(context, "" + selectedLocationId);
                                sunRiseText.setText(TimeUtils.sunriseTime(TimeUtils.
                                                currentUtcSeconds(),
                                        Double.parseDouble(savedLocation.getExtraOne()) / 1000000,
                                        Double.parseDouble(savedLocation.getExtraTwo()) / 1000000));

                                sunSetText.setText(TimeUtils.sunsetTime(TimeUtils.currentUtcSeconds(),
                                        Double.parseDouble(savedLocation.getExtraOne()) / 1000000,
                                        Double.parseDouble(savedLocation.getExtraTwo()) / 1000000));

                                // The cloud value is parsed before the record check. The
                                // percentage text is written only when the record exists, but the
                                // value always drives the icon choice below.
                                float cloudCover = Float.parseFloat(finalForecastedCloudCover.getTemperature());

                                if (finalForecastedCloudCover.getRecordId() >= 0) {
                                    cloudText.setText(String.format(Locale.getDefault(),
                                            "%d%%",
                                            Math.round(cloudCover)));
                                }


                                // Visibility picks its unit adaptively from the value. The
                                // placeholder uses the label that goes with 24000.
                                if (finalVisibilityRecord.getRecordId() >= 0 && visibilityText != null) {
                                    float visibility = Float.parseFloat(finalVisibilityRecord.getTemperature());
                                    visibilityText.setText(String.format(Locale.getDefault(),
                                            "%d%s",
                                            Math.round(WeatherUnits.convertVisibilityAdaptive(context, visibility)),
                                            WeatherUnits.getVisibilityUnitLabelAdaptive(context, visibility)));

                                } else if (visibilityText != null) {
                                    visibilityText.setText(String.format(Locale.getDefault(),
                                            "-%s",
                                            WeatherUnits.getVisibilityUnitLabelAdaptive(context, 24000)));
                                }

                                // All precipitation views are cleared and hidden first. Only the
                                // branch chosen below shows any of them again.
                                snowText.setText("");
                                snowLayout.setVisibility(View.GONE);
                                rainText.setText("");
                                rainLabel.setVisibility(View.GONE);
                                rainForecastLayout.setVisibility(View.GONE);

                                icePelletsText.setText("");
                                icePelletsLayout.setVisibility(View.GONE);


                                // Stays 0 only if no branch below assigns an icon; every branch
                                // here does assign one.
                                int weatherId = 0;


                                //show precipitation only if at least 0.05 per hour of rain or snow is forecast.
                                if (snowRate * 3600.0F >= 0.05 || rainRate * 3600.0F >= 0.05) {
                                    //this indicates precipitation.
                                    if (Float.parseFloat(finalForecastedHailPrecip.getTemperature()) > 0) {
                                        // Hail is checked first, then freezing rain, then the
                                        // probability value: at least 90 reads as snow and at
                                        // least 10 as freezing. For example, 45 with no hail or
                                        // freezing gives the freezing description and icon.
                                        weatherId = R.drawable.ic_cloud_snow_black_24px;
                                        weatherDescriptionText.setText(getString(R.string.hail));
                                        icePelletsLayout.setVisibility(View.GONE);
                                    } else if (Float.parseFloat(finalForecastedFreezingRainPrecip.getTemperature()) > 0) {
                                        weatherId = R.drawable.ic_cloud_rain_snow_black_24px;
                                        weatherDescriptionText.setText(getString(R.string.freezing));
                                    } else {
                                        if (Float.parseFloat(finalForecastedPrecipProbability.getTemperature()) >= 90) {
                                            //this is snow.
                                            weatherId = R.drawable.ic_cloud_snow_black_24px;
                                            weatherDescriptionText.setText(getString(R.string.snow));
                                            snowLayout.setVisibility(View.GONE);
                                        } else if (Float.parseFloat(finalForecastedPrecipProbability.getTemperature()) >= 10) {
                                            //this is ice.
                                            weatherId = R.drawable.ic_cloud_rain_snow_black_24px;
                                            weatherDescriptionText.setText(getString(R.string.freezing));
                                            snowLayout.setVisibility(View.GONE);
                                        } else {
                                            //this is rain.
                                            weatherId = R.drawable.ic_cloud_rain_black_24px;
                                            weatherDescriptionText.setText(getString(R.string.rain));
                                            rainLabel.setVisibility(View.GONE);
                                        }
                                    }


                                    //show the rain layout.
                                    if (WeatherUnits.getPrecipitationConversion(context) == 1) {
                                        //show three decimals for this unit.
                                        rainText.setText(String.format(Locale.getDefault(), "%.3f%s",
                                                WeatherUnits.convertPrecipitation(context, totalRate * 3600.0F),
                                                WeatherUnits.getPrecipitationUnitLabel(context)));
                                    } else {
                                        // The amount is totalRate × 3600 before conversion; for
                                        // example a totalRate of 0.0001 gives 0.36. Conversion
                                        // mode 1 shows three decimals and all other modes show
                                        // one.
                                        rainText.setText(String.format(Locale.getDefault(), "%.1f%s",
                                                WeatherUnits.convertPrecipitation(context, totalRate * 3600.0F),
                                                WeatherUnits.getPrecipitationUnitLabel(context)));
                                    }

                                    // Only the current-precipitation branch shows the amount
                                    // layout. The cloud branch leaves it hidden from the reset
                                    // above.
                                    rainForecastLayout.setVisibility(View.VISIBLE);

                                } else {
                                    //determine weather description from cloud cover.
                                    if (cloudCover > 80) {
                                        // All thresholds are strictly greater-than. 85 gives the
                                        // plain cloud icon, 70 a cloud with sun or moon, exactly
                                        // 60 falls to the "> 40" branch, 30 is almost cloudless,
                                        // and 20 or less is cloudless. Sun or moon follows
                                        // isDaytime.
                                        weatherId = R.drawable.
                                                ic_cloud_black_24px;
                                        weatherDescriptionText.setText(getString(R.string.cloudy));
                                    } else if (cloudCover > 60) {
                                        if (isDaytime) {
                                            weatherId = R.drawable.
                                                    ic_cloud_sun_black_24px;
                                        } else {
                                            weatherId = R.drawable.
                                                    ic_cloud_moon_black_24px;
                                        }
                                        weatherDescriptionText.setText(getString(R.string.cloudy));
                                    } else if (cloudCover > 40) {
                                        if (isDaytime) {
                                            weatherId = R.drawable.
                                                    ic_2clouds_sun_black_24px;
                                        } else {
                                            weatherId = R.drawable.
                                                    ic_2clouds_moon_black_24px;
                                        }
                                        weatherDescriptionText.setText(getString(R.string.small_cloudy));
                                    } else if (cloudCover > 20) {
                                        if (isDaytime) {
                                            weatherId = R.drawable.
                                                    ic_small_cloud_sun_black_24px;
                                        } else {
                                            weatherId = R.drawable.
                                                    ic_small_cloud_moon_black_24px;
                                        }
                                        weatherDescriptionText.setText(getString(R.string.almost_cloudless));
                                    } else {
                                        if (isDaytime) {
                                            weatherId = R.drawable.
                                                    ic_sun_black_24px;
                                        } else {
                                            weatherId = R.drawable.
                                                    ic_moon_black_24px;
                                        }
                                        weatherDescriptionText.setText(getString(R.string.cloudless));
                                    }
                                }


                                Bitmap weatherBitmap;
                                // This value is always present: a missing record was set to "1"
                                // earlier.
                                float liftedIndexValue = Float.parseFloat(finalForecastedLiftedIndex.getTemperature());
                                // The default size is used for every screen size except large and
                                // xlarge, which get the 4x and 5x dimensions.
                                int size = R.dimen.SimpleImage2x;

                                //pick the image size for the screen size.
                                int screenSize = Configuration.SCREENLAYOUT_SIZE_MASK &
                                        getResources().getConfiguration().screenLayout;
                                switch (screenSize) {
                                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                                        size = R.dimen.SimpleImage4x;
                                        break;
                                    case Configuration.
                                            SCREENLAYOUT_SIZE_XLARGE:
                                        size = R.dimen.SimpleImage5x;
                                        break;
                                }

                                // Cloud cover of 60 or less with no current precipitation uses the
                                // badged icon variants; everything else uses the layered variants.
                                // In both cases the lifted index above 0 gives a plain tinted
                                // icon, (-2, 0] storm possible, (-6, -2] storm likely and -6 or
                                // less severe. For example, -3 gives the storm-likely color.
                                if (!(cloudCover > 60)
                                        && !(snowRate * 3600.0F >= 0.05)
                                        && !(rainRate * 3600.0F >= 0.05)) {
                                    if (liftedIndexValue > 0) {
                                        weatherBitmap = WeatherUnits.createTintedIcon
                                                (context,
                                                        weatherId, R.color.colorPrimaryLight, size);
                                        weatherImage.setImageBitmap(weatherBitmap);
                                    } else if (liftedIndexValue > -2) {
                                        weatherBitmap = WeatherUnits.createBadgedIcon(context,
                                                weatherId, R.color.colorPrimaryLight,
                                                R.drawable.ic_storm_plot_black_24px,
                                                R.color.colorLiftedIndexStormPossible,
                                                size);
                                        weatherImage.setImageBitmap(weatherBitmap);
                                    } else if (liftedIndexValue > -6) {
                                        weatherBitmap = WeatherUnits.createBadgedIcon(context,
                                                weatherId, R.color.colorPrimaryLight,
                                                R.drawable.ic_storm_plot_black_24px,
                                                R.color.colorLiftedIndexStormLikely,
                                                size);
                                        weatherImage.setImageBitmap(weatherBitmap);
                                    } else {
                                        weatherBitmap = WeatherUnits.createBadgedIcon(context,
                                                weatherId, R.color.colorPrimaryLight,
                                                R.drawable.ic_storm_plot_black_24px,
                                                R.color.colorLiftedIndexSevereStormLikely,
                                                size);
                                        weatherImage.setImageBitmap(weatherBitmap);
                                    }
                                } else {
                                    // Same lifted-index thresholds and colors as above, drawn with
                                    // createLayeredIcon instead of createBadgedIcon.
                                    if (liftedIndexValue > 0) {
                                        weatherBitmap = WeatherUnits.createTintedIcon
                                                (context,
                                                        weatherId, R.color.colorPrimaryLight, size);
                                        weatherImage.setImageBitmap(weatherBitmap);
                                    } else if (liftedIndexValue > -2) {
                                        weatherBitmap = WeatherUnits.createLayeredIcon(context,
                                                weatherId, R.color.colorPrimaryLight,
                                                R.drawable.ic_storm_plot_black_24px,
                                                R.color.colorLiftedIndexStormPossible,
                                                size);
                                        weatherImage.setImageBitmap(weatherBitmap);
                                    } else if (liftedIndexValue > -6) {
                                        weatherBitmap = WeatherUnits.createLayeredIcon(context,
                                                weatherId, R.color.colorPrimaryLight,
                                                R.drawable.ic_storm_plot_black_24px,
                                                R.color.colorLiftedIndexStormLikely,
                                                size);
                                        weatherImage.setImageBitmap(weatherBitmap);
                                    } else {
                                        weatherBitmap = WeatherUnits.createLayeredIcon(context,
                                                weatherId, R.color.colorPrimaryLight,
                                                R.drawable.ic_storm_plot_black_24px,
                                                R.color.colorLiftedIndexSevereStormLikely,
                                                size);
                                        weatherImage.setImageBitmap(weatherBitmap);
                                    }
                                }

                                //show the time of the next precipitation.
                                if (finalPrecipType >= 0 && finalForecastByIceTime > 0) {
                                    // Reached only when no precipitation is falling now, so it
                                    // never overrides the amount shown by the precipitation
                                    // branch. The layouts are hidden again and then shown by type:
                                    // 0 ice pellets, 1 and 3 snow plus rain, 2 snow only, and any
                                    // other value (type 4) rain only.
                                    rainForecastLayout.setVisibility(View.GONE);
                                    snowLayout.setVisibility(View.GONE);
                                    icePelletsLayout.setVisibility(View.GONE);

                                    if (finalPrecipType == 0) {
                                        icePelletsLayout.setVisibility(View.VISIBLE);
                                        // The time is in seconds and is multiplied by 1000 for
                                        // Date, then formatted as HH:mm in the default locale.
                                        icePelletsText.setText(TimeUtils.formatLocal("HH:mm",
                                                new Date(finalForecastByIceTime * 1000), Locale.getDefault()));


                                    } else if (finalPrecipType == 1) {
                                        snowLayout.setVisibility(View.VISIBLE);
                                        snowText.setText(TimeUtils.formatLocal("HH:mm",
                                                new Date(finalForecastByIceTime * 1000), Locale.getDefault()));

                                        rainForecastLayout.setVisibility(View.VISIBLE);
                                        rainLabel.setVisibility(View.VISIBLE);
                                        rainText.setText(TimeUtils.formatLocal("HH:mm",
                                                new Date(finalForecastByIceTime * 1000), Locale.getDefault()));
                                    } else if (finalPrecipType == 2) {
                                        snowLayout.setVisibility(View.VISIBLE);
                                        snowText.setText(TimeUtils.formatLocal("HH:mm",
                                                new Date(finalForecastByIceTime * 1000), Locale.getDefault()));
                                    } else if (finalPrecipType == 3) {
                                        snowLayout.setVisibility(View.VISIBLE);
                                        snowText.setText(TimeUtils.formatLocal("HH:mm",
                                                new Date(finalForecastByIceTime * 1000), Locale.getDefault()));

                                        rainForecastLayout.setVisibility(View.VISIBLE);
                                        rainLabel.setVisibility(View.VISIBLE);
                                        rainText.setText(TimeUtils.formatLocal("HH:mm",
                                                new Date(finalForecastByIceTime * 1000), Locale.getDefault()));
                                    } else {
                                        rainForecastLayout.setVisibility(View.VISIBLE);
                                        rainLabel.setVisibility(View.VISIBLE);
                                        rainText.setText(TimeUtils.formatLocal("HH:mm",
                                                new Date(finalForecastByIceTime * 1000), Locale.getDefault()));
                                    }

                                }

                            }
                            // Reached only after every view above was written without an
                            // exception.
                            allLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            allLayout.setVisibility(View.INVISIBLE);
                            e.printStackTrace();
                        }

                    }
                });
            }
        } catch (Exception e) {
            // Errors in the background reading stage end up here, and no UI runnable is posted.
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 until a spinner selection with a different id has been handled.
     */
    public long getSelectedLocationId() {
        return selectedLocationId;
    }

    /**
     * Loads the saved location by the current id on every call, on the caller's thread, and
     * returns its name.
     */
    public String getLocationName() {
        SavedLocation savedLocation = new SavedLocation();
        savedLocation.loadById(getContext(), "" + selectedLocationId);
        return savedLocation.getName();
    }


    /**
     * Ends the first-load phase. Unless paused, it posts a page refresh to the spinner's queue and
     * reschedules updates. locationSpinner is used directly, so this expects onViewCreated to have
     * bound the views.
     */
    @Override
    public void onPrepare() {
        super.onPrepare();


        if (isFirstLoad) {
            isFirstLoad = false;
        }
        if (!isPaused) {
            // Posting defers the refresh to a later pass of the main thread instead of running it
            // inside this call.
            locationSpinner.post(new Runnable() {
                @Override
                public void run() {
                    //this will refresh values on the viw.
                    refreshHomePage();
                }
            });
            BootReceiver.scheduleUpdates(getContext());
        }
    }

    /**
     * Used only for forecastList, which is set up in onViewCreated with the orientation chosen
     * there.
     */
    private class NonScrollingLayoutManager extends LinearLayoutManager {
        /**
         * Orientation is left at the LinearLayoutManager default here; onViewCreated sets it right
         * after construction.
         */
        NonScrollingLayoutManager(Context context) {
            super(context);
        }

        /**
         * Always false, so the list never scrolls vertically by itself. Horizontal scrolling,
         * which portrait uses, is left to LinearLayoutManager.
         */
        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }


}
