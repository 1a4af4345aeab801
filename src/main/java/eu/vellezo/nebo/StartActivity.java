package eu.vellezo.nebo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Entry activity: asks for location once if needed, then opens NeboLauncherActivity
 * and finishes itself.
 */
public class StartActivity extends Activity {

    /**
     * Set by launch() so NeboLauncherActivity is started at most once per instance, even if go()
     * runs again.
     */
    private boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launched from the launcher while the app's task already exists: just close,
        // the existing task is brought to the front.
        if (!isTaskRoot() && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            overridePendingTransition(0, 0); // no fade
            return;
        }
        // ── Runtime location permission(s) ──
        // Each ask happens at most once:
        //  1) no location permission yet → ask for fine + coarse together;
        //  2) only approximate location granted → ask once more for precise.
        SharedPreferences asked = getSharedPreferences(Widgets.PREFS, 0);
        // Both permissions go into each ask; the request codes 1 and 2 are not read by
        // onRequestPermissionsResult.
        String[] loc = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Only ask when Loc.anyHere() holds; otherwise skip both asks.
        if (savedInstanceState == null && Loc.anyHere(this)) {
            if (!Loc.allowed(this) && !asked.getBoolean("loc-asked", false)) {
                // The precise flag is also set here, so a user who grants only approximate at this
                // first ask is never asked again for precise. Flags are written before the dialog,
                // so a dialog that is interrupted is not repeated.
                asked.edit().putBoolean("loc-asked", true).putBoolean("loc-asked-precise", true).apply();
                requestPermissions(loc, 1);
                return; // carry on in onRequestPermissionsResult, whatever the answer
            }
            if (Loc.allowed(this) && !Loc.precise(this) && !asked.getBoolean("loc-asked-precise", false)) {
                asked.edit().putBoolean("loc-asked-precise", true).apply();
                requestPermissions(loc, 2);
                return; // carry on in onRequestPermissionsResult, whatever the answer
            }
        }
        // No permission to ask about (or already asked): carry on straight away.
        go();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Whatever the answer, carry on to the app.
        go();
    }

    /** Open the app (once), then warm location / widget data in the background. */
    private void go() {
        launch();
        // Best-effort warm-up of the location data + the widget forecasts; failures are
        // only logged.
        final Context app = getApplicationContext();
        try {
            Loc.capture(app, () -> {
                // Refresh failures are swallowed here. The outer catch covers only errors thrown
                // by capture itself.
                try { Widgets.refreshAllIfStale(app); } catch (Throwable ignored) {}
            });
        } catch (Throwable t) {
            Log.w("NEBO", "Loc.capture", t);
        }
    }

    /** Open NeboLauncherActivity, once. Re-entry after finish() no-ops. */
    private void launch() {
        // isFinishing() also blocks a launch after finish() has already been called on this
        // instance.
        if (launched || isFinishing()) return;
        launched = true;
        // An incoming data URI is forwarded unchanged. Without one, the fixed default URI is
        // opened.
        Uri target = (getIntent().getData() != null)
                ? getIntent().getData()
                : Uri.parse("https://skyapp.example/?av=18");
        Intent main = new Intent(Intent.ACTION_VIEW, target);
        main.setClassName(this, "eu.vellezo.nebo.NeboLauncherActivity");
        // CLEAR_TASK replaces any existing task, so Back never returns to this activity.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
        finish();
        overridePendingTransition(0, 0); // no fade
    }
}
