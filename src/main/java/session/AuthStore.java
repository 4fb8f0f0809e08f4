package session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * O token do aparelho com que os widgets falam com o servidor: o mesmo que o pareamento
 * (pelmedor://parear) guarda em app.sync.SyncPreferences ("pelmedor_sync", "device_token").
 */
public final class AuthStore {
    private final SharedPreferences prefs;

    public AuthStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("pelmedor_sync", 0);
    }

    /** Null when the device is not paired. */
    public String getToken() {
        return prefs.getString("device_token", null);
    }

    public boolean isLoggedIn() {
        String token = getToken();
        return token != null && !token.trim().isEmpty();
    }
}
