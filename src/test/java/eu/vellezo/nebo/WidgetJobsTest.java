package eu.vellezo.nebo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;

public class WidgetJobsTest extends NeboTest {

    /** Whether the bitmap holds a pixel of exactly this colour (the placeholders are solid). */
    static boolean shows(Bitmap b, int rgb) {
        // Alpha is masked off, so only RGB must match; for example 0x80C8CDD2 & 0xFFFFFF gives
        // 0xC8CDD2. The scan stops at the first hit, and an empty bitmap gives false.
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) if ((b.getPixel(x, y) & 0xFFFFFF) == rgb) return true;
        return false;
    }

    @Test
    public void smallWidgetShowsTheForecast() throws Exception {
        int id = place(WidgetSmall.class);
        update(WidgetSmall.class, id);

        // The first update must have armed the periodic refresh job.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(RefreshJob.ID));
        // No town was configured, so the cached forecast is the default slug "bratislava".
        JSONObject data = new JSONObject(Widgets.cached(app, "bratislava"));
        assertEquals("Bratislava", data.getString("obec"));
        View v = host.getViewFor(id);
        assertEquals(View.VISIBLE, v.findViewById(R.id.art).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.art_night).getVisibility());
        assertTrue("the cloud icon is drawn", shows(art(v), 0xC8CDD2));
        ViewGroup drift = v.findViewById(R.id.fx_drift);
        assertEquals(View.VISIBLE, drift.getVisibility());
        assertEquals(2, drift.getChildCount());
        ViewGroup peek = v.findViewById(R.id.frog_peek);
        assertEquals(View.VISIBLE, peek.getVisibility());
        assertEquals(5, peek.getChildCount());
        ViewGroup life = ((ViewGroup) peek.getChildAt(1)).findViewById(R.id.frog_life);
        assertEquals(28, life.getChildCount());
        // The drawable name is built from the dress and the first frogLife entry. The
        // placeholder's pixel at (24,22) must appear somewhere in the first layer of the life
        // stack.
        String frog = "frog_" + Art.frogDress(data) + "_" + Art.frogLife(data, false)[0];
        Bitmap placeholder = BitmapFactory.decodeResource(app.getResources(),
                app.getResources().getIdentifier(frog, "drawable", app.getPackageName()));
        Bitmap layer = ((BitmapDrawable) ((ImageView) life.getChildAt(0)).getDrawable()).getBitmap();
        assertTrue("the frog placeholder is drawn", shows(layer, placeholder.getPixel(24, 22) & 0xFFFFFF));

        // A tap on the root opens StartActivity with the town page URL, tagged with the widget
        // source and "av".
        v.findViewById(R.id.root).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18787/obec/bratislava?utm_source=android-widget&av=18",
                tap.getData().toString());
    }

    @Test
    public void wideWidgetShowsTheMap() throws Exception {
        int id = place(WidgetWide.class);
        // The config is saved before update so that the update draws the map for "kosice", not the
        // default graph.
        size(id, 320, 160);
        Widgets.Cfg c = Widgets.cfg(app, id);
        assertEquals("graph", c.layout);
        c.layout = "map"; c.slug = "kosice";
        Widgets.save(app, id, c);
        update(WidgetWide.class, id);

        // The map JSON is cached under "json-mapa", with at least five entries in "st".
        JSONObject map = new JSONObject(prefs().getString("json-mapa", null));
        assertTrue(map.getJSONArray("st").length() >= 5);
        Bitmap b = art(host.getViewFor(id));
        assertEquals(320, b.getWidth());
        JSONObject d = new JSONObject(Widgets.cached(app, "kosice"));
        // The same data and size are rendered with null in place of the sixth argument; a
        // different bitmap proves the map layer was drawn.
        Bitmap withoutMap = Art.render(app, d, c, 320, 160, null, true);
        assertFalse("the map is drawn", b.sameAs(withoutMap));

        // Hour 5 first copies hour 4's temperature, then loses "t" entirely. Identical graphs show
        // that a missing value is drawn as a repeat of the previous hour.
        JSONObject hour = d.getJSONArray("hours").getJSONObject(5);
        hour.put("t", d.getJSONArray("hours").getJSONObject(4).getDouble("t"));
        c.layout = "graph";
        Bitmap graph = Art.render(app, d, c, 320, 160, null, true);
        hour.remove("t");
        assertTrue("an hour without a value keeps the graph", graph.sameAs(Art.render(app, d, c, 320, 160, null, true)));
    }

    @Test
    public void widgetByLocationFallsBackOutsideSlovakia() throws Exception {
        grantLocation(true);
        int id = place(WidgetSmall.class);
        // A fix inside the country resolves to the nearest town, "kosice", without the outside
        // flag.
        Loc.offer(app, 48.72, 21.25, 20, System.currentTimeMillis(), "test");
        update(WidgetSmall.class, id);
        JSONObject here = new JSONObject(prefs().getString("json-here", null));
        assertEquals("kosice", here.getString("slug"));
        assertFalse(here.optBoolean("outside"));

        // Outside the country, "json-here" keeps the last town found and only sets "outside".
        // "json-here-of" records the offered coordinates as "lat,lon".
        Loc.offer(app, 48.21, 16.37, 20, System.currentTimeMillis(), "test"); // Vienna
        update(WidgetSmall.class, id);
        here = new JSONObject(prefs().getString("json-here", null));
        assertTrue(here.getBoolean("outside"));
        assertEquals("Košice", here.getString("obec"));
        assertEquals("48.21,16.37", prefs().getString("json-here-of", null));
    }

    @Test
    public void resizeRedrawsFromCacheWithoutNetwork() {
        int id = place(WidgetSmall.class);
        update(WidgetSmall.class, id);
        // A fetch would overwrite this timestamp, so finding 1000 still there after the resize
        // proves the redraw used the cache.
        prefs().edit().putLong("at-bratislava", 1000L).commit(); // stale: a forced refresh would fetch
        View before = host.getViewFor(id);
        size(id, 240, 120);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(app, WidgetSmall.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, awm.getAppWidgetOptions(id)));
        // The wait is for a new view object and for background work to finish, not just for the
        // broadcast to be delivered.
        until(() -> host.getViewFor(id) != before && !busy());
        assertEquals(240, art(host.getViewFor(id)).getWidth());
        assertEquals(1000L, prefs().getLong("at-bratislava", 0));
    }

    @Test
    public void removingWidgetsForgetsThemAndCancelsTheJobs() {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        // runNow may arm a second job id, so both ID and ID + 1 are checked as cancelled
        // afterwards.
        RefreshJob.schedule(app);
        RefreshJob.runNow(app);
        // Widgets.save stores the config under "cfg-7", which the DELETED broadcast must remove
        // along with "alt-7".
        Widgets.save(app, 7, new Widgets.Cfg());
        prefs().edit().putBoolean("alt-7", true).commit();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, WidgetSmall.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, WidgetSmall.class)));
        // Broadcast receivers run on the main looper, so it must drain before the preferences are
        // checked.
        idle();
        assertFalse(prefs().contains("cfg-7"));
        assertFalse(prefs().contains("alt-7"));
        assertNull(js.getPendingJob(RefreshJob.ID));
        assertNull(js.getPendingJob(RefreshJob.ID + 1));
    }

    @Test
    public void refreshJobRefreshesPlacedWidgetsAndFinishes() {
        int id = place(WidgetWide.class);
        RefreshJob job = Robolectric.buildService(RefreshJob.class).create().get();
        // true means the work goes on in the background; the test then waits for jobFinished, with
        // no reschedule requested.
        assertTrue(job.onStartJob(null));
        ShadowJobService shadow = shadowOf(job);
        until(() -> shadow.getIsJobFinished() && host.getViewFor(id) != null);
        assertFalse(shadow.getIsRescheduleNeeded());
        assertNotNull(Widgets.cached(app, "bratislava"));
    }

    @Test
    public void refreshJobCancelsItselfWithNoWidget() {
        RefreshJob.schedule(app);
        RefreshJob job = Robolectric.buildService(RefreshJob.class).create().get();
        // With no widget placed, the job declines the work and cancels its own schedule.
        assertFalse(job.onStartJob(null));
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(RefreshJob.ID));
    }

    @Test
    public void appUpdateRearmsTheJobAndRefreshes() {
        int id = place(WidgetSmall.class);
        // A package update must re-arm the job and redraw the placed widget.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        until(() -> host.getViewFor(id) != null && !busy());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(RefreshJob.ID));
    }
}
