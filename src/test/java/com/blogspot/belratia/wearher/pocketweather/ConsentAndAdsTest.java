/*
 * Tests ConsentManager and the ad code by setting ConsentInformation's debug geography and a
 * consent status. It then reads back the npa extra of the AdMob request and checks the drawer's
 * consent item. Every test starts and ends in a new process state: outside the EEA, with UNKNOWN
 * consent and InterstitialAd.fill false, so no setting leaks into the next test. answer() applies
 * a geography and a status, builds a ConsentManager and runs the main looper before the test reads
 * anything.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.blogspot.belratia.wearher.pocketweather.consent.ConsentManager;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Consent (EEA only) and ads, through the consent and ad stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConsentAndAdsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests set geography and status on this object before they build anything that reads
     * consent.
     */
    private final ConsentInformation consent = ConsentInformation.getInstance(context);

    @Before
    @After
    public void newProcessOutsideTheEeaWithoutAds() throws Exception {
        StandIns.newProcess();
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        // fill is static and outlives a single test, so it is put back to false here.
        InterstitialAd.fill = false;
    }

    private void answer(DebugGeography where, ConsentStatus status) {
        consent.setDebugGeography(where);
        consent.setConsentStatus(status);
        new ConsentManager(context);
        // Idling the main looper runs whatever the ConsentManager constructor posted to the main
        // thread before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh request through ConsentManager. Returns its npa string, or null when there is
     * no AdMobAdapter extras bundle or no npa key in it.
     */
    private String npa() {
        android.os.Bundle extras = ConsentManager.buildAdRequest(context).getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    @Test
    public void adRequestsAreNonPersonalisedOnlyWhereAnEeaUserChoseIt() {
        // Only the EEA with NON_PERSONALIZED puts npa = "1" into the request. The same status
        // outside the EEA, or PERSONALIZED inside it, leaves npa out.
        answer(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA, ConsentStatus.NON_PERSONALIZED);
        assertFalse(ConsentManager.isEea(context));
        assertNull(npa());
        answer(DebugGeography.DEBUG_GEOGRAPHY_EEA, ConsentStatus.NON_PERSONALIZED);
        assertTrue(ConsentManager.isEea(context));
        assertEquals("1", npa());
        answer(DebugGeography.DEBUG_GEOGRAPHY_EEA, ConsentStatus.PERSONALIZED);
        assertNull(npa());
    }

    @Test
    public void theConsentItemShowsOnlyInTheEeaAndOpensTheConsentForm() {
        StorageTest.saveLocation(context, "Oslo", "59910000", "10750000", "");
        MainActivity outside = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainJobs.shown(outside);
        NavigationView drawer = outside.findViewById(R.id.nav_view);
        assertFalse(drawer.getMenu().findItem(R.id.nav_consent).isVisible());

        // Geography and status are set before a second activity is built, so its drawer is set up
        // with the EEA answer.
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainJobs.shown(controller.get());
        // The assertion follows a pause and resume, so any visibility update made on resume has
        // already run.
        controller.pause().resume();
        MainJobs.shown(controller.get());
        drawer = controller.get().findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_consent).isVisible());

        drawer.getMenu().performIdentifierAction(R.id.nav_consent, 0);
        MainJobs.shown(controller.get());
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The consent form is a list of two items. Clicking index 1 must leave the request with
        // npa "1", the non-personalised choice.
        assertEquals(2, form.getListView().getCount());
        shadowOf(form).clickOnItem(1);
        assertEquals("1", npa());
    }

    @Test
    public void aNoFillShowsTheBannerPlaceholderAndInterstitialsComeAtMostEveryFiveMinutes() throws Exception {
        StorageTest.saveLocation(context, "Oslo", "59910000", "10750000", "");
        InterstitialAd.fill = true;
        // shown is a static counter that earlier tests may have raised, so the checks compare
        // against its value at the start.
        int shown = InterstitialAd.shown;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainJobs.shown(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutAd).getVisibility());

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_location, 0);
        MainJobs.shown(activity);
        // Opening the location list shows one interstitial. The next drawer item and a back press
        // inside the five-minute window show none, so the count stays at shown + 1.
        assertEquals(shown + 1, InterstitialAd.shown);
        drawer.getMenu().performIdentifierAction(R.id.nav_forecast, 0);
        MainJobs.shown(activity);
        activity.onBackPressed();
        MainJobs.shown(activity);
        assertEquals(shown + 1, InterstitialAd.shown);
    }
}
