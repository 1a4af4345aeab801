/*
 * Holds the shared machinery for both home-screen widget kinds: per-widget settings, downloads,
 * caching, rendering and the tap action. Settings (Cfg) and downloaded JSON share one
 * SharedPreferences file under prefixed keys. update chooses network or cache through fresh,
 * fetchFor and get, merges map data for the map layout, and passes the result to show. show draws
 * the whole widget as bitmaps through Art in build and layers, then pushes the RemoteViews.
 * Location mode caches under the key "here" and records the coordinates it was fetched for;
 * refresh runs updates on a background thread and show renders under the class lock.
 */
package eu.vellezo.nebo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Zdieľané jadro oboch widgetov: endpoint, stiahnutie, update, tap.
 * Ikony predpovede sú vlastné vektorové kresby (drawable/wx_*), nie font.
 */
final class Widgets {

    /**
     * One preferences file holds the keys cfg-<id>, alt-<id>, json-<key>, at-<key>, json-here,
     * json-here-of, here-sk and json-mapa.
     */
    static final String PREFS = "nebo-widget";

    /** Obrazové témy. */
    static final String[] THEMES = {"nebo", "dark", "light", "clear", "you", "system"};
    /**
     * Matched to THEMES by index; both arrays have six entries.
     */
    static final String[] THEME_NAMES = {"Živé nebo", "Tmavé sklo", "Svetlé sklo", "Priehľadný", "Farby telefónu", "Podľa telefónu"};

    /** Obsahové vzhľady widgetu. */
    static final String[] LAYOUTS = {"now", "graph", "nowdays", "days", "hours", "map", "air", "frog"};
    /**
     * Matched to LAYOUTS by index; both arrays have eight entries.
     */
    static final String[] LAYOUT_NAMES = {"Teraz", "Teraz + graf 24 h", "Teraz + dni", "Dni", "Hodiny", "Slovensko teraz", "Ovzdušie a peľ", "Nerosnička"};

    /**
     * Base URL from a string resource, prefixed to every API path and to the tap link.
     */
    static String site(Context c) {
        return c.getString(R.string.site_url);
    }

    /** Cooldown: najviac jedno sieťové volanie na kľúč cache za 8 min. */
    static final long FRESH_MS = 8 * 60 * 1000L;

    /**
     * A missing or unparsable entry gives defaults, whose layout depends on whether the widget is
     * wide.
     */
    static Cfg cfg(Context c, int id) {
        String json = c.getSharedPreferences(PREFS, 0).getString("cfg-" + id, null);
        return Cfg.of(json, isWide(c, id));
    }

    /**
     * Written with apply, so the write finishes in the background.
     */
    static void save(Context c, int id, Cfg cfg) {
        c.getSharedPreferences(PREFS, 0).edit().putString("cfg-" + id, cfg.json().toString()).apply();
    }

    static String cached(Context c, String slug) {
        return c.getSharedPreferences(PREFS, 0).getString("json-" + slug, null);
    }

    /** Kľúč cache: "here" keď je zapnutá Poloha, inak slug obce. */
    static String keyFor(Context c, Cfg cfg) {
        return byHere(c, cfg) ? "here" : cfg.slug;
    }

    /** Stiahlo sa už za posledných FRESH_MS? Pri polohe musí navyše cache
        patriť k aktuálnej polohe. */
    private static boolean fresh(Context c, Cfg cfg) {
        // Timestamps live under at-<key>, so location mode and town mode are aged separately.
        SharedPreferences p = c.getSharedPreferences(PREFS, 0);
        long t = p.getLong("at-" + keyFor(c, cfg), 0);
        long now = System.currentTimeMillis();
        // The string compared is the "lat,lon" text that fetchFor writes, so both must keep the
        // same format.
        if (byHere(c, cfg) && !hereKey(c).equals(p.getString("json-here-of", ""))) {
            return false; // poloha sa zmenila — stiahni
        }
        // A missing timestamp (0) or one later than now counts as stale. Example: fetched 5 min
        // ago gives 300000 < 480000, so it is fresh.
        return cachedFor(c, cfg) != null && t <= now && (now - t) < FRESH_MS;
    }

