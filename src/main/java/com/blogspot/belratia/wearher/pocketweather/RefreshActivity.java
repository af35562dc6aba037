/*
 * Starts MainActivity and finishes at once, so it never shows a screen of its own.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened after a forecast was downloaded from the fallback source: brings MainActivity back
 * fresh, so every screen reads the new records, and closes itself.
 */
public class RefreshActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP removes the activities above it.
        // NEW_TASK lets the start work whatever task this activity came from.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
