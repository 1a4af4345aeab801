/*
 * Robolectric tests of the app's screens. ConfigActivity is driven through town search, frog and
 * opacity choices and saving, while PreviewActivity is steered by intent extras to apply bulk
 * settings, pin a widget, export PNGs or show preview sets. Controls are found with the NeboTest
 * view searches and clicked directly, and until with busy waits for loads that run off the main
 * thread.
 */
package eu.vellezo.nebo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreenJobsTest extends NeboTest {

    @Test
    public void configuringAWidgetSavesTheTownAndTheFrog() {
        Activity a = configureTown();
        int id = a.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        View root = content(a);
        assertEquals(6, Widgets.THEMES.length);
        // The config starts on the Teraz layout, shown as the checked option.
        assertFalse(texts(root, "✓ Teraz").isEmpty());

        first(root, EditText.class).setText("koš");
        // Typing alone does not load results; the clock is moved 350 ms so delayed main-thread
        // work from typing can run before the wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        until(() -> !texts(content(a), "Košice").isEmpty() && !busy());
        assertFalse(texts(content(a), "Košeca").isEmpty());
        ((View) texts(content(a), "Košice").get(0).getParent()).performClick();
        until(() -> !busy());
        assertFalse(texts(content(a), "Košice").isEmpty()); // the town card's name

        texts(content(a), "Stále").get(0).performClick();
        SeekBar slider = first(content(a), SeekBar.class);
        // Slider progress 30 must be stored as alpha 70.
        slider.setProgress(30);
        texts(content(a), "Uložiť widget").get(0).performClick();

        Widgets.Cfg saved = Widgets.cfg(app, id);
        assertEquals("kosice", saved.slug);
        assertEquals("Košice", saved.obec);
        assertTrue(saved.frog && saved.frogStay);
        assertEquals(70, saved.alpha);
        // A launcher reads the result intent, so it needs RESULT_OK together with the same widget
        // id.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertNotNull(host.getViewFor(id));
        assertTrue(a.isFinishing());
    }

    @Test
    public void bulkFrogAndThemeReachEveryWidget() {
        int small = place(WidgetSmall.class), wide = place(WidgetWide.class);
        Activity a = Robolectric.buildActivity(PreviewActivity.class, new Intent()
                .putExtra("zabka", "stale").putExtra("motiv", "dark")).setup().get();
        for (int id : new int[]{small, wide}) {
            Widgets.Cfg c = Widgets.cfg(app, id);
            assertTrue(c.frog && c.frogStay);
            assertEquals("dark", c.theme);
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // One update broadcast is sent for each provider, small before wide, and each carries only
        // its own ids.
        assertEquals(2, sent.size());
        assertEquals(WidgetSmall.class.getName(), sent.get(0).getComponent().getClassName());
        assertArrayEquals(new int[]{small}, sent.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertArrayEquals(new int[]{wide}, sent.get(1).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pinAsksTheLauncherForTheSmallWidget() {
        host.setRequestPinAppWidgetSupported(true);
        Activity a = Robolectric.buildActivity(PreviewActivity.class, new Intent().putExtra("pin", "maly")).setup().get();
        // With pinning supported, the maly extra gives exactly one small widget and no wide one.
        assertEquals(1, awm.getAppWidgetIds(new ComponentName(app, WidgetSmall.class)).length);
        assertEquals(0, awm.getAppWidgetIds(new ComponentName(app, WidgetWide.class)).length);
        assertTrue(a.isFinishing());
    }

    @Test
    public void exportWritesThePngs() {
        Activity a = Robolectric.buildActivity(PreviewActivity.class, new Intent().putExtra("export", "1")).setup().get();
        // Export runs in the background; the screen's done text is the signal that every file has
        // been written.
        until(() -> !texts(content(a), "export hotový").isEmpty());
        for (String f : new String[]{"preview_small.png", "preview_wide.png", "promo_mapa.png",
                "promo_ovzdusie.png", "promo_zabka.png", "promo_noc.png", "promo_dazd.png"})
            assertTrue(f, new File(a.getExternalFilesDir(null), f).length() > 0);
    }

    @Test
    public void previewSetsShowTheirWidgets() {
        // sada → children of the column: rows of three (male), or a caption and a widget each
        String[][] sets = {{"male", "3"}, {"zive", "10"}, {"2", "12"}, {null, "10"}};
        for (String[] s : sets) {
            Activity a = Robolectric.buildActivity(PreviewActivity.class, new Intent()
                    .putExtra("sada", s[0]).putExtra("obec", "zilina")).setup().get();
            LinearLayout col = (LinearLayout) ((ScrollView) ((ViewGroup) content(a)).getChildAt(0)).getChildAt(0);
            // Children appear after background loading, so the count is checked only once
            // something exists and no app thread is running.
            until(() -> col.getChildCount() > 0 && !busy());
            assertEquals(s[0], Integer.parseInt(s[1]), col.getChildCount());
        }
    }
}