    /** Bod polohy ako text, alebo "" keď polohy niet. */
    static String hereKey(Context c) {
        double[] ll = Loc.point(c);
        // Uses the same ll[0] + "," + ll[1] format as json-here-of.
        return ll == null ? "" : ll[0] + "," + ll[1];
    }

    /**
     * Data and download time go in one edit, so a cache entry and its age are stored together.
     */
    private static void store(Context c, String key, String json) {
        c.getSharedPreferences(PREFS, 0).edit()
                .putString("json-" + key, json)
                .putLong("at-" + key, System.currentTimeMillis()).apply();
    }

    /** Všetky ID našich widgetov (malý aj široký). */
    static int[] allIds(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        int[] small = m.getAppWidgetIds(new ComponentName(c, WidgetSmall.class));
        int[] wide = m.getAppWidgetIds(new ComponentName(c, WidgetWide.class));
        // Small widget IDs come first, then wide ones.
        int[] out = new int[small.length + wide.length];
        System.arraycopy(small, 0, out, 0, small.length);
        System.arraycopy(wide, 0, out, small.length, wide.length);
        return out;
    }

    /** Ak je umiestnený aspoň jeden widget, naplánuj obnovu a spusti ju hneď. */
    static void refreshAllIfStale(Context c) {
        // Throwable is caught and logged, so a failure here never reaches the caller.
        try {
            if (allIds(c).length == 0) return;
            RefreshJob.schedule(c);
            RefreshJob.runNow(c);
        } catch (Throwable t) {
            Log.w("NEBO", "refreshAllIfStale", t);
        }
    }

    /** Je widget skutočne v režime Polohy? (zapnutá, povolená a poloha je známa) */
    static boolean byHere(Context c, Cfg cfg) {
        // If any of the three conditions fails, the widget falls back to its configured town.
        return cfg.here && Loc.allowed(c) && Loc.point(c) != null;
    }

    /** Cache zodpovedajúca režimu widgetu (poloha alebo obec). */
    static String cachedFor(Context c, Cfg cfg) {
        if (byHere(c, cfg))
            return c.getSharedPreferences(PREFS, 0).getString("json-here", null);
        return cached(c, cfg.slug);
    }

    /** Stiahne pre widget v ľubovoľnom režime (poloha → /api/app?lat,lon). */
    static String fetchFor(Context c, Cfg cfg) throws Exception {
        if (!byHere(c, cfg)) return fetch(c, cfg.slug);
        double[] ll = Loc.point(c);
        SharedPreferences p = c.getSharedPreferences(PREFS, 0);
        try {
            // A 404 whose body says the point is outside Slovakia arrives from get as Outside,
            // handled by the catch below.
            String j = get(site(c) + "/api/app?lat=" + ll[0] + "&lon=" + ll[1]);
            try { // zapamätaj si slug obce pri polohe
                String slug = new JSONObject(j).optString("slug", "");
                // The town found for the location is kept as here-sk for the outside fallback
                // below.
                if (!slug.isEmpty()) p.edit().putString("here-sk", slug).apply();
            } catch (Exception _e) {}
            store(c, "here", j);
            // Records which point this cache belongs to, so fresh refetches once the location
            // moves.
            c.getSharedPreferences(PREFS, 0).edit().putString("json-here-of", ll[0] + "," + ll[1]).apply();
            return j;
        } catch (Outside e) {
            // Mimo Slovenska → dáta poslednej známej obce, označené ako "outside".
            String j = get(site(c) + "/api/app?obec=" + Uri.encode(p.getString("here-sk", cfg.slug)));
            // The fallback town is here-sk from the last successful location fetch, or the
            // widget's own slug. The data is tagged outside:true; a body that does not parse is
            // stored as received.
            try { JSONObject jo = new JSONObject(j); jo.put("outside", true); j = jo.toString(); } catch (Exception je) {}
            store(c, "here", j);
            // The point is recorded here too, so the same outside location is not refetched within
            // FRESH_MS.
            c.getSharedPreferences(PREFS, 0).edit().putString("json-here-of", ll[0] + "," + ll[1]).apply();
            return j;
        }
    }

