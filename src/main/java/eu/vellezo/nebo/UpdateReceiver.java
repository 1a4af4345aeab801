package eu.vellezo.nebo;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires on ACTION_MY_PACKAGE_REPLACED: after the app is updated, refresh all placed
 *  widgets explicitly. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = Widgets.allIds(ctx);
        // With no placed widgets, the job is not re-armed and goAsync() is never taken.
        if (ids.length == 0) return;
        RefreshJob.schedule(ctx); // re-arm the refresh job
        // Keeps the broadcast alive until refresh invokes pending::finish.
        final PendingResult pending = goAsync();
        Widgets.refresh(ctx, mgr, ids, pending::finish);
    }
}
