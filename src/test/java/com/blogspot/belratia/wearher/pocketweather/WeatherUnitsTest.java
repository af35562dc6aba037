/*
 * Checks WeatherUnits conversions and labels against the unit settings it stores. These settings
 * persist inside the test, so each check depends on the set calls made before it.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Conversions and labels follow the unit settings; out-of-range settings are not stored. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUnitsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void temperatureFollowsTheSettingAndRejectsUnknownUnits() {
        // Before any setting, temperature stays in kelvin.
        assertEquals(300f, WeatherUnits.kelvinToDisplayTemp(context, 300f), 0.001f);
        assertEquals("K", WeatherUnits.getTempUnitLabel(context));
        WeatherUnits.setTempConversion(context, 2);
        // Setting 2: (300 − 273.15) × 9/5 + 32 = 80.33.
        assertEquals(80.33f, WeatherUnits.kelvinToDisplayTemp(context, 300f), 0.01f);
        assertEquals("°F", WeatherUnits.getTempUnitLabel(context));
        // 3 is not a known unit, so the stored 2 remains.
        WeatherUnits.setTempConversion(context, 3);
        assertEquals(2, WeatherUnits.getTempConversion(context));
        WeatherUnits.setTempConversion(context, 1);
        assertEquals(26.85f, WeatherUnits.kelvinToDisplayTemp(context, 300f), 0.01f);
        // The reverse of setting 1 adds 273.15 back.
        assertEquals(300f, WeatherUnits.displayTempToKelvin(context, 26.85f), 0.01f);
    }

    @Test
    public void pressureWindPrecipitationAndVisibilityConvertBothWays() {
        WeatherUnits.setPressConversion(context, 3);
        assertEquals(29.92f, WeatherUnits.convertPressure(context, 101325f), 0.01f);
        // 29.92 is a rounded value, so the way back is allowed 10 Pa of error.
        assertEquals(101325f, WeatherUnits.pressureToBase(context, 29.92f), 10f);
        assertEquals("inHg", WeatherUnits.getPressUnitLabel(context));

        WeatherUnits.setWindConversion(context, 3);
        // The Beaufort numbers agree with v = 0.836·B^1.5: 10 m/s gives about 5.23, and
        // 0.836·5^1.5 is about 9.35.
        assertEquals(5.23f, WeatherUnits.convertWindSpeed(context, 10f), 0.01f);
        assertEquals(9.35f, WeatherUnits.windSpeedToBase(context, 5f), 0.01f);
        assertEquals("bft", WeatherUnits.getWindUnitLabel(context));

        WeatherUnits.setPrecipitationConversion(context, 1);
        // 10 mm / 25.4 = 0.3937.
        assertEquals(0.3937f, WeatherUnits.convertPrecipitation(context, 10f), 0.001f);
        assertEquals("in/h", WeatherUnits.getPrecipitationUnitLabel(context));

        // With the default setting, 2400 m is shown as a whole 2 km, while 900 m stays in metres.
        assertEquals(2f, WeatherUnits.convertVisibilityAdaptive(context, 2400f), 0f);
        assertEquals("km", WeatherUnits.getVisibilityUnitLabelAdaptive(context, 2400f));
        assertEquals(900f, WeatherUnits.convertVisibilityAdaptive(context, 900f), 0f);
        WeatherUnits.setVisibilityConversion(context, 1);
        // With setting 1, 1500 m / 0.9144 = 1640.4, shown as 1640 yd. 5000 m / 1609.344 = 3.1,
        // shown as 3 mi.
        assertEquals(1640f, WeatherUnits.convertVisibilityAdaptive(context, 1500f), 0f);
        assertEquals("yd", WeatherUnits.getVisibilityUnitLabelAdaptive(context, 1500f));
        assertEquals(3f, WeatherUnits.convertVisibilityAdaptive(context, 5000f), 0f);
        assertEquals("mi", WeatherUnits.getVisibilityUnitLabelAdaptive(context, 5000f));
    }
}
