/*
 * Keeps the user's unit choices as small integer indexes in the default SharedPreferences and
 * converts weather values between a fixed base unit and the chosen display unit. Each quantity has
 * its own key ("Temp", "Press", "Wind", "Precipitation", "Visibility"). A setter range-checks the
 * index, while the converter, reverse converter and label method for that quantity read the same
 * key and switch on the same indexes, so one index selects matching numbers and label. An unset
 * key reads as 0 and picks the first case. The class also renders tinted or stacked icon bitmaps,
 * hides the soft keyboard, stores boolean and string preferences, and computes a daylight window
 * for a saved location through SavedLocation and TimeUtils.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

public class WeatherUnits {

    public static final String logTag = "belratiaCode" + WeatherUnits.class.getSimpleName();

    /**
     * Uses the platform's dip conversion, so 16 dp on a screen with density 2.0 gives 32 px.
     */
    public static float dpToPixels(Context ctx, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Multiplies by scaledDensity, which includes the user's font size setting; for example 10 sp
     * at a scaledDensity of 3.0 gives 30 px.
     */
    static float spToPixels(Context context, float sp) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Returns the stored index, 0 when unset, rather than a factor; the conversion and label
     * methods below give that index its meaning.
     */
    public static int getTempConversion(Context context) {
        return getIntPreference(context, "Temp");
    }

    public static int getPressConversion(Context context) {
        return getIntPreference(context, "Press");
    }

    public static int getWindConversion(Context context) {
        return getIntPreference(context, "Wind");
    }

    public static int getPrecipitationConversion(Context context) {
        return getIntPreference(context, "Precipitation");
    }

    public static int getVisibilityConversion(Context context) {
        return getIntPreference(context, "Visibility");
    }

    public static String getTempUnitLabel(Context context) {
        // With no saved choice the index is 0, so the label is "K".
        switch (getIntPreference(context, "Temp")) {
            case 0:
                return "K";
            case 1:
                return "°C";
            case 2:
                return "°F";
            default:
                Log.e(logTag, "getTempUnit out of index");
                return "";
        }
    }

    public static Bitmap createTintedIcon(Context context, int iResID, int iColorRes, int size) {
        //Convert size into pixel
        int iSize = (int) context.getResources().getDimension(size);
        Drawable dr = context.getResources().getDrawable(iResID);

        // The drawable is first rendered untinted into its own square bitmap so it can then be
        // painted again through a color filter.
        Bitmap bitmap = Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
        Canvas bCanvas = new Canvas(bitmap);
        dr.setBounds(0, 0, iSize, iSize);
        dr.draw(bCanvas);

        Bitmap resultBitmap = Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
        Canvas rCanvas = new Canvas(resultBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(iColorRes));
        // SRC_IN keeps each source pixel's alpha and replaces its color with the resource color,
        // so the icon keeps its shape while all of its visible pixels take one color.
        paint.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(iColorRes),
                PorterDuff.Mode.SRC_IN));
        rCanvas.drawBitmap(bitmap, 0, 0, paint);

        return resultBitmap;
    }

    public static Bitmap createLayeredIcon(Context context, int iRes1, int iColor1, int iRes2, int iColor2, int size) {
        //Convert size into pixel
        int iSize = (int) context.getResources().getDimension(size);
        Drawable dr = context.getResources().getDrawable(iRes1);
        Bitmap bitmap1 = Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
        Canvas bCanvas = new Canvas(bitmap1);
        dr.setBounds(0, 0, iSize, iSize);
        dr.draw(bCanvas);

        dr = context.getResources().getDrawable(iRes2);
        Bitmap bitmap2 = Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
        bCanvas = new Canvas(bitmap2);
        dr.setBounds(0, 0, iSize, iSize);
        dr.draw(bCanvas);

        Bitmap resultBitmap = Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
        Canvas rCanvas = new Canvas(resultBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(iColor1));
        paint.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(iColor1),
                PorterDuff.Mode.SRC_IN));
        rCanvas.drawBitmap(bitmap1, 0, 0, paint);
        // The same Paint is reused; its filter is replaced before the second draw so each layer
        // gets its own color.
        paint.setColor(context.getResources().getColor(iColor2));
        paint.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(iColor2),
                PorterDuff.Mode.SRC_IN));
        rCanvas.drawBitmap(bitmap2, 0, 0, paint);

        return resultBitmap;
    }

    public static Bitmap createBadgedIcon(Context context, int iRes1, int iColor1, int iRes2, int iColor2, int size) {
        //Convert size into pixel
        int iSize = (int) context.getResources().getDimension(size);
        Drawable dr = context.getResources().getDrawable(iRes1);
        Bitmap bitmap1 = Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
        Canvas bCanvas = new Canvas(bitmap1);
        dr.setBounds(0, 0, iSize, iSize);
        dr.draw(bCanvas);

        // Second icon is drawn at half size and placed in the lower right quarter
        dr = context.getResources().getDrawable(iRes2);
        Bitmap bitmap2 = Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
        bCanvas = new Canvas(bitmap2);
        // Integer division: for a 25 px icon the badge spans 12 px and is drawn at offset 12,
        // which leaves one empty row and column along the right and bottom edges.
        int iHalfSize = iSize / 2;
        dr.setBounds(0, 0, iHalfSize, iHalfSize);
        dr.draw(bCanvas);

        Bitmap resultBitmap = Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
        Canvas rCanvas = new Canvas(resultBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(iColor1));
        paint.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(iColor1),
                PorterDuff.Mode.SRC_IN));
        rCanvas.drawBitmap(bitmap1, 0, 0, paint);
        paint.setColor(context.getResources().getColor(iColor2));
        paint.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(iColor2),
                PorterDuff.Mode.SRC_IN));
        // Drawing bitmap2 at (iHalfSize, iHalfSize) moves its badge from the top-left corner to
        // the lower right; the rest of bitmap2 falls outside the result and is clipped.
        rCanvas.drawBitmap(bitmap2, iHalfSize, iHalfSize, paint);

        return resultBitmap;
    }

    public static String getStringPreference(Context context, String sPref) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when the key was never stored.
        return prefs.getString(sPref, "");
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Does nothing when the activity is null or no view has focus, because hiding the keyboard
        // needs the focused view's window token.
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null && inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void setTempConversion(Context context, int nType) {
        // The accepted range 0..2 matches the three temperature cases. Any other value is logged
        // and not stored, so the previous choice stays in effect.
        if (nType >= 0 && nType < 3)
            putIntPreference(context, "Temp", nType);
        else Log.e(logTag, "setTempConversion out of index");
    }

    public static void setPressConversion(Context context, int nType) {
        // 0..3 covers the four pressure cases.
        if (nType >= 0 && nType < 4)
            putIntPreference(context, "Press", nType);
        else Log.e(logTag, "setPressConversion out of index");
    }

    public static void setWindConversion(Context context, int nType) {
        // 0..4 covers the five wind cases.
        if (nType >= 0 && nType < 5)
            putIntPreference(context, "Wind", nType);
        else Log.e(logTag, "setWindConversion out of index");
    }

    public static void setPrecipitationConversion(Context context, int nType) {
        // 0..1 covers the two precipitation cases.
        if (nType >= 0 && nType < 2)
            putIntPreference(context, "Precipitation", nType);
        else Log.e(logTag, "setPrecipitationConversion out of index");
    }

    public static void setVisibilityConversion(Context context, int nType) {
        // 0..1 covers the two visibility cases.
        if (nType >= 0 && nType < 2)
            putIntPreference(context, "Visibility", nType);
        else Log.e(logTag, "setPrecipitationConversion out of index");
    }


    /**
     * The input is in Kelvin: 300 K gives 26.85 °C at index 1 and 300*9/5-459.67 = 80.33 °F at
     * index 2. An unknown index logs an error and returns the input unchanged.
     */
    public static float kelvinToDisplayTemp(Context context, float kelvin) {
        switch (getIntPreference(context, "Temp")) {
            case 0:
                return kelvin;
            case 1:
                return kelvin - 273.15f;
            case 2:
                return kelvin * 9f / 5f - 459.67f;
            default:
                Log.e(logTag, "getTempValue out of index");
                return kelvin;
        }
    }

    /**
     * This inverts kelvinToDisplayTemp for the same stored index: 80.33 °F gives
     * (80.33+459.67)*5/9 = 300 K.
     */
    public static float displayTempToKelvin(Context context, float value) {
        switch (getIntPreference(context, "Temp")) {
            case 0:
                return value;
            case 1:
                return value + 273.15f;
            case 2:
                return (value + 459.67f) * 5f / 9f;
            default:
                Log.e(logTag, "getTempValue out of index");
                return value;
        }
    }

    /**
     * Indexes 0 and 1 both divide by 100 because hPa and mb are numerically equal. Index 2
     * multiplies by 3/400, and index 3 also multiplies by 0.03937008. An input of 101325 gives
     * 1013.25, 759.94 and 29.92 respectively.
     */
    public static float convertPressure(Context context, float pressure) {
        switch (getIntPreference(context, "Press")) {
            case 0:
                return pressure / 100f;
            case 1:
                return pressure / 100f;
            case 2:
                return pressure * 3f / 400f;
            case 3:
                return pressure * 3f / 400f * 0.03937008f;
            default:
                Log.e(logTag, "getPressValue out of index");
                return pressure;
        }
    }

    /**
     * Index 1 divides by 0.9144 metres per yard, so 1000 m gives about 1093.6 yd.
     */
    public static float convertVisibility(Context context, float m) {
        switch (getIntPreference(context, "Visibility")) {
            case 0:
                return m;
            case 1:
                return m / 0.9144f;
            default:
                Log.e(logTag, "getVisibilityValue out of index");
                return m;
        }
    }

    /**
     * Switches to a coarser unit above a threshold. Below 1000 m the metre value is returned as
     * is; otherwise the result is whole kilometres rounded half up, so 2500 m gives 3. For index 1
     * the threshold is one mile, 1609.344 m: 1000 m gives 1094 yd and 10000 m gives 6 mi.
     */
    public static float convertVisibilityAdaptive(Context context, float m) {
        switch (getIntPreference(context, "Visibility")) {
            case 0://Meter/Kilometer
                if (m < 1000) return m;
                return Math.round(m / 1000f);
            case 1://Yard/Mile
                if (m < 1609.344f) return Math.round(m / 0.9144d);
                return Math.round(m / 1609.344d);
            default:
                Log.e(logTag, "getVisibilityValueAdaptive out of index");
                return m;
        }
    }

    /**
     * Uses the same thresholds as convertVisibilityAdaptive, so the label matches the value only
     * when both methods get the same input in metres.
     */
    public static String getVisibilityUnitLabelAdaptive(Context context, float m) {
        switch (getIntPreference(context, "Visibility")) {
            case 0://Meter/Kilometer
                if (m < 1000) return "m";
                return "km";
            case 1://Yard/Mile
                if (m < 1609.344f) return "yd";
                return "mi";
            default:
                Log.e(logTag, "getVisibilityUnitAdaptive out of index");
                return "";
        }
    }

    /**
     * Inverse of convertPressure for the stored index: 1013.25 at index 0 or 1 gives 101325, and
     * 29.92 at index 3 gives about 101330.
     */
    public static float pressureToBase(Context context, float pressure) {
        switch (getIntPreference(context, "Press")) {
            case 0:
                return pressure * 100f;
            case 1:
                return pressure * 100f;
            case 2:
                return pressure * 400f / 3f;
            case 3:
                return pressure * 400f / 3f / 0.03937008f;
            default:
                Log.e(logTag, "getPressValueReversed out of index");
                return pressure;
        }
    }

    /**
     * Index 3 returns a fractional Beaufort value, (mps/0.836)^(2/3), and does not round it, so 10
     * m/s gives about 5.23. The other indexes scale linearly: 10 m/s is 36 km/h, 22.37 mph or
     * 19.44 kt.
     */
    public static float convertWindSpeed(Context context, float mps) {
        switch (getIntPreference(context, "Wind")) {
            case 0:
                return mps;
            case 1:
                return mps * 3.6f;
            case 2:
                return mps * 2.2369363f;
            case 3:
                return (float) Math.pow(mps / 0.836, 2d / 3);
            case 4:
                return mps * 1.9438444f;
            default:
                Log.e(logTag, "getWindValue out of index");
                return mps;
        }
    }

    /**
     * Index 1 multiplies by 0.03937008 inches per millimetre, so 10 mm/h gives about 0.39 in/h.
     */
    public static float convertPrecipitation(Context context, float mmph) {
        switch (getIntPreference(context, "Precipitation")) {
            case 0:
                return mmph;
            case 1:
                return mmph * 0.03937008f;
            default:
                Log.e(logTag, "getPrecipitationValue out of index");
                return mmph;
        }
    }

    public static String getPressUnitLabel(Context context) {
        switch (getIntPreference(context, "Press")) {
            case 0:
                return "hPa";
            case 1:
                return "mb";
            case 2:
                return "mmHg";
            case 3:
                return "inHg";
            default:
                Log.e(logTag, "getPressUnit out of index");
                return "";
        }
    }

    public static String getWindUnitLabel(Context context) {
        switch (getIntPreference(context, "Wind")) {
            case 0:
                return "m/s";
            case 1:
                return "km/h";
            case 2:
                return "mph";
            case 3:
                return "bft";
            case 4:
                return "kt";
            default:
                Log.e(logTag, "getWindUnit out of index");
                return "";
        }
    }

    /**
     * Index 3 inverts the Beaufort formula as value^1.5 * 0.836, so 5.23 returns about 10 m/s. The
     * other indexes divide by the same factors that convertWindSpeed multiplies by.
     */
    public static float windSpeedToBase(Context context, float windSpeed) {
        switch (getIntPreference(context, "Wind")) {
            case 0:
                return windSpeed;
            case 1:
                return windSpeed / 3.6f;
            case 2:
                return windSpeed / 2.2369363f;
            case 3:
                return (float) (Math.pow(windSpeed, 1.5d) * 0.836);
            case 4:
                return windSpeed / 1.9438444f;
            default:
                Log.e(logTag, "getWindValueReversed out of index");
                return windSpeed;
        }
    }

    /**
     * Dividing by 0.03937008 reverses convertPrecipitation, so 0.39 in/h comes back as about 9.9
     * mm/h.
     */
    public static float precipitationToBase(Context context, float precipitation) {
        switch (getIntPreference(context, "Precipitation")) {
            case 0:
                return precipitation;
            case 1:
                return precipitation / 0.03937008f;
            default:
                Log.e(logTag, "getPrecipitationValueReversed out of index");
                return precipitation;
        }
    }

    /**
     * Multiplies yards by 0.9144 to get metres, reversing index 1 of convertVisibility.
     */
    public static float visibilityToBase(Context context, float visibility) {
        switch (getIntPreference(context, "Visibility")) {
            case 0:
                return visibility;
            case 1:
                return visibility * 0.9144f;
            default:
                Log.e(logTag, "getVisibilityValueReversed out of index");
                return visibility;
        }
    }

    public static String getPrecipitationUnitLabel(Context context) {
        switch (getIntPreference(context, "Precipitation")) {
            case 0:
                return "mm/h";
            case 1:
                return "in/h";
            default:
                Log.e(logTag, "getPrecipitationUnit out of index");
                return "";
        }
    }

    public static boolean isPressMslEnabled(Context context) {
        // A missing key reads as false.
        return getBooleanPreference(context, "PressMSL");
    }

    public static void setPressMslEnabled(Context context, boolean bPressMsl) {
        putBooleanPreference(context, "PressMSL", bPressMsl);
    }

    public static void setAutoDownloadEnabled(Context context, boolean bAutoDownloadEnabled) {
        putBooleanPreference(context, "AutoDownload", bAutoDownloadEnabled);
    }

    public static boolean isAutoDownloadEnabled(Context context) {
        return getBooleanPreference(context, "AutoDownload");
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getter called right after this sees the new value.
     */
    private static void putIntPreference(Context context, String sPref, int nData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(sPref, nData);
        editor.apply();
    }

    /**
     * The default of 0 means each quantity starts at its first unit (K, hPa, m/s, mm/h, m) until a
     * setter stores a different index.
     */
    private static int getIntPreference(Context context, String sPref) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(sPref, 0);
    }

    static void setFireBaseData(Context context, String sData) {
        // The value is stored as a plain string under "FireBaseData", where getStringPreference
        // can read it.
        putStringPreference(context, "FireBaseData", sData);
    }

    public static void putStringPreference(Context context, String sPref, String sData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(sPref, sData);
        editor.apply();
    }

    public static void putBooleanPreference(Context context, String sPref, boolean bData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(sPref, bData);
        editor.apply();
    }

    public static boolean getBooleanPreference(Context context, String sPref) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(sPref, false);
    }

    // Returns true when the location cannot be loaded or the time lies strictly inside the daylight bounds
    public static boolean isInDaylightWindow(Context context, String locationName, String unixTimeStamp) {
        SavedLocation savedLocation = new SavedLocation();
        if (!savedLocation.loadById(context, locationName))
            return true;

        long nowTimeStamp;
        try {
            // A timestamp string that does not parse as a long falls back to the current UTC
            // seconds from TimeUtils.
            nowTimeStamp = Long.parseLong(unixTimeStamp);
        } catch (Exception ignored) {
            nowTimeStamp = TimeUtils.currentUtcSeconds();
        }
        // The location's two stored strings are parsed as doubles and divided by 1,000,000 before
        // they are passed to TimeUtils.sunriseSunsetTimes; a non-numeric string throws
        // NumberFormatException here.
        long[] times = TimeUtils.sunriseSunsetTimes(nowTimeStamp,
                Double.parseDouble(savedLocation.getExtraOne()) / 1000000.0,
                Double.parseDouble(savedLocation.getExtraTwo()) / 1000000.0);
        long nStart = times[0];
        long nEnd = times[1];
        // If the end comes out earlier than the start, it is moved one day later, so a start of
        // 70000 and an end of 10000 become the window 70000 to 10000 + SECONDS_PER_DAY.
        if (nEnd < nStart) nEnd += TimeUtils.SECONDS_PER_DAY;
        if (nStart < nowTimeStamp && nowTimeStamp < nEnd) return true;
        return false;
    }

    /**
     * Returns the bounds exactly as TimeUtils.sunriseSunsetTimes gives them, without the past-midnight
     * adjustment made in isInDaylightWindow.
     */
    public static long[] getDaylightWindow(Context context, String locationName, String unixTimeStamp){
        long[] daylightWindow = new long[2];
        SavedLocation savedLocation = new SavedLocation();
        savedLocation.loadById(context, locationName);

        long nowTimeStamp;
        try {
            nowTimeStamp = Long.parseLong(unixTimeStamp);
        } catch (Exception e){
            e.printStackTrace();
            nowTimeStamp = TimeUtils.currentUtcSeconds();
        }
        long[] times = TimeUtils.sunriseSunsetTimes(nowTimeStamp,
                Double.parseDouble(savedLocation.getExtraOne()) / 1000000.0,
                Double.parseDouble(savedLocation.getExtraTwo()) / 1000000.0);
        // The bounds are copied unchanged into the new array, so the end can be earlier than the
        // start, and a caller that needs a wrapped window must adjust it itself.
        daylightWindow[0] = times[0];
        daylightWindow[1] = times[1];
        return daylightWindow;
    }

}
