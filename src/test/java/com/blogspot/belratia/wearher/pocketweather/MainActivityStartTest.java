/*
 * Checks that a fresh MainActivity with no saved location first shows TutorialInfoFragment in
 * frame_content.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.blogspot.belratia.wearher.pocketweather.fragments.TutorialInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsOnTheTutorialWhenNoLocationIsSaved() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling commits the pending fragment transaction, so findFragmentById sees the fragment
        // that was started.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        assertTrue(String.valueOf(shown), shown instanceof TutorialInfoFragment);
    }
}
