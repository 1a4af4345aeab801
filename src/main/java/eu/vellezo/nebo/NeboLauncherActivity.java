/*
 * Before the launcher starts, grants the app's own package read access, including a persistable
 * grant, to a FileProvider URI for splash_image.png in twa_splash under the internal files
 * directory. Any failure is only logged.
 */
package eu.vellezo.nebo;

import androidx.core.content.FileProvider;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

/**
 * Pred spustením si aktivita udelí prístup k splash obrázku v twa_splash/,
 * ktorý sa sprístupňuje cez FileProvider.
 */
public class NeboLauncherActivity extends LauncherActivity {
    private static final String TAG = "NeboLauncher";
    private static final String AUTHORITY = "eu.vellezo.nebo.fileprovider";

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        try {
            android.net.Uri uri = FileProvider.getUriForFile(this, AUTHORITY,
                new java.io.File(new java.io.File(getFilesDir(), "twa_splash"),
                    "splash_image.png"));
            grantUriPermission(getPackageName(), uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                | android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } catch (Exception e) {
            android.util.Log.w(TAG, "splash self-grant failed", e);
        }
        // Runs even when the grant fails, so launching never depends on the splash image.
        super.onCreate(savedInstanceState);
    }
}
