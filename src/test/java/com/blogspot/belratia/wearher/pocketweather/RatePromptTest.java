/*
 * Robolectric test of the rating prompt. launch() builds MainActivity, passes it to MainJobs.shown
 * and reports any new dialog, while tenDaysPass backdates the rateTimer preference. The test
 * drives the launch count and the timer through three rounds: there is no prompt until both the
 * launches and the days are met, Later starts both counts again, and Rate starts a view intent for
 * the app's store page and ends the prompt for good. StandIns.newProcess before and after each
 * test keeps the app's state from crossing tests.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** After more than 10 launches and 10 days the app asks for a rating: Rate opens the store, Later waits again. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app; returns the rate prompt it shows, or null. */
    private AlertDialog launch() {
        // A prompt is detected by the count of shown dialogs growing, so any other dialog raised
        // during the launch would be taken for it and fail the title check.
        int before = ShadowDialog.getShownDialogs().size();
        MainJobs.shown(Robolectric.buildActivity(MainActivity.class).setup().get());
        if (ShadowDialog.getShownDialogs().size() == before) return null;
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rateTitle),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    /** Ten days and a bit go by since the prompt's count began (the app reads the wall clock). */
    private void tenDaysPass() {
        // rateTimer is set to 10 days and one minute before now, in milliseconds. commit writes
        // synchronously, so the next launch reads the new value.
        app.getSharedPreferences(MainActivity.prefsName, Context.MODE_PRIVATE).edit()
                .putLong("rateTimer", System.currentTimeMillis() - 10L * 24 * 3600 * 1000 - 60000).commit();
    }

    @Before
    @After
    public void newProcess() throws Exception {
        StandIns.newProcess();
    }

    @Test
    public void laterAsksAgainAfterAnotherTenLaunchesAndDaysAndRateOpensTheStorePageForGood() {
        // The first launch starts the count and shows no prompt.
        assertNull(launch());
        tenDaysPass();
        // Launches 2 to 10: the days have passed, but 10 launches are not more than 10.
        for (int i = 2; i <= 10; i++)
            assertNull(launch());
        // The eleventh launch shows the prompt, and Later is pressed.
        AlertDialog prompt = launch();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Eleven launches with the days not yet passed show nothing. Backdating alone then brings
        // the prompt on the twelfth launch.
        for (int i = 1; i <= 11; i++)
            assertNull(launch());
        tenDaysPass();
        prompt = launch();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // After Rate, neither more launches nor more days bring the prompt back.
        for (int i = 1; i <= 11; i++)
            assertNull(launch());
        tenDaysPass();
        assertNull(launch());
    }
}
