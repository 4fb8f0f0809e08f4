package com.pelmedor.health.voz;

import android.content.Context;
import android.util.Log;

import bilingual.LocaleManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import session.AuthStore;

/**
 * Cliente do backend do Registro por Voz: uma requisição JSON autenticada com o token da sessão,
 * devolvida como {@link ApiResponse} (código 0 quando não houve conexão).
 */
public final class ApiClient {

    public static final ApiClient padrao = new ApiClient();

    private static final String BASE = "https://api.nutri.example";

    /**
     * The answer to one request: success for 2xx, the HTTP code (0 without a connection), the
     * JSON body (null when absent or not an object) and the server's "detail" on an error.
     */
    public record ApiResponse(boolean sucesso, int codigo, JSONObject corpo, String erro) {
    }

    private ApiClient() {
    }

    public ApiResponse requisitar(Context context, String method, String path, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(BASE + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            String token = new AuthStore(context).getToken();
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            // The server answers its questions and errors in the app language.
            connection.setRequestProperty("X-Idioma", LocaleManager.language(context));
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            boolean sucesso = code >= 200 && code <= 299;
            InputStream stream = sucesso ? connection.getInputStream() : connection.getErrorStream();
            String texto = "";
            if (stream != null) {
                try (InputStream in = stream) {
                    texto = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            JSONObject corpo = null;
            try {
                corpo = texto.isEmpty() ? null : new JSONObject(texto);
            } catch (Exception e) {
                // A body that is not a JSON object is treated as absent.
            }
            String erro = null;
            if (!sucesso) {
                Log.w("PelmedorVoz", method + " " + path + " -> " + code + " " + texto);
                String detalhe = corpo != null ? corpo.optString("detail") : "";
                erro = detalhe.trim().isEmpty() ? null : detalhe;
            }
            return new ApiResponse(sucesso, code, corpo, erro);
        } catch (Exception e) {
            Log.w("PelmedorVoz", method + " " + path + " falhou", e);
            return new ApiResponse(false, 0, null, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
