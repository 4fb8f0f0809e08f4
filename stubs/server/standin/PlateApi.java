package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * STAND-IN: the plate analysis of api.nutri.example. {@code POST /device/prato?envio=} takes the
 * multipart photo (part "file") once per envio; {@code GET /device/prato/{envio}} reports its
 * state. Food recognition is not rebuilt: the "analysis" looks at the uploaded picture itself.
 * Grey and white pixels (plate, table) are not food; the coloured ones are grouped by hue, each
 * hue holding at least 3% of the picture being one portion, and the calories grow with the share
 * of the picture that is food. Under 3% coloured, there is no food. The analysis takes
 * {@link #analysisMillis} after the upload: with 0 the POST answers it at once ("success" /
 * "no_food_detected"), else the POST answers "na_fila" and the GET "na_fila" until it is done.
 * Only tokens given to {@link #allow} pass; any other gets 401.
 */
public final class PlateApi {
    private static final String HOST = "api.nutri.example";
    private static final long DEFAULT_ANALYSIS_MILLIS = 30_000L;
    private static final String[] HUES_PT = {"vermelho", "laranja", "amarelo", "verde", "azul", "roxo"};
    private static final String[] HUES_EN = {"red", "orange", "yellow", "green", "blue", "purple"};

    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, Photo> photos = new ConcurrentHashMap<>();
    private static volatile long analysisMillis = DEFAULT_ANALYSIS_MILLIS;

    private PlateApi() {
    }

    private static final class Photo {
        final long uploadedAt = System.currentTimeMillis();
        final String analysisId = "an-" + UUID.randomUUID();
        final Map<Integer, Integer> hueCounts = new LinkedHashMap<>();
        int foodPixels;
        int pixels;
    }

    static void register(StandInServer s) {
        s.route(HOST, "/device/prato", PlateApi::handle);
    }

    /** Lets [token] in, as the sign-in of the real server would. */
    public static void allow(String token) {
        tokens.add(token);
    }

    /** How long an analysis takes after its upload (0: the upload answers it). */
    public static void analysisMillis(long millis) {
        analysisMillis = millis;
    }

    /** How many photos were taken in. */
    public static int uploads() {
        return photos.size();
    }

    public static void reset() {
        tokens.clear();
        photos.clear();
        analysisMillis = DEFAULT_ANALYSIS_MILLIS;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange ex) throws IOException, JSONException {
        String token = StandInServer.bearer(ex);
        if (token == null || !tokens.contains(token)) {
            StandInServer.reply(ex, 401, "{\"detail\":\"Token invalido.\"}");
            return;
        }
        boolean english = "en".equals(ex.getRequestHeaders().getFirst("X-Idioma"));
        String path = ex.getRequestURI().getPath();
        if ("POST".equals(ex.getRequestMethod()) && path.equals("/device/prato")) {
            upload(ex, english);
        } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/device/prato/")) {
            Photo photo = photos.get(path.substring("/device/prato/".length()));
            if (photo == null) {
                StandInServer.reply(ex, 404, "{\"detail\":\"Envio desconhecido.\"}");
            } else {
                StandInServer.reply(ex, 200, state(photo, english).toString());
            }
        } else {
            StandInServer.reply(ex, 405, "{\"detail\":\"Metodo nao aceito.\"}");
        }
    }

    private static void upload(HttpExchange ex, boolean english) throws IOException, JSONException {
        String envio = query(ex, "envio");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (envio == null || envio.isBlank()) {
            StandInServer.reply(ex, 400, "{\"detail\":\"Falta o envio.\"}");
            return;
        }
        Photo photo = photos.get(envio);
        if (photo == null) {
            byte[] file = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
            if (image == null) {
                StandInServer.reply(ex, 422, new JSONObject().put("detail", english
                        ? "The photo is not a readable image."
                        : "A foto nao e uma imagem legivel.").toString());
                return;
            }
            photo = analyse(image);
            photos.put(envio, photo);
        }
        // The same envio again takes no new photo: it gets the state of the first one.
        JSONObject state = state(photo, english);
        JSONObject answer = new JSONObject();
        switch (state.getString("estado")) {
            case "na_fila":
                answer.put("status", "na_fila");
                break;
            case "sem_comida":
                answer.put("status", "no_food_detected");
                break;
            default:
                JSONArray items = new JSONArray();
                for (int i = 0; i < state.getJSONArray("pratos").length(); i++) {
                    items.put(new JSONObject().put("food", state.getJSONArray("pratos").getString(i)));
                }
                answer.put("status", "success").put("analise_id", photo.analysisId)
                        .put("detected_items", items).put("total_calories", state.getDouble("total_calories"));
        }
        StandInServer.reply(ex, 200, answer.put("envio", envio).toString());
    }

    private static JSONObject state(Photo photo, boolean english) throws JSONException {
        if (System.currentTimeMillis() - photo.uploadedAt < analysisMillis) {
            return new JSONObject().put("estado", "na_fila");
        }
        JSONArray names = new JSONArray();
        for (Map.Entry<Integer, Integer> hue : photo.hueCounts.entrySet()) {
            if (hue.getValue() * 100 >= photo.pixels * 3) {
                names.put(english
                        ? HUES_EN[hue.getKey()] + " portion"
                        : "porcao " + HUES_PT[hue.getKey()]);
            }
        }
        if (names.length() == 0) {
            return new JSONObject().put("estado", "sem_comida");
        }
        double share = photo.foodPixels / (double) photo.pixels;
        return new JSONObject().put("estado", "pronta").put("analise_id", photo.analysisId)
                .put("pratos", names).put("total_calories", Math.round(share * 9000) / 10.0);
    }

    /** Counts the coloured pixels of a 64x64 grid over the picture, by hue. */
    private static Photo analyse(BufferedImage image) {
        Photo photo = new Photo();
        for (int gy = 0; gy < 64; gy++) {
            for (int gx = 0; gx < 64; gx++) {
                int rgb = image.getRGB(gx * image.getWidth() / 64, gy * image.getHeight() / 64);
                float[] hsb = java.awt.Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, null);
                photo.pixels++;
                if (hsb[1] < 0.25f || hsb[2] < 0.15f) {
                    continue;
                }
                photo.foodPixels++;
                float deg = hsb[0] * 360f;
                int hue = deg < 15 || deg >= 330 ? 0 : deg < 45 ? 1 : deg < 70 ? 2 : deg < 170 ? 3 : deg < 260 ? 4 : 5;
                photo.hueCounts.merge(hue, 1, Integer::sum);
            }
        }
        return photo;
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return null;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The bytes of the multipart part named "file", or null. */
    private static byte[] filePart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(b + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + boundary, Math.max(headersEnd, 0));
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            if (text.substring(start, headersEnd).contains("name=\"file\"")) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }
}
