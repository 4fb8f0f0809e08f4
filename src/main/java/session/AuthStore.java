package session;

import android.content.Context;

import app.sync.SyncPreferences;

/**
 * O token do aparelho com que os widgets falam com o servidor: o mesmo que o pareamento
 * (pelmedor://parear) guarda em app.sync.SyncPreferences.
 */
public final class AuthStore {
    private final SyncPreferences prefs;

    public AuthStore(Context context) {
        this.prefs = new SyncPreferences(context);
    }

    /** Null when the device is not paired. */
    public String getToken() {
        return prefs.getDeviceToken();
    }

    public boolean isLoggedIn() {
        String token = getToken();
        return token != null && !token.trim().isEmpty();
    }
}
