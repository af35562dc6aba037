/*
 * Checks TimeUtils' sunrise, sunset and moon-phase functions against fixed epoch-second values.
 * Each check allows a few minutes of error through the delta argument of assertEquals.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** TimeUtils' sun and moon against published almanac times (UTC). */
public class AlmanacTest {
    /**
     * Every time here is in epoch seconds. The tolerances are therefore 3 × 60 = 180 s for the sun
     * and 5 × 60 = 300 s for the moon.
     */
    private static final long MINUTE = 60;

    @Test
    public void sunriseAndSunsetAtGreenwichOnTheSolstice() {
        // 2024-06-21, Greenwich: sunrise 03:43 UTC, sunset 20:21 UTC.
        long[] times = TimeUtils.sunriseSunsetTimes(1718971200L, 51.4779, -0.0015);
        // times[0] is sunrise and times[1] is sunset for the day holding the given instant, at the
        // given latitude and longitude in degrees.
        assertEquals(1718941380L, times[0], 3 * MINUTE);
        assertEquals(1719001260L, times[1], 3 * MINUTE);
    }

    @Test
    public void sunriseAndSunsetInNewYorkInWinter() {
        // 2024-01-01, New York: sunrise 12:20 UTC, sunset 21:39 UTC.
        long[] times = TimeUtils.sunriseSunsetTimes(1704110400L, 40.7128, -74.0060);
        assertEquals(1704111600L, times[0], 3 * MINUTE);
        assertEquals(1704145140L, times[1], 3 * MINUTE);
    }

    @Test
    public void moonPhasesOfJanuary2024() {
        // New moon 2024-01-11 11:57, first quarter 01-18 03:52, full moon 01-25 17:54,
        // last quarter 02-02 23:18 (UTC).
        long[] phases = TimeUtils.listPhaseTimes(1705017600L, 5);
        // The list starts before its argument. 1705017600 − 1704974220 = 43,380 s, so the first
        // entry is the new moon preceding the instant, and each later entry is the next quarter.
        assertEquals(1704974220L, phases[0], 5 * MINUTE);
        assertEquals(1705549920L, phases[1], 5 * MINUTE);
        assertEquals(1706205240L, phases[2], 5 * MINUTE);
        assertEquals(1706915880L, phases[3], 5 * MINUTE);
        // The fifth is the next new moon, 2024-02-09 22:59.
        assertEquals(1707519540L, phases[4], 5 * MINUTE);
        // phaseIllumination takes a time and the new moons around it. It must give more than 0.99
        // at the full moon and 0.5 ± 0.1 at the first quarter.
        double full = TimeUtils.phaseIllumination(phases[2], phases[0], phases[4]);
        assertTrue(full > 0.99);
        assertEquals(0.5, TimeUtils.phaseIllumination(phases[1], phases[0], phases[4]), 0.1);
    }
}
