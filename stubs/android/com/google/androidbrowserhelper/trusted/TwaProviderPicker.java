// Stand-in for android-browser-helper's TwaProviderPicker (no registry serves that library):
// picks the browser that would run the web app.
package com.google.androidbrowserhelper.trusted;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

public final class TwaProviderPicker {
    private TwaProviderPicker() {}

    public static final class Action {
        /** The browser's package, or null when no browser can run the web app. */
        public final String provider;
        Action(String provider) { this.provider = provider; }
    }

    /** The first browser that opens https links and offers a Custom Tabs service. */
    public static Action pickProvider(PackageManager pm) {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        for (ResolveInfo r : pm.queryIntentActivities(web, PackageManager.MATCH_DEFAULT_ONLY)) {
            String pkg = r.activityInfo.packageName;
            Intent tabs = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg);
            if (pm.resolveService(tabs, 0) != null) return new Action(pkg);
        }
        return new Action(null);
    }
}
