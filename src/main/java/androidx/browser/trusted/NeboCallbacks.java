/*
 * Makes the package-private TrustedWebActivityCallbackRemote.fromBinder callable from outside
 * androidx.browser.trusted by passing the binder straight through.
 */
package androidx.browser.trusted;

import android.os.IBinder;

/** Brána k package-private TrustedWebActivityCallbackRemote.fromBinder pre eu.vellezo.nebo. */
public final class NeboCallbacks {
    private NeboCallbacks() {}

    public static TrustedWebActivityCallbackRemote fromBinder(IBinder binder) {
        return TrustedWebActivityCallbackRemote.fromBinder(binder);
    }
}
