package com.blogspot.belratia.wearher.pocketweather;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    public static String TAG=("belratiaCode" + TimeUtils.class.getSimpleName());
    public static final long SECONDS_PER_DAY = 86400L;


    private static double sunEclipticLongitude(double M, double C) {
        /*using
        EclipticLongitude = M + C + 180 + 102.9372, where:
        M is MeanAnomaly;
        102.9372 is the longitude of the perihelion of Earth's orbit, 180 is the reference longitude;
        C is EquationOfCenter computed before.*/
        return (M + C + 180D + 102.9372D) % 360;
    }

    public static double unixToJulian(long epoch) {
        return ((double) epoch / SECONDS_PER_DAY) + 2440587d;
    }

    /**
     * Inverse of unixToJulian: 210866716800 is 2440587 * 86400, so epoch 0 maps to 2440587 and
     * back to 0. The cast truncates toward zero.
     */
    private static long julianToUnixSeconds(double jd) {
        return (long) (jd * SECONDS_PER_DAY - 210866716800d);
    }

    /**
     * Whole days since 2451545 on the scale of unixToJulian. The cast truncates toward zero, so
     * for earlier dates the result moves toward zero too.
     */
    private static long julianToLong(double jd) {
        return (long) (jd - 2451545d + 0.0008);

    }

    /**
     * Adds the 2451545.5 base back, giving a value on the scale julianToUnixSeconds reads. M and
     * the ecliptic longitude come in as degrees.
     */
    private static double solarTransitJulian(double jCycle, double M, double EclipticLongitude) {
    /*calculate the solar transit (Julian date):

  J_transit = Jcycle + 2451545.5 + 0.0053 * sin(M) - 0.0069 * sin(2 EclipticLongitude)

where:

J_transit is the solar noon in Julian days
Jcycle is the Julian day cycle
M is the mean anomaly*/
        return jCycle + 2451545.5D + (0.0053D * Math.sin(M * 1D * Math.PI / 180D)) - (0.0069D * Math.sin(EclipticLongitude * 2D * Math.PI / 180D));
    }

    private static double solarHourAngle(double L, double obliquityEarth) {
    /*calculate the hour angle ω for a given observer:

    cos ω= (sin(h0) -sin(φ)*sin(δ) )/ cos(φ) / cos(δ)

where:

h0 is the "solar altitude correction", -0.83° (in radians here) for sunrise and sunset
φ is the latitude of the observer on the Earth, in degrees
δ is the declination of the sun, in radians */
        double hourAngle;
        final double altitudeCorrectionAngle = -0.014486232791552934;
        double cosPhi = (Math.sin(altitudeCorrectionAngle) - Math.sin(L * Math.PI / 180D) * Math.sin(obliquityEarth)) / Math.cos(L * Math.PI / 180D) / Math.cos(obliquityEarth);
        // Clamping keeps acos defined when the sun doesn't cross the horizon that day. A cosPhi
        // above 1 gives 0 degrees, so sunrise, transit and sunset coincide. Below -1 it gives 180
        // degrees, half a day either side of transit.
        hourAngle = Math.acos(Math.max(-1, Math.min(1, cosPhi))) * 180.0D / Math.PI;
        return hourAngle;
    }

    /**
     * Takes the ecliptic longitude in degrees and returns radians, the unit solarHourAngle expects
     * for its second argument.
     */
    private static double solarDeclination(double eclipticLongitude) {
        /*
        δ = arcsin(sin(EclipticLongitude) * sin(ObliquityEarth)), result in radians
        */
        final double obliquityEarth = 0.40910517666747087;  // 23.4397° in radians
        return Math.asin(Math.sin(eclipticLongitude * 1D * Math.PI / 180D) * Math.sin(obliquityEarth));
    }

    private static double equationOfCenter(double M) {
    /*The Equation of Center value C (in degrees) as a function of mean anomaly M (in degrees), estimated by three terms:

C = 1.9148° * sin M + 0.0200° * sin(2*M) + 0.0003° * sin(3*M). */
        return Math.sin(1D * M * Math.PI / 180D) * 1.9148D + Math.sin(2D * M * Math.PI / 180D) * 0.0200D + Math.sin(M * 3D * Math.PI / 180D) * 0.0003D;
    }

    /**
     * Java's % keeps the sign, so a negative cycle gives a negative M; the sine-based callers
     * accept any angle.
     */
    private static double meanAnomaly(double date) {
        /*       M = 357.5291° + 0.98560028° * D

    where:

    M is the mean anomaly
    D is the Julian day cycle
*/
        return (date * 0.98560028D + 357.5291D) % 360;
    }


    private static double julianCycleFor(long epoch, double longitude) {
        double jCycle; //Julian cycle

        jCycle = julianToLong(unixToJulian(epoch));
        // Dividing longitude by 360 shifts the cycle by a fraction of a day: 90 degrees moves it a
        // quarter day earlier.
        return jCycle - longitude / 360D;
    }

    // Fraction of the cycle [cycleStart, cycleEnd] that is illuminated at the given time (0..1)
    public static double phaseIllumination(long epoch, long cycleStart, long cycleEnd) {
        // Cycle length in days. Equal cycleStart and cycleEnd divide by zero and yield NaN.
        double cycleDays = (double) (cycleEnd - cycleStart) / SECONDS_PER_DAY;
        double cycles = (dayCount(epoch) - dayCount(cycleStart)) / cycleDays;
        // The cast truncates toward zero, so an epoch before cycleStart leaves a negative
        // fraction. Cosine is even, so the illumination matches the positive fraction.
        double wholeCycles = (int) cycles;
        // The argument reduces to 360 times the fractional cycle. Halfway gives cos 180 = -1 and
        // (1 + 1) / 2 = 1, fully lit; the cycle start gives 0.
        return (1.0 - cosDeg(360.0 / cycleDays * ((cycles - wholeCycles) * cycleDays))) / 2.0;
    }

    private static double dayCount(long epochSec) {
        // Only differences of dayCount are used, so the 12 hour shift and the added constant
        // cancel out.
        return (double) (epochSec - 43200L) / SECONDS_PER_DAY + 25550.0;
    }

    // Local "HH:mm" time of sunrise for the day after the given epoch
    public static String sunriseTime(long epoch, double latitude, double longitude) {
        // The epoch is moved one day ahead before the solar day is chosen, so this reports the
        // following day's sunrise.
        double julianCycle = julianCycleFor(epoch + SECONDS_PER_DAY, longitude);
        double earthAnomaly = meanAnomaly(julianCycle);
        double eclipticLongitude = sunEclipticLongitude(earthAnomaly, equationOfCenter(earthAnomaly));
        long sunriseEpoch = julianToUnixSeconds(solarTransitJulian(julianCycle, earthAnomaly, eclipticLongitude)
                - solarHourAngle(latitude, solarDeclination(eclipticLongitude)) / 360.0);
        // Only the UTC time of day is kept. parseTodayTime pins it to today's UTC date, so the
        // local format applies the zone offset in effect today.
        String utcTime = formatUtcUs("HH:mm:ss", new Date(sunriseEpoch * 1000L));
        return formatLocal("HH:mm", new Date(parseTodayTime(utcTime) * 1000L), Locale.getDefault());
    }

    // Local "HH:mm" time of sunset for the day after the given epoch
    public static String sunsetTime(long epoch, double latitude, double longitude) {
        double julianCycle = julianCycleFor(epoch + SECONDS_PER_DAY, longitude);
        double earthAnomaly = meanAnomaly(julianCycle);
        double eclipticLongitude = sunEclipticLongitude(earthAnomaly, equationOfCenter(earthAnomaly));
        long sunsetEpoch = julianToUnixSeconds(solarTransitJulian(julianCycle, earthAnomaly, eclipticLongitude)
                + solarHourAngle(latitude, solarDeclination(eclipticLongitude)) / 360.0);
        String utcTime = formatUtcUs("HH:mm:ss", new Date(sunsetEpoch * 1000L));
        return formatLocal("HH:mm", new Date(parseTodayTime(utcTime) * 1000L), Locale.getDefault());
    }

    private static long parseTodayTime(String supposedTime) {
        long currentSeconds = currentUtcSeconds();
        Date today = new Date(currentSeconds * 1000);
        final String yearStr = formatUtcUs("yyyy", today);
        final String monthStr = formatUtcUs("MM", today);
        final String dayStr = formatUtcUs("dd", today);
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = sdf.parse(yearStr + "/" + monthStr + "/" + dayStr + " " + supposedTime);
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure the current time is returned, so the caller shows now instead of
            // failing.
            return currentSeconds;
        }
        return date.getTime() / 1000;

    }

    private static String formatUtcUs(String dateFormat, Date date) {
        SimpleDateFormat sdf;
        String dataToReturn;
        // A new SimpleDateFormat per call, because instances aren't thread-safe.
        sdf = new SimpleDateFormat(dateFormat, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        dataToReturn = sdf.format(date);

        return dataToReturn;
    }

    public static String formatUtc(String dateFormat, Date date,  Locale locale) {
        SimpleDateFormat sdf;
        String dataToReturn;
        sdf = new SimpleDateFormat(dateFormat, locale);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        dataToReturn = sdf.format(date);

        return dataToReturn;
    }


    public static long currentUtcSeconds() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        cal.setTimeZone(tz);
        // The calendar's zone doesn't change its instant, so this is the current Unix time in
        // seconds.
        return (cal.getTime().getTime() / 1000);
    }


    /**
     * Time until 23:59:59 local on the local date of epoch, so it is one second short of midnight:
     * 23:00:00 gives 3599. Returns 0 past that time or on a parse failure.
     */
    public static long secondsToEndOfDay(long epoch) {
        Date date = new Date(epoch * 1000);
        // Locale.US keeps ASCII digits, so the pieces reassemble into a string the US-locale
        // parser reads.
        final String yearStr = formatLocal("yyyy", date, Locale.US);
        final String monthStr = formatLocal("MM", date, Locale.US);
        final String dayStr = formatLocal("dd", date, Locale.US);
        Date midnight = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            midnight = sdf.parse(yearStr + "/" + monthStr + "/" + dayStr + " " + "23:59:59");
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        long diff = ((midnight.getTime() / 1000) - epoch);
        if (diff > 0)
            return diff;
        else
            return 0;
    }


    /**
     * Same as secondsToEndOfDay applied to the current time.
     */
    public static long secondsRemainingToday()  //calculate how many seconds are left until the end of the day
    {
        long tempSeconds;

        long currentSeconds = currentUtcSeconds();
        Date date = new Date(currentSeconds * 1000);
        final String yearStr = formatLocal("yyyy", date, Locale.US);
        final String monthStr = formatLocal("MM", date, Locale.US);
        final String dayStr = formatLocal("dd", date, Locale.US);
        Date midnight = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            midnight = sdf.parse(yearStr + "/" + monthStr + "/" + dayStr + " " + "23:59:59");
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        tempSeconds = ((midnight.getTime() / 1000) - currentSeconds);
        if (tempSeconds > 0) {
            return tempSeconds;
        } else {
            return 0;
        }
    }

    private static String formatDateTime(long epoch) {
        return formatLocal("yyyy/MM/dd HH:mm:ss", new Date(epoch * 1000), Locale.US);
    }

    public static String formatLocal(String dateFormat, Date date, Locale locale) {
        SimpleDateFormat sdf;
        String dataToReturn;
        sdf = new SimpleDateFormat(dateFormat, locale);
        sdf.setTimeZone(TimeZone.getDefault());
        dataToReturn = sdf.format(date);

        return dataToReturn;
    }

    private static double sinDeg(double angleInDegrees) {
        return Math.sin(Math.toRadians(angleInDegrees));
    }

    private static double asinDeg(double valueOfSin) {
        return Math.toDegrees(Math.asin(valueOfSin));
    }

    private static double cosDeg(double angleInDegrees) {
        return Math.cos(Math.toRadians(angleInDegrees));
    }

    /**
     * double % keeps the sign, so the second pass folds negatives into [0, 360): -30 becomes 330
     * and 720 becomes 0.
     */
    private static double normalizeDegrees(double value) {
        return (value % 360 + 360) % 360;
    }

    /**
     * Maps into [-180, 180): 190 becomes -170 and -190 becomes 170.
     */
    private static double normalizeSignedDegrees(double value) {
        return (((value + 180) % 360 + 360) % 360) - 180;
    }

    private static double atan2Degrees(double y, double x) {
        return Math.toDegrees(Math.atan2(y, x));
    }

    public static double daysSinceJ2000(long epochSec) {
        final long J2000_UNIX = 946598400L;  // 1999-12-31 00:00:00 UTC, Unix time, sec

        // Calculates the number of days from the reference epoch
        return (double) (epochSec - J2000_UNIX) / SECONDS_PER_DAY;
    }

    public static double[] sunPositionAt(long epochSec, double myLongitude, double myLatitude) {
        double daysSinceJ2000 = daysSinceJ2000(epochSec);

        // The cast truncates toward zero, so before the reference epoch ut is negative; d + ut /
        // 24 still equals the original day count.
        int d = (int) daysSinceJ2000;
        double ut = (daysSinceJ2000 - (double) d) * 24.;

        return sunPositionAt(d, ut, myLongitude, myLatitude);
    }

    private static double[] sunPositionAt(long d, double ut, double myLongitude, double myLatitude) {
        // Calculates the Sun's position at given time
        // Convenience method, where the date is split into a day number and UT

        // Input: days from the reference epoch and hours of the day,
        // longitude (west negative), latitude (south negative)
        // Output array of key parameters:
        // Azimuth, altitude, right ascension, declination
        double M, w, e, E, x, y, v, lon, oblecl, z, r, xequat, yequat, zequat, RA, decl,
                gmst0, tau, taux, tauy, xhor, xz, azimuth, altitude;

        // The resulting Sun's position:
        // 1. ecliptic longitude and latitude are (calculated or known): lon, lat=0
        // 2. r,lon,lat--> xequat,yequat,zequat
        // xequat=r*cos(lon), yequat= r*sin(lon)cos(e)
        // zequat=r*sin(lon)sin(e), e = ecliptic angle
        // 3. xequat,yequat,zequat --> RA and decl
        // 4. RA,decl, time and position(longitude, latitude) --> azimuth and altitude
        // Computations step-by-step, starting with time in days:
        double day = (double) d + ut / 24.0;

        // Compute the Sun's mean anomaly:
        M = 0.9856002585 * day + 356.047;
        M = normalizeDegrees(M);

        // Compute Sun's argument of perihelion:
        w = 4.70935e-05 * day + 282.9404;
        w = normalizeDegrees(w);

        // Compute eccentricity of Sun's orbit:
        e = 0.016709 - 1.151e-09 * day;
        // The obliquity of the ecliptic is:
        oblecl = 23.4393 - 3.563e-07 * day;
        // Compute eccentric anomaly:
        E = M + 57.29577951308232 * e * sinDeg(M) * (1.0 + e * cosDeg(M));
        E = normalizeDegrees(E);

        // Newton's method on E - e * sin E = M with angles in degrees; 57.29577951308232 is 180/π
        // and turns e into degrees. It stops after 10 passes or when a step is under 1e-5 degrees.
        for (int i = 0; i < 10; i++) {
            double next = E - (E - sinDeg(E) * (57.29577951308232 * e) - M) / (1.0 - cosDeg(E) * e);
            if (Math.abs(next - E) < 1e-5) {
                E = next;
                break;
            }
            E = next;
        }
        // Compute rectangular coordinates in the plane of the ecliptic (x axis
        // toward perihelion)
        x = cosDeg(E) - e;
        y = sinDeg(E) * Math.sqrt(1.0 - e * e);
        // Compute its true anomaly v:
        v = atan2Degrees(y, x);
        // Compute distance
        r = Math.sqrt(x * x + y * y);
        // Compute the longitude of the Sun, with a precession correction
        lon = v + w + (day / 365.0 * 365.2422 - day) * 3.82394e-05;
        lon = normalizeDegrees(lon);
        // The Sun's rectangular coordinates in the ecliptic are:
        x = r * cosDeg(lon);
        y = r * sinDeg(lon);
        // Convert to equatorial rectangular coordinates
        // (x axis toward the First Point of Aries):
        xequat = x + 0.0;
        yequat = y * cosDeg(oblecl);
        zequat = y * sinDeg(oblecl);
        // Convert to right ascension and declination
        RA = atan2Degrees(yequat, xequat);
        RA = normalizeDegrees(RA);
        decl = atan2Degrees(zequat, Math.sqrt(xequat * xequat + yequat * yequat));
        decl = normalizeSignedDegrees(decl);
        // Compute azimuth and altitude of the Sun as seen by an observer
        // on Earth's surface

        gmst0 = normalizeDegrees(normalizeDegrees(M + w) + 180.0) / 15.0; // [hours] from the Sun's mean longitude
        // Hour angle:
        tau = (gmst0 + ut + myLongitude / 15.0 - RA / 15.0) * 15.0; // [degrees]

        // Rectangular coordinates in the "tau/decl" system:
        // Equatorial rectangular coordinates in the "horizontal" system:
        // [x - South; y - East; z - North]
        taux = cosDeg(tau) * cosDeg(decl);
        tauy = sinDeg(tau) * cosDeg(decl);
        z = sinDeg(decl);
        xhor = taux * sinDeg(myLatitude) - z * cosDeg(myLatitude);
        y = tauy;
        xz = taux * cosDeg(myLatitude) + z * sinDeg(myLatitude);

        // Convert to polar coordinates:
        // azimuth - [0 to 360] degrees, measured from North
        // altitude - [-90 to 90]
        azimuth = normalizeDegrees(atan2Degrees(y + 0.0, xhor) + 180);
        altitude = asinDeg(xz);

        return new double[]{azimuth, altitude, RA, decl};
    }



    /*
        MOON
     */
    private static double daysSinceMoonEpoch(long epochSec) {
        final double MOON_EPOCH_UNIX = 947160000;  // 2000-01-06 12:00:00 UTC, Unix time, sec

        // Calculates the number of days from the MOON EPOCH
        return (epochSec - MOON_EPOCH_UNIX) / SECONDS_PER_DAY;
    }

    private static long moonEpochDaysToUnix(double days) {
        return (long) (days * SECONDS_PER_DAY + 947160000d);
    }

    // Compute Moon's position at a time
    // Inputs:
    // epochSec - Unix time, seconds
    // myLongitude - degrees
    // myLatitude - degrees
    // Outputs azimuth and altitude in degrees, the remaining entries are zero
    private static double[] computeMoonPosition(long epochSec, double myLongitude, double myLatitude) {
        double daysSinceJ2000 = daysSinceJ2000(epochSec);
        int d = (int) daysSinceJ2000;
        double N = 125.1228 - 0.0529538083 * daysSinceJ2000; // Longitude of Moon ascending node
        N = normalizeDegrees(N);
        double i = 5.1454; // inclination, degs
        double w = 0.1643573223 * daysSinceJ2000 + 318.0634;
        w = normalizeDegrees(w);
        double a = 60.2666; // mean distance, Earth radii
        double e = 0.0549; // excentricity
        double M = 13.0649929509 * daysSinceJ2000 + 115.3654;
        M = normalizeDegrees(M);

        // E - eccentric anomaly
        double E = M + 3.1455382952682194 * sinDeg(M) * (1.0 + e * cosDeg(M));
        E = normalizeDegrees(E);
        // 3.1455382952682194 equals 0.0549 * 180/π, the eccentricity in degrees, used the same way
        // as in the sun's iteration.
        for (int jj = 0; jj < 10; jj++) {
            // Iteratively find E angle from the mean anomaly
            double next = E - (E - sinDeg(E) * 3.1455382952682194 - M) / (1.0 - cosDeg(E) * e);
            if (Math.abs(next - E) < 1E-5) {
                E = next;
                break;
            }
            E = next;
        }
        // Evaluate x, y = coords in the plane of the orbit
        double x = a * (cosDeg(E) - e);
        // 0.99698599 is 1 - 0.0549², so this applies the minor-axis factor for that eccentricity.
        double y = a * Math.sqrt(0.99698599) * sinDeg(E);
        // Moon's distance
        double r = Math.sqrt(x * x + y * y);
        // True anomaly
        double v = atan2Degrees(y, x);
        // Moon's ecliptic coordinates

        // N, i and the argument of latitude hold degrees; sinDeg and cosDeg below do the conversion.
        double argLatitude = v + w;
        double xeclip = r * (cosDeg(N) * cosDeg(argLatitude) - sinDeg(N) * sinDeg(argLatitude)
                * cosDeg(i));

        double yeclip = r * (sinDeg(N) * cosDeg(argLatitude) + cosDeg(N) * sinDeg(argLatitude)
                * cosDeg(i));

        double zeclip = r * sinDeg(argLatitude) * sinDeg(i);
        // Ecliptic longitude
        double moon_eclip_long = atan2Degrees(yeclip, xeclip);
        moon_eclip_long = normalizeDegrees(moon_eclip_long);
        // Ecliptic latitude
        double moon_eclip_lat = atan2Degrees(zeclip, Math.sqrt(xeclip * xeclip + yeclip * yeclip));
        moon_eclip_lat = normalizeSignedDegrees(moon_eclip_lat);
        // Distance to the Earth
        double moon_distance = Math.sqrt(xeclip * xeclip + yeclip * yeclip + zeclip
                * zeclip);
        // Orbital parameters of the sun
        double M2 = 0.9856002585 * daysSinceJ2000 + 356.0470;
        M2 = normalizeDegrees(M2);
        double w2 = 4.70935E-5 * daysSinceJ2000 + 282.9404;

        double Ls = M2 + w2; // Sun's mean longitude
        Ls = normalizeDegrees(Ls);
        double Lm = N + w + M; // Moon's mean longitude
        Lm = normalizeDegrees(Lm);
        double Ms = M2; // Sun Mean anomaly
        double Mm = M + 0.0; // Moon Mean anomaly
        // D is the moon's mean elongation from the sun and F its argument of latitude, both in
        // degrees. The perturbation terms below depend only on these and the two mean anomalies.
        double D = (Lm) - Ls;
        double F = (Lm) - N;
        D = normalizeDegrees(D);
        F = normalizeDegrees(F);

        double dLong = 0;
        dLong += -1.274 * sinDeg(Mm - 2 * D); // (Evection)
        dLong += 0.658 * sinDeg(2 * D); // (Variation)
        dLong += -0.186 * sinDeg(Ms); // (Yearly Equation)
        dLong += -0.059 * sinDeg(2 * Mm - 2 * D);
        dLong += -0.057 * sinDeg(Mm - 2 * D + Ms);
        dLong += 0.053 * sinDeg(Mm + 2 * D);
        dLong += 0.046 * sinDeg(2 * D - Ms);
        dLong += 0.041 * sinDeg(Mm - Ms);
        dLong += -0.035 * sinDeg(D); // (Parallactic Equation)
        dLong += -0.031 * sinDeg(Mm + Ms);
        dLong += -0.015 * sinDeg(2 * F - 2 * D);
        dLong += 0.011 * sinDeg(Mm - 4 * D);

        // Latitude
        double dLat = 0;
        dLat += -0.173 * sinDeg(F - 2 * D);
        dLat += -0.055 * sinDeg(Mm - F - 2 * D);
        dLat += -0.046 * sinDeg(Mm + F - 2 * D);
        dLat += 0.033 * sinDeg(F + 2 * D);
        dLat += 0.017 * sinDeg(2 * Mm + F);
        // Distance
        double dR = 0;
        // dR is in Earth radii, the unit of a and r.
        dR += -0.58 * cosDeg(Mm - 2 * D);
        dR += -0.46 * cosDeg(2 * D);
        // Final calculations
        moon_eclip_long += dLong;
        moon_eclip_lat += dLat;
        moon_distance += dR;
        // Convert ecliptic long/lat to X,Y,Z
        xeclip = moon_distance * cosDeg(moon_eclip_long) * cosDeg(moon_eclip_lat);
        yeclip = moon_distance * sinDeg(moon_eclip_long) * cosDeg(moon_eclip_lat);
        zeclip = moon_distance * sinDeg(moon_eclip_lat);
        // Convert ecliptic rectangular to equatorial rectangular
        double oblecl = 23.4393 - 3.563E-7 * daysSinceJ2000;
        double moon_xequat = xeclip + 0.0;
        double moon_yequat = yeclip * cosDeg(oblecl) - zeclip * sinDeg(oblecl);
        double moon_zequat = yeclip * sinDeg(oblecl) + zeclip * cosDeg(oblecl);
        // Convert equatorial rectangular coords to RA/Dec
        double moon_ra = atan2Degrees(moon_yequat, moon_xequat);
        moon_ra = normalizeDegrees(moon_ra);
        double moon_dec = atan2Degrees(moon_zequat, Math.sqrt(moon_xequat * moon_xequat + moon_yequat * moon_yequat));
        moon_dec = normalizeSignedDegrees(moon_dec);
        // Local hour angle of the Moon
        double tau = normalizeDegrees(Ls + 180.0) + (daysSinceJ2000 - d) * 24.0 * 15.0 + myLongitude - moon_ra; // [degrees]
        // Moon's equatorial to local horizon coordinates
        double taux = cosDeg(tau) * cosDeg(moon_dec);
        double tauy = sinDeg(tau) * cosDeg(moon_dec);
        double tauz = sinDeg(moon_dec);
        double xhor = taux * sinDeg(myLatitude) - tauz * cosDeg(myLatitude);
        double yhor = tauy;
        double zhor = taux * cosDeg(myLatitude) + tauz * sinDeg(myLatitude);
        // Azimuth from south, plus 180
        double azimuth = atan2Degrees(yhor, xhor) + 180;
        // Altitude
        double altitude = asinDeg(zhor);

        // Only azimuth and altitude are filled. Azimuth already lies in [0, 360], because atan2
        // returns at most 180 degrees either way before the 180 is added.
        double[] position = new double[4];
        position[0] = azimuth;
        position[1] = altitude;
        return position;
    }

    /*
        Moon phases
     */

    public static long[] listPhaseTimes(long start, int count) {
        // Fills count times, four per lunation in the order new, first quarter, full, third
        // quarter, then repeats with the next lunation. A count of zero gives an empty array; a
        // negative count makes the allocation throw.
        long[] times = new long[count];
        int phase = 0;
        // Each outer pass advances start by 29.53058868 days (2551442.862 seconds), the same mean
        // month moonPhaseTime divides by.
        while (phase < count) {
            // The inner loop also checks phase < count, so a count that isn't a multiple of four
            // stops partway through a lunation.
            for (double phaseAsF = 0.0; phaseAsF < 1. && phase < count; phaseAsF += 0.25, phase++) {
                times[phase] = moonPhaseTime(start, phaseAsF);
            }
            // advance by one mean synodic month, in seconds
            start = (long) (start + 2551442.8619520003);
        }
        return times;
    }

    private static long moonPhaseTime(long start, double phaseAsF) {
        double jde;
        double M /* deg */, Mprime /* deg */, F /* deg */, K, T, E;

        double startDays = daysSinceMoonEpoch(start) / 29.53058868;

        // K counts whole mean lunations since the moon epoch, so the first phase returned can fall
        // before start, inside the lunation that contains it.
        K = Math.floor(startDays) + phaseAsF;
        T = K / 1236.85;
        double T2 = T * T;
        double T3 = T2 * T;
        double T4 = T3 * T;
        // mean phase, in days since the moon epoch (Meeus: JDE 2451550.09766 + 29.530588861 k)
        jde = 0.09766 + (29.530588861 * K) + (0.00015437 * T2) - (0.000000150 * T3) + (0.00000000073 * T4);

        M = (2.5534 + 29.10535669 * K - 0.0000218 * T2 - 0.00000011 * T3);
        Mprime = (201.5643 + 385.81693528 * K + 0.0107438 * T2 + 0.00001239 * T3 - 0.000000058 * T4);
        F = (160.7108 + 390.67050274 * K - 0.0016341 * T2 - 0.00000227 * T3 + 0.000000011 * T4);

        M = normalizeDegrees(M);
        Mprime = normalizeDegrees(Mprime);
        F = normalizeDegrees(F);

        double Oomega = normalizeDegrees(124.7746 - 1.56375580 * K + 0.0020691 * T2 + 0.00000215 * T3);
        E = 1 - 0.002516 * T - 0.0000074 * T2;

        // Phase fractions are matched within 0.01, so the 0.25 steps from listPhaseTimes always
        // land in one branch.
        if (Math.abs(phaseAsF) < 0.01) {
            // newmoon
            jde += -0.40720 * sinDeg(Mprime)
                    + 0.17241 * E * sinDeg(M)
                    + 0.01608 * sinDeg(2 * Mprime)
                    + 0.01039 * sinDeg(2 * F)
                    + 0.00739 * E * sinDeg(Mprime - M)
                    - 0.00514 * E * sinDeg(Mprime + M)
                    + 0.00208 * E * E * sinDeg(2 * M)
                    - 0.00111 * sinDeg(Mprime - 2 * F)
                    - 0.00057 * sinDeg(Mprime + 2 * F)
                    + 0.00056 * E * sinDeg(2 * Mprime + M)
                    - 0.00042 * sinDeg(3 * Mprime)
                    + 0.00042 * E * sinDeg(M + 2 * F)
                    + 0.00038 * E * sinDeg(M - 2 * F)
                    - 0.00024 * E * sinDeg(2 * Mprime - M)
                    - 0.00017 * sinDeg(Oomega)
                    - 0.00007 * sinDeg(Mprime + 2 * M)
                    + 0.00004 * sinDeg(2 * Mprime - 2 * F)
                    + 0.00004 * sinDeg(3 * M)
                    + 0.00003 * sinDeg(Mprime + M - 2 * F)
                    + 0.00003 * sinDeg(2 * Mprime + 2 * F)
                    - 0.00003 * sinDeg(Mprime + M + 2 * F)
                    + 0.00003 * sinDeg(Mprime - M + 2 * F)
                    - 0.00002 * sinDeg(Mprime - M - 2 * F)
                    - 0.00002 * sinDeg(3 * Mprime + M)
                    + 0.00002 * sinDeg(4 * Mprime)
            ;
        } else if (Math.abs(phaseAsF - 0.5) < 0.01) {
            // full moon
            jde += -0.40614 * sinDeg(Mprime)
                    + 0.17302 * E * sinDeg(M)
                    + 0.01614 * sinDeg(2 * Mprime)
                    + 0.01043 * sinDeg(2 * F)
                    + 0.00734 * E * sinDeg(Mprime - M)
                    - 0.00515 * E * sinDeg(Mprime + M)
                    + 0.00209 * E * E * sinDeg(2 * M)
                    - 0.00111 * sinDeg(Mprime - 2 * F)
                    - 0.00057 * sinDeg(Mprime + 2 * F)
                    + 0.00056 * E * sinDeg(2 * Mprime + M)
                    - 0.00042 * sinDeg(3 * Mprime)
                    + 0.00042 * E * sinDeg(M + 2 * F)
                    + 0.00038 * E * sinDeg(M - 2 * F)
                    - 0.00024 * E * sinDeg(2 * Mprime - M)
                    - 0.00017 * sinDeg(Oomega)
                    - 0.00007 * sinDeg(Mprime + 2 * M)
                    + 0.00004 * sinDeg(2 * Mprime - 2 * F)
                    + 0.00004 * sinDeg(3 * M)
                    + 0.00003 * sinDeg(Mprime + M - 2 * F)
                    + 0.00003 * sinDeg(2 * Mprime + 2 * F)
                    - 0.00003 * sinDeg(Mprime + M + 2 * F)
                    + 0.00003 * sinDeg(Mprime - M + 2 * F)
                    - 0.00002 * sinDeg(Mprime - M - 2 * F)
                    - 0.00002 * sinDeg(3 * Mprime + M)
                    + 0.00002 * sinDeg(4 * Mprime)
            ;
        } else if (Math.abs(phaseAsF - 0.25) < 0.01 || Math.abs(phaseAsF - 0.75) < 0.01) {
            // 1st or 3rd quarter moon
            jde += -0.62801 * sinDeg(Mprime)
                    + 0.17172 * E * sinDeg(M)
                    - 0.01183 * E * sinDeg(Mprime + M)
                    + 0.00862 * sinDeg(2 * Mprime)
                    + 0.00804 * sinDeg(2 * F)
                    + 0.00454 * E * sinDeg(Mprime - M)
                    + 0.00204 * E * E * sinDeg(2 * M)
                    - 0.00180 * sinDeg(Mprime - 2 * F)
                    - 0.00070 * sinDeg(Mprime + 2 * F)
                    - 0.00040 * sinDeg(3 * Mprime)
                    - 0.00034 * E * sinDeg(2 * Mprime - M)
                    + 0.00032 * E * sinDeg(M + 2 * F)
                    + 0.00032 * E * sinDeg(M - 2 * F)
                    - 0.00028 * E * E * sinDeg(Mprime + 2 * M)
                    + 0.00027 * E * sinDeg(2 * Mprime + M)
                    - 0.00017 * sinDeg(Oomega)
                    - 0.00005 * sinDeg(Mprime - M - 2 * F)
                    + 0.00004 * sinDeg(2 * Mprime + 2 * F)
                    - 0.00004 * sinDeg(Mprime + M + 2 * F)
                    + 0.00004 * sinDeg(Mprime - 2 * M)
                    + 0.00003 * sinDeg(Mprime + M - 2 * F)
                    + 0.00003 * sinDeg(3 * M)
                    + 0.00002 * sinDeg(2 * Mprime - 2 * F)
                    + 0.00002 * sinDeg(Mprime - M + 2 * F)
                    - 0.00002 * sinDeg(3 * Mprime + M)
            ;
            // Both quarter branches share the sum above. For the 3rd quarter the whole bracket
            // below is subtracted, so every term in it changes sign, 0.00306 included.
            if (phaseAsF < 0.5) {
                // 1st quarter
                jde += 0.00306
                        - 0.00038 * cosDeg(M)
                        + 0.00026 * cosDeg(Mprime)
                        - 0.00002 * cosDeg(Mprime - M)
                        + 0.00002 * cosDeg(Mprime + M)
                        + 0.00002 * cosDeg(2 * F)
                ;
            } else {
                // 3rd quarter
                jde -= 0.00306
                        - 0.00038 * cosDeg(M)
                        + 0.00026 * cosDeg(Mprime)
                        - 0.00002 * cosDeg(Mprime - M)
                        + 0.00002 * cosDeg(Mprime + M)
                        + 0.00002 * cosDeg(2 * F)
                ;
            }
        } else {
            // Any other fraction gets no phase-specific correction; the mean phase plus the
            // planetary terms is still returned.
            Log.e(TAG, "Invalid phase selector!!! FAIL!!!");
        }

        double planetaryOffset = T2 * 0.009173;
        double[] planetaryArguments = new double[]{
                normalizeDegrees(299.77 + 0.107408 * K - planetaryOffset), //1
                normalizeDegrees(251.88 + 0.016321 * K - planetaryOffset), //2
                normalizeDegrees(251.83 + 26.651886 * K - planetaryOffset), //3
                normalizeDegrees(349.42 + 36.412478 * K - planetaryOffset), //4
                normalizeDegrees(84.66 + 18.206239 * K - planetaryOffset), //5
                normalizeDegrees(141.74 + 53.303771 * K - planetaryOffset), //6
                normalizeDegrees(207.14 + 2.453732 * K - planetaryOffset), //7
                normalizeDegrees(154.84 + 7.306860 * K - planetaryOffset), //8
                normalizeDegrees(34.52 + 27.261239 * K - planetaryOffset), //9
                normalizeDegrees(207.19 + 0.121824 * K - planetaryOffset), //10
                normalizeDegrees(291.34 + 1.844379 * K - planetaryOffset), //11
                normalizeDegrees(161.72 + 24.198154 * K - planetaryOffset), //12
                normalizeDegrees(239.56 + 25.513099 * K - planetaryOffset), //13
                normalizeDegrees(331.55 + 3.592518 * K - planetaryOffset) //14
        };

        final double[] planetaryCorrectionA = new double[]{
                0.000325,
                0.000165,
                0.000164,
                0.000126,
                0.00011,
                0.000062,
                0.00006,
                0.000056,
                0.000047,
                0.000042,
                0.00004,
                0.000037,
                0.000035,
                0.000023,
        };

        // Coefficient i pairs with planetary argument i. Both arrays hold 14 entries and must stay
        // the same length, because the loop runs over the coefficients.
        for (int i = 0; i < planetaryCorrectionA.length; i++) {
            jde += planetaryCorrectionA[i] * sinDeg(planetaryArguments[i]);
        }
        return moonEpochDaysToUnix(jde);
    }

    /**
     * A moon rise, set or meridian crossing with the moon position at that moment.
     */
    public static class MoonEvent {
        /**
         * Holds the array lastResult had after the bisect call that produced this event.
         */
        public double[] position;
        public long epoch;
        public boolean rising;
        /**
         * True marks a south crossing, and rising is then false. For a rise or set this is false,
         * and rising tells which.
         */
        public boolean meridian;

    }

    /**
     * Both bisect methods write this, and findRiseSetEvents reads it right after each call, so
     * each bisect call and the read of this field have to stay next to each other.
     */
    private static double[] lastResult;

    /**
     * Returns {sunrise, sunset} in Unix seconds for the day of the given epoch itself. Unlike
     * sunriseTime and sunsetTime, there is no one-day shift and no formatting.
     */
    public static long[] sunriseSunsetTimes(long epochSeconds, double latitude, double longitude) {
        //Earth's anomaly
        double julianCycle = julianCycleFor(epochSeconds, longitude);
        double earthAnomaly = meanAnomaly(julianCycle);
        //Ecliptic longitude of sun
        double eclipticLongitude = sunEclipticLongitude(earthAnomaly, equationOfCenter(earthAnomaly));

        double declination = solarDeclination(eclipticLongitude);
        double transitJ = solarTransitJulian(julianCycle, earthAnomaly, eclipticLongitude);
        double hourAngle = solarHourAngle(latitude, declination);
        // The hour angle in degrees becomes a fraction of a day: 90 degrees is 0.25 day, six hours
        // after transit.
        double sunsetJ = transitJ + (hourAngle / 360);
        double sunriseJ = transitJ - (hourAngle / 360);
        long sunsetEpoch = julianToUnixSeconds(sunsetJ);
        long sunriseEpoch = julianToUnixSeconds(sunriseJ);
        long[] sunriseSunset = {sunriseEpoch, sunsetEpoch};
        return sunriseSunset;
    }

    private static long bisectAltitude(long e0, long e1, double[] sp0, double[] sp1, double myLongitude,
                                       double myLatitude) {
        long eMiddle = e0;
        // If the loop exits on the bracket check before any position is computed, lastResult
        // receives this empty array.
        double[] spMiddle = new double[0];

        int kmax = 30;
        double targetAltitude = 0;

        int som = 0;
        // Each pass puts eMiddle where the straight line through (e0, f0) and (e1, f1) meets the
        // target, f being altitude minus target. Example: f0 = 2 at e0 = 0 and f1 = -1 at e1 = 300
        // give (2 * 300 + 1 * 0) / 3 = 200.
        for (int k = 0; k < kmax; k++) {
            // Interpolate to find the moment the moon's altitude crosses the horizon
            eMiddle = (long) (((sp0[1] - targetAltitude) * e1 - (sp1[1] - targetAltitude) * e0) / (sp0[1] - sp1[1]));

            // The loop ends when the bracket is at most one second wide, when the altitude is
            // within 0.001 degrees of the target, or after 30 passes; eMiddle then holds the last
            // interpolated moment.
            if (Math.abs(e1 - e0) <= 1) {
                break;
            }

            spMiddle = computeMoonPosition(eMiddle, myLongitude, myLatitude);

            // New altitude minus target
            double dfMiddle = spMiddle[1] - targetAltitude;

            if (Math.abs(dfMiddle) <= 0.001) {
                break;
            }
            if (dfMiddle * (sp1[1] - targetAltitude) > 0) {
                // When the same end moves twice in a row, the value kept at the other end is
                // halved, so the next interpolation lands nearer that end instead of creeping
                // toward it in tiny steps.
                if (som == -1) {
                    sp0[1] = sp0[1] / 2;
                }
                e1 = eMiddle;
                sp1 = spMiddle;
                som = -1;
            } else if (dfMiddle * (sp0[1] - targetAltitude) > 0) {
                // The crossing lies in the upper part of the interval
                if (som == 1) {
                    sp1[1] = sp1[1] / 2;
                }
                e0 = eMiddle;
                sp0 = spMiddle;
                som = 1;
            } else {
                // Should never be here
                break;
            }
        }

        lastResult = spMiddle;
        return eMiddle;
    }


    private static long bisectMeridian(long e0, long e1, double[] sp0, double[] sp1, double myLongitude,
                                       double myLatitude) {
        long eMiddle = e0;
        double[] spMiddle = new double[0];

        int kmax = 30;
        double targetAzimuth = 180;

        int som = 0;
        for (int k = 0; k < kmax; k++) {
            // Make interpolation of azimuth to find a moment
            // the moon's azimuth crosses the southest position
            eMiddle = (long) (((sp0[0] - targetAzimuth) * e1 - (sp1[0] - targetAzimuth) * e0) / (sp0[0] - sp1[0]));

            if (Math.abs(e1 - e0) <= 1) {
                break;
            }

            spMiddle = computeMoonPosition(eMiddle, myLongitude, myLatitude);

            // New azimuth minus 180
            double dfMiddle = spMiddle[0] - targetAzimuth;

            if (Math.abs(dfMiddle) <= 0.001) {
                break;
            }
            // Same bracketing and end-halving as bisectAltitude, applied to azimuth minus 180.
            if (dfMiddle * (sp1[0] - targetAzimuth) > 0) {
                if (som == -1) {
                    sp0[0] = targetAzimuth + (sp0[0] - targetAzimuth) / 2;
                }
                e1 = eMiddle;
                sp1 = spMiddle;
                som = -1;
            } else if (dfMiddle * (sp0[0] - targetAzimuth) > 0) {
                // The crossing lies in the upper part of the interval
                if (som == 1) {
                    sp1[0] = targetAzimuth + (sp1[0] - targetAzimuth) / 2;
                }
                e0 = eMiddle;
                sp0 = spMiddle;
                som = 1;
            } else {
                // Should never be here
                break;
            }
        }

        lastResult = spMiddle;
        return eMiddle;
    }


    // Scans the local day in 20 minute steps and returns the moon's rise, set and meridian events
    public static ArrayList<MoonEvent> findRiseSetEvents(long currentTimeInSeconds, double longitude, double latitude) {
        ArrayList<MoonEvent> result = new ArrayList<MoonEvent>();
        TimeZone tz = TimeZone.getDefault();

        final long queryTime = currentTimeInSeconds;

        // Seconds elapsed since the start of the current day
        double df = daysSinceJ2000(queryTime + tz.getOffset(1000L * queryTime) / 1000);
        double dayStart = (long) df;
        // Seconds since local midnight: 946598400 is a whole number of days, so the day fraction
        // of the local clock time starts at 00:00 local time.
        long secondsSinceLocalMidnight = (long) ((df - dayStart) * 24.0 * 60.0 * 60.0);

        // Offset from UTC to Local time..
        int timezoneOffset = tz.getOffset(1000L * queryTime) / 1000;

        // Analyze the moon through the day by time units
        long a = 0 - timezoneOffset;
        // Shifting both ends by the zone offset starts the scan at local midnight. For an offset
        // of 7200 the scan starts at 22:00 UTC. The offset at queryTime is used for the whole day.
        long b = SECONDS_PER_DAY - timezoneOffset;

        double[] spPrev = null;
        long ePrev = a;

        // Samples every 1200 seconds (20 minutes) across 24 hours, end included, so 73 positions.
        // A crossing is searched only between neighbouring samples.
        for (long e = a; e <= b; e += 1200) {
            // 00:00 UTC of the local date, so that the scan from a to b covers the local day
            long dayBase = queryTime - secondsSinceLocalMidnight + timezoneOffset;
            long epochNow = dayBase + e;
            double[] sp = computeMoonPosition(epochNow, longitude, latitude);

            if (spPrev != null && sp != null) {
                // Azimuth rising through 180 marks the moon passing due south.
                if ((spPrev[0] <= 180) && (sp[0] >= 180)) {

                    final long epoch = bisectMeridian(dayBase + ePrev, epochNow, spPrev, sp,
                            longitude, latitude);

                    MoonEvent resultObj = new MoonEvent();
                    resultObj.epoch = epoch;
                    resultObj.rising = false;
                    resultObj.meridian = true;
                    resultObj.position = lastResult;

                    result.add(resultObj);

                    Log.d(TAG, "epochMeridian " + formatDateTime(epoch));
                }

                // The else-if stops one interval from giving both a set and a rise when an
                // altitude sample is exactly 0. Within one interval, a meridian entry is added
                // before a rise or set entry whatever their real order.
                if ((spPrev[1] >= 0) && (sp[1] <= 0)) {

                    final long epoch = bisectAltitude(dayBase + ePrev, epochNow, spPrev, sp,
                            longitude, latitude);

                    MoonEvent resultObj = new MoonEvent();
                    resultObj.epoch = epoch;
                    resultObj.rising = false;
                    resultObj.meridian = false;
                    resultObj.position = lastResult;

                    result.add(resultObj);

                    Log.d(TAG, "epochSet " + formatDateTime(epoch));
                } else if ((spPrev[1] <= 0) && (sp[1] >= 0)) {

                    final long epoch = bisectAltitude(dayBase + ePrev, epochNow, spPrev, sp,
                            longitude, latitude);

                    MoonEvent resultObj = new MoonEvent();
                    resultObj.epoch = epoch;
                    resultObj.rising = true;
                    resultObj.meridian = false;
                    resultObj.position = lastResult;

                    result.add(resultObj);

                    Log.d(TAG, "epochRise " + formatDateTime(epoch));
                }
            }

            ePrev = e;
            spPrev = sp;
        }
        return result;
    }
}
