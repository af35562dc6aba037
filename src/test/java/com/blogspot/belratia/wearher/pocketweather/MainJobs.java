/*
 * Collects steps shared by MainActivity tests: reading the shown fragment, pressing Next,
 * searching a place and waiting for the home page's values. Each step idles the main looper so its
 * effects apply before the test reads the screen. OsloGeocoder is a Robolectric shadow for
 * Geocoder that a test can install so every search answers Oslo.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Test support for MainActivity's jobs: a geocoder that knows one place, and steps a user takes. */
final class MainJobs {
    private MainJobs() {
    }

    /** Answers every name search with Oslo (the places stand-in looks names up with a new Geocoder). */
    @Implements(Geocoder.class)
    public static class OsloGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address oslo = new Address(Locale.US);
            oslo.setFeatureName("Oslo");
            oslo.setLatitude(59.91);
            oslo.setLongitude(10.75);
            return Collections.singletonList(oslo);
        }
    }

    static Fragment shown(MainActivity activity) {
        // Idling first commits pending fragment transactions, so the fragment returned is the one
        // now shown.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    static void next(MainActivity activity) {
        // Clicks whichever buttonNext the activity currently holds, then idles so the next screen
        // appears.
        activity.findViewById(R.id.buttonNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** On the new-location screen: searches a place with the places stand-in. */
    static void pickPlace(MainActivity activity, String search) {
        PlaceAutocompleteFragment places = (PlaceAutocompleteFragment)
                activity.getFragmentManager().findFragmentById(R.id.autocomplete);
        places.setText(search);
        places.submit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the home page shows a temperature (the forecast has been downloaded and shown). */
    static void waitForHomePageValues(final MainActivity activity) throws Exception {
        // Polls until the temperature view exists and has text. It stays null until the home
        // page's layout is shown.
        StandIns.waitUntil(() -> {
            TextView temperature = activity.findViewById(R.id.temperature);
            return temperature != null && temperature.getText().length() > 0;
        });
    }
}
