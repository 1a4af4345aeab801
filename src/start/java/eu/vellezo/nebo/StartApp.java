package eu.vellezo.nebo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app as a phone and its launcher start it, with Robolectric as the host: the launcher icon,
 * the activities that follow, then one small and one wide widget placed and updated. Run by
 * `mvn -Pstart test`; it is not one of the tests.
 */
public class StartApp extends NeboTest {

    @Test
    public void start() throws Exception {
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, StartActivity.class.getName());
        while (next != null && next.getComponent() != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(cls, next).setup().get();
            System.out.println("started " + cls.getSimpleName() + (next.getData() != null ? " " + next.getData() : ""));
            next = shadowOf(a).getNextStartedActivity();
        }
        System.out.println("browser intent " + next.getAction() + " " + next.getData());

        show(WidgetSmall.class, 180, 180, "target/widget-small.png");
        show(WidgetWide.class, 360, 180, "target/widget-wide.png");
    }

    void show(Class<? extends AppWidgetProvider> provider, int w, int h, String file) throws Exception {
        int id = place(provider);
        size(id, w, h);
        update(provider, id);
        try (FileOutputStream out = new FileOutputStream(file)) {
            art(host.getViewFor(id)).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("widget " + id + " " + provider.getSimpleName() + " " + file);
    }
}
