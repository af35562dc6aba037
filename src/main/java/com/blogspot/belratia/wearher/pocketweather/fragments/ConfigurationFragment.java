/*
 * Settings screen that binds five unit spinners and two two-option spinners to preferences read
 * and written through WeatherUnits. Each spinner gets its labels, is preselected from the stored
 * value, and only then gets a listener that writes the chosen item back at once, so there is no
 * separate save step. Switching auto download also schedules or cancels the download alarm and the
 * messaging-topic subscription. In startup mode a Next button leads into the tutorial; otherwise
 * the ad view is created.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.blogspot.belratia.wearher.pocketweather.AppWidgetAlarm;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;
import com.blogspot.belratia.wearher.pocketweather.adapter.LabelSpinnerAdapter;
import com.google.firebase.messaging.FirebaseMessaging;

public class ConfigurationFragment extends ViewControllerFragment
{
    public static String configLogTag = "belratiaCode" + ConfigurationFragment.class.getSimpleName();

    public ConfigurationFragment() {}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_configuration, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The host owns the toolbar, so the title and the hidden back and home buttons are set
        // through the ViewController.
        getViewController().setTitle(getString(R.string.configuration_panel));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);

        AppCompatSpinner spinnerTemp = (AppCompatSpinner) view.findViewById(R.id.spinnerTemp);

        // Order matters: the stored temperature setting is passed to setSelection as a position,
        // so a saved 0 shows K, 1 shows °C and 2 shows °F, and reordering this array would change
        // what old saved values select.
        final String[] tempUnits = {"K", "\u00b0C", "\u00b0F"};

        spinnerTemp.setAdapter(new LabelSpinnerAdapter(tempUnits));
        spinnerTemp.setSelection(WeatherUnits.getTempConversion(getContext()));

        // The listener is attached after setSelection, but Spinner still reports the current item
        // once laid out, so this write can repeat the stored value, which is harmless here.
        spinnerTemp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Saves the adapter's item id cast to int; the value is read back as a position by
                // setSelection above, so the two must agree for the choice to survive a restart.
                WeatherUnits.setTempConversion(getContext(), (int) id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        AppCompatSpinner spinnerPress = (AppCompatSpinner) view.findViewById(R.id.spinnerPress);

        // Positions 0 to 3 map to these four labels, and the saved pressure setting is that
        // position.
        final String[] pressUnits = {"hPa", "mb", "mmHq", "inHq"};

        spinnerPress.setAdapter(new LabelSpinnerAdapter(pressUnits));
        spinnerPress.setSelection(WeatherUnits.getPressConversion(getContext()));

        spinnerPress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                WeatherUnits.setPressConversion(getContext(), (int) id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        AppCompatSpinner spinnerMSL = (AppCompatSpinner) view.findViewById(R.id.spinnerMSL);

        // MSL is a boolean preference, so it is turned into a position here: 0 for the first
        // option, 1 for the second when enabled.
        int id = 0;

        if(WeatherUnits.isPressMslEnabled(getContext()))
        {
            id = 1;
        }

        String[] mslOptions = { getString(R.string.mgl), getString(R.string.msl) };

        spinnerMSL.setAdapter(new LabelSpinnerAdapter(mslOptions));
        spinnerMSL.setSelection(id);

        spinnerMSL.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Any nonzero id enables it, the inverse of the mapping above.
                WeatherUnits.setPressMslEnabled(getContext(), id != 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        AppCompatSpinner spinnerWind = (AppCompatSpinner) view.findViewById(R.id.spinnerWind);

        // Five wind units; the stored wind setting selects among positions 0 to 4 in this order.
        final String[] windUnits = {"m/s", "km/h", "mph", "bft", "kt"};

        spinnerWind.setAdapter(new LabelSpinnerAdapter(windUnits));
        spinnerWind.setSelection(WeatherUnits.getWindConversion(getContext()));

        spinnerWind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                WeatherUnits.setWindConversion(getContext(), (int) id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        AppCompatSpinner spinnerPrecipitation = (AppCompatSpinner) view.findViewById(R.id.spinnerPrecipitation);

        // Only positions 0 and 1 exist, so the stored precipitation setting selects mm/h or in/h.
        final String[] precipUnits = {"mm/h", "in/h"};

        spinnerPrecipitation.setAdapter(new LabelSpinnerAdapter(precipUnits));
        spinnerPrecipitation.setSelection(WeatherUnits.getPrecipitationConversion(getContext()));

        spinnerPrecipitation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                WeatherUnits.setPrecipitationConversion(getContext(), (int) id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        AppCompatSpinner spinnerVisibility = (AppCompatSpinner) view.findViewById(R.id.spinnerVisibility);

        final String[] visibilityUnits = {"km", "mi"};

        spinnerVisibility.setAdapter(new LabelSpinnerAdapter(visibilityUnits));
        spinnerVisibility.setSelection(WeatherUnits.getVisibilityConversion(getContext()));

        spinnerVisibility.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                WeatherUnits.setVisibilityConversion(getContext(), (int) id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        AppCompatSpinner spinnerAutoDownload = (AppCompatSpinner) view.findViewById(R.id.spinnerAutoDownload);

        // Reset needed: without it an enabled MSL setting would leave id at 1 and show automatic
        // even when auto download is off.
        id = 0;

        if(WeatherUnits.isAutoDownloadEnabled(getContext()))
        {
            id = 1;
        }

        String[] autoDownloadOptions = { getString(R.string.manual), getString(R.string.automatic) };

        spinnerAutoDownload.setAdapter(new LabelSpinnerAdapter(autoDownloadOptions));
        spinnerAutoDownload.setSelection(id);

        spinnerAutoDownload.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                boolean selected = (id) != 0;

                // Returns when the choice equals the stored flag, such as the first callback after
                // layout, so the alarm and topic subscription are not redone.
                if(WeatherUnits.isAutoDownloadEnabled(getContext()) == selected)
                {
                    return;
                }

                WeatherUnits.setAutoDownloadEnabled(getContext(), selected);

                if(selected)
                {
                    // Turning it on calls AppWidgetAlarm.scheduleAutoDownload and subscribes to
                    // the forecastDownloads Firebase topic; the else branch reverses both calls,
                    // so the two always switch together.
                    AppWidgetAlarm.scheduleAutoDownload(getContext());
                    FirebaseMessaging.getInstance().subscribeToTopic("forecastDownloads");
                }
                else
                {
                    AppWidgetAlarm.cancelAutoDownload(getContext());
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("forecastDownloads");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        Button buttonNext = (Button) view.findViewById(R.id.buttonNext);

        // In startup mode, a Next button navigates to layout 1 and the in-page ad area
        // is hidden. Otherwise the ad view is created here and the progress indicator is turned
        // off.
        if(getViewController().isStartupMode())
        {
            buttonNext.setVisibility(View.VISIBLE);

            buttonNext.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Passes addToBackStack and animated as true with tutorial text number 1, so
                    // Back returns to this screen.
                    getViewController().showTutorial(true, true, 1);
                }
            });

            ((RelativeLayout)view.findViewById(R.id.adLayout)).setVisibility(View.GONE);
        }
        else
        {
            buttonNext.setVisibility(View.GONE);

            getViewController().onCreateAdView(view);
            getViewController().setProgressVisible(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
