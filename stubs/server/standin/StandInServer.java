package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN: the servers that the app calls over HTTPS cannot be had here, so this one small
 * server answers them all, from memory. A run points the app's host names at a loopback address of
 * this machine with -Djdk.net.hosts.file and trusts the server's certificate with
 * -Djavax.net.ssl.trustStore (build/android.sh makes both, with one address for each build
 * directory, so two runs can go at once); the server listens there on port 443, so no URL in the
 * app changes. Each API is a route: a host, a
 * path prefix (where "*" stands for one path segment) and a handler; the routes are registered in
 * {@link #start()}.
 */
public final class StandInServer {
    private static StandInServer running;

    private final Map<String, HttpHandler> routes = new LinkedHashMap<>();
    private final HttpsServer server;

    private StandInServer() throws Exception {
        // Robolectric may load this class once per sandbox; they all share one listening server.
        HttpsServer shared = (HttpsServer) System.getProperties().get("standin.server");
        if (shared == null) {
            shared = listen();
            System.getProperties().put("standin.server", shared);
        }
        server = shared;
    }

    private static HttpsServer listen() throws Exception {
        String store = System.getProperty("standin.keystore", "target/standin/standin.p12");
        char[] pass = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("standin.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.start();
        return server;
    }

    /** The address that the hosts file gives the app's server names (its last line). */
    private static String address() throws IOException {
        String file = System.getProperty("jdk.net.hosts.file");
        if (file == null) {
            return "127.0.0.1";
        }
        String[] lines = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)
                .trim().split("\n");
        return lines[lines.length - 1].split("\\s+")[0];
    }

    /** Starts the server once for this JVM, with every API's routes. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            running = new StandInServer();
            WatchApi.register(running);
            SyncApi.register(running);
            UpdatesApi.register(running);
            PlateApi.register(running);
            RunApi.register(running);
            VoiceApi.register(running);
            WaterApi.register(running);
        }
        // The requests go to the routes (and the state) of the sandbox that calls start().
        synchronized (System.getProperties()) {
            if (System.getProperties().get("standin.owner") != running) {
                try {
                    running.server.removeContext("/");
                } catch (IllegalArgumentException none) {
                    // The first start: no context yet.
                }
                running.server.createContext("/", running::dispatch);
                System.getProperties().put("standin.owner", running);
            }
        }
        return running;
    }

    /** Sends the requests for [host] whose path starts with [prefix] to [handler]. */
    public synchronized void route(String host, String prefix, HttpHandler handler) {
        routes.put(host + prefix, handler);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String key = host + ex.getRequestURI().getPath();
        HttpHandler handler = null;
        int longest = -1;
        synchronized (this) {
            for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
                boolean matches = java.util.regex.Pattern.compile(
                        java.util.regex.Pattern.quote(route.getKey()).replace("*", "\\E[^/]+\\Q"))
                        .matcher(key).lookingAt();
                if (matches && route.getKey().length() > longest) {
                    handler = route.getValue();
                    longest = route.getKey().length();
                }
            }
        }
        try {
            if (handler == null) {
                reply(ex, 404, "{\"detail\":\"not found\"}");
            } else {
                handler.handle(ex);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "{\"detail\":\"" + e + "\"}");
        } finally {
            ex.close();
        }
    }

    /** The request body as text. */
    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The token of an "Authorization: Bearer ..." header, or null. */
    public static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    /** Answers [code] with a JSON body. */
    public static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
