package eu.vellezo.nebo;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Poloha pre widgety: povolenia, posledný známy bod (v PREFS) a jednorazové zistenie polohy.
 */
final class Loc {

    /** Bod starší ako 6 h dostane značku "Ťuknutím obnovíte polohu". */
    static final long OLD_MS = 6 * 60 * 60 * 1000L;
    /** Ako dlho sa čaká na jednu polohu, kým sa pokračuje bez nej. */
    static final long WAIT_MS = 20_000L;

    static boolean allowed(Context c) {
        return precise(c) || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean precise(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Má aspoň jeden umiestnený widget zapnutú Polohu? */
    static boolean anyHere(Context c) {
        for (int id : Widgets.allIds(c)) if (Widgets.cfg(c, id).here) return true;
        return false;
    }

    /** Nová poloha (zo stránky cez DelegationService alebo z capture) sa stane aktuálnym bodom. */
    static void offer(Context c, double lat, double lon, double accuracy, long timeStamp, String source) {
        long at = timeStamp > 0 ? timeStamp : System.currentTimeMillis();
        c.getSharedPreferences(Widgets.PREFS, 0).edit()
                .putString("loc-lat", String.valueOf(lat)).putString("loc-lon", String.valueOf(lon))
                .putLong("loc-at", at).apply();
        Log.i("NEBO", "poloha z " + source + " ±" + Math.round(accuracy) + " m");
    }

    /** {lat, lon} uloženého bodu, alebo null. */
    static double[] point(Context c) {
        SharedPreferences p = c.getSharedPreferences(Widgets.PREFS, 0);
        String lat = p.getString("loc-lat", null), lon = p.getString("loc-lon", null);
        if (lat == null || lon == null) return null;
        return new double[]{Double.parseDouble(lat), Double.parseDouble(lon)};
    }

    /** Widget v režime Polohy so starým bodom. */
    static boolean old(Context c, Widgets.Cfg cfg) {
        if (!Widgets.byHere(c, cfg)) return false;
        long at = c.getSharedPreferences(Widgets.PREFS, 0).getLong("loc-at", 0);
        return System.currentTimeMillis() - at > OLD_MS;
    }

    static void capture(Context c) {
        capture(c, null);
    }

    /** Jedna aktuálna poloha z LocationManagera pre offer; potom then, či poloha prišla alebo nie. */
    static void capture(Context c, Runnable then) {
        final Context app = c.getApplicationContext();
        LocationManager lm = app.getSystemService(LocationManager.class);
        if (!allowed(app) || lm == null) { if (then != null) then.run(); return; }
        String provider = precise(app) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Handler h = new Handler(Looper.getMainLooper());
        final boolean[] done = {false};
        final LocationListener[] l = new LocationListener[1];
        final Runnable end = () -> {
            if (done[0]) return;
            done[0] = true;
            lm.removeUpdates(l[0]);
            if (then != null) then.run();
        };
        l[0] = loc -> {
            offer(app, loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getTime(), "capture");
            end.run();
        };
        try {
            lm.requestLocationUpdates(provider, 0L, 0f, l[0], Looper.getMainLooper());
            h.postDelayed(end, WAIT_MS);
        } catch (RuntimeException e) {
            Log.w("NEBO", "Loc.capture", e);
            end.run();
        }
    }
}
