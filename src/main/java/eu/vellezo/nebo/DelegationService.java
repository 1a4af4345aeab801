/*
 * Forwards every extra command from the trusted web activity to the library's location delegation
 * handler, adjusting startLocation on the way. For that command, the callback is wrapped so each
 * onNewLocationAvailable update goes to Loc.offer before it reaches the page. A high-accuracy
 * request is also downgraded when only coarse location is granted. Library exceptions are logged
 * and rethrown, and each result is logged with its accuracy flag and success value.
 */
package eu.vellezo.nebo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.customtabs.trusted.ITrustedWebActivityCallback;
import android.util.Log;

import androidx.browser.trusted.NeboCallbacks;
import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler;
import com.google.androidbrowserhelper.trusted.ExtraCommandHandler;

/**
 * Polohové príkazy stránky prechádzajú cez tento handler: pri startLocation sa
 * odchytávajú nové polohy pre Loc a podľa povolení sa zníži požadovaná presnosť.
 */
public class DelegationService
		extends com.google.androidbrowserhelper.trusted.DelegationService {

	@Override
	public void onCreate() {
		super.onCreate();
		final LocationDelegationExtraCommandHandler lib =
			new LocationDelegationExtraCommandHandler();

		registerExtraCommandHandler(new ExtraCommandHandler() {
			@Override
			public Bundle handleExtraCommand(Context ctx, String command,
					Bundle args, TrustedWebActivityCallbackRemote cb) {
				// A null callback is left as it is, so startLocation without one is forwarded
				// without a tap.
				if ("startLocation".equals(command) && cb != null)
					cb = tap(ctx.getApplicationContext(), cb);
				if ("startLocation".equals(command))
					args = coarseOnly(ctx, args);
				Bundle out;
				try {
					out = lib.handleExtraCommand(ctx, command, args, cb);
				} catch (RuntimeException e) {
					Log.w("NEBO", "poloha: " + command + " zlyhalo", e);
					// Rethrowing keeps the failure visible to the caller; the log only records it.
					throw e;
				}
				// For example "poloha: startLocation presná=false → true"; a null result, or one
				// lacking "success", logs false.
				Log.i("NEBO", "poloha: " + command
					+ (args != null && args.containsKey("enableHighAccuracy")
						? " presná=" + args.getBoolean("enableHighAccuracy") : "")
					+ " → " + (out != null && out.getBoolean("success", false)));
				return out;
			}
		});
	}

	/**
	 * Ak stránka žiada vysokú presnosť, ale povolená je len približná poloha,
	 * vráti kópiu argumentov s vypnutou vysokou presnosťou.
	 */
	static Bundle coarseOnly(Context ctx, Bundle args) {
		// Only the coarse-only case yields a changed bundle. The original args come back when high
		// accuracy wasn't asked, when fine location is granted, or when neither permission is
		// granted.
		if (args == null || !args.getBoolean("enableHighAccuracy", false))
			return args;
		if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED)
			return args;
		if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
			return args;
		// Changing a copy leaves the caller's bundle untouched.
		Bundle copy = new Bundle(args);
		copy.putBoolean("enableHighAccuracy", false);
		return copy;
	}

	static TrustedWebActivityCallbackRemote tap(Context ctx,
			TrustedWebActivityCallbackRemote zdroj) {
		TrustedWebActivityCallbackRemote odchytnuty =
			NeboCallbacks.fromBinder(new ITrustedWebActivityCallback.Stub() {
			@Override
			public void onExtraCallback(String name, Bundle extraArgs) throws RemoteException {
				// chyba v Loc.offer nesmie zabrániť odovzdaniu callbacku stránke
				try {
					// Missing accuracy becomes 100000.0 and a missing timeStamp becomes 0; missing
					// coordinates read as 0.0.
					if ("onNewLocationAvailable".equals(name) && extraArgs != null)
						Loc.offer(ctx,
							extraArgs.getDouble("latitude"),
							extraArgs.getDouble("longitude"),
							extraArgs.getDouble("accuracy", 100000.0),
							extraArgs.getLong("timeStamp", 0L),
							"app");
				} catch (Throwable e) {
					Log.w("NEBO", "Loc.offer", e);
				}
				// Callbacks of every name are relayed here, not just location updates.
				zdroj.runExtraCallback(name, extraArgs);
			}
		}.asBinder());
		// NeboCallbacks.fromBinder môže vrátiť null — vtedy sa použije pôvodný callback
		return odchytnuty != null ? odchytnuty : zdroj;
	}
}
