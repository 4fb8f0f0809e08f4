package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: the watch API of servidor.example and sync.example. {@code GET /user/{id}/run/relogio}
 * says whether the account may send from the watch; {@code POST /user/{id}/run/relogio} stores an
 * activity once per {@code envio_id}. A key that isn't the account's gets 401, an account that may
 * not send gets 403, a body without an {@code envio_id} 422. Accounts live in memory.
 */
public final class WatchApi {
    private static final class Account {
        final String key;
        final boolean maySend;
        final Map<String, JSONObject> activities = new LinkedHashMap<>();

        Account(String key, boolean maySend) {
            this.key = key;
            this.maySend = maySend;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static volatile boolean down;

    private WatchApi() {
    }

    static void register(StandInServer s) {
        for (String host : new String[] {"servidor.example", "sync.example"}) {
            s.route(host, "/user/*/run/relogio", WatchApi::handle);
        }
    }

    /** Sets the watch key of [user] and whether the account may send from the watch. */
    public static synchronized void account(String user, String key, boolean maySend) {
        Account old = accounts.get(user);
        Account account = new Account(key, maySend);
        if (old != null) {
            account.activities.putAll(old.activities);
        }
        accounts.put(user, account);
    }

    /** The activities stored for [user], oldest first. */
    public static synchronized List<JSONObject> activities(String user) {
        Account account = accounts.get(user);
        return account == null ? new ArrayList<>() : new ArrayList<>(account.activities.values());
    }

    /** While down, every request is dropped without an answer, as when the phone is offline. */
    public static void setDown(boolean isDown) {
        down = isDown;
    }

    public static synchronized void reset() {
        accounts.clear();
        down = false;
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (down) {
            throw new IOException("stand-in watch API is down");
        }
        String[] parts = ex.getRequestURI().getPath().split("/");
        // "", "user", id, "run", "relogio"
        if (parts.length != 5 || !"run".equals(parts[3]) || !"relogio".equals(parts[4])) {
            StandInServer.reply(ex, 404, "{\"detail\":\"not found\"}");
            return;
        }
        boolean en = "en".equals(ex.getRequestHeaders().getFirst("X-Idioma"));
        String body = "POST".equals(ex.getRequestMethod()) ? StandInServer.body(ex) : null;
        int code;
        JSONObject answer = new JSONObject();
        synchronized (WatchApi.class) {
            Account account = accounts.get(parts[2]);
            String key = StandInServer.bearer(ex);
            try {
                if (account == null || key == null || !key.equals(account.key)) {
                    code = 401;
                    answer.put("detail", en ? "Invalid watch key." : "Chave do relógio inválida.");
                } else if ("GET".equals(ex.getRequestMethod())) {
                    code = 200;
                    answer.put("pode", account.maySend)
                            .put("codigo", account.maySend ? "liberado" : "conta_sem_relogio")
                            .put("texto", account.maySend
                                    ? (en ? "You can send from the watch." : "Pode enviar pelo relógio.")
                                    : (en ? "This account can't send from the watch." : "Esta conta não envia pelo relógio."));
                } else if (body == null) {
                    code = 405;
                    answer.put("detail", "method not allowed");
                } else if (!account.maySend) {
                    code = 403;
                    answer.put("detail", en ? "This account can't send from the watch." : "Esta conta não envia pelo relógio.");
                } else {
                    JSONObject activity = parse(body);
                    String envio = activity == null ? "" : activity.optString("envio_id");
                    if (envio.isEmpty()) {
                        code = 422;
                        answer.put("detail", en ? "Activity without envio_id." : "Atividade sem envio_id.");
                    } else {
                        code = account.activities.containsKey(envio) ? 200 : 201;
                        account.activities.putIfAbsent(envio, activity);
                        answer.put("envio_id", envio);
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        StandInServer.reply(ex, code, answer.toString());
    }

    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }
}
