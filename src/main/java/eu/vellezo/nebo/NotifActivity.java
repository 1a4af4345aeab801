package eu.vellezo.nebo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.androidbrowserhelper.trusted.TwaProviderPicker;

/**
 * Povolenie notifikácií: najprv systémový dialóg POST_NOTIFICATIONS (Android 13+),
 * inak nastavenia notifikácií appky. Ak sú notifikácie povolené, ukáže sa dialóg
 * s návodom na reštart prehliadača, cez ktorý TWA beží.
 */
public class NotifActivity extends Activity {

	private static final int ASK = 1;

	/** 0 = nič sa nečaká, 1 = návrat z nastavení notifikácií,
	 *  2 = návrat z nastavení prehliadača */
	private int stage;
	/** Aktivita bola počas rozbehnutého kroku zastavená alebo obnovená. */
	private boolean away;

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		// After recreation, only the saved stage is restored and the activity counts as away.
		// onResume then continues the pending step instead of prompting again. With no step
		// pending and notifications allowed, the browser dialog was showing, so it shows again.
		if (saved != null) {
			stage = saved.getInt("stage");
			if (stage == 0 && allowed()) browserStep();
			away = true; return;
		}
		if (allowed()) { browserStep(); return; }
		if (Build.VERSION.SDK_INT >= 33)
			requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, ASK);
		else openAppSettings();
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putInt("stage", stage);
	}

	@Override
	public void onRequestPermissionsResult(int r, String[] p, int[] g) {
		// The result arrays are ignored and the state is re-read. A denial falls back to the app's
		// notification settings.
		if (allowed()) browserStep();
		else openAppSettings();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A stop counts only while a step is pending.
		if (stage != 0) away = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!away) return;
		away = false;
		if (stage == 1) {
			// Reset before checking, so a later resume does nothing. If notifications are still
			// off, the activity just closes.
			stage = 0;
			if (allowed()) browserStep(); else finish();
		} else if (stage == 2) {
			startActivity(new Intent(this, StartActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
		}
	}

	private boolean allowed() {
		if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
				Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			return false;
		NotificationManager nm = getSystemService(NotificationManager.class);
		// A missing NotificationManager counts as allowed.
		return nm == null || nm.areNotificationsEnabled();
	}

	private void openAppSettings() {
		stage = 1;
		Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
			.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		try { startActivity(i); }
		catch (Exception e) {
			// Fallback for when the notification settings screen cannot be opened. If this also
			// fails, the activity closes.
			try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getPackageName()))); }
			catch (Exception e2) { finish(); }
		}
	}

	/** Dialóg s návodom: prehliadač, ktorý TWA používa, treba zastaviť v jeho
	 *  App Info, aby si zmenu notifikácií všimol. */
	private void browserStep() {
		String provider = null;
		try { provider = TwaProviderPicker.pickProvider(getPackageManager()).provider; }
		catch (Exception ignored) {}
		String label = "Chrome";
		if (provider != null) try {
			label = getPackageManager().getApplicationLabel(
				getPackageManager().getApplicationInfo(provider, 0)).toString();
		} catch (Exception ignored) {}

		AlertDialog.Builder b = new AlertDialog.Builder(this,
			android.R.style.Theme_DeviceDefault_Dialog_Alert)
			.setTitle("Notifikácie sú v Androide povolené")
			.setMessage("NEBO AI beží cez prehliadač " + label
				+ ", ktorý si zmenu všimne až po svojom reštarte.\n\nŤuknite na „Otvoriť "
				+ label + "“, potom na „Vynútiť zastavenie“ a vráťte sa späť – NEBO AI sa otvorí "
				+ "znova a notifikácie si zapnete v menu.")
			.setNegativeButton("Neskôr", (d, w) -> finish())
			.setOnCancelListener(d -> finish());
		// Without a resolved provider there is no package to open, so only "Neskôr" is offered.
		if (provider != null) {
			String p = provider;
			b.setPositiveButton("Otvoriť " + label, (d, w) -> {
				// Set before leaving, so the stop and resume that follow restart the app in a
				// fresh task.
				stage = 2;
				try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + p))); }
				catch (Exception e) { finish(); }
			});
		}
		b.show();
	}
}
