/*
 * Lets the user pick a saved location for the widget id passed in the launching intent, then
 * confirms the widget's placement. Each spinner pick stores the location id and fills the title
 * field with that location's name. Confirming stores the title, redraws the widget and returns
 * RESULT_OK with the id. The static pref helpers are shared with AppWidget, which reads and
 * deletes the same "appwidget_" + id + slot keys.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.adapter.LocationSpinnerAdapter;

import java.util.Locale;

/**
 * The configuration screen for the {@link AppWidget AppWidget} AppWidget.
 */
public class AppWidgetConfigureActivity extends Activity {

    /**
     * Stays 0 until onCreate reads the intent extra. Both listeners write under this id.
     */
    int widgetId = 0;
    private static final String TAG = "belratiaCode" + AppWidgetConfigureActivity.class.getSimpleName
            ();
    private static final String PREFS_NAME = AppWidgetConfigureActivity.class.getSimpleName();
    private static final String PREF_PREFIX_KEY = "appwidget_";
    private Button addButton;
    private TextView textView;

    /**
     * The key is the prefix, the id and the slot joined together, so id 7 with slot "location"
     * reads "appwidget_7location". A missing key yields an empty string, never null.
     */
    static String loadPref(Context context, int appWidgetId, String slot) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId + slot, null);
        Log.d(TAG, "loadPref appwidget_" + appWidgetId + slot + " : " + titleValue);
        if (titleValue != null) {
            return titleValue;
        }
        return "";
    }

    static void savePref(Context context, int appWidgetId, String slot, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId + slot, text);
        // apply updates the in-memory preferences at once, so refreshWidget called right after
        // save sees the new value.
        prefs.apply();
    }

    static void deletePref(Context context, int appWidgetId, String slot) {
        Log.d(TAG, "deletePref " + PREF_PREFIX_KEY + appWidgetId + slot);
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId + slot);
        prefs.apply();
    }

    public AppWidgetConfigureActivity() {
        super();
    }

    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = AppWidgetConfigureActivity.this;
            String widgetText = AppWidgetConfigureActivity.this.textView.getText().toString();
            // The title is saved before refreshWidget runs, because refreshWidget reads it back
            // from preferences.
            AppWidgetConfigureActivity.savePref(context, widgetId, "title", widgetText);

            // It is the responsibility of the configuration activity to update the app widget
            AppWidget.refreshWidget(context, AppWidgetManager.getInstance(context), widgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.app_widget_configure);
        textView = (TextView) findViewById(R.id.appwidget_text);
        addButton = (Button) findViewById(R.id.add_button);
        addButton.setOnClickListener(confirmListener);

        Spinner spinnerLocation = (Spinner) findViewById(R.id.spinnerLocation);
        final Activity activity = this;
        // The button stays disabled until a location is picked, so a widget cannot be confirmed
        // without one.
        addButton.setEnabled(false);
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // A missing or invalid id ends the screen, and the CANCELED result set above stays in
        // place.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        spinnerLocation.setAdapter(new LocationSpinnerAdapter(this));
        spinnerLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                // The adapter's row id is stored as the location id string. The same id loads the
                // SavedLocation whose name becomes the default title.
                AppWidgetConfigureActivity.savePref((Context) activity, widgetId, "location", "" +
                        id);
                //get location name
                SavedLocation sl = new SavedLocation();
                sl.loadById((Context) activity, "" + id);
                textView.setText(String.format(Locale.getDefault(), "%s", sl.getName()));
                addButton.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
}
