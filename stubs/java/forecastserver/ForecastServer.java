/*
 * Stand-in, on this machine, for the four outside services the app reads over http:
 *  - the forecast server: GET /gfs3h.pl (list of GFS run ids) and GET /{run}/getgrib.pl?lon=&lat=&json
 *    (a 120 hour forecast of one grid point as JSON);
 *  - the NOAA NOMADS GFS 0.25 degree grib filter: GET /cgi-bin/filter_gfs_0p25.pl (listing page) and
 *    GET /cgi-bin/filter_gfs_0p25.pl?file=gfs.tHHz.pgrb2.0p25.fFFF&...&dir=%2Fgfs.YYYYMMDDHH (GRIB2);
 *  - the moon picture: GET /imagery/moon.png;
 *  - the app's web site: GET /info/ (the information page, a plain page).
 * Every answer is computed from the request (grid point, run, forecast hour) and, for the run list,
 * the clock: nothing is stored, nothing is random. JSON and GRIB2 carry the same value for the same
 * point, run, hour and parameter (see value()). Start it with: java forecastserver.ForecastServer [port]
 */
package forecastserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ForecastServer {
    /** Parameter, level (as the JSON names them), GRIB2 category, number, decimals kept. */
    private static final String[][] PARAMS = {
            {"VIS", "s", "19", "0", "0"}, {"GUST", "s", "2", "22", "2"}, {"PRES", "s", "3", "0", "0"},
            {"TMP", "2m", "0", "0", "2"}, {"DPT", "2m", "0", "6", "2"}, {"RH", "2m", "1", "1", "1"},
            {"APTMP", "2m", "0", "21", "2"}, {"TMAX", "2m", "0", "4", "2"}, {"TMIN", "2m", "0", "5", "2"},
            {"UGRD", "10m", "2", "2", "2"}, {"VGRD", "10m", "2", "3", "2"}, {"CPOFP", "s", "1", "39", "1"},
            {"CPRAT", "s", "1", "196", "7"}, {"PRATE", "s", "1", "7", "7"}, {"CSNOW", "s", "1", "195", "0"},
            {"CICEP", "s", "1", "194", "0"}, {"CFRZR", "s", "1", "193", "0"}, {"CRAIN", "s", "1", "192", "0"},
            {"TCDC", "ea", "6", "1", "1"}, {"4LFTX", "s", "7", "193", "1"}, {"PRMSL", "msl", "3", "1", "0"},
            {"DUVB", "s", "4", "194", "2"}};
    /** Level name to GRIB2 first fixed surface: type, scale factor, scaled value. */
    private static final Map<String, int[]> LEVELS = new HashMap<>();
    static {
        LEVELS.put("s", new int[]{1, 0, 0});
        LEVELS.put("2m", new int[]{103, 0, 2});
        LEVELS.put("10m", new int[]{103, 0, 10});
        LEVELS.put("msl", new int[]{101, 0, 0});
        LEVELS.put("ea", new int[]{10, 0, 0});
    }
    private static final Pattern GETGRIB = Pattern.compile("/(\\d{10})/getgrib\\.pl");
    private static final Pattern FILE = Pattern.compile("gfs\\.t(\\d\\d)z\\.pgrb2\\.0p25\\.f(\\d{3})");
    private static final Pattern DIR = Pattern.compile("/gfs\\.(\\d{10})");
    private static final DateTimeFormatter JSON_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter RUN_ID = DateTimeFormatter.ofPattern("yyyyMMddHH", Locale.US);
    /** A run is listed this long after its cycle time, as the real runs appear some hours late. */
    private static final long RUN_DELAY_SECONDS = 4 * 3600L;
    private static final int LISTED_RUNS = 8;

    private final HttpServer server;
    private final ExecutorService executor;
    private final byte[] moonPng;
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private volatile boolean listRuns = true;
    private volatile long gribDelayMillis;

    private ForecastServer(int port) throws IOException {
        moonPng = moonPicture();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "forecast-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static ForecastServer start(int port) {
        try {
            return new ForecastServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the forecast stand-in on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** false: /gfs3h.pl lists no run (the app's "server unavailable" path). */
    public void setListRuns(boolean listRuns) {
        this.listRuns = listRuns;
    }

    /** Each GRIB2 answer waits this long first, as over a slow link. */
    public void setGribDelay(long millis) {
        gribDelayMillis = millis;
    }

    /** Requests answered so far of one kind: "runs", "json", "nomads", "grib" or "moon". */
    public int requestCount(String kind) {
        AtomicInteger n = counts.get(kind);
        return n == null ? 0 : n.get();
    }

    /** The run ids /gfs3h.pl lists, newest first: 6-hourly cycles at least RUN_DELAY old. */
    public static String[] currentRuns() {
        long newest = Math.floorDiv(System.currentTimeMillis() / 1000 - RUN_DELAY_SECONDS, 21600L) * 21600L;
        String[] runs = new String[LISTED_RUNS];
        for (int i = 0; i < runs.length; i++)
            runs[i] = RUN_ID.format(LocalDateTime.ofEpochSecond(newest - i * 21600L, 0, ZoneOffset.UTC));
        return runs;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Matcher m = GETGRIB.matcher(path);
            if (path.equals("/gfs3h.pl")) {
                count("runs");
                StringBuilder sb = new StringBuilder();
                if (listRuns) for (String run : currentRuns()) sb.append(run).append('\n');
                send(ex, 200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
            } else if (m.matches()) {
                count("json");
                Long run = runSeconds(m.group(1));
                Double lat = number(q.get("lat")), lon = number(q.get("lon"));
                if (run == null || lat == null || lon == null) { notFound(ex); return; }
                send(ex, 200, "application/json", json(run, lat, lon).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/cgi-bin/filter_gfs_0p25.pl") && !q.containsKey("file")) {
                count("nomads");
                StringBuilder sb = new StringBuilder("<html><head><title>g2subset</title></head><body>\n");
                for (String run : currentRuns())
                    sb.append("<a href=\"filter_gfs_0p25.pl?dir=%2Fgfs.").append(run).append("\">gfs.").append(run).append("</a><br>\n");
                send(ex, 200, "text/html", sb.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/cgi-bin/filter_gfs_0p25.pl")) {
                count("grib");
                try {
                    Thread.sleep(gribDelayMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Matcher f = FILE.matcher(q.get("file"));
                Matcher d = DIR.matcher(q.containsKey("dir") ? q.get("dir") : "");
                // Only toplat and leftlon are read, giving one grid point. The NOMADS filter
                // returns the whole box bounded by toplat, bottomlat, leftlon and rightlon.
                Double lat = number(q.get("toplat")), lon = number(q.get("leftlon"));
                Long run = d.matches() ? runSeconds(d.group(1)) : null;
                if (!f.matches() || run == null || lat == null || lon == null
                        || !d.group(1).endsWith(f.group(1))) { notFound(ex); return; }
                send(ex, 200, "application/octet-stream", grib(run, Integer.parseInt(f.group(2)), lat, lon));
            } else if (path.equals("/imagery/moon.png")) {
                count("moon");
                send(ex, 200, "image/png", moonPng);
            } else if (path.equals("/info/")) {
                count("info");
                send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                        + "<title>Pocket Weather</title></head><body><h1>Pocket Weather</h1>\n<p>The information"
                        + " page of the app's web site, served by the stand-in on this machine.</p></body></html>\n")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void count(String kind) {
        counts.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet();
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            try {
                q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
        return q;
    }

    private static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Epoch seconds of a run id yyyyMMddHH at a 00/06/12/18 UTC cycle, or null. */
    private static Long runSeconds(String id) {
        try {
            int hour = Integer.parseInt(id.substring(8, 10));
            if (hour % 6 != 0) return null;
            return LocalDateTime.of(Integer.parseInt(id.substring(0, 4)), Integer.parseInt(id.substring(4, 6)),
                    Integer.parseInt(id.substring(6, 8)), hour, 0).toEpochSecond(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The JSON of /{run}/getgrib.pl: 41 three-hourly times f000..f120, every parameter at its level. */
    private static String json(long run, double lat, double lon) {
        StringBuilder sb = new StringBuilder("{\"prs\":[{\"lat\":").append(grid(lat)).append(",\"lon\":")
                .append(grid(lon)).append(",\"ts\":[");
        for (int h = 0; h <= 120; h += 3) {
            if (h > 0) sb.append(',');
            sb.append("{\"t\":\"").append(JSON_TIME.format(LocalDateTime.ofEpochSecond(run + h * 3600L, 0, ZoneOffset.UTC)))
                    .append("\",\"ds\":[");
            for (int i = 0; i < PARAMS.length; i++) {
                if (i > 0) sb.append(',');
                sb.append("{\"p\":\"").append(PARAMS[i][0]).append("\",\"l\":\"").append(PARAMS[i][1])
                        .append("\",\"v\":").append(Float.toString(value(PARAMS[i][0], lat, lon, run, h))).append('}');
            }
            sb.append("]}");
        }
        return sb.append("]}]}").toString();
    }

    /** One GRIB2 message per parameter for the grid point and forecast hour (single point, constant field). */
    private static byte[] grib(long run, int hour, double lat, double lon) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LocalDateTime ref = LocalDateTime.ofEpochSecond(run, 0, ZoneOffset.UTC);
        double gLat = grid(lat), gLon = ((grid(lon) % 360) + 360) % 360;
        // Every parameter is sent, whatever the query asks. The NOMADS filter sends only the
        // fields picked by its var_ and lev_ flags.
        for (String[] p : PARAMS) {
            int[] level = LEVELS.get(p[1]);
            ByteBuffer b = ByteBuffer.allocate(179);                // big-endian
            b.put("GRIB".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) 0)
                    .put((byte) 0).put((byte) 2).putLong(179);      // Section 0: discipline 0, edition 2, length
            b.putInt(21).put((byte) 1).putShort((short) 7).putShort((short) 0).put((byte) 2).put((byte) 1)
                    .put((byte) 1).putShort((short) ref.getYear()).put((byte) ref.getMonthValue())
                    .put((byte) ref.getDayOfMonth()).put((byte) ref.getHour()).put((byte) 0).put((byte) 0)
                    .put((byte) 0).put((byte) 1);                   // Section 1: NCEP, reference time = run
            b.putInt(72).put((byte) 3).put((byte) 0).putInt(1).put((byte) 0).put((byte) 0).putShort((short) 0)
                    .put((byte) 6).put((byte) 0).putInt(0).put((byte) 0).putInt(0).put((byte) 0).putInt(0)
                    .putInt(1).putInt(1).putInt(0).putInt(0).putInt(micro(gLat)).putInt(micro(gLon)).put((byte) 48)
                    .putInt(micro(gLat)).putInt(micro(gLon)).putInt(250000).putInt(250000)
                    .put((byte) 0);                                 // Section 3: template 3.0, 1 x 1 lat/lon grid
            b.putInt(34).put((byte) 4).putShort((short) 0).putShort((short) 0)
                    .put((byte) Integer.parseInt(p[2])).put((byte) Integer.parseInt(p[3])).put((byte) 2)
                    .put((byte) 0).put((byte) 96).putShort((short) 0).put((byte) 0).put((byte) 1).putInt(hour)
                    .put((byte) level[0]).put((byte) level[1]).putInt(level[2]).put((byte) 255).put((byte) 0)
                    .putInt(0);                                     // Section 4: template 4.0, forecast hour
            b.putInt(21).put((byte) 5).putInt(1).putShort((short) 0).putFloat(value(p[0], lat, lon, run, hour))
                    .putShort((short) 0).putShort((short) 0).put((byte) 0).put((byte) 0);
                                                                    // Section 5: template 5.0, reference value, 0 bits
            b.putInt(6).put((byte) 6).put((byte) 255);              // Section 6: no bitmap
            b.putInt(5).put((byte) 7);                              // Section 7: no packed data (constant field)
            b.put("7777".getBytes(StandardCharsets.US_ASCII));
            out.write(b.array(), 0, b.position());
        }
        return out.toByteArray();
    }

    /** GRIB2 sign-and-magnitude microdegrees. */
    private static int micro(double deg) {
        int v = (int) Math.round(Math.abs(deg) * 1e6);
        return deg < 0 ? v | 0x80000000 : v;
    }

    /** Nearest point of the 0.25 degree grid. */
    private static double grid(double deg) {
        return Math.round(deg * 4) / 4.0;
    }

    /**
     * The value of one parameter (name as in the JSON) at the grid point nearest (lat, lon), for run
     * (epoch seconds) and forecast hour, rounded as the JSON writes it. Units: K, Pa, %, m/s, m,
     * kg m-2 s-1, 0/1 for the categorical flags, W m-2 for DUVB (read by the app as a UV index).
     */
    public static float value(String param, double lat, double lon, long run, int hour) {
        double la = Math.toRadians(grid(lat)), lo = Math.toRadians(((grid(lon) % 360) + 360) % 360);
        long t = run + hour * 3600L;
        double tmp = temperature(la, lo, run, t), w = wetness(la, lo, t), phase = synoptic(la, lo, run, t);
        double sun = Math.max(0, sunElevation(la, lo, t)), tc = tmp - 273.15;
        double rh = Math.min(100, Math.max(8, 62 + 30 * w - 15 * Math.cos(2 * Math.PI * (solarHour(lo, t) - 15) / 24)));
        double prate = w > 0.5 ? (w - 0.5) * 2.5e-3 : 0;
        double cloud = Math.min(100, Math.max(0, 45 + 60 * w));
        double speed = 2 + 4 * Math.abs(Math.sin(la)) + 1.5 * (1 + Math.sin(phase)) + 2 * Math.max(0, w) + sun;
        double dir = (Math.abs(la) > Math.toRadians(30) ? 0 : Math.PI) + 1.2 * Math.sin(0.8 * phase + 0.3);
        double pmsl = 101325 + 900 * Math.sin(phase) - 700 * w + 250 * Math.cos(2 * la)
                + 80 * Math.cos(4 * Math.PI * (solarHour(lo, t) - 10) / 24);
        double v;
        switch (param) {
            case "TMP": v = tmp; break;
            case "TMAX": v = Math.max(tmp, temperature(la, lo, run, t - 10800)) + 0.3; break;
            case "TMIN": v = Math.min(tmp, temperature(la, lo, run, t - 10800)) - 0.3; break;
            case "RH": v = rh; break;
            case "DPT":                                              // Magnus formula
                double g = Math.log(rh / 100) + 17.62 * tc / (243.12 + tc);
                v = 243.12 * g / (17.62 - g) + 273.15; break;
            case "APTMP": {
                double kmh = speed * 3.6, e = rh / 100 * 6.105 * Math.exp(17.27 * tc / (237.7 + tc));
                if (tc <= 10 && kmh > 4.8)                           // wind chill
                    v = 273.15 + 13.12 + 0.6215 * tc - 11.37 * Math.pow(kmh, 0.16) + 0.3965 * tc * Math.pow(kmh, 0.16);
                else if (tc >= 27) v = tmp + 0.33 * e - 0.7 * speed - 4; // apparent temperature in heat
                else v = tmp;
                break;
            }
            case "UGRD": v = speed * Math.cos(dir); break;
            case "VGRD": v = speed * Math.sin(dir); break;
            case "GUST": v = 1.4 * speed + 1.5 + 6 * Math.max(0, w - 0.5); break;
            case "PRMSL": v = pmsl; break;
            case "PRES": v = pmsl * Math.exp(-elevation(la, lo) / (29.27 * tmp)); break;
            case "PRATE": v = prate; break;
            case "CPRAT": v = prate * (tc > 5 ? 0.3 + 0.5 * sun : 0.1); break;
            case "CRAIN": v = prate > 0 && tc > 0.5 ? 1 : 0; break;
            case "CFRZR": v = prate > 0 && tc <= 0.5 && tc > -0.7 ? 1 : 0; break;
            case "CICEP": v = prate > 0 && tc <= -0.7 && tc > -2 ? 1 : 0; break;
            case "CSNOW": v = prate > 0 && tc <= -2 ? 1 : 0; break;
            case "CPOFP": v = prate > 0 ? Math.min(100, Math.max(0, 50 - 40 * tc)) : 0; break;
            case "TCDC": v = cloud; break;
            case "VIS": v = prate > 0 ? 24100 / (1 + prate * 8000) : rh >= 97 ? 400 + (100 - rh) * 300
                    : 24100 - 150 * Math.max(0, rh - 80); break;
            case "4LFTX": v = 6 + 2 * Math.sin(phase) - (10 * Math.max(0, (tmp - 288) / 15) + 3 * sun) * rh / 100; break;
            case "DUVB": v = 10 * sun * sun * (1 - 0.6 * cloud / 100); break;
            default: throw new IllegalArgumentException(param);
        }
        double scale = Math.pow(10, decimals(param));
        return (float) (Math.round(v * scale) / scale);
    }

    private static int decimals(String param) {
        for (String[] p : PARAMS) if (p[0].equals(param)) return Integer.parseInt(p[4]);
        return 2;
    }

    /** 2 m temperature (K): latitude and season, a diurnal cycle by local solar hour, travelling waves. */
    private static double temperature(double la, double lo, long run, long t) {
        double season = -Math.cos(2 * Math.PI * (dayOfYear(t) + 10) / 365.2422);   // +1 near 21 June
        double amplitude = (3 + 4 * Math.cos(la)) * (1 - 0.4 * Math.max(0, wetness(la, lo, t)));
        return 273.15 + 28 - 40 * Math.sin(la) * Math.sin(la) + 14 * Math.sin(la) * season
                + amplitude * Math.cos(2 * Math.PI * (solarHour(lo, t) - 15) / 24)
                + 4 * Math.sin(synoptic(la, lo, run, t)) + 0.3 * Math.sin(run / 21600.0);
    }

    /** Phase of eastward travelling pressure waves (about 4.5 days); each run is shifted a little. */
    private static double synoptic(double la, double lo, long run, long t) {
        return 2 * Math.PI * t / (4.5 * 86400) - 3 * lo + 2 * la + 0.05 * ((run / 21600) % 7);
    }

    /** -1 (dry) .. 1 (wet); precipitation above 0.5. */
    private static double wetness(double la, double lo, long t) {
        double p = 2 * Math.PI * t / (3.5 * 86400) - 2 * lo + 3 * la;
        return 0.65 * Math.sin(p + 1.7) + 0.35 * Math.sin(2 * p + 0.5);
    }

    private static double dayOfYear(long t) {
        return (t / 86400.0) % 365.2422;
    }

    private static double solarHour(double lo, long t) {
        return ((t % 86400) / 3600.0 + Math.toDegrees(lo) / 15) % 24;
    }

    /** Sine of the sun's elevation. */
    private static double sunElevation(double la, double lo, long t) {
        double dec = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (dayOfYear(t) + 10) / 365.2422));
        double hourAngle = Math.toRadians(15 * (solarHour(lo, t) - 12));
        return Math.sin(la) * Math.sin(dec) + Math.cos(la) * Math.cos(dec) * Math.cos(hourAngle);
    }

    /** Made-up terrain height (m), 0 on about half of the globe. */
    private static double elevation(double la, double lo) {
        return Math.max(0, 900 * Math.sin(2 * lo + 0.5) * Math.cos(1.7 * la));
    }

    /** A 64 x 64 PNG: grey moon disc lit from the right with a few darker seas, transparent around. */
    private static byte[] moonPicture() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++) {
                double dx = (x - 31.5) / 30, dy = (y - 31.5) / 30, r2 = dx * dx + dy * dy;
                if (r2 > 1) continue;
                double light = 0.55 + 0.45 * Math.max(0, 0.5 * dx + 0.85 * Math.sqrt(1 - r2));
                if (Math.sin(5 * dx + 1) * Math.cos(4 * dy - 0.5) > 0.55) light *= 0.75;
                int grey = (int) Math.round(255 * Math.min(1, light));
                img.setRGB(x, y, 0xFF000000 | grey << 16 | grey << 8 | grey);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) {
        ForecastServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println(s.baseUrl());
    }
}
