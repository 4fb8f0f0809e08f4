/*
 * Handles the two action broadcasts from the refused-activity notification, using the send id in
 * the `envio` extra. The delete action calls apagar on the watch send stack. The retry action
 * resends through EnvioDoRelogio only when the stack allows it. Any other action reaches only the
 * final registry cleanup.
 */
package com.pelmedor.health.relogio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import envios.RegistroDeEnvio;
import envios.ValidadorDeEnvio;

/**
 * Recebe os botoes da notificacao de "atividade recusada": apagar o envio ou tentar envia-lo de novo.
 * O id do envio vem no extra `envio`.
 */
public final class AcaoDaAtividadeRecusada extends BroadcastReceiver {

    @Override
    public void onReceive(Context contexto, Intent intent) {
        String envio = intent.getStringExtra("envio");
        // A missing id, or one the validator rejects, ends the broadcast here, before the stack or
        // the registry are touched.
        if (envio == null) return;
        ValidadorDeEnvio validador = ValidadorDeEnvio.Companion.obter();
        if (!validador.valido(envio)) return;
        PilhaDeEnvios pilha = EnvioDoRelogio.Companion.pilha(contexto);
        try {
            String acao = intent.getAction();
            if (acao != null) switch (acao) {
                case "com.pelmedor.health.relogio.APAGAR_RECUSADA":
                    pilha.apagar(envio);
                    break;
                case "com.pelmedor.health.relogio.TENTAR_DE_NOVO":
                    if (pilha.podeReenviar(envio)) EnvioDoRelogio.Companion.reenviar(contexto, envio);
                    break;
            }
        } catch (Exception e) {
            Log.w("PelmedorRelogio", "Acao da atividade recusada falhou (" + envio + ")", e);
        }
        // This runs for both actions, for a null or unknown action, and after a caught failure.
        RegistroDeEnvio.Companion.remover(contexto, envio);
    }
}
