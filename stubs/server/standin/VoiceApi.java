package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN: the voice log API (https://api.nutri.example/device/voz). GET tells whether voice
 * logging is on for the bearer token; POST {texto} understands a plain spoken amount of a drink
 * ("250 ml de água", "1 litro de chá", "300 ml of coffee") and plain food words ("arroz com feijão",
 * "bread and an apple") and answers "entendido" with a summary, the drinks and the meal's items,
 * or a question when it finds neither; POST of a confirmed record {envio_id, bebidas, alimentos} stores
 * it once per envio_id, adding its water to the water API's day total. A token the server does
 * not know gets 401; voice logging off gets 404 with codigo "registro_por_voz_desligado". State
 * is in memory; tests set it with {@link #ligar}.
 */
public final class VoiceApi {
    private static final Map<String, Boolean> ligado = new HashMap<>();
    private static final Map<String, JSONObject> registros = new LinkedHashMap<>();
    /** While true every request is cut without an answer, as a phone without connection sees it. */
    private static boolean fora;

    private static final Pattern QUANTIDADE = Pattern.compile(
            "(\\d+(?:[.,]\\d+)?)\\s*(ml|mililitros?|millilit(?:er|re)s?|l|litros?|lit(?:er|re)s?)\\s+(?:de\\s+|of\\s+)?(\\p{L}+)",
            Pattern.UNICODE_CHARACTER_CLASS);
    /** Spoken drink words and the code the app receives. */
    private static final Map<String, String> BEBIDAS = Map.ofEntries(
            Map.entry("água", "agua"), Map.entry("agua", "agua"), Map.entry("water", "agua"),
            Map.entry("café", "cafe"), Map.entry("cafe", "cafe"), Map.entry("coffee", "cafe"),
            Map.entry("chá", "cha"), Map.entry("cha", "cha"), Map.entry("tea", "cha"),
            Map.entry("suco", "suco"), Map.entry("juice", "suco"),
            Map.entry("leite", "leite"), Map.entry("milk", "leite"));
    private static final Map<String, String[]> NOMES = Map.of(
            "agua", new String[] {"água", "water"}, "cafe", new String[] {"café", "coffee"},
            "cha", new String[] {"chá", "tea"}, "suco", new String[] {"suco", "juice"},
            "leite", new String[] {"leite", "milk"});
    private static final Pattern PALAVRA = Pattern.compile("\\p{L}+", Pattern.UNICODE_CHARACTER_CLASS);
    /** Spoken food words; an item carries the food as it was named. */
    private static final Set<String> ALIMENTOS = Set.of(
            "arroz", "feijão", "feijao", "maçã", "pão", "pao", "ovo", "frango", "carne", "salada", "batata", "banana",
            "rice", "beans", "apple", "bread", "egg", "chicken", "meat", "salad", "potato");

    private VoiceApi() {
    }

    static void register(StandInServer s) {
        s.route("api.nutri.example", "/device/voz", VoiceApi::handle);
    }

    /** Voice logging on or off for [token]; the token becomes known to the server. */
    public static synchronized void ligar(String token, boolean on) {
        ligado.put(token, on);
    }

    /** The confirmed records stored, in arrival order, one per envio_id. */
    public static synchronized List<JSONObject> registros() {
        return new ArrayList<>(registros.values());
    }

    /** Cuts (true) or restores (false) the connection to this API. */
    public static synchronized void fora(boolean cortada) {
        fora = cortada;
    }

    public static synchronized void reset() {
        fora = false;
        ligado.clear();
        registros.clear();
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        // Closed without a response: the client's connection fails.
        if (fora) return;
        try {
            serve(ex);
        } catch (JSONException e) {
            StandInServer.reply(ex, 400, "{\"detail\":\"invalid JSON\"}");
        }
    }

    private static void serve(HttpExchange ex) throws IOException, JSONException {
        String token = StandInServer.bearer(ex);
        boolean en = "en".equals(ex.getRequestHeaders().getFirst("X-Idioma"));
        if (token == null || !ligado.containsKey(token)) {
            StandInServer.reply(ex, 401, new JSONObject().put("detail", en ? "Not signed in." : "Sessão inválida.").toString());
            return;
        }
        boolean on = ligado.get(token);
        String method = ex.getRequestMethod();
        if ("GET".equals(method)) {
            StandInServer.reply(ex, 200, new JSONObject().put("ligado", on).toString());
            return;
        }
        if (!"POST".equals(method)) {
            StandInServer.reply(ex, 405, "{\"detail\":\"method not allowed\"}");
            return;
        }
        if (!on) {
            StandInServer.reply(ex, 404, new JSONObject().put("codigo", "registro_por_voz_desligado")
                    .put("detail", en ? "Voice logging is off." : "O registro por voz está desligado.").toString());
            return;
        }
        JSONObject pedido = new JSONObject(StandInServer.body(ex));
        if (pedido.has("envio_id")) {
            String envioId = pedido.optString("envio_id").trim();
            if (envioId.isEmpty() || pedido.optJSONArray("bebidas") == null) {
                StandInServer.reply(ex, 400, "{\"detail\":\"envio_id and bebidas are required\"}");
                return;
            }
            boolean novo = !registros.containsKey(envioId);
            if (novo) {
                registros.put(envioId, pedido.put("token", token));
                // The record's water joins the day's total of the water API, as one backend would.
                int agua = 0;
                JSONArray bebidas = pedido.getJSONArray("bebidas");
                for (int i = 0; i < bebidas.length(); i++) {
                    JSONObject b = bebidas.optJSONObject(i);
                    if (b != null && "agua".equals(b.optString("beverage"))) agua += Math.max(0, b.optInt("amount_ml"));
                }
                if (agua > 0) WaterApi.add(token, envioId, agua);
            }
            StandInServer.reply(ex, novo ? 201 : 200,
                    new JSONObject().put("status", novo ? "registrado" : "duplicado").put("envio_id", envioId).toString());
            return;
        }
        StandInServer.reply(ex, 200, entender(pedido.optString("texto"), en).toString());
    }

    /** Every "amount unit [de|of] drink" and every food word in [texto]; none understood gives a question. */
    private static JSONObject entender(String texto, boolean en) throws JSONException {
        JSONArray bebidas = new JSONArray();
        List<String> partes = new ArrayList<>();
        Matcher m = QUANTIDADE.matcher(texto.toLowerCase(Locale.ROOT));
        while (m.find()) {
            String codigo = BEBIDAS.get(m.group(3));
            if (codigo == null) continue;
            double valor = Double.parseDouble(m.group(1).replace(',', '.'));
            int ml = (int) Math.round(m.group(2).startsWith("m") ? valor : valor * 1000);
            bebidas.put(new JSONObject().put("beverage", codigo).put("amount_ml", ml));
            partes.add(ml + " ml " + (en ? "of " : "de ") + NOMES.get(codigo)[en ? 1 : 0]);
        }
        JSONArray itens = new JSONArray();
        Matcher p = PALAVRA.matcher(texto.toLowerCase(Locale.ROOT));
        while (p.find()) {
            if (!ALIMENTOS.contains(p.group())) continue;
            itens.put(new JSONObject().put("food", p.group()));
            partes.add(p.group());
        }
        if (bebidas.length() == 0 && itens.length() == 0) {
            return new JSONObject().put("status", "pergunta")
                    .put("pergunta", en ? "How much did you drink, and what?" : "Quanto você bebeu, e o quê?");
        }
        return new JSONObject().put("status", "entendido").put("resumo", String.join(", ", partes)).put("bebidas", bebidas)
                .put("refeicao", new JSONObject().put("items", itens));
    }
}
