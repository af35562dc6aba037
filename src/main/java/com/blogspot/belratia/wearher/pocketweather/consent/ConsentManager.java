/*
 * Runs the Google consent flow for ads and keeps its outcome in boolean preferences through
 * WeatherUnits. Constructing an instance requests a consent information update with itself as the
 * listener. onConsentInfoUpdated then stores whether the request is in the EEA or of unknown
 * location. For such users it either stores a known consent status or loads and shows the consent
 * form, whose close handler stores the user's choice. The static buildAdRequest and isEea read
 * these stored flags back, so they work without an instance.
 */
package com.blogspot.belratia.wearher.pocketweather.consent;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.blogspot.belratia.wearher.pocketweather.WeatherUnits;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager implements ConsentInfoUpdateListener {
    private static final String TAG = "devCode"+ ConsentManager.class.getSimpleName();
    private static final String[] PUBLISHER_IDS = {"pub-0000000000000000"};

    /**
     * Each key is the class's simple name plus a suffix, for example
     * "ConsentManagerNonPersonalizedKey".
     */
    private static final String NON_PERSONALIZED_KEY = ConsentManager.class.getSimpleName() + "NonPersonalizedKey";
    private static final String EEA_KEY = ConsentManager.class.getSimpleName() + "EEAKey";

    /**
     * Built in the constructor and passed to the consent form builder; it stays null if the URL is
     * malformed.
     */
    private URL formUrl = null;
    private ConsentInformation consentInfo;

    private ConsentForm consentForm;
    private Context context;

    public ConsentManager(Context context) {
        // The outer try logs any exception from the consent library, so the caller's construction
        // does not fail.
        try {
            try {
                formUrl = new URL("http://weather-app.example/privacy-policy.html");
            } catch (MalformedURLException e) {
                Log.e(TAG, "URL exception: " + e.getMessage());
                // Returning here leaves context and consentInfo null, and no update is requested.
                return;
            }

            this.context = context;

            consentInfo = ConsentInformation.getInstance(context);
            if (consentInfo != null) {
                // The answer arrives on this instance, through onConsentInfoUpdated or
                // onFailedToUpdateConsentInfo.
                consentInfo.requestConsentInfoUpdate(PUBLISHER_IDS, this);
            }
        } catch (Exception e) {
            Log.e(TAG, "CEEA 50: " + e.getMessage());
        }
    }


    private void saveNonPersonalized(boolean isNonPersonalized) {
        // This depends on the context field that the constructor sets.
        WeatherUnits.putBooleanPreference(context, NON_PERSONALIZED_KEY, isNonPersonalized);
    }

    public static AdRequest buildAdRequest(Context context) {
        try {
            // If reading the preference throws, the code falls back to the plain request at the
            // end.
            if (isNonPersonalized(context)) {
                Bundle extras = new Bundle();
                // The npa extra set to "1" on the AdMob adapter asks for non-personalized ads.
                extras.putString("npa", "1");
                return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }
        } catch (Exception e) {
            Log.e(TAG, "Consent EEA request error: " + e.getMessage());
        }
        return new AdRequest.Builder().build();
    }

    private void saveEeaFlag(boolean isEea) {
        WeatherUnits.putBooleanPreference(context, EEA_KEY, isEea);
    }
    public static boolean isEea(Context context) {
        // This is true when the last stored update found the request in the EEA or at an unknown
        // location.
        return WeatherUnits.getBooleanPreference(context, EEA_KEY);
    }

    private static boolean isNonPersonalized(Context context) {
        return WeatherUnits.getBooleanPreference(context, NON_PERSONALIZED_KEY);
    }

    public void loadConsentForm(Context context) {
        // The form is built with the context passed in, but its close handler saves through the
        // context field.
        consentForm = new ConsentForm.Builder(context, formUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        super.onConsentFormLoaded();
                        // consentForm is assigned before load() is called below, so it is already
                        // set when this callback runs.
                        if (consentForm != null) {
                            consentForm.show();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        super.onConsentFormError(errorDescription);

                        Log.e(TAG, "ConsentForm error: " + errorDescription);
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        super.onConsentFormClosed(consentStatus, userPrefersAdFree);
                        // UNKNOWN stores the same flag as NON_PERSONALIZED, since no choice was
                        // made. Any other status leaves the stored value untouched.
                        switch (consentStatus) {
                            case NON_PERSONALIZED:
                                Log.d(TAG, "User selected NON_PERSONALIZED!");
                                saveNonPersonalized(true);
                                break;
                            case PERSONALIZED:
                                saveNonPersonalized(false);
                                Log.d(TAG, "User selected PERSONALIZED!");
                                break;
                            case UNKNOWN:
                                saveNonPersonalized(true);
                                Log.d(TAG, "User selected UNKNOWN!");

                                break;
                            default:
                                return;
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        if (consentForm != null) {
            // Loading only fetches the form; it is shown later, from onConsentFormLoaded.
            consentForm.load();
        }
    }


    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        try {
            // An unknown location counts as the EEA, so those users get the same flow.
            boolean inEea = consentInfo.isRequestLocationInEeaOrUnknown();
            saveEeaFlag(inEea);
            Log.e(TAG, "EEA: " + inEea);

            // Outside the EEA only the EEA flag is written, and the non-personalized flag keeps
            // its earlier value.
            if (inEea) {
                switch (consentStatus) {
                    case UNKNOWN:
                        // Only an UNKNOWN status opens the form. PERSONALIZED and NON_PERSONALIZED
                        // are stored directly, and any other status does nothing.
                        loadConsentForm(context);
                        break;
                    case PERSONALIZED:
                        saveNonPersonalized(false);
                        return;
                    case NON_PERSONALIZED:
                        saveNonPersonalized(true);
                        return;
                }
            }
        } catch (Exception e) {
            // Any exception, including one from loading the form, is logged here, and any flags
            // already saved stay as they are.
            Log.e(TAG, "CEEA 79: " + e.getMessage());
        }
    }

    @Override
    public void onFailedToUpdateConsentInfo(String errorDescription) {
        Log.e(TAG, "Consent EEA error: " + errorDescription);
    }
}
