// Stand-in for android-browser-helper's LauncherActivity (no registry serves that library). The
// browser that would show the web app is a host program and is not rebuilt: this hands the
// launching intent's URI to whatever handles ACTION_VIEW, and finishes.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent view = new Intent(Intent.ACTION_VIEW, getIntent().getData())
                .addCategory(Intent.CATEGORY_BROWSABLE);
        try { startActivity(view); }
        catch (RuntimeException e) { android.util.Log.w("LauncherActivity", "no browser", e); }
        finish();
    }
}
