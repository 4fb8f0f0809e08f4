package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN: where the phone's Run recordings go (https://sync.example/user/{usuario}/run/celular).
 * POST of a finished activity {envio_id, tipo, inicio, fim, duracao_seg, distancia_m} with
 * "Authorization: Bearer {chave}" stores it once per envio_id (201 the first time, 200 again);
 * a key the server did not give to that user gets 401, an activity that does not add up 422.
 * State is in memory; tests give a user a key with {@link #chave}.
 */
public final class RunApi {
    private static final Pattern CAMINHO = Pattern.compile("^/user/([^/]+)/run/celular$");
    private static final Map<String, String> chaves = new HashMap<>();
    private static final Map<String, Map<String, JSONObject>> atividades = new HashMap<>();

    private RunApi() {
    }

    static void register(StandInServer s) {
        s.route("sync.example", "/user/*/run/celular", RunApi::handle);
    }

    /** The server gives [usuario] the key [chave] (as the web app does before a run). */
    public static synchronized void chave(String usuario, String chave) {
        chaves.put(usuario, chave);
    }

    /** The activities stored for [usuario], in arrival order. */
    public static synchronized List<JSONObject> atividades(String usuario) {
        Map<String, JSONObject> daPessoa = atividades.get(usuario);
        return daPessoa == null ? new ArrayList<>() : new ArrayList<>(daPessoa.values());
    }

    public static synchronized void reset() {
        chaves.clear();
        atividades.clear();
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        Matcher m = CAMINHO.matcher(ex.getRequestURI().getRawPath());
        if (!m.matches()) {
            StandInServer.reply(ex, 404, "{\"detail\":\"not found\"}");
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            StandInServer.reply(ex, 405, "{\"detail\":\"method not allowed\"}");
            return;
        }
        String usuario = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
        String token = StandInServer.bearer(ex);
        if (token == null || !token.equals(chaves.get(usuario))) {
            StandInServer.reply(ex, 401, "{\"detail\":\"chave invalida\"}");
            return;
        }
        JSONObject a;
        try {
            a = new JSONObject(StandInServer.body(ex));
        } catch (JSONException e) {
            StandInServer.reply(ex, 400, "{\"detail\":\"json invalido\"}");
            return;
        }
        String envio = a.optString("envio_id");
        long inicio = a.optLong("inicio", -1);
        long fim = a.optLong("fim", -1);
        if (envio.isEmpty() || a.optString("tipo").isEmpty() || inicio <= 0 || fim < inicio
                || a.optLong("duracao_seg", -1) < 0 || a.optDouble("distancia_m", -1) < 0) {
            StandInServer.reply(ex, 422, "{\"detail\":\"atividade incoerente\"}");
            return;
        }
        Map<String, JSONObject> daPessoa = atividades.computeIfAbsent(usuario, k -> new LinkedHashMap<>());
        boolean nova = !daPessoa.containsKey(envio);
        daPessoa.put(envio, a);
        StandInServer.reply(ex, nova ? 201 : 200, "{\"envio_id\":" + JSONObject.quote(envio) + "}");
    }
}
