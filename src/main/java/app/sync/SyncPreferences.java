/*
 * Persists sync state in a private SharedPreferences file: the device token and user id checked by
 * hasCredentials, the last sync time and summary, the last attempt's time and result, warning
 * timestamps, a token kept for unpairing, and a set of sent ids. Each sent id is stored with the
 * time it was added. addSentIds prunes expired entries on every write, and getSentIds strips the
 * timestamps. Writes go through apply(), so later reads see them at once while the disk write
 * happens asynchronously.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SyncPreferences {
    private final SharedPreferences prefs;
    // Sent ids are kept for 15 days.
    private final long retentionMillis;

    public SyncPreferences(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("pelmedor_sync", Context.MODE_PRIVATE);
        // 15 days × 86,400,000 ms per day = 1,296,000,000 ms.
        this.retentionMillis = 1296000000L;
    }

    /**
     * Removes every key, including the credentials and the sent ids, whereas clearSentIds removes
     * only the id set.
     */
    public final void clear() {
        this.prefs.edit().clear().apply();
    }

    public final void clearSentIds() {
        this.prefs.edit().remove("ids_enviados").apply();
    }

    /**
     * Time getters read 0 and string getters read null when the key was never written.
     */
    public final long getPermissionWarningMillis() {
        return this.prefs.getLong("aviso_permissao_millis", 0L);
    }

    public final long getRefusalWarningMillis() {
        return this.prefs.getLong("aviso_recusa_millis", 0L);
    }

    public final String getDeviceToken() {
        return this.prefs.getString("device_token", null);
    }

    public final long getLastSyncMillis() {
        return this.prefs.getLong("last_sync_millis", 0L);
    }

    public final String getLastSyncSummary() {
        return this.prefs.getString("last_sync_summary", null);
    }

    public final String getTokenToUnpair() {
        return this.prefs.getString("token_para_desparear", null);
    }

    public final long getLastAttemptMillis() {
        return this.prefs.getLong("ultima_tentativa_millis", 0L);
    }

    public final String getLastResult() {
        return this.prefs.getString("ultimo_resultado", null);
    }

    public final String getUserId() {
        return this.prefs.getString("user_id", null);
    }

    /**
     * False unless both the device token and the user id are non-null and neither is blank.
     */
    public final boolean hasCredentials() {
        String str = getDeviceToken();
        // str first holds the token and then the user id, and short-circuiting means the user id
        // is read only once the token is present and not blank.
        if (str == null || StringsKt.isBlank(str) || (str = getUserId()) == null || StringsKt.isBlank(str)) {
            return false;
        }
        return true;
    }

    // Entries are stored as "<millis>|<id>"; returns the id parts.
    public final Set<String> getSentIds() {
        Set<String> stored = this.prefs.getStringSet("ids_enviados", Collections.emptySet());
        Set<String> set = stored == null ? Collections.emptySet() : stored;
        List<String> ids = new ArrayList<>();
        for (String entry : set) {
            // For "5000|abc" the id is "abc", while an entry with no '|' or with nothing after it
            // yields "" and is skipped.
            String id = StringsKt.substringAfter(entry, '|', "");
            if (id.length() == 0) {
                id = null;
            }
            if (id != null) {
                ids.add(id);
            }
        }
        // The same id saved at two different times has two entries, and the LinkedHashSet keeps it
        // only once.
        return new LinkedHashSet<>(ids);
    }

    public final void addSentIds(Collection<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // With now = 1,300,000,000 ms, fromMs = 4,000,000, so an entry stamped 3,000,000 is
        // dropped and one stamped 5,000,000 is kept.
        long fromMs = now - this.retentionMillis;
        Set<String> old = this.prefs.getStringSet("ids_enviados", Collections.emptySet());
        Set<String> set = old == null ? Collections.emptySet() : old;
        List<String> recent = new ArrayList<>();
        for (String entry : set) {
            // A missing '|' makes substringBefore return the whole entry. A part that isn't a
            // number gives null, which counts as 0 below, so such entries are dropped whenever
            // fromMs is positive.
            Long timestamp = StringsKt.toLongOrNull(StringsKt.substringBefore(entry, '|', entry));
            if ((timestamp != null ? timestamp.longValue() : 0L) > fromMs) {
                recent.add(entry);
            }
        }
        Set<String> entries = new LinkedHashSet<>(recent);
        Iterator<String> it = ids.iterator();
        while (it.hasNext()) {
            // An id that is already stored gets a second, newer entry, and the older one stays
            // until it expires.
            entries.add(now + "|" + it.next());
        }
        // A new set instance is written rather than the one that getStringSet returned.
        this.prefs.edit().putStringSet("ids_enviados", new HashSet<>(entries)).apply();
    }

    public final void saveLastResult(String resultado) {
        // The attempt time and the result go into one edit, so they are saved together.
        this.prefs.edit().putLong("ultima_tentativa_millis", System.currentTimeMillis()).putString("ultimo_resultado", resultado).apply();
    }

    public final void setPermissionWarningMillis(long value) {
        this.prefs.edit().putLong("aviso_permissao_millis", value).apply();
    }

    public final void setRefusalWarningMillis(long value) {
        this.prefs.edit().putLong("aviso_recusa_millis", value).apply();
    }

    /**
     * Null removes the key, so the getter reads null again, and the other nullable setters follow
     * the same pattern.
     */
    public final void setDeviceToken(String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (value == null) {
            editor.remove("device_token");
        } else {
            editor.putString("device_token", value);
        }
        editor.apply();
    }

    public final void setLastSyncMillis(long value) {
        this.prefs.edit().putLong("last_sync_millis", value).apply();
    }

    public final void setLastSyncSummary(String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (value == null) {
            editor.remove("last_sync_summary");
        } else {
            editor.putString("last_sync_summary", value);
        }
        editor.apply();
    }

    public final void setTokenToUnpair(String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (value == null) {
            editor.remove("token_para_desparear");
        } else {
            editor.putString("token_para_desparear", value);
        }
        editor.apply();
    }

    public final void setUserId(String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (value == null) {
            editor.remove("user_id");
        } else {
            editor.putString("user_id", value);
        }
        editor.apply();
    }
}
