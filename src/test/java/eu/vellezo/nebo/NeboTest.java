/*
 * Base class for the Robolectric tests. It holds the application, its AppWidgetManager and the
 * shadow used as a widget host, and it offers helpers to place, size and update widgets and to
 * open the config screen. Because the app works on background threads, update, configureTown and
 * the tests lean on until and busy: the main looper's clock is pushed forward in small steps until
 * a condition holds and no thread is running code from eu.vellezo.nebo. There are also view-tree
 * searches (texts, first) for asserting on built screens.
 */
package eu.vellezo.nebo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Shared set-up: the app, its widget host, and waiting for the app's background threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class NeboTest {
    Application app;
    AppWidgetManager awm;
    ShadowAppWidgetManager host;
    /**
     * JUnit makes a new instance for each test, so widget ids start again at 40 in every test and
     * stay unique within it.
     */
    private int nextId = 40;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(app);
        host = shadowOf(awm);
    }

    /** Binds a new widget id to the provider, as a launcher does when the user places it. */
    int place(Class<? extends AppWidgetProvider> provider) {
        int id = nextId++;
        // The id is bound to the provider without a config or an update, so the widget's Cfg stays
        // at its defaults until something saves one.
        host.bindAppWidgetId(id, new ComponentName(app, provider));
        return id;
    }

    /** Sends APPWIDGET_UPDATE to the manifest receiver and waits until each widget is redrawn. */
    void update(Class<? extends AppWidgetProvider> provider, int... ids) {
        // The views are snapshotted first, so the wait below only passes once a new view replaces
        // the old one, not on the view that was already there.
        View[] before = new View[ids.length];
        for (int i = 0; i < ids.length; i++) before[i] = host.getViewFor(ids[i]);
        // An explicit component sends the update only to that provider's manifest receiver, the
        // way the system targets a single provider.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        for (int i = 0; i < ids.length; i++) {
            // The lambda needs an effectively final copy of the loop index.
            int k = i;
            // The three conditions are needed together: the view exists, it differs from the
            // snapshot, and no app thread is still running, so a half-finished refresh does not
            // count.
            until(() -> host.getViewFor(ids[k]) != null && host.getViewFor(ids[k]) != before[k] && !busy());
        }
    }

    /** Opens ConfigActivity for a placed small widget set to a town (location off), loaded. */
    Activity configureTown() {
        int id = place(WidgetSmall.class);
        Widgets.Cfg town = new Widgets.Cfg();
        // With here false the widget is in town mode, so the config screen opens on a town and
        // does not need location access.
        town.here = false;
        Widgets.save(app, id, town);
        Activity a = Robolectric.buildActivity(ConfigActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The screen loads data in the background, so the call returns only after those threads
        // have finished.
        until(() -> !busy());
        return a;
    }

    SharedPreferences prefs() { return app.getSharedPreferences(Widgets.PREFS, 0); }

    /** The widget's drawn art. */
    static Bitmap art(View v) {
        // Assumes the art view holds a BitmapDrawable; any other drawable throws a
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) v.findViewById(R.id.art)).getDrawable()).getBitmap();
    }

    /** Every view under root that is a TextView showing exactly this text. */
    static List<TextView> texts(View root, String text) {
        List<TextView> out = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) out.add((TextView) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) root).getChildAt(i), text));
        return out;
    }

    /**
     * A pre-order depth-first search that returns root itself when it matches, and null when
     * nothing under root has the type.
     */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = first(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    static View content(Activity a) {
        return a.findViewById(android.R.id.content);
    }

    /**
     * Sets only the min width and max height options, which are what Widgets.sizePx reads in
     * RulesTest; the values are in dp.
     */
    void size(int id, int minWidthDp, int maxHeightDp) {
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeightDp);
        awm.updateAppWidgetOptions(id, o);
    }

    void grantLocation(boolean precise) {
        // Coarse access is always granted, and fine is added only on request, so
        // grantLocation(false) means coarse alone.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (precise) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Whether a thread of the app's own (a refresh, a load) is still running. */
    static boolean busy() {
        // Checks the stacks of every other thread. Any frame from a class under eu.vellezo.nebo
        // counts, which includes these test classes when they run on another thread.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            if (e.getKey() != Thread.currentThread())
                for (StackTraceElement s : e.getValue())
                    if (s.getClassName().startsWith("eu.vellezo.nebo.")) return true;
        return false;
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock on, unlike
        // idleFor in until.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    static void until(BooleanSupplier ok) {
        // The 30 s limit is real wall-clock time, so a condition that never holds fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 30_000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Each pass moves the looper clock on by 50 ms and then sleeps 20 ms of real time so
            // background threads can progress; a 20 s delayed post such as Loc.WAIT_MS fires after
            // about 400 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
