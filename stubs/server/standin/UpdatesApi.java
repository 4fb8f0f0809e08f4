package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * STAND-IN: the update server (updates.example). It publishes one version, held in memory and set
 * by {@link #publish}: GET /pelmedor/versao.json answers it as JSON (404 while none is published),
 * and GET /pelmedor/apk/... answers the APK, which is the resource APK of this package that the
 * build makes (its path comes from Robolectric's test_config.properties).
 */
public final class UpdatesApi {
    public static final String HOST = "updates.example";
    private static JSONObject published;

    private UpdatesApi() {
    }

    static void register(StandInServer s) {
        s.route(HOST, "/pelmedor/versao.json", UpdatesApi::version);
        s.route(HOST, "/pelmedor/apk/", UpdatesApi::apk);
    }

    /** Publishes a version; [url] is where the app is told to download its APK. */
    public static synchronized void publish(long versionCode, String versionName, String url, String notas, String notasEn) {
        try {
            published = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                    .put("url", url).put("notas", notas).put("notasEn", notasEn);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** No version published. */
    public static synchronized void reset() {
        published = null;
    }

    private static void version(HttpExchange ex) throws IOException {
        String json;
        synchronized (UpdatesApi.class) {
            json = published == null ? null : published.toString();
        }
        if (json == null) {
            StandInServer.reply(ex, 404, "{\"detail\":\"no version published\"}");
        } else {
            StandInServer.reply(ex, 200, json);
        }
    }

    private static void apk(HttpExchange ex) throws IOException {
        Properties config = new Properties();
        try (InputStream in = UpdatesApi.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        byte[] bytes = Files.readAllBytes(Path.of(config.getProperty("android_resource_apk")));
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
