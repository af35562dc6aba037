/*
 * Shows sunrise, sunset, twilight, moon and moon-phase times for a saved location picked from a
 * spinner. onViewCreated binds the views, wires the spinner, reselects the location kept in the
 * "location" preference and builds a Sun tab and a Moon tab. Picking a location stores its id and
 * preference, asks the view controller to check forecast age, then calls updateTimes. updateTimes
 * reads the coordinates, finds sun times by stepping the sun position minute by minute, fills the
 * moon events and upcoming phases, and loads a moon image on a background thread. onPrepare reruns
 * updateTimes when a location is already chosen and the fragment is attached.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.ImageDialog;
import com.blogspot.belratia.wearher.pocketweather.ImageLoadTask;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.SavedLocation;
import com.blogspot.belratia.wearher.pocketweather.TimeUtils;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;
import com.blogspot.belratia.wearher.pocketweather.adapter.LocationSpinnerAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SunAndMoonFragment extends ViewControllerFragment {

    /**
     * Log tag used when the layout inflater is missing in updateTimes.
     */
    public static String TAG = "belratiaCode" + SunAndMoonFragment.class.getSimpleName();
    /**
     * Row id from the spinner adapter, also used as the SavedLocation id; 0 means nothing is
     * chosen yet, and both updateTimes and onPrepare do nothing in that case.
     */
    private long selectedLocationId;
    /**
     * These views are bound in onViewCreated and only written by updateTimes.
     */
    private TextView sunrise;
    private TextView sunriseAzimuth;
    private TextView noon;
    private TextView noonAzimuth;
    private TextView noonAltitude;
    private TextView sunset;
    private TextView sunsetAzimuth;
    private TextView dayLength;
    private TextView civilTwilight;
    private TextView nauticalTwilight;
    private TextView astronomicalTwilight;
    private TextView civilDawn;
    private TextView nauticalDawn;
    private TextView astronomicalDawn;
    private TextView moonrise;
    private TextView moonriseAzimuth;
    private TextView moonset;
    private TextView moonsetAzimuth;
    private TextView illumination;
    private TextView timeMeridian;
    private TextView altitudeMeridian;
    private ImageView moonImage;
    private ProgressBar progressBar;

    /**
     * Emptied and refilled with one inflated row per upcoming phase on every update.
     */
    private LinearLayout phasesLayout;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_sun_and_moon_plot, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controller comes from the parent class; the title and hidden back and home buttons
        // are set before anything else on every view creation.
        ViewController viewController = getViewController();

        viewController.setTitle(getString(R.string.home_page_sun_and_moon));
        viewController.setBackButtonVisible(false);
        viewController.setHomeButtonVisible(false);

        // The spinner is kept only as a local; its listener carries the selection into
        // selectedLocationId.
        Spinner localizations = (Spinner) view.findViewById(R.id.spinnerLocation);

        sunrise = (TextView) view.findViewById(R.id.sunrise);
        sunriseAzimuth = (TextView) view.findViewById(R.id.sunriseAzimuth);
        noon = (TextView) view.findViewById(R.id.noon);
        noonAzimuth = (TextView) view.findViewById(R.id.noonAzimuth);
        noonAltitude = (TextView) view.findViewById(R.id.noonAltitude);
        sunset = (TextView) view.findViewById(R.id.sunset);
        sunsetAzimuth = (TextView) view.findViewById(R.id.sunsetAzimuth);
        dayLength = (TextView) view.findViewById(R.id.dayLength);
        civilTwilight = (TextView) view.findViewById(R.id.civil);
        nauticalTwilight = (TextView) view.findViewById(R.id.nautical);
        astronomicalTwilight = (TextView) view.findViewById(R.id.astronomical);
        civilDawn = (TextView) view.findViewById(R.id.civilDawn);
        nauticalDawn = (TextView) view.findViewById(R.id.nauticalDawn);
        astronomicalDawn = (TextView) view.findViewById(R.id.astronomicalDawn);

        moonrise = (TextView) view.findViewById(R.id.moonrise);
        moonriseAzimuth = (TextView) view.findViewById(R.id.moonriseAzimuth);
        moonset = (TextView) view.findViewById(R.id.moonset);
        moonsetAzimuth = (TextView) view.findViewById(R.id.moonsetAzimuth);
        illumination = (TextView) view.findViewById(R.id.illumination);
        timeMeridian = (TextView) view.findViewById(R.id.timeMeridian);
        altitudeMeridian = (TextView) view.findViewById(R.id.altitudeMeridian);

        phasesLayout = (LinearLayout) view.findViewById(R.id.phasesListLayout);

        moonImage = (ImageView) view.findViewById(R.id.moonViewFromWeb);
        progressBar = (ProgressBar) view.findViewById(R.id.moonViewProgressBar);

        final FragmentActivity activity = getActivity();
        // Returning here leaves the views bound but skips the spinner adapter, the tabs and the ad
        // view.
        if (activity == null) {
            return;
        }

        final LocationSpinnerAdapter adapter = new LocationSpinnerAdapter(activity);
        localizations.setAdapter(adapter);
        localizations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored before updateTimes runs, because updateTimes reads the field rather than
                // taking the id as an argument.
                selectedLocationId = id;
                getViewController().checkForecastAge(SunAndMoonFragment.this, getContext(), selectedLocationId);
                // Saved as a string under "location" so the next onViewCreated can reselect the
                // same row.
                WeatherUnits.putStringPreference(getContext(), "location", "" + selectedLocationId);
                updateTimes();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores the last location: each adapter row id is compared with the saved value, and
        // the matching row is selected so the listener above can run updateTimes for it. A saved
        // value that is not a number throws on each parse, is printed, and leaves the selection as
        // it was.
        String id = WeatherUnits.getStringPreference(getContext(), "location");
        if (!id.isEmpty()) {
            for (int i = 0; i < adapter.getCount(); ++i) {
                long l = adapter.getItemId(i);
                try {
                    if (Long.parseLong(id) == l) {
                        localizations.setSelection(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        TabHost tabs = (TabHost) view.findViewById(R.id.tabHost);
        // setup() has to run before addTab on a TabHost found by id; the tabs show the layouts
        // tab1 and tab2.
        tabs.setup();

        TabHost.TabSpec spec = tabs.newTabSpec("SUN");
        spec.setContent(R.id.tab1);

        Drawable icon = getResources().getDrawable(R.drawable.ic_sun_black_24px);
        spec.setIndicator(getString(R.string.sun), icon);
        tabs.addTab(spec);

        spec = tabs.newTabSpec("MOON");
        spec.setContent(R.id.tab2);

        Drawable icon2 = getResources().getDrawable(R.drawable.ic_moon_black_24px);
        spec.setIndicator(getString(R.string.moon), icon2);
        tabs.addTab(spec);

        viewController.onCreateAdView(view);
    }

    private void updateTimes() {
        // Nothing is computed without a chosen location or while the fragment is detached.
        if (selectedLocationId == 0 || !isAdded()) {
            return;
        }
        SavedLocation savedLocation = new SavedLocation();
        savedLocation.loadById(getContext(), "" + selectedLocationId);

        // Coordinates are kept as strings in millionths of a degree, e.g. "48856600" becomes
        // 48.8566.
        double latitude = Double.parseDouble(savedLocation.getExtraOne()) / 1_000_000.0;
        double longitude = Double.parseDouble(savedLocation.getExtraTwo()) / 1_000_000.0;

        long now = TimeUtils.currentUtcSeconds();
        double julianDay = TimeUtils.unixToJulian(now);
        // With Julian days starting at noon UTC, the fractional part times a day's seconds is the
        // time since the last UTC noon. Example: a fraction of 0.25 at 18:00 UTC gives
        // latestNoonUtc at 12:00 UTC.
        long latestNoonUtc = now - (long) ((julianDay - (long) julianDay) * TimeUtils.SECONDS_PER_DAY);
        // Adding 12 h gives the next UTC midnight, and subtracting the zone offset (milliseconds
        // turned into seconds) moves it to local midnight. At UTC+2 that is 22:00 UTC.
        long midnightUTC = latestNoonUtc + 43200 - TimeZone.getDefault().getOffset(now * 1000) / 1000;
        // Here the argument order is latitude, longitude, while sunPositionAt takes longitude,
        // latitude. Rise and set are computed for the next day, and both are moved back by exactly
        // 86400 s. Index 0 is rise and index 1 is set.
        long[] timestamps = TimeUtils.sunriseSunsetTimes(midnightUTC + TimeUtils.SECONDS_PER_DAY, latitude, longitude);
        long sunrise_ = timestamps[0] - TimeUtils.SECONDS_PER_DAY;
        double[] sun_sunrise = TimeUtils.sunPositionAt(sunrise_, longitude, latitude);
        long sunset_ = timestamps[1] - TimeUtils.SECONDS_PER_DAY;
        double[] sun_sunset = TimeUtils.sunPositionAt(sunset_, longitude, latitude);
        // Noon is taken as the midpoint of rise and set, not a computed transit. Rise 06:00 and
        // set 18:30 give a difference of 45000 s and noon at 12:15.
        long timeDifference = Math.abs(sunset_ - sunrise_);
        long noon = sunrise_ + timeDifference / 2;
        double[] sun_noon = TimeUtils.sunPositionAt(noon, longitude, latitude);
        // Twilight searches are limited to 12 h either side of that noon; a search that leaves the
        // window stores 0 for its time.
        long beforeNoon = noon - 43200;
        long afterNoon = noon + 43200;
        double timeDifferenceInHours = (double) timeDifference / 3600.0;

        String sunsetTime;
        String sunriseTime = String.format(Locale.getDefault(), "%s",
                TimeUtils.formatLocal("HH:mm", new Date(sunrise_ * 1000), Locale.getDefault()));
        sunrise.setText(sunriseTime);
        // Index 0 of a position is azimuth and index 1 altitude, as the threshold loops and the
        // noon altitude below use it.
        sunriseAzimuth.setText(String.format(Locale.getDefault(), "%d°", Math.round(sun_sunrise[0])));
        // Step back minute by minute until the sun is below -6, -12 and -18 degrees (civil, nautical, astronomical dawn)
        double[] sunAlt = TimeUtils.sunPositionAt(sunrise_, longitude, latitude);
        // The altitude is taken before each 60 s step, so the loop ends one step before the first
        // sampled minute below the threshold. From here on sunrise_ holds the start of civil dawn,
        // which is why sunriseTime was formatted first. Once it becomes 0, the nautical and
        // astronomical searches start below the window and break at once with 0 too.
        while (sunAlt[1] >= -6.0) {
            sunAlt = TimeUtils.sunPositionAt(sunrise_, longitude, latitude);
            if (sunrise_ < beforeNoon) {
                sunrise_ = 0;
                break;
            }
            sunrise_ -= 60;
        }
        sunAlt = TimeUtils.sunPositionAt(sunrise_, longitude, latitude);
        // The nautical search starts from civil dawn because the sun reaches -12 degrees earlier.
        long nauticalDawnTime = sunrise_;
        while (sunAlt[1] >= -12.0) {
            sunAlt = TimeUtils.sunPositionAt(nauticalDawnTime, longitude, latitude);
            if (nauticalDawnTime < beforeNoon) {
                nauticalDawnTime = 0;
                break;
            }
            nauticalDawnTime -= 60;
        }
        sunAlt = TimeUtils.sunPositionAt(nauticalDawnTime, longitude, latitude);
        // Likewise the astronomical search continues from nautical dawn.
        long astronomicalDawnTime = nauticalDawnTime;
        while (sunAlt[1] >= -18.0) {
            sunAlt = TimeUtils.sunPositionAt(astronomicalDawnTime, longitude, latitude);
            if (astronomicalDawnTime < beforeNoon) {
                astronomicalDawnTime =0;
                break;
            }
            astronomicalDawnTime -= 60;
        }
        // Formatted before the dusk search overwrites sunset_ with the end of civil dusk.
        sunsetTime = String.format(Locale.getDefault(), "%s",
                TimeUtils.formatLocal("HH:mm", new Date(sunset_ * 1000), Locale.getDefault()));
        sunset.setText(sunsetTime);
        sunsetAzimuth.setText(String.format(Locale.getDefault(), "%d°", Math.round(sun_sunset[0])));

        // Same for the evening, stepping forward from sunset
        sunAlt = TimeUtils.sunPositionAt(sunset_, longitude, latitude);
        // Mirrors the dawn search, stepping forward from sunset up to afterNoon.
        while (sunAlt[1] >= -6.0) {
            sunAlt = TimeUtils.sunPositionAt(sunset_, longitude, latitude);
            if (sunset_ > afterNoon) {
                sunset_ = 0;
                break;
            }
            sunset_ += 60;
        }
        sunAlt = TimeUtils.sunPositionAt(sunset_, longitude, latitude);
        long nauticalDuskTime = sunset_;
        while (sunAlt[1] >= -12.0) {
            sunAlt = TimeUtils.sunPositionAt(nauticalDuskTime, longitude, latitude);
            if (nauticalDuskTime > afterNoon) {
                nauticalDuskTime = 0;
                break;
            }
            nauticalDuskTime += 60;
        }
        sunAlt = TimeUtils.sunPositionAt(nauticalDuskTime, longitude, latitude);
        long astronomicalDuskTime = nauticalDuskTime;
        while (sunAlt[1] >= -18.0) {
            sunAlt = TimeUtils.sunPositionAt(astronomicalDuskTime, longitude, latitude);
            if (astronomicalDuskTime > afterNoon) {
                astronomicalDuskTime = 0;
                break;
            }
            astronomicalDuskTime += 60;
        }
        String civilDawnStr;
        // Civil dawn reads as absent when both searches left the window or dawn does not come
        // before dusk. Otherwise it shows dawn start through sunrise.
        if ((sunrise_ == 0 && sunset_ == 0) || sunrise_ >= sunset_) {
            civilDawnStr = getString(R.string.absence);
        } else {
            civilDawnStr = String.format(Locale.getDefault(), "%s - %s",
                    TimeUtils.formatLocal("HH:mm", new Date(sunrise_ * 1000), Locale.getDefault()), sunriseTime);
        }
        civilDawn.setText(civilDawnStr);

        String nauticalDawnStr;
        // When both searches hit the window the times are equal at 0, so the test fails and the
        // absence text is shown.
        if (nauticalDawnTime < nauticalDuskTime) {
            nauticalDawnStr = String.format(Locale.getDefault(), "%s - %s",
                    TimeUtils.formatLocal("HH:mm", new Date(nauticalDawnTime * 1000), Locale.getDefault()), sunriseTime);
        } else {
            nauticalDawnStr = getString(R.string.absence);
        }
        nauticalDawn.setText(nauticalDawnStr);

        String astronomicalDawnStr;
        if (astronomicalDawnTime < astronomicalDuskTime) {
            astronomicalDawnStr = String.format(Locale.getDefault(), "%s - %s",
                    TimeUtils.formatLocal("HH:mm", new Date(astronomicalDawnTime * 1000), Locale.getDefault()), sunriseTime);
        } else {
            astronomicalDawnStr = getString(R.string.absence);
        }
        astronomicalDawn.setText(astronomicalDawnStr);

        String civilTwilightStr;
        // Same test as civil dawn. The range runs from sunset to the end of civil dusk.
        if ((sunrise_ == 0 && sunset_ == 0) || sunrise_ >= sunset_) {
            civilTwilightStr = getString(R.string.absence);
        } else {
            civilTwilightStr = String.format(Locale.getDefault(), "%s - %s", sunsetTime,
                    TimeUtils.formatLocal("HH:mm", new Date(sunset_ * 1000), Locale.getDefault()));
        }
        civilTwilight.setText(civilTwilightStr);

        String nauticalTwilightStr;
        if (nauticalDawnTime < nauticalDuskTime) {
            nauticalTwilightStr = String.format(Locale.getDefault(), "%s - %s", sunsetTime,
                    TimeUtils.formatLocal("HH:mm", new Date(nauticalDuskTime * 1000), Locale.getDefault()));
        } else {
            nauticalTwilightStr = getString(R.string.absence);
        }
        nauticalTwilight.setText(nauticalTwilightStr);

        String astronomicalTwilightStr;
        if (astronomicalDawnTime < astronomicalDuskTime) {
            astronomicalTwilightStr = String.format(Locale.getDefault(), "%s - %s", sunsetTime,
                    TimeUtils.formatLocal("HH:mm", new Date(astronomicalDuskTime * 1000), Locale.getDefault()));
        } else {
            astronomicalTwilightStr = getString(R.string.absence);
        }
        astronomicalTwilight.setText(astronomicalTwilightStr);

        String noonStr = String.format(Locale.getDefault(), "%s",
                TimeUtils.formatLocal("HH:mm", new Date(noon * 1000), Locale.getDefault()));
        this.noon.setText(noonStr);
        noonAzimuth.setText(String.format(Locale.getDefault(), "%d°", Math.round(sun_noon[0])));
        noonAltitude.setText(String.format(Locale.getDefault(), getString(R.string.altitude) + " %d°", Math.round(sun_noon[1])));
        // Hours and whole minutes of the rise-to-set span; 45000 s is 12.5 h and prints as "12h
        // 30m", each number padded to width 2.
        dayLength.setText(String.format(Locale.getDefault(), "%2dh %2dm",
                (int) timeDifferenceInHours, (int) Math.floor((timeDifferenceInHours - Math.floor(timeDifferenceInHours)) * 60.0)));

        // Every moon field starts as absent, so a kind of event missing from the list keeps the
        // placeholder. A later event of the same kind overwrites an earlier one.
        moonrise.setText(getString(R.string.absence));
        moonriseAzimuth.setText(getString(R.string.absence));
        moonset.setText(getString(R.string.absence));
        moonsetAzimuth.setText(getString(R.string.absence));
        timeMeridian.setText(getString(R.string.absence));
        illumination.setText(getString(R.string.absence));
        altitudeMeridian.setText(getString(R.string.absence));

        ArrayList<TimeUtils.MoonEvent> moonTimes = TimeUtils.findRiseSetEvents(now, longitude, latitude);
        // Eight phase timestamps; entry i has phase type i % 4, which the switch below maps to new
        // moon, first quarter, full moon and last quarter.
        long[] phasesTs = TimeUtils.listPhaseTimes(now, 8);
        for (TimeUtils.MoonEvent moonEvent : moonTimes) {
            // Each event is handled as a rise, else a meridian passage, else a set.
            if (moonEvent.rising) {
                moonrise.setText(String.format(Locale.getDefault(), "%s",
                        TimeUtils.formatLocal("HH:mm", new Date(moonEvent.epoch * 1000), Locale.getDefault())));
                moonriseAzimuth.setText(String.format(Locale.getDefault(), "%d°", Math.round(moonEvent.position[0])));
            } else if (moonEvent.meridian) {
                timeMeridian.setText(String.format(Locale.getDefault(), "%s",
                        TimeUtils.formatLocal("HH:mm", new Date(moonEvent.epoch * 1000), Locale.getDefault())));
                // Entries 0 and 4 share phase type 0, so illumination at the meridian passage is
                // worked out between two new-moon timestamps.
                double ind = TimeUtils.phaseIllumination(moonEvent.epoch, phasesTs[0], phasesTs[4]);
                illumination.setText(String.format(Locale.getDefault(), "%.1f%%", ind * 100.0));
                altitudeMeridian.setText(String.format(Locale.getDefault(), "%d°", Math.round(moonEvent.position[1])));
            } else {
                moonset.setText(String.format(Locale.getDefault(), "%s",
                        TimeUtils.formatLocal("HH:mm", new Date(moonEvent.epoch * 1000), Locale.getDefault())));
                moonsetAzimuth.setText(String.format(Locale.getDefault(), "%d°", Math.round(moonEvent.position[0])));
            }
        }

        FragmentActivity activity = getActivity();
        // Without an attached activity there is no inflater; the error is logged and the phase
        // list is left as it was.
        LayoutInflater inflater = null;
        if (activity != null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (inflater == null) {
            Log.e(TAG, "Inflater is null!!!");
        } else {
            phasesLayout.removeAllViews();
            int counter = 0;
            // Walks the eight phases, skips any earlier than 12 h before solar noon and stops
            // after five rows.
            for (int i = 0; i < 8; ++i) {
                if (counter >= 5) {
                    break;
                }
                if (phasesTs[i] < beforeNoon) {
                    continue;
                }

                // Fixed per row and used both for the name and for the icon.
                final int phaseNumber = i % 4;

                View view = inflater.inflate(R.layout.item_moon_phase, phasesLayout, false);
                TextView name = (TextView) view.findViewById(R.id.phaseName);
                TextView timeStamp = (TextView) view.findViewById(R.id.phaseTime);
                ImageView image = (ImageView) view.findViewById(R.id.phaseImage);

                name.setText(phaseName(phaseNumber));
                Date dateTime = new Date(phasesTs[i] * 1000);
                String date = DateUtils.formatDateTime(getContext(), phasesTs[i] * 1000,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                String time = TimeUtils.formatLocal("HH:mm", dateTime, Locale.getDefault());
                timeStamp.setText(String.format(Locale.getDefault(), "%s, %s", date, time));
                switch (phaseNumber) {
                    case 0: {
                        image.setImageResource(R.mipmap.ic_new_moon);
                    } break;

                    case 1: {
                        image.setImageResource(R.mipmap.ic_first_quarter);
                    } break;

                    case 2: {
                        image.setImageResource(R.mipmap.ic_full_moon);
                    } break;

                    case 3: {
                        image.setImageResource(R.mipmap.ic_last_quarter);
                    } break;

                    default: {}
                }
                // Southern hemisphere sees the moon upside down
                if (latitude < 0.0) {
                    image.setRotation(180.0f);
                }
                phasesLayout.addView(view);
                ++counter;
            }
        }

        // The spinner shows and the image stays unclickable until the load result is known.
        progressBar.setVisibility(View.VISIBLE);
        moonImage.setClickable(false);
        final AsyncTask at =
                new ImageLoadTask(getContext(), moonImage, "moon").execute(System.getProperty("pocketweather.moon_url", "http://api.usno.navy.mil/imagery/moon.png"));
        // at.get() blocks, so the wait runs on a new thread instead of the UI thread. Each
        // updateTimes call starts another task and thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (at != null) {
                    try {
                        bitmap = (Bitmap) at.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A null bitmap, or an exception from get(), counts as a failed load: the spinner
                // hides and the image stays unclickable.
                final boolean good = bitmap != null;

                final FragmentActivity activity = getActivity();
                // The fragment may have been detached during the wait; then the views are left
                // untouched.
                if (activity == null || !isAdded()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        if (good) {
                            moonImage.setClickable(true);
                            moonImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens ImageDialog with no extras when the loaded image is
                                    // tapped.
                                    Intent intent = new Intent(getActivity(), ImageDialog.class);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Maps a phase type 0 to 3 to its localized name; any other index gives an empty string.
     */
    private String phaseName(int index) {
        String string = "";
        switch (index) {
            case 0: {
                string = getString(R.string.moon_new_moon);
            } break;

            case 1: {
                string = getString(R.string.moon_first_quarter);
            } break;

            case 2: {
                string = getString(R.string.moon_full_moon);
            } break;

            case 3: {
                string = getString(R.string.moon_last_quarter);
            } break;
        }
        return string;
    }

    @Override
    public void onPrepare() {
        super.onPrepare();

        // Refreshes times when the parent class prepares the fragment again, under the same
        // condition updateTimes checks itself.
        if (selectedLocationId != 0 && isAdded()) {
            updateTimes();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
