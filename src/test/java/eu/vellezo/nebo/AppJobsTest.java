/*
 * Robolectric tests of how the app is entered and what it delegates. Launcher starts go through
 * StartActivity, which may ask for location first and then opens NeboLauncherActivity.
 * NeboLauncherActivity hands the page URI to a browser. Location the page asks for is served by
 * DelegationService, which feeds both Loc and the page callback. Notification permission ends in a
 * settings screen or in a dialog that names a browser. Each test builds a component with
 * Robolectric and reads its shadow for started intents, requested permissions and dialogs, using
 * the helpers inherited from NeboTest.
 */
package eu.vellezo.nebo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.customtabs.trusted.ITrustedWebActivityCallback;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.trusted.NeboCallbacks;
import androidx.browser.trusted.TrustedWebActivityService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class AppJobsTest extends NeboTest {

    /**
     * Only ever passed in as a start intent and never changed, so one instance can serve every
     * test; it stands for a tap on the launcher icon.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void openingTheAppLaunchesTheWebApp() {
        StartActivity a = Robolectric.buildActivity(StartActivity.class, LAUNCHER).setup().get();
        // No widget is placed, so Loc.anyHere finds no widget in location mode and StartActivity
        // must not request any permission.
        assertNull("no widget in location mode, no ask", shadowOf(a).getLastRequestedPermission());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NeboLauncherActivity.class.getName(), next.getComponent().getClassName());
        // The exact start URL, query included, is asserted, so any change to how StartActivity
        // builds it fails here.
        assertEquals("https://skyapp.example/?av=18", next.getData().toString());
        assertTrue(a.isFinishing());

        // A VIEW intent for a town page must be passed on with its URI unchanged, not replaced by
        // the start page.
        Uri town = Uri.parse("https://forecast.example/obec/kosice?av=18");
        a = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW, town)).setup().get();
        assertEquals(town, shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void locationIsAskedOnceThenOnceMoreForPrecise() {
        // A freshly placed widget has no saved config, and the defaults have here set to true (see
        // RulesTest), so the launch below must ask for location.
        place(WidgetSmall.class);
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, LAUNCHER).setup();
        StartActivity a = c.get();
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity with this action, so it
        // has to be taken off the queue before the real next start can be checked.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        assertNull("waits for the answer", shadowOf(a).getNextStartedActivity());
        // Empty arrays stand for a dismissed prompt with nothing granted; the app must still go on
        // to the launcher.
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(NeboLauncherActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Answering the prompt also schedules the RefreshJob, so the widgets get warmed whether or
        // not access was granted.
        assertNotNull("widgets warmed", app.getSystemService(JobScheduler.class).getPendingJob(RefreshJob.ID));

        // Only the request is asked once; a second launch must not ask again even though nothing
        // was granted.
        a = Robolectric.buildActivity(StartActivity.class, LAUNCHER).setup().get();
        assertNull("asked already", shadowOf(a).getLastRequestedPermission());

        // Clearing this flag and granting coarse only sets up the second prompt, which asks for
        // precise location and is recognised by request code 2 instead of 1.
        prefs().edit().putBoolean("loc-asked-precise", false).commit();
        grantLocation(false);
        a = Robolectric.buildActivity(StartActivity.class, LAUNCHER).setup().get();
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void launcherGrantsTheSplashAndHandsTheUriToTheBrowser() {
        Uri page = Uri.parse("https://skyapp.example/?av=18");
        NeboLauncherActivity a = Robolectric.buildActivity(NeboLauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, page)).setup().get();
        // Nothing may be logged under the NeboLauncher tag, so the splash step must complete
        // without a warning.
        assertTrue(ShadowLog.getLogsForTag("NeboLauncher").isEmpty());
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page, browser.getData());
        // The browser intent has no component, so the system resolves it to whatever handles the
        // URI, not to a fixed package.
        assertNull(browser.getComponent());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageLocationReachesLocAndThePage() throws Exception {
        // Coarse access only; the expected log line records how the requested high accuracy is
        // treated without precise access.
        grantLocation(false);
        // Built the way a browser binds to a Trusted Web Activity service, with the action and
        // this app's package, so onBind returns the service binder.
        Intent bind = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)
                .setPackage(app.getPackageName());
        ServiceController<DelegationService> sc = Robolectric.buildService(DelegationService.class, bind).create();
        DelegationService service = sc.get();
        assertNotNull(service.onBind(bind));

        List<Bundle> page = new ArrayList<>();
        // Only onNewLocationAvailable bundles are collected, so page.size() counts location
        // deliveries and nothing else.
        ITrustedWebActivityCallback.Stub callback = new ITrustedWebActivityCallback.Stub() {
            @Override public void onExtraCallback(String name, Bundle args) {
                if (name.equals("onNewLocationAvailable")) page.add(args);
            }
        };
        Bundle args = new Bundle();
        args.putBoolean("enableHighAccuracy", true);
        // What the service's binder hands on once androidx.browser has verified the browser's
        // signature (Robolectric's package manager can't check signatures).
        Bundle out = service.onExtraCommand("startLocation", args, NeboCallbacks.fromBinder(callback.asBinder()));
        assertTrue(out.getBoolean("success"));
        assertTrue(ShadowLog.getLogsForTag("NEBO").stream()
                .anyMatch(l -> l.msg.equals("poloha: startLocation presná=false → true")));

        // A network fix with the current time, so Loc treats it as fresh; the shadow
        // LocationManager delivers it to listeners registered for that provider.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.99); fix.setLongitude(21.24); fix.setAccuracy(30);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Listener callbacks are posted to the main looper, so they only run when it is idled
        // here.
        idle();
        assertEquals(1, page.size());
        assertEquals(48.99, page.get(0).getDouble("latitude"), 0);
        // Loc.offer stored the point as strings in PREFS, and Loc.point parses them back, so the
        // exact values must survive the round trip.
        assertArrayEquals(new double[]{48.99, 21.24}, Loc.point(app), 0);

        int id = place(WidgetSmall.class);
        update(WidgetSmall.class, id);
        // The new widget is in location mode by default, so its cached data must follow the stored
        // point and name presov, not the default town.
        assertEquals("presov", new org.json.JSONObject(Widgets.cachedFor(app, Widgets.cfg(app, id))).getString("slug"));
    }

    @Test
    public void notificationsAskThenOpenSettings() {
        // NotifActivity asks for POST_NOTIFICATIONS as soon as it starts, with no earlier grant.
        NotifActivity a = Robolectric.buildActivity(NotifActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // A refusal, here empty arrays, must send the user to this app's notification settings,
        // identified by the package extra.
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void allowedNotificationsNameTheBrowser() {
        // With the permission already granted, a fake browser is installed: an https VIEW activity
        // that is BROWSABLE and DEFAULT, plus a Custom Tabs service. The app can then resolve it
        // as the browser and show its label.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "org.example.browser";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.nonLocalizedLabel = "Príkladový prehliadač";
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName web = new ComponentName(pi.packageName, "org.example.browser.Web");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(web);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(web, f);
        ComponentName tabs = new ComponentName(pi.packageName, "org.example.browser.Tabs");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabs,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

        ActivityController<NotifActivity> notif = Robolectric.buildActivity(NotifActivity.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The dialog text and the positive button both take the browser label from the installed
        // package's nonLocalizedLabel.
        assertTrue(shadowOf(d).getMessage().toString().contains("prehliadač Príkladový prehliadač"));
        assertEquals("Otvoriť Príkladový prehliadač", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Recreating stands for a rotation; a new dialog instance must be shown, so the dialog is
        // not lost when the activity is rebuilt.
        notif.recreate();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame("a rotation shows the dialog again", d, again);
        assertTrue(again.isShowing());
    }
}
