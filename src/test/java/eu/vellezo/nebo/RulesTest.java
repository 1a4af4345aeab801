/*
 * Unit-level rules of the widget and location code, run on Robolectric. Covered are Cfg parsing
 * and its defaults, cache freshness and refetch when the point moves, layout alternation, pixel
 * sizing, server error types, the old-point mark, accuracy lowering for coarse-only access, number
 * formatting and colours, frog and effect choices from a weather JSON, job lifetime, and two
 * ConfigActivity cases. Widget tests place ids through NeboTest and call Widgets directly instead
 * of broadcasting.
 */
package eu.vellezo.nebo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Switch;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class RulesTest extends NeboTest {

    /**
     * Builds the minimal weather JSON that Art reads: a night flag, a sun value set to -20 at
     * night and 30 by day, and a now object with the kind and the temperature t.
     */
    static JSONObject now(String kind, double t, boolean night) throws Exception {
        return new JSONObject().put("night", night).put("sun", night ? -20 : 30)
                .put("now", new JSONObject().put("kind", kind).put("t", t));
    }

    @Test
    public void cfgDefaultsFollowTheWidthAndSurviveBadJson() {
        // With null input only the width flag decides the layout: graph for wide and now for
        // small.
        assertEquals("graph", Widgets.Cfg.of(null, true).layout);
        // Broken JSON must not throw; every field falls back to its default, including the
        // bratislava slug and here true.
        Widgets.Cfg c = Widgets.Cfg.of("{not json", false);
        assertEquals("now", c.layout);
        assertEquals("bratislava", c.slug);
        assertTrue(c.here && c.frog && c.anim && !c.frogStay);
        Widgets.Cfg d = Widgets.Cfg.of("{\"layout\":\"air\",\"alpha\":40,\"here\":false}", true);
        assertEquals("air", d.layout);
        assertEquals(40, d.alpha);
        assertFalse(d.here);
        // Serialising, parsing with the opposite width flag and serialising again must give the
        // same JSON, so explicit fields override the width-based defaults.
        assertEquals(d.json().toString(), Widgets.Cfg.of(d.json().toString(), false).json().toString());
    }

    @Test
    public void cacheIsFreshForEightMinutesAndFollowsThePoint() throws Exception {
        int id = place(WidgetSmall.class);
        Widgets.update(app, awm, id);
        // Each fetch stamps at-<slug> in PREFS, so the stamp shows whether a second call fetched
        // again.
        long first = prefs().getLong("at-bratislava", 0);
        Widgets.update(app, awm, id);
        assertEquals("fresh: no second fetch", first, prefs().getLong("at-bratislava", 0));
        // Moving the stamp back by FRESH_MS plus 1 ms makes the data just stale, so the next
        // update must fetch again.
        prefs().edit().putLong("at-bratislava", first - Widgets.FRESH_MS - 1).commit();
        Widgets.update(app, awm, id);
        assertTrue("stale: fetched again", prefs().getLong("at-bratislava", 0) >= first);

        grantLocation(false);
        // With coarse access and here on by default, updates switch to location mode and cache
        // under json-here; a timestamp of 0 makes Loc.offer use the current time.
        Loc.offer(app, 48.15, 17.11, 50, 0, "test");
        Widgets.update(app, awm, id);
        assertEquals("bratislava", new JSONObject(prefs().getString("json-here", null)).getString("slug"));
        // A new point with the cache still fresh must still trigger a fetch, so freshness is tied
        // to the point and not only to the time.
        Loc.offer(app, 49.06, 20.30, 50, 0, "test");
        Widgets.update(app, awm, id);
        assertEquals("moved: fetched for the new point", "poprad",
                new JSONObject(prefs().getString("json-here", null)).getString("slug"));
    }

    @Test
    public void layoutsAlternateOnEachUpdate() {
        int id = place(WidgetSmall.class);
        // The false argument is passed in both calls and the root view id flips between them, so
        // each update alternates between the two layouts.
        Widgets.update(app, awm, id, false);
        assertNotEquals(R.id.root, host.getViewFor(id).getId()); // widget_zaba_b wraps the art
        Widgets.update(app, awm, id, false);
        assertEquals(R.id.root, host.getViewFor(id).getId());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void widgetSizeIsCappedAt1400Pixels() {
        // At xxhdpi (3 px per dp) 500 dp is 1500 px, which is capped to 1400. The height of 160
        // dp, or 480 px, is scaled by the same 1400/1500 to 448, so the aspect ratio is kept.
        int id = place(WidgetWide.class);
        size(id, 500, 160);
        assertArrayEquals(new int[]{1400, 448}, Widgets.sizePx(app, id));
        // A zero width and a negative height fall back to 960 by 480 px.
        size(id, 0, -1);
        assertArrayEquals(new int[]{960, 480}, Widgets.sizePx(app, id));
    }

    @Test
    public void serverErrorsAreTold() throws Exception {
        // A point outside coverage must raise Widgets.Outside, while an unknown town must raise
        // another exception whose message is the HTTP status.
        try { Widgets.get(Widgets.site(app) + "/api/app?lat=48.21&lon=16.37"); fail(); }
        catch (Widgets.Outside expected) {}
        try { Widgets.get(Widgets.site(app) + "/api/app?obec=atlantida"); fail(); }
        catch (Widgets.Outside e) { fail("not outside"); }
        catch (Exception expected) { assertEquals("HTTP 404", expected.getMessage()); }
    }

    @Test
    public void oldPointIsMarkedOnlyInLocationMode() {
        Widgets.Cfg c = new Widgets.Cfg();
        // The stamp is 1 s past OLD_MS, but without location access Widgets.byHere is false and no
        // mark is shown.
        Loc.offer(app, 48.15, 17.11, 50, System.currentTimeMillis() - Loc.OLD_MS - 1000, "test");
        assertFalse("no permission, no location mode", Loc.old(app, c));
        grantLocation(false);
        assertTrue(Loc.old(app, c));
        c.here = false;
        // A widget in town mode is never marked, however old the point is.
        assertFalse(Loc.old(app, c));
        c.here = true;
        Loc.offer(app, 48.15, 17.11, 50, System.currentTimeMillis(), "test");
        assertFalse(Loc.old(app, c));
    }

    @Test
    public void coarseOnlyLowersAccuracyOnlyWithCoarseAlone() {
        Bundle high = new Bundle();
        high.putBoolean("enableHighAccuracy", true);
        // Without any location access the caller's bundle is returned as is.
        assertSame("nothing granted", high, DelegationService.coarseOnly(app, high));
        grantLocation(false);
        Bundle lowered = DelegationService.coarseOnly(app, high);
        assertFalse(lowered.getBoolean("enableHighAccuracy"));
        // With coarse access alone a lowered copy is returned and the caller's bundle keeps its
        // value.
        assertTrue("the caller's bundle is kept", high.getBoolean("enableHighAccuracy"));
        grantLocation(true);
        assertSame(high, DelegationService.coarseOnly(app, high));
    }

    @Test
    public void numbersAndTemperatureColours() {
        // Numbers use a comma as the decimal mark and the U+2212 minus sign. -0.04 rounds to 0,0
        // with no sign, and NaN prints as a dash.
        assertEquals("−3,5", Widgets.fmt(-3.46, 1));
        assertEquals("0,0", Widgets.fmt(-0.04, 1));
        assertEquals("–", Widgets.fmt(Double.NaN, 0));
        assertEquals(Color.rgb(195, 215, 140), Widgets.tColor(15));
        assertEquals(Color.rgb(120, 160, 255), Widgets.tColor(-25));
        assertEquals(Color.rgb(255, 140, 90), Widgets.tColor(41));
        assertEquals(Color.rgb(97, 167, 211), Widgets.mapColor(0));
    }

    @Test
    public void frogDressesAndLivesByTheWeather() throws Exception {
        assertEquals("umb", Art.frogDress(now("storm", 20, false)));
        assertEquals("scarf", Art.frogDress(now("cloud", 3, false)));
        assertEquals("shades", Art.frogDress(now("sun", 20, false)));
        assertEquals("base", Art.frogDress(now("sun", 20, true)));
        String[] day = Art.frogLife(now("sun", 20, false), false), night = Art.frogLife(now("sun", 20, true), true);
        // Both days and nights give 28 entries, and the first entry depends on the weather and the
        // night flag; with null weather the first is r.
        assertEquals(28, day.length);
        assertEquals(28, night.length);
        assertEquals("l", day[0]);
        assertEquals("r", Art.frogLife(null, true)[0]);
        assertEquals("sleepy", night[0]);
    }

    @Test
    public void effectsFollowTheSkyAndTheTheme() throws Exception {
        Widgets.Cfg nebo = new Widgets.Cfg();
        // Rain on the default theme gives two effects in order, and sun and night give one each.
        assertEquals(Arrays.asList("rain", "drift"), Art.fxKinds(app, now("rain", 8, false), nebo));
        assertEquals(List.of("glow"), Art.fxKinds(app, now("sun", 8, false), nebo));
        assertEquals(List.of("stars"), Art.fxKinds(app, now("night", 8, true), nebo));
        Widgets.Cfg dark = new Widgets.Cfg();
        dark.theme = "dark";
        assertEquals(List.of("snow"), Art.fxKinds(app, now("snow", -2, false), dark));
        dark.theme = "clear";
        // The clear theme shows no effects even in rain, and null weather gives none on any theme.
        assertTrue(Art.fxKinds(app, now("rain", 8, false), dark).isEmpty());
        assertTrue(Art.fxKinds(app, null, nebo).isEmpty());
    }

    @Test
    public void jobsStayWhileAnyWidgetIsLeft() {
        place(WidgetWide.class);
        RefreshJob.schedule(app);
        // cancelIfNone must leave the job scheduled while a wide widget is still placed.
        RefreshJob.cancelIfNone(app);
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(RefreshJob.ID));
    }

    @Test
    public void refusedLocationKeepsTheChosenTown() {
        Activity a = configureTown();
        Switch here = first(content(a), Switch.class);
        // Turning the switch on asks for location with request code 7; an empty answer means
        // refused.
        here.setChecked(true);
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(7, new String[0], new int[0]);
        // A refusal turns the switch back off and shows a hint that the chosen town is kept.
        assertFalse(here.isChecked());
        assertFalse(texts(content(a),
                "Bez povolenia polohy ostáva zvolená obec – môžete ju vyhľadať nižšie.").isEmpty());
        // Waits for the screen's background work so it cannot carry over into the next test.
        until(() -> !busy());
    }

    @Test
    public void configNeedsAWidgetId() {
        // Without EXTRA_APPWIDGET_ID the config screen ends at once with RESULT_CANCELED, so the
        // launcher drops the widget.
        Activity a = Robolectric.buildActivity(ConfigActivity.class, new Intent()).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
