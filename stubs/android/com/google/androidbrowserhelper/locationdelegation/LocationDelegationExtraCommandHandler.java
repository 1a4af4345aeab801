// Stand-in for android-browser-helper's location-delegation handler (no registry serves that
// library): the page's startLocation / stopLocation run on Android's LocationManager, and each
// fix goes back to the page as onNewLocationAvailable.
package com.google.androidbrowserhelper.locationdelegation;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

import com.google.androidbrowserhelper.trusted.ExtraCommandHandler;

public class LocationDelegationExtraCommandHandler implements ExtraCommandHandler {
    private LocationManager manager;
    private LocationListener listener;

    @Override
    public Bundle handleExtraCommand(Context context, String commandName, Bundle args,
            TrustedWebActivityCallbackRemote callback) {
        Bundle out = new Bundle();
        // In this stub only startLocation and stopLocation are answered, and any other command
        // gives null so the next handler or the default failure answers it, unlike the library's
        // handler, which also answers a location-permission check.
        if ("startLocation".equals(commandName)) {
            stop();
            if (callback == null) { out.putBoolean("success", false); return out; }
            boolean high = args != null && args.getBoolean("enableHighAccuracy", false);
            manager = context.getSystemService(LocationManager.class);
            listener = loc -> {
                Bundle fix = new Bundle();
                fix.putDouble("latitude", loc.getLatitude());
                fix.putDouble("longitude", loc.getLongitude());
                fix.putDouble("accuracy", loc.getAccuracy());
                fix.putLong("timeStamp", loc.getTime());
                try { callback.runExtraCallback("onNewLocationAvailable", fix); }
                catch (RemoteException e) { Log.w("LocationDelegation", "callback", e); }
            };
            try {
                manager.requestLocationUpdates(high ? LocationManager.GPS_PROVIDER
                        : LocationManager.NETWORK_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
                out.putBoolean("success", true);
            } catch (RuntimeException e) {
                Log.w("LocationDelegation", "startLocation", e);
                listener = null;
                out.putBoolean("success", false);
            }
            return out;
        }
        if ("stopLocation".equals(commandName)) {
            stop();
            out.putBoolean("success", true);
            return out;
        }
        return null;
    }

    private void stop() {
        if (manager != null && listener != null) manager.removeUpdates(listener);
        listener = null;
    }
}
