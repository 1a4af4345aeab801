// Stand-in for the forecast server that Widgets.site(c) names, which can't be had here. It
// listens on 127.0.0.1 (the test build's site_url points there) and computes each answer from
// the request, the clock and towns.csv beside this file. Surefire starts it as a run listener.
package forecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ForecastServer extends RunListener {
    static final int PORT = 18787;
    static final String DATA = "stubs/server/forecast/towns.csv";
    static final ZoneId SK = ZoneId.of("Europe/Bratislava");
    static final String[] DAYS = {"Po", "Ut", "St", "Št", "Pi", "So", "Ne"};
    static final String[] AIR_COLORS = {"#50F0E6", "#50CCAA", "#F0E641", "#FF5050", "#960032", "#7D2181"};
    static final String[] AIR_LABELS = {"Dobré", "Prijateľné", "Mierne", "Zlé", "Veľmi zlé", "Extrémne zlé"};
    static final int[] PM10_BANDS = {20, 40, 50, 100, 150};

    record Town(String slug, String obec, String okres, double lat, double lon, double t,
                String kind, double pm10) {}

    static final List<Town> towns = new ArrayList<>();
    static final List<double[]> outline = new ArrayList<>();
    private static HttpServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(";");
            if (f[0].equals("sk")) {
                for (int i = 1; i < f.length; i++) {
                    String[] p = f[i].trim().split(" ");
                    outline.add(new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])});
                }
            } else towns.add(new Town(f[0], f[1], f[2], Double.parseDouble(f[3]),
                    Double.parseDouble(f[4]), Double.parseDouble(f[5]), f[6], Double.parseDouble(f[7])));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/api/app", ForecastServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "forecast-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    static void handle(HttpExchange x) throws IOException {
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        int code = 200;
        String body;
        try {
            switch (x.getRequestURI().getPath()) {
                case "/api/app/mapa": body = map().toString(); break;
                case "/api/app/hladat": body = search(q.getOrDefault("q", "")).toString(); break;
                case "/api/app": {
                    Town t;
                    if (q.containsKey("obec")) t = bySlug(q.get("obec"));
                    else {
                        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                        if (!inside(lon, lat)) { code = 404; body = "{\"error\":\"outside\"}"; break; }
                        t = nearest(lat, lon);
                    }
                    if (t == null) { code = 404; body = "{\"error\":\"unknown town\"}"; }
                    else body = forecast(t, Instant.now()).toString();
                    break;
                }
                default: code = 404; body = "{\"error\":\"not found\"}";
            }
        } catch (Exception e) {
            code = 400;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static Town bySlug(String slug) {
        for (Town t : towns) if (t.slug.equals(slug)) return t;
        return null;
    }

    static Town nearest(double lat, double lon) {
        Town best = null;
        double bd = Double.MAX_VALUE;
        for (Town t : towns) {
            double dx = (t.lon - lon) * Math.cos(Math.toRadians(lat)), dy = t.lat - lat, d = dx * dx + dy * dy;
            if (d < bd) { bd = d; best = t; }
        }
        return best;
    }

    /** Ray casting over the outline. */
    static boolean inside(double lon, double lat) {
        boolean in = false;
        for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
            double[] a = outline.get(i), b = outline.get(j);
            if ((a[1] > lat) != (b[1] > lat) && lon < (b[0] - a[0]) * (lat - a[1]) / (b[1] - a[1]) + a[0]) in = !in;
        }
        return in;
    }

    /** The sun's height above the horizon in degrees (low-precision solar position). */
    static double sunHeight(double lat, double lon, Instant at) {
        double d = at.toEpochMilli() / 86_400_000.0 - 10957.5;
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double l = Math.toRadians(280.459 + 0.98564736 * d + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        double ra = Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l)), dec = Math.asin(Math.sin(e) * Math.sin(l));
        double ha = Math.toRadians((18.697374558 + 24.06570982441908 * d) * 15 + lon) - ra;
        double la = Math.toRadians(lat);
        return Math.toDegrees(Math.asin(Math.sin(la) * Math.sin(dec) + Math.cos(la) * Math.cos(dec) * Math.cos(ha)));
    }

    /** The clear and partly kinds turn to their night forms with the sun down. */
    static String kindAt(String kind, double sun) {
        if (sun >= 0) return kind;
        return kind.equals("sun") ? "night" : kind.equals("partly") ? "npartly" : kind;
    }

    static String text(String kind) {
        switch (kind) {
            case "sun": case "night": return "jasno";
            case "partly": case "npartly": return "polooblačno";
            case "rain": return "dážď";
            case "snow": return "sneh";
            case "storm": return "búrka";
            default: return "oblačno";
        }
    }

    static double precip(String kind) {
        return kind.equals("storm") ? 4.2 : kind.equals("rain") ? 1.3 : kind.equals("snow") ? 0.6 : 0;
    }

    /** Daily swing around the current reading, warmest at 15:00. */
    static double tAt(Town t, ZonedDateTime now, ZonedDateTime at) {
        double swing = 4 * Math.cos((at.getHour() - 15) / 24.0 * 2 * Math.PI)
                - 4 * Math.cos((now.getHour() - 15) / 24.0 * 2 * Math.PI);
        return Math.round((t.t + swing) * 10) / 10.0;
    }

    static JSONObject forecast(Town t, Instant at) throws Exception {
        ZonedDateTime now = at.atZone(SK);
        double sun = sunHeight(t.lat, t.lon, at);
        String kind = kindAt(t.kind, sun);
        JSONObject o = new JSONObject()
                .put("slug", t.slug).put("obec", t.obec).put("lat", t.lat).put("lon", t.lon)
                .put("sun", Math.round(sun * 10) / 10.0).put("night", sun < 0)
                .put("measured", at.truncatedTo(ChronoUnit.MINUTES).toString())
                .put("tip", tip(kind, t.t));
        double feels = t.t < 10 ? t.t - 2.5 : t.t;
        o.put("now", new JSONObject().put("t", t.t).put("feels", Math.round(feels * 10) / 10.0)
                .put("kind", kind).put("text", text(kind)));
        JSONArray hours = new JSONArray();
        double min = t.t, max = t.t;
        for (int i = 1; i <= 24; i++) {
            ZonedDateTime h = now.truncatedTo(ChronoUnit.HOURS).plusHours(i);
            double th = tAt(t, now, h);
            String k = kindAt(t.kind, sunHeight(t.lat, t.lon, h.toInstant()));
            hours.put(new JSONObject().put("time", String.format(Locale.ROOT, "%02d:00", h.getHour()))
                    .put("t", th).put("kind", k).put("precip", precip(k)));
            if (i <= 23 - now.getHour()) { min = Math.min(min, th); max = Math.max(max, th); }
        }
        o.put("hours", hours).put("today", new JSONObject().put("min", min).put("max", max));
        JSONArray days = new JSONArray();
        for (int i = 0; i < 5; i++) {
            ZonedDateTime day = now.plusDays(i);
            double hi = Math.round((t.t + 3 - (i % 3)) * 10) / 10.0;
            days.put(new JSONObject().put("name", i == 0 ? "Dnes" : DAYS[day.getDayOfWeek().getValue() - 1])
                    .put("kind", t.kind).put("max", hi).put("min", Math.round((hi - 7) * 10) / 10.0)
                    .put("precip", Math.round(precip(t.kind) * 30) / 10.0));
        }
        o.put("days", days);
        return o.put("air", air(t, now));
    }

    static String tip(String kind, double temp) {
        if (kind.equals("rain") || kind.equals("storm")) return "Dnes bez dáždnika nevychádzaj.";
        if (kind.equals("snow")) return "Sneží – šál a teplé topánky.";
        if (temp < 5) return "Je chladno, obleč sa teplo.";
        return kind.equals("sun") ? "Slnečno – nezabudni na okuliare." : "Pokojný deň, počasie bez prekvapení.";
    }

    static JSONObject air(Town t, ZonedDateTime now) throws Exception {
        int band = 0;
        while (band < PM10_BANDS.length && t.pm10 >= PM10_BANDS[band]) band++;
        JSONObject a = new JSONObject().put("band", band).put("color", AIR_COLORS[band])
                .put("colors", new JSONArray(AIR_COLORS)).put("label", AIR_LABELS[band]).put("by", "PM10");
        int m = now.getMonthValue();
        if (m >= 11 || m == 1) return a.put("pollenOff", true);
        String[] names = m <= 4 ? new String[]{"Lieska", "Jelša", "Breza"}
                : m <= 7 ? new String[]{"Trávy", "Lipa"} : new String[]{"Ambrózia", "Palina"};
        JSONArray pollen = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            int level = Math.max(0, 3 - i - (int) (t.pm10 / 40));
            pollen.put(new JSONObject().put("name", names[i]).put("level", level)
                    .put("text", new String[]{"žiadny", "nízky", "stredný", "vysoký"}[level]));
        }
        return a.put("pollen", pollen);
    }

    static JSONObject map() throws Exception {
        JSONArray st = new JSONArray(), sk = new JSONArray(), list = new JSONArray();
        for (Town t : towns) {
            st.put(new JSONArray().put(t.lon).put(t.lat).put(t.t));
            list.put(new JSONObject().put("lat", t.lat).put("lon", t.lon).put("t", t.t));
        }
        for (double[] p : outline) sk.put(new JSONArray().put(p[0]).put(p[1]));
        return new JSONObject().put("measured", Instant.now().truncatedTo(ChronoUnit.MINUTES).toString())
                .put("st", st).put("sk", sk).put("towns", list);
    }

    static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static JSONArray search(String q) throws Exception {
        JSONArray out = new JSONArray();
        for (Town t : towns)
            if (plain(t.obec).contains(plain(q.trim())))
                out.put(new JSONObject().put("slug", t.slug).put("obec", t.obec).put("okres", t.okres));
        return out;
    }
}
