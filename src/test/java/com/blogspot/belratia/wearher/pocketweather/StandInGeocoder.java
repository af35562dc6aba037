/*
 * Robolectric shadow of Geocoder that answers from a static list of places shared by every
 * Geocoder instance. addPlace fills the list, and the @Resetter empties it between tests. Both
 * lookups call the listener directly with what they find, or with an empty list. Name search
 * matches the feature name exactly, ignoring case. Coordinate search returns every place in a box
 * of half a degree each way, in the order the places were added. maxResults and the search bounds
 * are ignored.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Test support: a Geocoder that knows the places a test names (Robolectric's own ShadowGeocoder
 * keeps its results per instance, and the app makes a new Geocoder for every lookup). A name
 * finds its place; coordinates find the nearest place within half a degree.
 */
@Implements(Geocoder.class)
public class StandInGeocoder {
    private static final List<Address> places = new ArrayList<>();

    static void addPlace(String name, double latitude, double longitude) {
        // Name goes into both feature name and locality, so the app finds it whichever one it
        // reads; name search matches only the feature name.
        Address address = new Address(Locale.US);
        address.setFeatureName(name);
        address.setLocality(name);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        places.add(address);
    }

    @Resetter
    public static void reset() {
        places.clear();
    }

    /**
     * Reports geocoding as available, so the app takes its geocoder path rather than treating the
     * service as missing.
     */
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults,
                                   Geocoder.GeocodeListener listener) {
        // Both differences must be under 0.5: a place at latitude 52.0 matches a query at 52.4 but
        // not one at 52.5.
        List<Address> found = new ArrayList<>();
        for (Address a : places)
            if (Math.abs(a.getLatitude() - latitude) < 0.5 && Math.abs(a.getLongitude() - longitude) < 0.5)
                found.add(a);
        listener.onGeocode(found);
    }

    @Implementation
    protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
                                       double lowerLeftLongitude, double upperRightLatitude,
                                       double upperRightLongitude, Geocoder.GeocodeListener listener) {
        // Case-insensitive whole-name match, so "warsaw" finds "Warsaw" but "Wars" finds nothing.
        List<Address> found = new ArrayList<>();
        for (Address a : places)
            if (a.getFeatureName().equalsIgnoreCase(name))
                found.add(a);
        listener.onGeocode(found);
    }
}
