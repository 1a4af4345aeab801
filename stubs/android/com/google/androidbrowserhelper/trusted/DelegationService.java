// Stand-in for android-browser-helper's DelegationService (no registry serves that library):
// hands each extra command of the browser to the registered handlers; androidx.browser's
// TrustedWebActivityService does the binding and the caller check.
package com.google.androidbrowserhelper.trusted;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityCallbackRemote;
import androidx.browser.trusted.TrustedWebActivityService;

import java.util.ArrayList;
import java.util.List;

public class DelegationService extends TrustedWebActivityService {
    private final List<ExtraCommandHandler> handlers = new ArrayList<>();

    public void registerExtraCommandHandler(ExtraCommandHandler handler) {
        handlers.add(handler);
    }

    /** The first handler that knows the command answers it. */
    @Override
    public Bundle onExtraCommand(String commandName, Bundle args,
            TrustedWebActivityCallbackRemote callback) {
        for (ExtraCommandHandler h : handlers) {
            Bundle out = h.handleExtraCommand(this, commandName, args, callback);
            if (out != null) return out;
        }
        Bundle out = new Bundle();
        out.putBoolean("success", false);
        return out;
    }

    /** The verified browser's token, kept in the app's preferences. */
    @Override
    public TokenStore getTokenStore() {
        final SharedPreferences p = getSharedPreferences("twa-token", MODE_PRIVATE);
        return new TokenStore() {
            @Override public void store(Token token) {
                p.edit().putString("token", token == null ? null
                        : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
            }
            @Override public Token load() {
                String s = p.getString("token", null);
                return s == null ? null : Token.deserialize(Base64.decode(s, Base64.NO_WRAP));
            }
        };
    }
}
