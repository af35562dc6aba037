/*
 * Shows a scrollable list of forecast entries for a location picked from a spinner. The list reads
 * from a read-only database that stays open from onViewCreated until onDestroyView. Choosing a
 * location stores its id and finds the 3-hour entry that matches the current time, counting from
 * the earliest stored timestamp. It then swaps in a new ForecastAdapter2 and posts a scroll to
 * that entry, setting the outdated flag when the entry falls past the 40-entry range. The chosen
 * id is saved as the "location" preference and reselected the next time the view is created, and
 * getLocationId, getForecastUrl and isOutdated expose that state.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.SavedLocation;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;
import com.blogspot.belratia.wearher.pocketweather.adapter.ForecastAdapter2;
import com.blogspot.belratia.wearher.pocketweather.adapter.LocationSpinnerAdapter;
import com.blogspot.belratia.wearher.pocketweather.database.DTableOpenHelper;

public class ForecastListFragment extends ViewControllerFragment {
    public static String TAG = "appCode" + ForecastListFragment.class.getSimpleName();
    private SQLiteDatabase database;
    private RecyclerView forecastList;
    /**
     * Id of the spinner item last selected, and the id getForecastUrl looks up; it stays 0 until a
     * selection arrives.
     */
    private long locationId;
    /**
     * Set by the posted scroll check after each selection; it stays false until the first check
     * runs.
     */
    private boolean outdated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_forecast_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewController().setTitle(getString(R.string.forecast_list));
        ViewController vc = getViewController();

        vc.setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);

        forecastList = (RecyclerView) view.findViewById(R.id.list);

        forecastList.setHasFixedSize(true);
        forecastList.setLayoutManager(new LinearLayoutManager(getContext()));
        forecastList.setItemAnimator(new DefaultItemAnimator());

        //noinspection ConstantConditions
        database = (new DTableOpenHelper(getContext())).getReadableDatabase();

        // The database opened here is closed in onDestroyView().
        forecastList.setAdapter(new ForecastAdapter2(database, this));

        //WIDGETS PLACEHOLDERS
        Spinner locationSpinner = (Spinner) view.findViewById(R.id.spinnerLocation);
        android.support.v4.app.FragmentActivity activity = getActivity();
        // Without an activity the spinner gets no adapter, and the ad view is not created in this
        // call.
        if (activity == null)
            return;
        LocationSpinnerAdapter spinnerAdapter = new LocationSpinnerAdapter(activity);
        locationSpinner.setAdapter(spinnerAdapter);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ForecastListFragment.this.locationId = id;

                WeatherRecord record = new WeatherRecord();
                long time = record.findEarliestTimestamp(getContext(), locationId);

                // A result of 0 is treated as no stored data for the location, so the list is left
                // as it is and full-screen mode is exited.
                if (time == 0) {
                    getViewController().exitFullScreen();
                    return;
                }

                final int period = 3;
                final int indexCount = 40;
                // index of the entry for the current period, rounded to the nearest one
                int listIndex = (int) (TimeUtils.currentUtcSeconds() + period * 3600 / 2 - time) / 3600 / period;
                if (forecastList != null) {
                    int finalListIndex = listIndex;
                    // The runnable runs after this handler returns, so it scrolls the list holding
                    // the adapter set just below, not the old one.
                    forecastList.post(new Runnable() {
                        @Override
                        public void run() {
                            // The position is capped at 41. outdated becomes true once the index
                            // reaches 39, which by the formula above means 115.5 hours or more
                            // after the earliest entry.
                            forecastList.scrollToPosition(Math.min(finalListIndex + 1, indexCount + 1));
                            if (finalListIndex + 1 >= indexCount) {
                                getViewController().showMessage(getContext(), "", getString(R.string.forecast_outdated));
                                outdated = true;
                            } else {
                                outdated = false;
                            }
                        }
                    });

                    // A new adapter built on the shared database and this fragment replaces the
                    // previous one on every selection.
                    forecastList.setAdapter(new ForecastAdapter2(database, ForecastListFragment.this));
                }
                // Saved so the loop below can reselect this location the next time the view is
                // created.
                WeatherUnits.putStringPreference(getContext(), "location", "" + locationId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Each spinner item id is compared with the saved id. An unparsable preference throws on
        // every pass and is only logged, which leaves the spinner's default selection in place.
        String location = WeatherUnits.getStringPreference(getContext(), "location");
        if (!location.isEmpty()) {
            for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                long testId = spinnerAdapter.getItemId(i);
                try {
                    if (Long.parseLong(location) == testId) {
                        locationSpinner.setSelection(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        getViewController().onCreateAdView(view);
    }

    public long getLocationId() {
        return locationId;
    }

    public String getForecastUrl() {
        SavedLocation location = new SavedLocation();
        // Loads the saved location whose id is the current locationId and returns its
        // getExtraThree value.
        location.loadById(getContext(), "" + locationId);
        return location.getExtraThree();
    }

    public boolean isOutdated() {
        return outdated;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the database that every ForecastAdapter2 created in onViewCreated was given.
        database.close();
    }
}
