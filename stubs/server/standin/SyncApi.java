package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * STAND-IN: the pairing and sync API (sync-api.example) that PelmedorSyncClient calls, in memory.
 * POST /devices/pair {code, device_label} trades a code that {@link #newCode} issued (as the web
 * app does for a signed-in user) for a device token and the user id, once; POST /users/{id}/sync
 * with "Authorization: Bearer <token>" stores the steps by day, the exercises and the metrics by
 * source_record_id, and answers what it counted; POST /devices/unpair revokes the bearer token.
 * An unknown or revoked token gets 401, a code that is unknown or already used 404.
 */
public final class SyncApi {
    public static final String HOST = "sync-api.example";

    /** What one user's devices have sent. */
    private static final class Account {
        final Map<String, JSONObject> steps = new HashMap<>();
        final Map<String, JSONObject> exercises = new HashMap<>();
        final Map<String, JSONObject> metrics = new HashMap<>();
        JSONObject lastPayload;
    }

    private static final Random RANDOM = new Random();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, Account> accounts = new HashMap<>();
    /** While not 0, every request is answered with this status, as a server that is down. */
    private static int outage;

    private SyncApi() {
    }

    static void register(StandInServer s) {
        s.route(HOST, "/", SyncApi::handle);
    }

    /** A new single-use pairing code for [userId]. */
    public static synchronized String newCode(String userId) {
        String code;
        do {
            code = Integer.toString(100000 + RANDOM.nextInt(900000));
        } while (codes.containsKey(code));
        codes.put(code, userId);
        return code;
    }

    /** Whether [token] is a device token the server still accepts. */
    public static synchronized boolean isLive(String token) {
        return tokens.containsKey(token);
    }

    /** The last sync body [userId]'s devices sent, or null. */
    public static synchronized JSONObject lastPayload(String userId) {
        Account account = accounts.get(userId);
        return account == null ? null : account.lastPayload;
    }

    /** Answers every request with [status] until called with 0. */
    public static synchronized void setOutage(int status) {
        outage = status;
    }

    public static synchronized void reset() {
        codes.clear();
        tokens.clear();
        accounts.clear();
        outage = 0;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = StandInServer.body(ex);
        int status;
        String answer;
        synchronized (SyncApi.class) {
            if (outage != 0) {
                status = outage;
                answer = "{\"detail\":\"service unavailable\"}";
            } else if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                answer = "{\"detail\":\"method not allowed\"}";
            } else {
                try {
                    JSONObject in = new JSONObject(body.isEmpty() ? "{}" : body);
                    String token = StandInServer.bearer(ex);
                    if (path.equals("/devices/pair")) {
                        answer = pair(in.optString("code").trim());
                        status = answer == null ? 404 : 200;
                    } else if (path.equals("/devices/unpair")) {
                        status = token != null && tokens.remove(token) != null ? 200 : 401;
                        answer = status == 200 ? "{\"revoked\":true}" : null;
                    } else if (path.startsWith("/users/") && path.endsWith("/sync")) {
                        String user = path.substring("/users/".length(), path.length() - "/sync".length());
                        String owner = token == null ? null : tokens.get(token);
                        status = owner == null ? 401 : owner.equals(user) ? 200 : 403;
                        answer = status == 200 ? sync(user, in).toString() : null;
                    } else {
                        status = 404;
                        answer = null;
                    }
                } catch (JSONException e) {
                    status = 400;
                    answer = "{\"detail\":\"bad JSON\"}";
                }
            }
        }
        if (answer == null) {
            answer = status == 401 ? "{\"detail\":\"invalid device token\"}"
                    : status == 403 ? "{\"detail\":\"token of another user\"}"
                    : status == 404 && path.equals("/devices/pair") ? "{\"detail\":\"invalid or used code\"}"
                    : "{\"detail\":\"not found\"}";
        }
        StandInServer.reply(ex, status, answer);
    }

    private static String pair(String code) throws JSONException {
        String user = codes.remove(code);
        if (user == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return new JSONObject().put("device_token", token).put("user_id", user).toString();
    }

    private static JSONObject sync(String user, JSONObject in) throws JSONException {
        Account account = accounts.computeIfAbsent(user, u -> new Account());
        account.lastPayload = in;
        int steps = 0;
        int exercises = 0;
        int created = 0;
        int duplicated = 0;
        JSONObject byType = new JSONObject();
        JSONArray days = in.optJSONArray("steps");
        for (int i = 0; days != null && i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            account.steps.put(day.getString("day"), day);
            steps++;
        }
        JSONArray sessions = in.optJSONArray("exercises");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            JSONObject session = sessions.getJSONObject(i);
            String id = session.optString("source_record_id", "");
            if (id.isEmpty()) {
                id = "sem-id-" + account.exercises.size();
            }
            if (account.exercises.put(id, session) == null) {
                exercises++;
            }
        }
        JSONArray metrics = in.optJSONArray("metrics");
        for (int i = 0; metrics != null && i < metrics.length(); i++) {
            JSONObject metric = metrics.getJSONObject(i);
            String type = metric.getString("metric_type");
            String id = metric.optString("source_record_id", "");
            if (!id.isEmpty() && account.metrics.containsKey(id)) {
                duplicated++;
            } else {
                account.metrics.put(id.isEmpty() ? "sem-id-" + account.metrics.size() : id, metric);
                created++;
            }
            byType.put(type, byType.optInt(type) + 1);
        }
        return new JSONObject().put("steps_upserted", steps).put("exercises_created", exercises)
                .put("metrics_created", created).put("metrics_duplicated", duplicated)
                .put("metrics_by_type", byType);
    }
}
