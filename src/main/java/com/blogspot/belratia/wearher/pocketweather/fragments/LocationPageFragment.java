/*
 * Lets the user pick and name a place on a map, then stores it as a SavedLocation. The place can
 * come from a map tap, a Places autocomplete pick, the device location or a saved record being
 * edited. Each pick goes through showLocation, which fills the name field and the two-decimal
 * coordinate views, toggles the active button and posts a marker and camera move to the map. Taps
 * and device fixes also start GeocodeCache.lookup, which answers from a SharedPreferences cache or
 * runs LocalityGeocodeTask and then, on failure, GoogleGeocodeTask; both fill the name through
 * setLocationName and cache it. The save listener reads the name and coordinates back from the
 * views. The embedded map and the autocomplete fragment get their lifecycle calls forwarded by
 * hand.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.MainActivity;
import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.SavedLocation;
import com.blogspot.belratia.wearher.pocketweather.WeatherRecord;
import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPageFragment extends ViewControllerFragment {

    /**
     * Prefix for every log line written by this class and its inner task classes.
     */
    public static String TAG = "devCode" + LocationPageFragment.class.getSimpleName();
    /**
     * A platform fragment found in the activity's fragment manager in onViewCreated. It stays null
     * until then, which is why each forwarded lifecycle call checks it first.
     */
    private PlaceAutocompleteFragment autocompleteFragment;

    /**
     * Created from this fragment's layout, so the map only gets lifecycle calls from the fragment
     * callbacks that forward them.
     */
    private MapView mapView;
    /**
     * Null until onMapReady assigns it. The runnable posted by showLocation skips drawing while it
     * is still null.
     */
    private GoogleMap map;

    /**
     * The save listener reads the name and both coordinates back from these views rather than from
     * a LatLng, so the stored values are exactly the shown text.
     */
    private EditText locationNameInput;
    private TextView latitudeView, longitudeView;
    /**
     * Assigned at the end of onCreateView. The input listeners that change its visibility only run
     * after that.
     */
    LinearLayout mapLayout;
    private CardView autocompleteLayout;

    private FloatingActionButton saveFab;
    private Button nextButton;
    /**
     * Static, so only the first view created in the process builds the client and later instances
     * reuse it.
     */
    private static GoogleApiClient googleApiClient;

    /**
     * Taken from the "id" argument. Null means a new location; otherwise saving first loads that
     * record and overwrites it.
     */
    private String locationId;

    /**
     * Holds the only open save-or-leave dialog so it can be dismissed when a new one replaces it
     * or the fragment is destroyed.
     */
    private AlertDialog dialog;

    /**
     * Renders the vector at its intrinsic pixel size onto an ARGB_8888 bitmap of the same size.
     * Marker icons need a bitmap, and VectorDrawable only exists from Lollipop, hence the API
     * limit.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Bitmap vectorToBitmap(VectorDrawable vectorDrawable){
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
        vectorDrawable.draw(canvas);

        return bitmap;
    }


    /**
     * Reads the Play services status for the current context and starts platform location updates
     * only when the result is anything other than ConnectionResult.SUCCESS. It does nothing when
     * the fragment has no context.
     */
    private void checkPlayServices() {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        Context context = getContext();
        if (context == null)
            return;

        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            startLocationUpdates();
        }
    }

    /**
     * Asks for one device fix through LocationManager, using the network and GPS providers
     * together, and shows it as the chosen place. It returns quietly when the fragment is detached
     * or neither location permission is granted.
     */
    private void startLocationUpdates() {

        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        Context context = getContext();
        if (context == null)
            return;

        final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // One listener serves both providers, so the first fix from either provider wins and the
        // listener then unregisters itself.
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location == null)
                    return;

                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                LatLng myLocationLatLng = new LatLng(latitude, longitude);

                // The placeholder name "-" is not empty, so the save or next button stays enabled
                // until the reverse geocode replaces it with a real name.
                showLocation("-", myLocationLatLng, true);
                new LocationPageFragment.GeocodeCache(getContext()).lookup(myLocationLatLng.latitude, myLocationLatLng.longitude);

                // removeUpdates drops this listener from every provider it was registered with, so
                // no second fix arrives.
                if (locationManager != null)
                    locationManager.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // The request goes ahead when either fine or coarse location is granted; it stops only
        // when both are missing.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED ) {
            return;
        }
        if (locationManager != null) {
            try {
                // Minimum interval of 1000 ms and minimum distance of 1000 m per provider.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 1000, 1000, locationListener);
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 1000, 1000, locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds the marker icon: the place drawable tinted with colorPrimaryLight. Failures here end
     * in a plain or null bitmap, and showLocation falls back to the default marker when it cannot
     * use the result.
     */
    private Bitmap getMarkerIcon() {
        Context context = getContext();
        Bitmap sourceBitmap = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.ic_place_black_24px);

        // decodeResource returns null when the resource is a vector, so the drawable is rasterised
        // instead. Below Lollipop it stays null.
        if (sourceBitmap == null && context != null) {
            Drawable myLocationDrawable = ContextCompat.getDrawable(context, R.drawable.ic_place_black_24px);
            if (myLocationDrawable != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                sourceBitmap = vectorToBitmap((VectorDrawable)myLocationDrawable);

        }
        try {
            Paint paint = new Paint();
            // SRC_IN keeps the shape's alpha and replaces its colour, so the icon becomes a solid
            // silhouette in the light primary colour.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(
                    getResources().getColor(R.color.colorPrimaryLight),
                    PorterDuff.Mode.SRC_IN);

            paint.setColorFilter(filter);

            Bitmap myLocationBitmap;
            // Without a source the result is a blank 200 by 200 bitmap, because nothing is drawn
            // onto it.
            if (sourceBitmap != null)
                myLocationBitmap = Bitmap.createBitmap(
                        sourceBitmap.getWidth(),
                        sourceBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888
                );
            else
                myLocationBitmap = Bitmap.createBitmap(
                        200,
                        200,
                        Bitmap.Config.ARGB_8888
                );

            Canvas canvas = new Canvas(myLocationBitmap);
            if (sourceBitmap != null) {
                canvas.drawBitmap(sourceBitmap, 0, 0, paint);
            }
            sourceBitmap = myLocationBitmap;
        } catch (Exception e) {
        }
        return sourceBitmap;
    }

    /**
     * The MapView and the manually attached autocomplete fragment are not tied to this fragment's
     * lifecycle, so resume is passed on to each of them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (null != mapView)
            mapView.onResume();

        if (null != autocompleteFragment)
            autocompleteFragment.onResume();
    }


    /**
     * Passes pause on in the same way as onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (null != mapView)
            mapView.onPause();

        if (null != autocompleteFragment)
            autocompleteFragment.onPause();
    }

    /**
     * Dismissing the dialog keeps its window from outliving the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != mapView)
            mapView.onDestroy();

        if (null != dialog) {
            dialog.dismiss();
        }
    }


    /**
     * Inflates the page and wires the name field, the save and next buttons and the back handler.
     * Map and autocomplete setup wait for onViewCreated. Without an activity or context the bare
     * view is returned unwired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_location_page, container, false);

        FragmentActivity activity = getActivity();
        if (activity == null)
            return view;

        final Context context = getContext();
        if (context == null)
            return view;

        if (null == googleApiClient) {
            googleApiClient = new GoogleApiClient
                    .Builder(context)
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            // On a Places connection failure the screen is left and a message is
                            // shown.
                            getViewController().exitFullScreen();
                            getViewController().showMessage(context, "", LocationPageFragment.this.getString(R.string.connection_failed));
                        }
                    })
                    .build();
        }


        locationNameInput = (EditText) view.findViewById(R.id.locationName);
        latitudeView = (TextView) view.findViewById(R.id.latitude);
        longitudeView = (TextView) view.findViewById(R.id.longitude);
        autocompleteLayout = (CardView) view.findViewById(R.id.placeautoCompleteLayout);

        saveFab = (FloatingActionButton) view.findViewById(R.id.fab);

        // Saves the shown name and coordinates, replacing the record named by locationId if there
        // is one, and then leaves the screen. The back dialog and the next button both reach this
        // listener through callOnClick.
        saveFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The back handler is removed first so that leaving the screen afterwards does not
                // ask about saving again.
                getViewController().setBackHandler(null);
                SavedLocation location = new SavedLocation();
                if (locationId != null) {
                    location.loadById(context, locationId);
                }
                location.setName(locationNameInput.getText().toString());
                // The two-decimal text is scaled to a millionths integer. For example "12.50"
                // becomes 12500000. Only the two shown decimals survive the save.
                location.setExtraOne("" + (int)(Float.parseFloat(latitudeView.getText().toString()) * 1000000));
                location.setExtraTwo("" + (int)(Float.parseFloat(longitudeView.getText().toString()) * 1000000));
                location.setExtraThree("0");

                location.save(context);
                // Runs after save so that getId returns the stored record's id.
                WeatherRecord.deleteOtherSources(context, "" + location.getId());

                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity == null)
                    return;

                // In the startup flow the app navigates straight to the saved location, leaving
                // that flow after the pops, since each re-created tutorial page turns it on again.
                // Otherwise the id is stored under "newLocation" and the screen is left.
                if (getViewController().isStartupMode()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        int count = fragmentManager.getBackStackEntryCount();
                        // count is read before each pop, so the loop runs once more after it
                        // reaches one entry. With 3 entries it pops three times and leaves none.
                        // With 0 or 1 it pops nothing.
                        while (count > 1) {
                            count = fragmentManager.getBackStackEntryCount();
                            fragmentManager.popBackStackImmediate();
                        }
                    }
                    getViewController().setStartupMode(false);

                    // The last two flags are passed as given, along with the new location's id as
                    // text.
                    getViewController().showHomePage(true, true, "" + location.getId());
                } else {
                    // Outside the startup flow the new id is stored as a setting and the screen is
                    // closed without navigating.
                    getViewController().saveSetting("newLocation", "" + location.getId());
                    getViewController().exitFullScreen();
                }
            }
        });

        // Repeats showLocation's button toggle for typed text: an empty name hides and disables
        // whichever button is active.
        locationNameInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {

                if (getViewController().isStartupMode()) {
                    if (locationNameInput.getText().length() == 0) {
                        nextButton.setEnabled(false);
                        nextButton.setVisibility(View.GONE);
                    } else {
                        nextButton.setEnabled(true);
                        nextButton.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (locationNameInput.getText().length() == 0) {
                        saveFab.setEnabled(false);
                        saveFab.setVisibility(View.GONE);
                    } else {
                        saveFab.setEnabled(true);
                        saveFab.setVisibility(View.VISIBLE);
                    }
                }
                // Returning false lets the EditText go on to handle the key itself.
                return false;
            }
        });

        // While the name is being typed, the map and autocomplete card are hidden to give the
        // keyboard room. They come back on the Done action.
        locationNameInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mapLayout.setVisibility(View.GONE);
                autocompleteLayout.setVisibility(View.GONE);
            }
        });

        // Hides them on any focus change, gained or lost.
        locationNameInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                mapLayout.setVisibility(View.GONE);
                autocompleteLayout.setVisibility(View.GONE);
            }
        });

        // Done brings the map and autocomplete back and closes the keyboard. Any other action
        // keeps them hidden.
        locationNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        mapLayout.setVisibility(View.VISIBLE);
                        autocompleteLayout.setVisibility(View.VISIBLE);

                        FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity != null)
                            WeatherUnits.hideSoftKeyboard(fragmentActivity);
                        break;
                    default:
                        mapLayout.setVisibility(View.GONE);
                        autocompleteLayout.setVisibility(View.GONE);
                        break;
                }
                // Returns true, consuming every editor action, including Done.
                return true;
            }
        });

        // An "id" argument puts the screen in edit mode: that record is loaded in onViewCreated
        // and the save icon changes to the edit icon.
        Bundle dataBundle = getArguments();
        if (dataBundle != null) {
            // getString returns null when the arguments lack "id", so locationId can stay null
            // even with a bundle.
            locationId = dataBundle.getString("id");

            Log.d(TAG, "LocationId: " + locationId);

            saveFab.setImageResource(R.drawable.ic_edit_location_black_24px);
        }

        // Back press on this screen asks whether to save instead of leaving straight away.
        getViewController().setBackHandler(new MainActivity.BackHandler() {
            @Override
            public boolean consumeBackPress() {

                // Removed first so that later back presses are no longer routed here while the
                // dialog decides.
                getViewController().setBackHandler(null);

                Context context = getContext();
                if (context == null)
                    return false;

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("");
                builder.setMessage(getString(R.string.do_you_want_to_save));
                builder.setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Yes runs the save listener directly, even when the save button is
                            // hidden or disabled.
                            saveFab.callOnClick();
                        }
                    });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // No leaves without saving.
                            getViewController().setBackHandler(null);
                            getViewController().exitFullScreen();
                        }
                    });
                // The previous dialog is dismissed before the field is replaced, so at most one is
                // open and onDestroy() can dismiss it.
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = builder.show();

                // Returning true tells the activity the back press was consumed.
                return true;
            }
        });

        nextButton = (Button) view.findViewById(R.id.buttonNext);

        // In the startup flow the next button takes the place of the save button. The save button
        // is only made invisible, so callOnClick still runs its listener.
        if (getViewController().isStartupMode()) {
            nextButton.setVisibility(View.VISIBLE);
            saveFab.setVisibility(View.INVISIBLE);

            // The next button first deletes every saved location, so the location chosen during
            // startup becomes the only saved one.
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = getContext();
                    if (context != null)
                        SavedLocation.deleteAll(context);

                    saveFab.callOnClick();
                }
            });

            // The layout under this id is hidden during the startup flow.
            RelativeLayout buttonsLayout = (RelativeLayout) view.findViewById(R.id.adLayout);
            buttonsLayout.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.GONE);
        }

        mapLayout = (LinearLayout) view.findViewById(R.id.mapLayout);

        return view;
    }

    /**
     * Handles the location permission answer for the request code sent in onMapReady. On a grant
     * it enables the map's my-location layer and the button handler, the same way onMapReady does
     * when permission was already held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Context context = getContext();
        if (context == null)
            return;

        if (requestCode == 31337) {

            // Only the first result is checked. The request asks for fine location alone.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Checked again because setMyLocationEnabled needs the permission at that point.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED ) {
                    return;
                }
                map.setMyLocationEnabled(true);

                // Pressing the my-location button moves the pick to the current fix and starts a
                // reverse geocode for it.
                map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        Location myLocation = map.getMyLocation();

                        // With no fix yet, a one-shot change listener waits for the first non-null
                        // fix and then removes itself.
                        if (myLocation == null) {
                            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                                @Override
                                public void onMyLocationChange(Location location) {
                                    if (location == null)
                                        return;

                                    double latitude = location.getLatitude();
                                    double longitude = location.getLongitude();
                                    LatLng latLng = new LatLng(latitude, longitude);
                                    showLocation("", latLng, true);
                                    new LocationPageFragment.GeocodeCache(context).lookup(latLng.latitude, latLng.longitude);

                                    autocompleteFragment.setText("");
                                    map.setOnMyLocationChangeListener((GoogleMap.OnMyLocationChangeListener) null);
                                }
                            });
                            // Returning false leaves the map to run its default my-location
                            // handling.
                            return false;
                        }
                        double latitude = myLocation.getLatitude();
                        double longitude = myLocation.getLongitude();
                        LatLng latLng = new LatLng(latitude, longitude);
                        showLocation("", latLng, true);
                        new LocationPageFragment.GeocodeCache(context).lookup(latLng.latitude, latLng.longitude);

                        autocompleteFragment.setText("");
                        // Returning true consumes the click, because the camera was already moved
                        // by showLocation.
                        return true;
                    }
                });

                // From Marshmallow on, platform updates are also started once permission is
                // granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    startLocationUpdates();

            }
        }
    }

    /**
     * Registers this fragment as the view controller's permission handler. onDetach clears it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Paired with setPermissionHandler(null) in onDetach(). Failures are only logged.
            getViewController().setPermissionHandler(this);
        } catch (Exception e) {
            Log.e(TAG, "Permission registration failure 1!");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getViewController().setTitle(getString(R.string.choose_location));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);

        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        final Context context = getContext();
        if (context == null)
            return;

        // Retrieve the PlaceAutocompleteFragment.
        View autocompleteFragmentLayout = LayoutInflater
                .from(view.getContext()).inflate(R.layout.fragment_autocomplete, null, false);
        // The autocomplete layout is inflated by hand into the card, so the platform fragment it
        // declares must be found in the activity's fragment manager. That is why its lifecycle is
        // forwarded manually here and in onResume(), onPause(), onDestroyView() and onLowMemory().
        autocompleteLayout.addView(autocompleteFragmentLayout);

        autocompleteFragment = (PlaceAutocompleteFragment)
                activity.getFragmentManager().findFragmentById(R.id.autocomplete);

        // The fragment is created and resumed by hand, because it was never added through a
        // transaction that would drive its lifecycle.
        autocompleteFragment.onCreate(savedInstanceState);
        autocompleteFragment.onResume();

        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {

            @Override
            public void onError(Status status) {
                Log.d(TAG, "An error occurred: " + status);
                getViewController().showError(LocationPageFragment.this.getString(R.string.bad_location));
            }

            @Override
            public void onPlaceSelected(Place place) {
                LatLng myLatLng = place.getLatLng();

                // A picked place already has a name, so no reverse geocode is started for it.
                showLocation(place.getName().toString(), myLatLng, true);
            }
        });

        // The MapView is created and resumed here because the view exists only from this point.
        // onResume can run before it, while the field is still null.
        mapView = (MapView) view.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {
            // Initialising the maps library is what allows BitmapDescriptorFactory to be used for
            // the marker icon. A failure is only printed.
            MapsInitializer.initialize(activity.getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng myLatLng) {
                        // The empty name disables saving until the geocode fills in a name.
                        showLocation("", myLatLng, true);
                        new LocationPageFragment.GeocodeCache(context).lookup(myLatLng.latitude, myLatLng.longitude);
                        // Clears the old autocomplete text so it does not contradict the tapped
                        // point.
                        autocompleteFragment.setText("");
                    }
                });

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED ) {

                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity == null)
                        return;


                    // Asked through the activity. 31337 is the request code that
                    // onRequestPermissionsResult checks for.
                    ActivityCompat.requestPermissions(fragmentActivity,
                            ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity,
                                    Manifest.permission.ACCESS_FINE_LOCATION) ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION} :
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            31337      );

                } else {
                    // Permission is already held, so the my-location button is wired here
                    // directly, the same way as after a grant.
                    map.setMyLocationEnabled(true);

                    map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                        @Override
                        public boolean onMyLocationButtonClick() {
                            Location myLocation = map.getMyLocation();

                            if (myLocation == null) {
                                map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                                    @Override
                                    public void onMyLocationChange(Location location) {
                                        if (location == null)
                                            return;

                                        double latitude = location.getLatitude();
                                        double longitude = location.getLongitude();
                                        LatLng latLng = new LatLng(latitude, longitude);
                                        showLocation("", latLng, true);
                                        new LocationPageFragment.GeocodeCache(context).lookup(latLng.latitude, latLng.longitude);

                                        autocompleteFragment.setText("");
                                        map.setOnMyLocationChangeListener((GoogleMap.OnMyLocationChangeListener) null);
                                    }
                                });
                                return false;
                            }
                            double latitude = myLocation.getLatitude();
                            double longitude = myLocation.getLongitude();
                            LatLng latLng = new LatLng(latitude, longitude);
                            showLocation("", latLng, true);
                            new LocationPageFragment.GeocodeCache(context).lookup(latLng.latitude, latLng.longitude);

                            autocompleteFragment.setText("");

                            return true;
                        }
                    });
                }
            }
        });

        if (locationId == null) {
            // Add a marker in Greenwich and move the camera
            showLocation(
                    "Greenwich",
                    new LatLng(51.476853, -0.0026889),
                true);
        } else {
            SavedLocation location = new SavedLocation();
            // Stored values are millionths, so "12500000" is shown as 12.5.
            location.loadById(getContext(), locationId);

            showLocation(
                    location.getName(),
                    new LatLng(
                            Float.parseFloat(location.getExtraOne())/(float)1000000,
                            Float.parseFloat(location.getExtraTwo())/(float)1000000
                    ), true
            );
        }

        // Runs after the position is set. Device location updates start last, from
        // checkPlayServices.
        getViewController().refresh();
        getViewController().onCreateAdView(view);
        checkPlayServices();
    }

    /**
     * Caches a reverse-geocode name in the "MyReverseGeocoderData" preferences, keyed by the exact
     * coordinates. apply writes asynchronously.
     */
    void saveGeocodeResult(String result, double latitude, double longitude) {
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        SharedPreferences settings = activity.getSharedPreferences(
                "MyReverseGeocoderData",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        // The key uses Double.toString, for example "51.476853,-0.0026889". GeocodeCache.lookup
        // builds the same key, so only identical doubles hit the cache.
        String makeCoords = Double.toString(latitude)+","+Double.toString(longitude);
        editor.putString(makeCoords, result);
        editor.apply();
    }


    /**
     * Shows a name and position. An empty name disables and hides whichever button is active, next
     * in the startup flow and save otherwise. The marker and camera move only when moveCamera is
     * set and the map view exists.
     */
    void showLocation(String name, LatLng myLocationLatLng, boolean moveCamera) {
        // setText fires no onKey callback, so the button state is set here as well.
        locationNameInput.setText(name);

        if (getViewController().isStartupMode()) {
            if (name.length() == 0) {
                nextButton.setEnabled(false);
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setEnabled(true);
                nextButton.setVisibility(View.VISIBLE);
            }

        } else {
            if (name.length() == 0) {
                saveFab.setEnabled(false);
                saveFab.setVisibility(View.GONE);
            } else {
                saveFab.setEnabled(true);
                saveFab.setVisibility(View.VISIBLE);
            }
        }

        // Locale.US keeps a dot as the decimal separator, which Float.parseFloat in the save
        // listener needs. For example 51.476853 becomes "51.48".
        latitudeView.setText(
                String.format(Locale.US, "%.2f", myLocationLatLng.latitude)
        );
        longitudeView.setText(
                String.format(Locale.US, "%.2f", myLocationLatLng.longitude)
        );
        if (null == mapView)
            return;

        if (moveCamera) {
            // Posted to the map view's queue. If map is still null when it runs, no marker or
            // camera move happens for this call.
            mapView.post(new Runnable() {
                @Override
                public void run() {

                    if (map == null)
                        return;

                    // Clearing first keeps exactly one marker on the map.
                    map.clear();
                    try {
                        Bitmap markerIcon = getMarkerIcon();
                        BitmapDescriptor markerDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);
                        // The marker title is read from the name field when the runnable runs, so
                        // it can already hold a later name.
                        map.addMarker(new MarkerOptions().position(myLocationLatLng).title(locationNameInput.getText().toString()))
                                .setIcon(markerDescriptor) ;
                    } catch (Exception e) {
                        // If the custom icon cannot be made or used, a default marker is placed at
                        // the same spot.
                        map.addMarker(new MarkerOptions().position(myLocationLatLng).title(locationNameInput.getText().toString()));
                    }

                    // Zoom 7 is fixed for every pick. The camera jumps there without animation.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(myLocationLatLng)
                            .zoom(7f)
                            .build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });
        }
    }

    /**
     * Changes only the name and the button state, leaving coordinates and map alone. The geocoders
     * and cache hits use it to fill the name for a position already shown.
     */
    void setLocationName(String name) {
        locationNameInput.setText(name);

        if (getViewController().isStartupMode()) {
            if (name.length() == 0) {
                nextButton.setEnabled(false);
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setEnabled(true);
                nextButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (name.length() == 0) {
                saveFab.setEnabled(false);
                saveFab.setVisibility(View.GONE);
            } else {
                saveFab.setEnabled(true);
                saveFab.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Unregisters the permission handler set in onAttach. Failures are logged and ignored.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            getViewController().setPermissionHandler(null);
        } catch (Exception e) {
            Log.e(TAG, "Permission registration failure 2!");
        }
    }

    /**
     * Ends the autocomplete fragment's view and removes it from the activity's fragment manager.
     * That way a later inflation of the same layout does not find a leftover fragment under that
     * id.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (autocompleteFragment != null) {
            autocompleteFragment.onDestroyView();
        }

        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        PlaceAutocompleteFragment fragment = (PlaceAutocompleteFragment) activity.getFragmentManager()
                .findFragmentById(R.id.autocomplete);
        if (fragment != null) {
            activity.getFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Passes low-memory warnings on to both manually driven components.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (null != mapView)
            mapView.onLowMemory();

        if (null != autocompleteFragment)
            autocompleteFragment.onLowMemory();
    }

    /**
     * Looks up a cached name for a coordinate pair, and on a miss starts the on-device geocoder.
     * The context it holds is passed on to the Geocoder.
     */
    private class GeocodeCache {

        private Context context;

        GeocodeCache(Context context) {
            this.context = context;
        }

        /**
         * Returns early when the fragment has no activity.
         */
        void lookup(double latitude, double longitude) {

            FragmentActivity activity = getActivity();
            if (activity == null)
                return;

            SharedPreferences settings = activity.getSharedPreferences(
                    "MyReverseGeocoderData",
                    Context.MODE_PRIVATE);

            String makeCoords = Double.toString(latitude)+","+Double.toString(longitude);
            String result = settings.getString(makeCoords, "");

            // An empty value, meaning no entry, or one containing "null" counts as a miss and
            // starts a geocode. Anything else is used as the name at once.
            if (result != null && (result.length() == 0 || result.contains("null"))) {
                Log.d(TAG, "<>");
                new LocationPageFragment.LocalityGeocodeTask(0, context).execute(
                        new Double[]{latitude, longitude}
                );
            } else {
                Log.d(TAG, "+");
                setLocationName(result);
            }

        }
    }

    /**
     * Reverse geocodes with the platform Geocoder on a background thread. When no locality is
     * found, it hands over to GoogleGeocodeTask.
     */
    private class  LocalityGeocodeTask extends AsyncTask {
        private double latitude = 0.0;
        private double longitude = 0.0;
        /**
         * Only passed on to GoogleGeocodeTask.
         */
        private int requestCode;
        private Context context;

        LocalityGeocodeTask(int i, Context context) {
            super();
            requestCode = i;
            this.context = context;
        }

        /**
         * Posted to the UI thread so that the fallback task is created and started there rather
         * than from the background thread.
         */
        private void showFallback() {
            locationNameInput.post(new Runnable() {
                @Override
                public void run() {
                    new LocationPageFragment.GoogleGeocodeTask(requestCode).execute(new Double[]{latitude, longitude});
                }
            });
        }

        /**
         * Runs in doInBackground. It keeps the coordinates in fields so that onLocalityResult can
         * cache under the same key, and returns the first address's locality or null.
         */
        protected String geocodeLocality(Double... params) {
            // Call the reverse geocoder service here.
            latitude = (double)params[0];
            longitude = (double)params[1];


            if (Geocoder.isPresent()) {
                Geocoder locator = new Geocoder(context);

                try {
                    // Asks for at most one address. Any exception is logged and leads to the
                    // fallback.
                    List<Address> addrs = locator.getFromLocation(latitude, longitude, 1);

                    if (!addrs.isEmpty()) {
                        Address bestMatch = addrs.get(0);
                        String locality = "";

                        if (bestMatch.getLocality() != null) {
                            locality += bestMatch.getLocality();
                            return locality;
                        } else {
                            Log.e(TAG, "Locality no data!!!");
                        }
                    } else {
                        Log.e(TAG, "Geolocation no data!!!");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "reverseGeocoder", e);
                }

            } else {
                Log.e(TAG, "Geocoder not present!!!");
            }

            // Reached on every path without a locality. Returning null makes onLocalityResult do
            // nothing.
            showFallback();
            return null;
        }

        /**
         * Only a non-empty result without "null" in it is shown and cached.
         */
        protected synchronized void onLocalityResult(String result) {
            if (result != null && result.length() > 0 && !result.contains("null")) {
                setLocationName(result);

                saveGeocodeResult(result, latitude, longitude);
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return geocodeLocality((Double[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLocalityResult((String)result);
        }
    }

    /**
     * Reverse geocodes through the web geocoding JSON service and picks out the city name. It is
     * used only as the fallback of LocalityGeocodeTask.
     */
    private class GoogleGeocodeTask extends AsyncTask {
        private double latitude = 0.0;
        private double longitude = 0.0;
        private int requestCode;

        GoogleGeocodeTask(int i) {
            super();
            requestCode = i;
        }

        /**
         * Keeps the coordinates for caching in onGeocodeResult and returns the parsed locality or
         * null.
         */
        protected String geocodeInBackground(Double... params) {
            // Call the reverse geocoder service here.
            latitude = (double)params[0];
            longitude = (double)params[1];

            String locality = parseLocality(latitude, longitude);

            return locality;
        }

        /**
         * Fetches the geocode response and returns it as JSON. Network or parse failures all end
         * in an empty JSONObject, never in null or an exception.
         */
        synchronized JSONObject fetchGeocodeJson(double latitude, double longitude) {
            try {
                String language = Locale.getDefault().getLanguage();
                // The base URL comes from the pocketweather.geocode_url system property when it is
                // set. The device language is sent so that names come back localised.
                HttpGet httpGet = new HttpGet(
                        System.getProperty("pocketweather.geocode_url", "https://maps.googleapis.com/maps/api/geocode/json") + "?latlng="
                                + latitude + "," +
                                longitude + "&language=" +
                                language +
                                "&sensor=true");
                HttpClient client = new DefaultHttpClient();
                HttpResponse response;
                StringBuilder stringBuilder = new StringBuilder();

                try {
                    response = client.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    InputStream stream = entity.getContent();
                    InputStreamReader inputStreamObj = new InputStreamReader(stream, "UTF-8");
                    BufferedReader reader = new BufferedReader(inputStreamObj);
                    String line;
                    // Lines are joined without separators, which is harmless for JSON.
                    while((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                } catch (ClientProtocolException e) {
                    Log.e(TAG, "LP767: " + e.getLocalizedMessage());
                } catch (IOException e) {
                    Log.e(TAG, "LP769: " + e.getLocalizedMessage());
                }
                // Runs after both success and caught I/O failures, releasing the client's
                // connections.
                client.getConnectionManager().shutdown();

                JSONObject jsonObject = new JSONObject();

                try {
                    // An empty body from a failed request makes this throw, so the empty object
                    // stays.
                    jsonObject = new JSONObject(stringBuilder.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return jsonObject;
            } catch (Exception e) {
                Log.e(TAG, "LP 780: " + e.getLocalizedMessage());
                JSONObject jsonObject = new JSONObject();
                return jsonObject;
            }
        }


        protected void onGeocodeResult(String result) {

            if (result != null && result.length() > 0 && !result.contains("null")) {
                setLocationName(result);
                saveGeocodeResult(result, latitude, longitude);
            }
        }

        /**
         * Returns the text before the first comma of the first result whose first type is
         * "locality", for example "Paris" from "Paris, France". Any other status, or a missing
         * "status" key as with the empty object, yields null.
         */
        String parseLocality(double latitude, double longitude) {

            synchronized (this) {
                // Call the reverse geocoder service here.
                JSONObject jsonObject = fetchGeocodeJson(latitude, longitude);

                String locality = null; // By default
                try {
                    String status = jsonObject.getString("status");

                    Log.i(TAG, ("status: " + status) );

                    if (status.equalsIgnoreCase("OK")) {
                        JSONArray results = jsonObject.getJSONArray("results");

                        Log.d(TAG, "i 0 - " + results.length());

                        // Parsing json
                        int i = 0;
                        // With an empty results array, getJSONObject(0) throws. The catch then
                        // returns null.
                        do {
                            JSONObject result = results.getJSONObject(i);
                            JSONArray types   = result.getJSONArray("types");

                            String address_type = types.getString(0);
                            if (address_type.equalsIgnoreCase("locality")) {
                                String formattedAddress = result.getString("formatted_address");

                                String[] cityParts = formattedAddress.split(",");

                                locality = cityParts[0];
                            }
                            // Setting i to the length and adding one ends the loop at the first
                            // match.
                            if (locality != null)
                                i = results.length();
                            i += 1;
                        } while (i < results.length());

                        Log.i(TAG, "JSON Geo Locatoin => " + locality);

                        return locality;
                    }


                } catch (JSONException e) {
                    Log.e(TAG, " Failed to load JSON");
                    e.printStackTrace();
                }


                return locality;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return geocodeInBackground((Double[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onGeocodeResult((String) result);
        }
    }

}
