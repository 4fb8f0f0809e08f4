package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN: the water sync API (https://water-sync.example/device/agua). GET gives the bearer's
 * total and goal for today; POST {amount_ml, envio_id} adds the amount once per envio_id and
 * answers the new total. An unknown token gets 401, an amount outside 1..5000 mL gets 422 with a
 * detail, and while {@link #down} is set every request gets 503. State is in memory; tests sign a
 * token in with {@link #signIn}.
 */
public final class WaterApi {
    private static final Map<String, Integer> goals = new HashMap<>();
    private static final Map<String, Integer> totals = new HashMap<>();
    private static final Set<String> envios = new HashSet<>();
    private static String day = LocalDate.now().toString();
    private static boolean down;

    private WaterApi() {
    }

    static void register(StandInServer s) {
        s.route("water-sync.example", "/device/agua", WaterApi::handle);
    }

    /** Makes [token] known with a daily goal (null: none). */
    public static synchronized void signIn(String token, Integer goalMl) {
        goals.put(token, goalMl);
        totals.putIfAbsent(token, 0);
    }

    /** Adds [ml] to today's total of [token] once per [envioId] (the voice log's drinks come this way too). */
    public static synchronized void add(String token, String envioId, int ml) {
        rollDay();
        if (envios.add(token + "/" + envioId)) totals.merge(token, ml, Integer::sum);
    }

    public static synchronized int total(String token) {
        rollDay();
        return totals.getOrDefault(token, 0);
    }

    /** While true, every request answers 503. */
    public static synchronized void down(boolean value) {
        down = value;
    }

    public static synchronized void reset() {
        goals.clear();
        totals.clear();
        envios.clear();
        down = false;
    }

    private static void rollDay() {
        String today = LocalDate.now().toString();
        if (!today.equals(day)) {
            day = today;
            totals.replaceAll((k, v) -> 0);
        }
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex);
        } catch (JSONException e) {
            StandInServer.reply(ex, 400, "{\"detail\":\"JSON\"}");
        }
    }

    private static void serve(HttpExchange ex) throws IOException, JSONException {
        boolean en = "en".equals(ex.getRequestHeaders().getFirst("X-Idioma"));
        if (down) {
            StandInServer.reply(ex, 503, new JSONObject().put("detail", en ? "Unavailable." : "Indisponível.").toString());
            return;
        }
        String token = StandInServer.bearer(ex);
        if (token == null || !goals.containsKey(token)) {
            StandInServer.reply(ex, 401, new JSONObject().put("detail", en ? "Not signed in." : "Sessão inválida.").toString());
            return;
        }
        rollDay();
        if ("POST".equals(ex.getRequestMethod())) {
            JSONObject in = new JSONObject(StandInServer.body(ex));
            int ml = in.optInt("amount_ml", 0);
            String envioId = in.optString("envio_id");
            if (ml < 1 || ml > 5000 || envioId.isEmpty()) {
                StandInServer.reply(ex, 422, new JSONObject().put("detail",
                        en ? "Invalid amount." : "Quantidade inválida.").toString());
                return;
            }
            add(token, envioId, ml);
        } else if (!"GET".equals(ex.getRequestMethod())) {
            StandInServer.reply(ex, 405, new JSONObject().put("detail", "GET, POST").toString());
            return;
        }
        Integer goal = goals.get(token);
        StandInServer.reply(ex, 200, new JSONObject()
                .put("total_ml", totals.get(token))
                .put("meta_ml", goal == null ? JSONObject.NULL : goal)
                .put("data", day).toString());
    }
}
