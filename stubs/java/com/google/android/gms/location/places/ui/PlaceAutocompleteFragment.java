// Stand-in for Google Places' PlaceAutocompleteFragment: a text field whose submitted name is looked up with android.location.Geocoder.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class PlaceAutocompleteFragment extends Fragment {
    // Codes of CommonStatusCodes.
    private static final int NETWORK_ERROR = 7;
    private static final int ERROR = 13;

    private EditText input;
    private CharSequence text = "";
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new EditText(inflater.getContext());
        input.setSingleLine(true);
        input.setHint("Search");
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setText(text);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submit();
                return true;
            }
        });
        return input;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (input != null)
            input.setText(text);
    }

    /**
     * Stand-in only (also run by the field's IME action): looks up the entered name with the
     * Geocoder and hands the first match to the listener as a Place, or an error Status.
     */
    public void submit() {
        if (input != null)
            text = input.getText().toString();
        final String name = text.toString().trim();
        if (name.isEmpty() || listener == null)
            return;
        List<Address> addresses;
        try {
            // The library searches Google Places from its own picker. Here the typed text goes
            // straight to the platform Geocoder, on this thread.
            addresses = new Geocoder(getActivity()).getFromLocationName(name, 1);
        } catch (IOException e) {
            listener.onError(new Status(NETWORK_ERROR, e.getMessage()));
            return;
        }
        if (addresses == null || addresses.isEmpty()) {
            listener.onError(new Status(ERROR, "No place found for " + name));
            return;
        }
        Address address = addresses.get(0);
        final String placeName = address.getFeatureName() != null ? address.getFeatureName() : name;
        final LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
        // This Place has only a name and a position, not a Places name: the first address's
        // feature name, or else the typed text.
        listener.onPlaceSelected(new Place() {
            @Override
            public CharSequence getName() {
                return placeName;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        });
    }
}
