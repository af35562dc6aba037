package com.blogspot.belratia.wearher.pocketweather;

import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.adapter.ForecastAdapter;
import com.blogspot.belratia.wearher.pocketweather.adapter.ForecastAdapter2;
import com.blogspot.belratia.wearher.pocketweather.fragments.HomePageFragment;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

    /**
     * The app keeps some state in statics for the life of its process (first-load flag, ad time,
     * stale-forecast stamps, caches of table row ids). Robolectric runs every test in one process
     * but with empty databases, so these tests set them back as a new process has them, before
     * they start and when they end.
     */
    static void newProcess() throws Exception {
        setStatic(HomePageFragment.class, "isFirstLoad", true);
        setStatic(MainActivity.class, "lastAdShownAt", 0L);
        ((Map<?, ?>) getStatic(MainActivity.class, "forecastStamps")).clear();
        ((Map<?, ?>) getStatic(WeatherRecord.class, "cityIdCache")).clear();
        ((Map<?, ?>) getStatic(WeatherRecord.class, "pairIdCache")).clear();
        ((List<?>) getStatic(ForecastAdapter.class, "cache")).clear();
        ((List<?>) getStatic(ForecastAdapter2.class, "cache")).clear();
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    static void next(MainActivity activity) {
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
        StandIns.waitUntil(() -> {
            TextView temperature = activity.findViewById(R.id.temperature);
            return temperature != null && temperature.getText().length() > 0;
        });
    }
}
