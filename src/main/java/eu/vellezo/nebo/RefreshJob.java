/*
 * Keeps widgets refreshed through JobScheduler using two job ids on this same service: ID for a
 * periodic job and ID + 1 for a one-off job, both requiring any network. onStartJob passes all
 * widget ids to Widgets.refresh and ends the job from the refresh callback. When no widgets
 * remain, both jobs are cancelled. The static entry points catch Throwable and only log it, so
 * scheduling problems never reach callers.
 */
package eu.vellezo.nebo;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * Periodická aktualizácia widgetov cez JobScheduler.
 */
public class RefreshJob extends JobService {
    /**
     * ID + 1 is used by the one-off job, so neither value may be reused for another job.
     */
    static final int ID = 4201;

    /** Periodická úloha každých 15 minút s 5-minútovým flexom, so sieťou.
     *  Naplánuje, ak ešte nie je naplánovaná. */
    static void schedule(Context c) {
        try {
            JobScheduler scheduler = c.getSystemService(JobScheduler.class);
            // Skipping an already pending job matters because scheduling the same id again
            // replaces it and would restart the periodic window.
            if (scheduler == null || scheduler.getPendingJob(ID) != null) return;
            scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(c, RefreshJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60_000L, 5 * 60_000L).build());
        } catch (Throwable t) { Log.w("NEBO", "RefreshJob.schedule", t); }
    }

    /** Jednorazová aktualizácia, len čo je dostupná sieť. */
    static void runNow(Context c) {
        try {
            JobScheduler scheduler = c.getSystemService(JobScheduler.class);
            if (scheduler == null) return;
            // Scheduling this fixed id replaces any pending one-off job, so repeated calls never
            // stack up.
            scheduler.schedule(new JobInfo.Builder(ID + 1, new ComponentName(c, RefreshJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        } catch (Throwable t) { Log.w("NEBO", "RefreshJob.runNow", t); }
    }

    /** Keď už nie je žiadny widget — zruší obe úlohy. */
    static void cancelIfNone(Context c) {
        try {
            if (Widgets.allIds(c).length <= 0) {
                JobScheduler scheduler = c.getSystemService(JobScheduler.class);
                if (scheduler != null) { scheduler.cancel(ID); scheduler.cancel(ID + 1); }
            }
        } catch (Throwable t) { Log.w("NEBO", "RefreshJob.cancelIfNone", t); }
    }

    @Override public boolean onStartJob(JobParameters p) {
        try {
            int[] ids = Widgets.allIds(this);
            // Returning false reports that no work is left, after both jobs are cancelled.
            if (ids.length == 0) { cancelIfNone(this); return false; }
            Widgets.refresh(this, AppWidgetManager.getInstance(this), ids, () -> {
                // Passing false asks for no extra retry, because the periodic job covers the next
                // run.
                try { jobFinished(p, false); } catch (Throwable ignore) {}
            });
            return true;          // práca beží asynchrónne; skončiť sa musí cez jobFinished
        } catch (Throwable t) { Log.w("NEBO", "RefreshJob.onStartJob", t); return false; }
    }

    /**
     * Returning true asks the system to reschedule a job that was stopped before refresh finished.
     */
    @Override public boolean onStopJob(JobParameters p) { return true; }
}
