package eu.vellezo.nebo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/** Wide home-screen widget. */
public class WidgetWide extends AppWidgetProvider {

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] appWidgetIds) {
        // Re-armed on every update.
        RefreshJob.schedule(ctx);
        // Widgets.refresh must invoke pending::finish once done, or the broadcast stays open.
        final PendingResult pending = goAsync();
        Widgets.refresh(ctx, mgr, appWidgetIds, pending::finish);
    }

    @Override public void onDisabled(Context ctx) {
        // Fires when the last WidgetWide goes. WidgetSmall may remain, hence the check rather than
        // a plain cancel.
        RefreshJob.cancelIfNone(ctx); // cancel the refresh job if no widgets remain
    }

    @Override public void onDeleted(Context ctx, int[] removedIds) {
        // Drop the removed widgets' stored state.
        Widgets.forget(ctx, removedIds);
    }

    @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr,
                                                    int appWidgetId, Bundle newOptions) {
        // Options (e.g. size) changed: repaint this widget.
        final PendingResult pending = goAsync();
        Widgets.refresh(ctx, mgr, new int[]{appWidgetId}, false, pending::finish);
    }
}
