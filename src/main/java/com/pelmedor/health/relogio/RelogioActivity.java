package com.pelmedor.health.relogio;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;

import kotlin.text.StringsKt;

import preferencias.RelogioPrefs;

/**
 * Activity invisível que trata o deep link do relógio ({@code acao=ligar} com
 * {@code chave} e {@code usuario}, ou {@code acao=desligar}) e se fecha sem
 * animação de transição.
 */
public final class RelogioActivity extends ComponentActivity {

    private static final String TAG = "PelmedorRelogio";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Uri data = getIntent() == null ? null : getIntent().getData();
            String acao = data == null ? null : data.getQueryParameter("acao");

            if (acao != null) {
                switch (acao) {
                    case "ligar":
                        // Chave com 20 a 200 caracteres e usuário não vazio com até 80.
                        String chave = data.getQueryParameter("chave");
                        String usuario = data.getQueryParameter("usuario");
                        String chaveSegura = chave == null ? "" : chave;
                        String usuarioSeguro = usuario == null ? "" : usuario;
                        boolean chaveValida = chaveSegura.length() >= 20 && chaveSegura.length() <= 200;
                        boolean usuarioValido = !StringsKt.isBlank(usuarioSeguro) && usuarioSeguro.length() <= 80;
                        if (!chaveValida || !usuarioValido) {
                            Log.w(TAG, "pelmedor://relogio sem dados validos — ignorado.");
                            break;
                        }
                        // Grava chave e usuário e dispara o envio.
                        new RelogioPrefs(this).gravar(chaveSegura, usuarioSeguro);
                        EnvioDoRelogio.Companion.enqueuePending(this);
                        break;
                    case "desligar":
                        new RelogioPrefs(this).limpar();
                        break;
                    default:
                        Log.w(TAG, "pelmedor://relogio sem acao valida — ignorado.");
                        break;
                }
            } else {
                Log.w(TAG, "pelmedor://relogio sem acao valida — ignorado.");
            }
        } catch (Exception e) {
            // Não deixa a Activity cair se algo escapar.
            Log.w(TAG, "Falha ao tratar pelmedor://relogio", e);
        }

        finish();
        overridePendingTransition(0, 0);
    }
}
