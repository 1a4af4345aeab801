// Stand-in for android-browser-helper's ExtraCommandHandler (no registry serves that library):
// only what this project calls.
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

public interface ExtraCommandHandler {
    /** The answer for a command this handler knows, or null for one it does not. */
    Bundle handleExtraCommand(Context context, String commandName, Bundle args,
            TrustedWebActivityCallbackRemote callback);
}