    /** Zmaže nastavenia odobratých widgetov. */
    static void forget(Context c, int[] ids) {
        SharedPreferences.Editor e
                = c.getSharedPreferences(PREFS, 0).edit();
        // Also drops the alternating-layout flag that show keeps per widget.
        for (int i : ids) e.remove("cfg-" + i).remove("alt-" + i);
        e.apply();
    }

    /** Obnoví dané widgety vo vlákne; done sa zavolá po dokončení. */
    static void refresh(Context c, AppWidgetManager m, int[] ids, Runnable done) {
        // This overload always allows the network; fresh can still cancel it.
        refresh(c, m, ids, true, done);
    }

    static void refresh(Context c, AppWidgetManager m, int[] ids, boolean force, Runnable done) {
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                // Widgets reached after 30 s are drawn with force false, so only from cache.
                long budget = SystemClock.elapsedRealtime() + 30_000; // sieť len prvých 30 s
                for (int id : ids) {
                    // Fetch errors are absorbed inside update; any other exception ends the loop
                    // for the remaining IDs.
                    update(app, m, id, force && SystemClock.elapsedRealtime() < budget);
                }
            } catch (Exception ignored) {
            } finally {
                // Runs in finally, so the callback fires even when the loop stops early.
                if (done != null) done.run();
            }
        }).start();
    }

    /** Jeden widget: sieť (ak treba), inak cache. */
    static void update(Context c, AppWidgetManager m, int id) {
        update(c, m, id, true);
    }

    static void update(Context c, AppWidgetManager m, int id, boolean force) {
        Cfg cfg = cfg(c, id);
        // Čerstvá cache (< FRESH_MS) → bez siete.
        if (force && fresh(c, cfg)) force = false;
        String json = null;
        if (force) {
            try { json = fetchFor(c, cfg); }
            catch (Exception e) { /* cache */ }
        }
        // Used when not forced, when the cache is fresh, or when the download failed.
        if (json == null) json = cachedFor(c, cfg);
        // The map layout merges the map data into the JSON to draw: fetched when force is set,
        // otherwise taken from the stored copy.
        String shown = cfg.layout.equals("map") // vzhľad mapy potrebuje aj dáta mapy
                ? (force ? withMap(c, json) : withCachedMap(c, json))
                : json;
        // shown is null only when there is neither fresh nor cached data, and then the widget
        // shows the offline status.
        show(c, m, id, shown, cfg, shown == null ? "bez pripojenia" : null);
    }

    /** Vykreslí widget; layout sa pri každej aktualizácii strieda podľa príznaku alt-ID. */
    static void show(Context c, AppWidgetManager m, int id, String json, Cfg cfg, String stav) {
        // The class lock keeps concurrent refresh threads from interleaving the flag toggle and
        // the widget push.
        synchronized (Widgets.class) {
            int[] wh = sizePx(c, id);
            SharedPreferences p = c.getSharedPreferences(PREFS, 0);
            boolean had = p.getBoolean("alt-" + id, false);
            // commit writes synchronously, so the next call reads the flipped flag.
            p.edit().putBoolean("alt-" + id, !had).commit();
            // Example: flag absent (false) gives widget_zaba_b and stores true; the next update
            // gives widget_art and stores false.
            int layout = !had ? R.layout.widget_zaba_b : R.layout.widget_art;
            RemoteViews views = build(c, json, cfg, id, stav, wh[0], wh[1], layout);
            m.updateAppWidget(id, views);
        }
    }

    /** Stiahne /api/app pre obec a uloží do cache. */
    static String fetch(Context c, String obec) throws Exception {
        String json = get(site(c) + "/api/app?obec=" + Uri.encode(obec));
        // Cached under the town slug as given, matching cached() and keyFor().
        store(c, obec, json);
        return json;
    }

    /** Doplní dáta mapy z uloženej cache json-mapa (bez siete). */
    static String withCachedMap(Context c, String json) {
        String cm = c.getSharedPreferences(PREFS, 0).getString("json-mapa", null);
        // Without data or without a stored map, the input comes back unchanged.
        if (json == null || cm == null) return json;
        try { JSONObject jo = new JSONObject(json); jo.put("map", new JSONObject(cm)); return jo.toString(); }
        catch (Exception e) { return json; }
    }

    /** Stiahne /api/app/mapa a doplní ju k dátam; pri zlyhaní použije uloženú mapu. */
    static String withMap(Context c, String json) {
        if (json == null) return null;
        String m;
        try { m = get(site(c) + "/api/app/mapa");
            // A successful download replaces the stored map used by withCachedMap.
            c.getSharedPreferences(PREFS, 0).edit().putString("json-mapa", m).apply(); }
        catch (Exception e) {
            m = c.getSharedPreferences(PREFS, 0).getString("json-mapa", null);
        }
        // With no downloaded or stored map, the data is shown without a map.
        if (m == null) return json;
        try { JSONObject jo = new JSONObject(json); jo.put("map", new JSONObject(m)); return jo.toString(); }
        catch (Exception e) { return json; }
    }

    /** Veľkosť widgetu v px; šírka je obmedzená na 1400 px, výška v rovnakom pomere. */
    static int[] sizePx(Context c, int id) {
        // The size options are in dp; the minimum width and maximum height are used.
        Bundle opt = AppWidgetManager.getInstance(c).getAppWidgetOptions(id);
        float d = c.getResources().getDisplayMetrics().density;
        boolean wide = isWide(c, id);
        int w = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, wide ? 320 : 160);
        int h = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 160);
        // Missing or zero options fall back to 320×160 dp for wide and 160×160 dp for small
        // widgets.
        if (w <= 0) w = wide ? 320 : 160;
        if (h <= 0) h = 160;
        float fw = w * d;
        // Example: 320×160 dp at density 3 gives 960×480 px with k = 1; 200 dp at density 8 is
        // 1600 px, so k = 0.875 and the result is 1400×1120 px.
        float k = Math.min(1.0f, 1400.0f / fw);
        return new int[]{Math.round(fw * k), Math.round(h * d * k)};
    }

    /** Celý widget je obrázok vykreslený cez Art.render v rozmere widgetu. */
    static RemoteViews build(Context c, String json, Cfg cfg, int id, String stav, int wpx, int hpx) {
        // Uses widget_art as the layout.
        return build(c, json, cfg, id, stav, wpx, hpx, R.layout.widget_art);
    }

    static RemoteViews build(Context c, String json, Cfg cfg, int id, String stav, int wpx, int hpx, int layout) {
        RemoteViews v = new RemoteViews(c.getPackageName(), layout);

        JSONObject j = null;
        if (json != null) {
            // A corrupt cache leaves j null, so Art draws the no-data state and animation is
            // turned off.
            try { j = new JSONObject(json); } catch (Exception e) { /* poškodená cache */ }
        }
        // Značka starej polohy ide do dát, kreslí ju Art.
        if (j != null) {
            try { if (Loc.old(c, cfg)) j.put("locOld", true); } catch (Exception e) {}
        }
        boolean animate = cfg.anim && j != null; // animácie len keď sú dáta

        Bitmap art = Art.render(c, j, cfg, wpx, hpx, stav, animate);
        Bitmap artN = art;
        // For the system theme, two copies of cfg are made through JSON so the original is not
        // changed. art then holds the light render and artN the dark one; otherwise both fields
        // point to the same bitmap.
        if (cfg.theme.equals("system")) {
            // Téma podľa telefónu: svetlá verzia pre deň, tmavá pre noc.
            Cfg cl = Cfg.of(cfg.json().toString(), false),
                    cd = Cfg.of(cfg.json().toString(), false);
            cl.theme = "light"; cd.theme = "dark";
            art = Art.render(c, j, cl, wpx, hpx, stav, animate);
            artN = Art.render(c, j, cd, wpx, hpx, stav, animate);
        }
        v.setImageViewBitmap(R.id.art, art);      // deň vrstva
        v.setImageViewBitmap(R.id.art_night, artN); // noc vrstva

        // Vyčisti všetky vrstvy animácií a skry ich.
        int[] vrst = {R.id.fx_drift, R.id.fx_drift2, R.id.fx_fade, R.id.fx_fade2,
                R.id.fx_rain, R.id.fx_rain2, R.id.fx_snow, R.id.fx_snow2,
                R.id.frog_peek, R.id.frog_still};
        // Every layer container is emptied and hidden first, so only the layers added by layers()
        // for this update are shown.
        for (int vr : vrst) { v.removeAllViews(vr); v.setViewVisibility(vr, View.GONE); }
        // The bitmap matching the current night state is passed on. The last argument is true only
        // for the system theme, where two main bitmaps already use memory.
        if (animate) layers(c, v, j, cfg, wpx, hpx, Art.night(c) ? artN : art, artN != art);

        // Popis pre čítačky obrazovky
        v.setContentDescription(R.id.art, describe(j, cfg));
        // Both day and night layers get the same description, since either may be visible.
        v.setContentDescription(R.id.art_night, describe(j, cfg));

        // Ťuknutie otvorí aplikáciu na stránke obce.
        String slug = j != null ? j.optString("slug", cfg.slug) : cfg.slug;
        // Location mode adds poloha=1 to the link.
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse(site(c) + "/obec/" + slug + "?utm_source=android-widget&av=18" + (byHere(c, cfg) ? "&poloha=1" : "")));
        // An explicit class makes the link open in this app's StartActivity instead of a browser.
        i.setClassName(c, StartActivity.class.getName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The widget ID is the request code, so each widget keeps its own PendingIntent.
        // FLAG_IMMUTABLE is required on newer Android versions.
        v.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(c, id, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return v;
    }

    // ── Vrstvené animácie ──────────────────────────────────

    /** Odhad pamäte bitmapy na celú obrazovku (w × h × 6 bajtov). */
    private static long maxBitmapBytes(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // API 30+ reads the largest window bounds; older versions use the real metrics of the
        // default display.
        if (Build.VERSION.SDK_INT >= 30) {
            Rect b = wm.getMaximumWindowMetrics().getBounds();
            dm.widthPixels = b.width(); dm.heightPixels = b.height();
        } else wm.getDefaultDisplay().getRealMetrics(dm);
        // Matches the platform cap on total RemoteViews bitmap memory: screen width × height × 4
        // bytes × 1.5.
        return (long) dm.widthPixels * 6 * dm.heightPixels;
    }

    /** Pridá vrstvy animácií a žabku, kým sa zmestia do 60 % pamäťového stropu. */
    private static void layers(Context c, RemoteViews v, JSONObject j,
                               Cfg cfg, int wpx, int hpx, Bitmap akt, boolean dvaTvari) {
        String pkg = c.getPackageName();
        // Estimated at 4 bytes per pixel for one full-size bitmap.
        long bytes = (long) wpx * 4 * hpx;
        long pamat = (dvaTvari ? 2 : 1) * bytes; // už použitá pamäť (jedna alebo dve hlavné bitmapy)
        final float CEL = 0.50f; // mierka vrstiev animácie
        // Example: a 1080×2400 screen gives 15,552,000 bytes, so LIMIT is 9,331,200.
        long LIMIT = maxBitmapBytes(c) * 6 / 10;
        for (String typ : Art.fxKinds(c, j, cfg)) {
            float pam = bytes * CEL * CEL;
            // Each effect kind is counted as two half-scale bitmaps before it is added. Example:
            // 960×480 px gives bytes 1,843,200 and pam 460,800; one main bitmap plus one kind must
            // stay within LIMIT. The loop stops at the first kind that does not fit.
            if (pamat + (long) (pam * 2) > LIMIT) break;
            int idA = typ.equals("rain") ? R.id.fx_rain : typ.equals("snow") ? R.id.fx_snow
                      : typ.equals("drift") ? R.id.fx_drift : R.id.fx_fade;
            int idB = typ.equals("rain") ? R.id.fx_rain2 : typ.equals("snow") ? R.id.fx_snow2
                      : typ.equals("drift") ? R.id.fx_drift2 : R.id.fx_fade2;
            // druhá fáza: hviezdy majú vlastnú, glow žiadnu, ostatné tú istú
            Bitmap b = Art.fx(c, j, cfg, wpx, hpx, typ, 0, CEL, akt);
            Bitmap bDruh = typ.equals("stars") ? Art.fx(c, j, cfg, wpx, hpx, typ, 1, CEL, akt)
                         : typ.equals("glow") ? null : b;
            // The A container holds the first and second phase bitmaps and B holds them in reverse
            // order, so the two containers start from opposite phases. glow fills the second slot
            // with an empty view.
            v.addView(idA, vrstva(pkg, b));
            v.addView(idA, bDruh != null ? vrstva(pkg, bDruh) : new RemoteViews(pkg, R.layout.widget_empty));
            v.addView(idB, bDruh != null ? vrstva(pkg, bDruh) : new RemoteViews(pkg, R.layout.widget_empty));
            v.addView(idB, vrstva(pkg, b));
            v.setViewVisibility(idA, View.VISIBLE);
            v.setViewVisibility(idB, View.VISIBLE);
            // Only stars render a distinct second bitmap; the other kinds reuse b, so they are
            // counted once.
            pamat += (long) pam * (bDruh != null && bDruh != b ? 2 : 1);
        }
        // Žabka: fázy života sa vykreslia v mierke podľa zvyšnej pamäte.
        Art.Spot sp = Art.frogSpot(c, j, cfg, wpx, hpx);
        if (sp != null) {
            String[] phases = Art.frogLife(j, sp.big);
            Map<String, Bitmap> phaseArt = new LinkedHashMap<>();
            // The map keeps phase order and renders a repeated phase only once. The loop below
            // still adds a view for every entry of phases.
            for (String faza : phases) phaseArt.put(faza, null);
            // g is the scale left for each distinct phase, taken as the square root of the free
            // memory over full-size phase memory. Example: 4,000,000 free bytes, 3 phases and
            // bytes 1,843,200 give sqrt(0.723) ≈ 0.85.
            float g = (float) Math.min(1.0, Math.sqrt((double) Math.max(0, LIMIT - pamat) / (phaseArt.size() * bytes)));
            // Below 0.45 the frog is skipped entirely.
            if (g < 0.45f) return; // príliš málo pamäte
            for (String faza : phaseArt.keySet())
                phaseArt.put(faza, Art.frogLayer(c, j, cfg, wpx, hpx, sp, faza, g));
            RemoteViews life = new RemoteViews(pkg, R.layout.widget_frog_life);
            // Repeated phases reuse the same rendered bitmap but still get their own view.
            for (String faza : phases)
                life.addView(R.id.frog_life, vrstva(pkg, phaseArt.get(faza)));
            boolean stays = sp.big || cfg.frogStay; // žabka ostáva stále, inak len vykukne
            // A peeking frog is wrapped in one empty view before and three after.
            if (!stays) v.addView(R.id.frog_peek, new RemoteViews(pkg, R.layout.widget_empty));
            v.addView(stays ? R.id.frog_still : R.id.frog_peek, life);
            if (!stays) for (int i = 0; i < 3; i++) v.addView(R.id.frog_peek, new RemoteViews(pkg, R.layout.widget_empty));
            v.setViewVisibility(stays ? R.id.frog_still : R.id.frog_peek, View.VISIBLE);
        }
    }

    /** Jedna obrázková vrstva. */
    private static RemoteViews vrstva(String pkg, Bitmap b) {
        // Wraps one bitmap in the single-image layer layout.
        RemoteViews r = new RemoteViews(pkg, R.layout.widget_layer); r.setImageViewBitmap(R.id.layer, b); return r;
    }

    /** Textový popis widgetu pre čítačky obrazovky. */
    static String describe(JSONObject j, Cfg cfg) {
        // Without data, only the app name and the configured town are read out.
        if (j == null) return "NEBO AI, " + cfg.obec;
        JSONObject now = j.optJSONObject("now"), t = j.optJSONObject("today");
        // Missing now or today blocks are left out of the text.
        return j.optString("obec") + ", teraz "
                + (now != null ? fmt(now.optDouble("t"), 1) + " stupňa, " + now.optString("text") : "")
                + (t != null ? ", dnes " + fmt(t.optDouble("min"), 0) + " až " + fmt(t.optDouble("max"), 0) + " stupňov" : "");
    }

    /** Vektorová ikona počasia podľa kódu. */
    static int icon(String kind) {
        // Any unknown kind gets the cloud icon.
        switch (kind) {
            case "night":  return R.drawable.wx_night;
            case "npartly": return R.drawable.wx_npartly;
            case "partly": return R.drawable.wx_partly;
            case "rain": return R.drawable.wx_rain;
            case "snow": return R.drawable.wx_snow;
            case "storm": return R.drawable.wx_storm;
            case "sun":    return R.drawable.wx_sun;
            default:       return R.drawable.wx_cloud;
        }
    }

    /* ── formát čísel a farby teplôt ── */

    static String fmt(double v, int dec) {
        // NaN becomes a dash, so missing values never print as "NaN".
        if (Double.isNaN(v)) return "–";
        double r = Math.round(v * Math.pow(10, dec)) / Math.pow(10, dec);
        if (r == 0) r = 0; // -0 → 0
        // Rounds to dec decimals, uses a decimal comma and the typographic minus. Example:
        // fmt(-3.25, 1) rounds -32.5 to -32, giving "−3,2".
        String s = String.format(Locale.ROOT, "%." + dec + "f", Math.abs(r)).replace('.', ',');
        return (r < 0 ? "−" : "") + s;
    }

    /** Farba teploty: lineárna interpolácia medzi opornými bodmi. */
    static int tColor(double t) {
        // Each row holds a temperature in °C followed by R, G, B.
        double[][] st = {
            {-10, 120, 160, 255},
            {0,   130, 200, 255},
            {10,  140, 220, 170},
            {20,  250, 210, 110},
            {30,  255, 140, 90},
        };
        if (Double.isNaN(t)) return Color.rgb(234, 242, 244);
        // At or below -10 °C the first stop is used unchanged.
        if (t <= st[0][0]) return Color.rgb((int) st[0][1], (int) st[0][2], (int) st[0][3]);
        for (int i = 1; i < st.length; i++) {
            if (t <= st[i][0]) {
                // Example: t = 5 lies between 0 and 10, so f = 0.5, giving rgb(135, 210, 213); the
                // blue value 212.5 rounds up.
                double f = (t - st[i-1][0]) / (st[i][0] - st[i-1][0]);
                int r = (int) Math.round(st[i-1][1] + (st[i][1] - st[i-1][1]) * f);
                int g = (int) Math.round(st[i-1][2] + (st[i][2] - st[i-1][2]) * f);
                int b = (int) Math.round(st[i-1][3] + (st[i][3] - st[i-1][3]) * f);
                return Color.rgb(r, g, b);
            }
        }
        // Above 30 °C the last stop's color is kept.
        return Color.rgb(255, 140, 90);
    }

    /** Farba teploty na mape: lineárna interpolácia medzi opornými bodmi. */
    static int mapColor(double t) {
        // Same interpolation as tColor, with eight stops for the map palette.
        double[][] st = {
            {-10, 58, 96, 196},
            {-2,  86, 152, 214},
            {4,   118, 196, 205},
            {9,   150, 206, 140},
            {13,  238, 196, 72},
            {18,  236, 132, 52},
            {25,  212, 70, 44},
            {32,  150, 30, 60},
        };
        // A missing temperature is drawn grey.
        if (Double.isNaN(t)) return Color.rgb(153, 153, 153);
        if (t <= st[0][0]) return Color.rgb((int) st[0][1], (int) st[0][2], (int) st[0][3]);
        for (int i = 1; i < st.length; i++) {
            if (t <= st[i][0]) {
                // Example: t = 11 lies between 9 and 13, so f = 0.5, giving rgb(194, 201, 106).
                double f = (t - st[i-1][0]) / (st[i][0] - st[i-1][0]);
                int r = (int) Math.round(st[i-1][1] + (st[i][1] - st[i-1][1]) * f);
                int g = (int) Math.round(st[i-1][2] + (st[i][2] - st[i-1][2]) * f);
                int b = (int) Math.round(st[i-1][3] + (st[i][3] - st[i-1][3]) * f);
                return Color.rgb(r, g, b);
            }
        }
        // Above 32 °C the last stop's color is kept.
        return Color.rgb(150, 30, 60);
    }

    /** HTTP GET s timeoutmi. 404 s obsahom "outside" alebo "mimo Slovenska" → Outside. */
    static String get(String urlStr) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        // Connect time is capped at 6 s and each read at 8 s.
        c.setConnectTimeout(6000);
        c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent", "NEBO-AI-Android/1.4.2");
        // Caching is disabled on both client and request, so a refresh reaches the server.
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        try {
            int code = c.getResponseCode();
            // On 404 only, the error body is read in 2 KB chunks, stopping once at least 4096
            // bytes are collected, and checked for the outside markers.
            if (code == 404) {
                String body = "";
                try (InputStream es = c.getErrorStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                    if (es != null) { byte[] b = new byte[2048]; int n; while ((n = es.read(b)) > 0 && bo.size() < 4096) bo.write(b, 0, n); }
                    body = bo.toString("UTF-8");
                } catch (Exception e) {}
                if (body.contains("\"outside\"") || body.contains("mimo Slovenska")) throw new Outside();
            }
            // Any status other than 200, including a 404 without the markers, becomes a plain
            // Exception.
            if (code != 200) throw new Exception("HTTP " + code);
            // The whole successful body is read and decoded as UTF-8.
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                return bo.toString("UTF-8");
            }
        } finally {
            // The connection is closed on every path, including thrown errors.
            c.disconnect();
        }
    }

    /**
     * A widget is wide exactly when its ID is registered under WidgetWide.
     */
    static boolean isWide(Context c, int id) {
        int[] wide = AppWidgetManager.getInstance(c)
                .getAppWidgetIds(new ComponentName(c, WidgetWide.class));
        for (int w : wide) {
            if (w == id) return true;
        }
        return false;
    }

    /**
     * A separate type, so fetchFor can tell an outside location apart from other network failures.
     */
    static final class Outside extends Exception {
        Outside() { super("mimo Slovenska"); }
    }


    /**
     * Settings for one widget, stored as JSON under cfg-<id> and read back through of().
     */
    static final class Cfg {
        String slug = "bratislava", obec = "Bratislava";
        String theme = "nebo", layout = "now";
        int alpha = 100;
        boolean big = false, time = true, feels = true, frog = true, frogStay = false, anim = true, here = true;

        /**
         * Writes every field, so of() can restore an exact copy.
         */
        JSONObject json() {
            JSONObject j = new JSONObject();
            try {
                j.put("slug", slug).put("obec", obec).put("theme", theme)
                        .put("layout", layout).put("alpha", alpha)
                        .put("big", big).put("time", time).put("feels", feels).put("frog", frog).put("frogStay", frogStay).put("anim", anim).put("here", here);
            } catch (Exception ignored) {}
            return j;
        }

        /**
         * An unparsable string leaves all defaults. Missing keys keep their defaults, and a stored
         * layout overrides the width-based default.
         */
        static Cfg of(String json, boolean wide) {
            // Predvolený vzhľad závisí od šírky widgetu.
            Cfg c = new Cfg();
            c.layout = wide ? "graph" : "now";
            if (json != null) try {
                JSONObject j = new JSONObject(json);
                c.slug = j.optString("slug", c.slug);
                c.obec = j.optString("obec", c.obec);
                c.theme = j.optString("theme", c.theme);
                c.layout = j.optString("layout", c.layout);
                c.alpha = j.optInt("alpha", c.alpha);
                c.big = j.optBoolean("big", false);
                c.time = j.optBoolean("time", true);
                c.feels = j.optBoolean("feels", true);
                c.frog = j.optBoolean("frog", true);
                c.frogStay = j.optBoolean("frogStay", false);
                c.anim = j.optBoolean("anim", true);
                c.here = j.optBoolean("here", true);
            } catch (Exception ignored) {}
            return c;
        }
    }
}
