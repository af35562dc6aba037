// Stand-in for Google Maps' GoogleMap: keeps markers, camera and listeners; draws nothing and has no location fix.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();
    private boolean myLocationEnabled;
    private OnMapClickListener onMapClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    GoogleMap() {
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Stand-in only: the markers added since the last clear(). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored. Unlike the library, no location permission is checked, so no
        // SecurityException can occur.
        myLocationEnabled = enabled;
    }

    /** No location layer in the stand-in: always null. */
    public Location getMyLocation() {
        return null;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        // This listener and the next are stored but never called, as there is no location button
        // or fix.
        onMyLocationButtonClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    /**
     * A tap at (dx, dy) dp from the view's centre: linear around the camera target, 256 dp
     * spanning 360 degrees at zoom 0 and half as many per zoom step.
     */
    void tap(float dx, float dy) {
        if (onMapClickListener == null)
            return;
        // The library uses the Mercator projection, so away from the equator its latitudes differ
        // from this linear scale.
        double degreesPerDp = 360.0 / (256.0 * Math.pow(2, cameraPosition.zoom));
        onMapClickListener.onMapClick(new LatLng(
                cameraPosition.target.latitude - dy * degreesPerDp,
                cameraPosition.target.longitude + dx * degreesPerDp));
    }
}
