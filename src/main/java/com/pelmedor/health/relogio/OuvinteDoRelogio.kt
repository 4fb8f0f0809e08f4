package com.pelmedor.health.relogio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import preferencias.RelogioPrefs
import sessao.SendGate
import bilingual.LocaleManager
import org.json.JSONObject
import recursos.DrawableIds
import recursos.StringIds
import app.launcher.LauncherIconSwitcher
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * A ponte que liga o aplicativo do relógio ao aplicativo do celular.
 *
 * O sistema acorda este serviço dentro do celular quando o relógio manda algo.
 * Por isso os avisos chegam mesmo com o aplicativo fechado.
 *
 * Lida com duas coisas:
 *  1. O relógio perguntou se pode enviar. Ele responde sim/não.
 *  2. O relógio mandou uma atividade. Ele guarda e coloca na fila.
 */
class OuvinteDoRelogio : WearableListenerService() {

  override fun onMessageReceived(evento: MessageEvent) {
    // Any other message path is ignored and gets no reply.
    if (evento.path != CAMINHO_PODE) return

    // A pergunta sempre recebe uma resposta, mesmo quando a conferência falha.
    val resposta = try {
      fetchWatchPermission(this)
    } catch (erro: Exception) {
      // If fetchWatchPermission throws, the watch still gets a refusal, with codigo "erro".
      Log.w("NimbraRelogio", "Falha ao responder o relogio", erro)
      JSONObject().put("pode", false).put("codigo", "erro")
          .put(
              "texto",
              LocaleManager.text(
                  this,
                  "O celular não conseguiu conferir agora. Tente de novo.",
                  "The phone couldn't check right now. Try again."))
    }
    // O relógio recebe junto o idioma do celular.
    runCatching { resposta.put("idioma", LocaleManager.language(this)) }
    // The wait is capped at 10 seconds. A failed send is only logged and not retried here, so the
    // watch may never get an answer.
    val enviado = runCatching {
      Tasks.await(
          Wearable.getMessageClient(this)
              .sendMessage(
                  evento.sourceNodeId,
                  CAMINHO_SITUACAO,
                  resposta.toString().toByteArray(Charsets.UTF_8)),
          10, TimeUnit.SECONDS)
    }
    if (enviado.isFailure) Log.w("NimbraRelogio", "Resposta ao relogio nao saiu", enviado.exceptionOrNull())
  }

  /**
   * Each item is handled on its own. A failure in one is logged by the catch below, and the loop
   * moves on to the next item.
   */
  override fun onDataChanged(eventos: DataEventBuffer) {
    for (evento in eventos) {
      // Deletion events are skipped, including the ones caused by deleteDataItems further down.
      if (evento.type != DataEvent.TYPE_CHANGED) continue
      val item = evento.dataItem
      val path = item.uri.path ?: continue
      if (!path.startsWith(CAMINHO_ATIVIDADE_BASE)) continue

      try {
        val mapa = DataMapItem.fromDataItem(item).dataMap
        // An item without envio_id is skipped and left in place, not deleted.
        val idEnvio = mapa.getString(KEY_ENVIO_ID) ?: continue
        // Só segue com envios que o gate libera.
        if (!SendGate.gate().allows(idEnvio)) continue

        val arquivo = mapa.getAsset(KEY_ATIVIDADE) ?: continue
        val ds: DataClient = Wearable.getDataClient(this)
        // Waits up to 30 seconds for the asset's file descriptor. A timeout throws into the catch,
        // which leaves the item undeleted.
        val pfd = Tasks.await(ds.getFdForAsset(arquivo), 30, TimeUnit.SECONDS)
        val json = pfd.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        val atividade = JSONObject(json)
        // O envio_id dentro do JSON precisa ser o mesmo do item.
        if (atividade.optString(KEY_ENVIO_ID) != idEnvio) continue
        // Saving comes before enqueueing, and the "recebida" status goes out only after both
        // return without throwing.
        EnvioDoRelogio.save(this, idEnvio, atividade)       // guarda no celular
        EnvioDoRelogio.enqueue(this, idEnvio)                 // coloca na fila
        sendStatusToWatch(
            this,
            idEnvio,
            STATUS_RECEIVED,
            LocaleManager.text(
                this, "No celular. Enviando ao Nimbra…", "On the phone. Sending to Nimbra…"))

        // The item is removed only after the activity has been saved, enqueued and reported. A
        // failed delete is ignored silently.
        runCatching { Tasks.await(ds.deleteDataItems(item.uri), 10, TimeUnit.SECONDS) }  // apaga o item
      } catch (e: Exception) {
        Log.w("NimbraRelogio", "Atividade do relogio nao foi lida ($path)", e)
      }
    }
  }

  companion object {
    // Prefixo dos itens de atividade mandados pelo relógio.
    private const val CAMINHO_ATIVIDADE_BASE = "/pelmedor/walks/atividade/"
    private const val CAMINHO_PODE = "/pelmedor/walks/pode"
    private const val CAMINHO_SITUACAO = "/pelmedor/walks/situacao"
    private const val CAMINHO_RESULTADO = "/pelmedor/walks/resultado"
    private const val KEY_ENVIO_ID = "envio_id"
    private const val KEY_ATIVIDADE = "atividade"
    private const val STATUS_RECEIVED = "recebida"
    private const val CANAL = "pelmedor_walks_relogio"

    /** Avisa, no máximo uma vez por hora, que o relógio precisa ser ligado. */
    fun notifyConnectWatch(contexto: Context) {
      val prefs = RelogioPrefs(contexto)
      val agora = System.currentTimeMillis()
      // The && binds tighter than ||, so the permission check only applies on API 33 and up.
      // Example: with the last notice at t and a call at t + 3,540,000 ms (59 minutes), the call
      // returns early; at t + 3,600,000 it goes ahead. An early return does not update the
      // timestamp.
      if (agora - prefs.lastNoticeAt() < 3_600_000L ||
          Build.VERSION.SDK_INT >= 33 &&
              ContextCompat.checkSelfPermission(contexto, "android.permission.POST_NOTIFICATIONS") !=
                  PackageManager.PERMISSION_GRANTED) {
        return
      }
      // The timestamp is stored before the notification is built, so a failure while posting still
      // counts toward the one-hour limit.
      prefs.setLastNoticeAt(agora)
      // setPackage keeps this view intent inside the app itself, so the link opens in the app
      // rather than in another handler.
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://servidor.example/app/?walks_relogio=1"))
          .setPackage(contexto.packageName)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // FLAG_UPDATE_CURRENT makes a repeated call reuse and update the same pending intent,
      // instead of creating a second one.
      val pendente = PendingIntent.getActivity(
          contexto, 52, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      val manager = contexto.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val canal = NotificationChannel(
          CANAL,
          LocaleManager.text(contexto, StringIds.canalRelogioNome),
          NotificationManager.IMPORTANCE_DEFAULT)
      canal.description = LocaleManager.text(contexto, StringIds.canalRelogioDescricao)
      // Creating a channel whose id already exists does not add a new one; Android only refreshes
      // its name and description.
      manager.createNotificationChannel(canal)
      // The fixed id means a new notice replaces the one still showing instead of stacking beside
      // it.
      manager.notify(
          4752,
          NotificationCompat.Builder(contexto, CANAL)
              .setSmallIcon(DrawableIds.iconeNotificacao)
              .setColor(LauncherIconSwitcher.savedColorValue(contexto))
              .setContentTitle(
                  LocaleManager.text(contexto, "Ligue o relógio no Walks", "Connect your watch to Walks"))
              .setContentText(
                  LocaleManager.text(
                      contexto,
                      "Toque para abrir o Walks e liberar o Galaxy Watch.",
                      "Tap to open Walks and enable the Galaxy Watch."))
              .setContentIntent(pendente)
              .setAutoCancel(true)
              .build())
    }

    /** Manda a etapa de um envio para todos os relógios conectados. */
    fun sendStatusToWatch(contexto: Context, envio: String, etapa: String, texto: String?) {
      // A null texto is written as JSON null, not left out, so the key is always present.
      val bytes = JSONObject().put(KEY_ENVIO_ID, envio).put("etapa", etapa)
          .put("texto", texto ?: JSONObject.NULL)
          .toString()
          .toByteArray(Charsets.UTF_8)
      // The outer runCatching only catches a failure to list nodes. Each send's failure is
      // swallowed by the inner one, so failed sends are never logged. With zero connected nodes,
      // nothing is sent.
      val resultado = runCatching {
        val nos = Tasks.await(Wearable.getNodeClient(contexto).connectedNodes, 10, TimeUnit.SECONDS)
        for (no in nos) {
          runCatching {
            Tasks.await(
                Wearable.getMessageClient(contexto).sendMessage(no.id, CAMINHO_RESULTADO, bytes),
                10, TimeUnit.SECONDS)
          }
        }
      }
      resultado.exceptionOrNull()?.let {
        Log.w("NimbraRelogio", "Aviso ao relogio nao saiu ($envio $etapa)", it)
      }
    }

    /** Pergunta ao servidor se o relógio pode enviar; sem rede, usa a última resposta guardada. */
    fun fetchWatchPermission(contexto: Context): JSONObject {
      val prefs = RelogioPrefs(contexto)
      val chave = prefs.token()
      val usuario = prefs.userId()
      // Without a token or user id, no request is made. The rate-limited prompt is shown and the
      // "relogio_sem_chave" refusal is returned, and none of this is cached.
      if (chave.isNullOrBlank() || usuario.isNullOrBlank()) {
        notifyConnectWatch(contexto)
        return semChave(contexto)
      }
      // The connection is declared outside the try so that finally can disconnect it on every
      // path.
      var conexao: HttpURLConnection? = null
      return try {
        conexao = URL("https://servidor.example/user/$usuario/run/relogio").openConnection() as HttpURLConnection
        conexao.requestMethod = "GET"
        conexao.connectTimeout = 7000
        conexao.readTimeout = 7000
        conexao.setRequestProperty("Accept", "application/json")
        conexao.setRequestProperty("Authorization", "Bearer $chave")
        conexao.setRequestProperty("X-Idioma", LocaleManager.language(contexto))
        val codigo = conexao.responseCode
        // errorStream can be null. The body is then null, and parsing gives an empty object.
        val stream = if (codigo in 200..299) conexao.inputStream else conexao.errorStream
        val corpo = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        // A body that is not JSON becomes an empty object. So a 200 with a garbled body gives pode
        // false and an empty codigo, and that answer is cached.
        val json = runCatching { JSONObject(corpo ?: "") }.getOrDefault(JSONObject())
        when {
          // Only an exact 200 is normalized and cached. Other 2xx codes, 5xx codes and anything
          // else reach the else branch, which uses the cached answer.
          codigo == 200 ->
              JSONObject().put("pode", json.optBoolean("pode", false))
                  .put("codigo", json.optString("codigo"))
                  .put("texto", json.optString("texto"))
                  .also { prefs.saveAnswer(it.toString()) }
          // Clearing the token sends every later call straight to the no-key path until a new
          // token is stored.
          codigo == 401 -> {
            prefs.clearToken()
            notifyConnectWatch(contexto)
            semChave(contexto)
          }
          // Other 4xx answers are cached as refusals. For example, 403 gives codigo
          // "recusado_403", and the server's detail is used as the text when it is not blank. A
          // later offline fallback then refuses too, because the cached pode is false.
          codigo in 400..499 -> {
            val detalhe = json.optString("detail")
            JSONObject().put("pode", false).put("codigo", "recusado_$codigo")
                .put(
                    "texto",
                    if (detalhe.isBlank())
                        LocaleManager.text(
                            contexto,
                            "O Nimbra não liberou o relógio para esta conta.",
                            "Nimbra hasn't enabled the watch for this account.")
                    else detalhe)
                .also { prefs.saveAnswer(it.toString()) }
          }
          else ->
              fallbackFromCache(
                  contexto,
                  prefs,
                  LocaleManager.text(contexto, "O Nimbra não respondeu agora.", "Nimbra didn't answer right now."))
        }
      } catch (e: Exception) {
        // Network exceptions such as timeouts or failed connects use the same cache fallback, with
        // a no-internet reason.
        fallbackFromCache(
            contexto,
            prefs,
            LocaleManager.text(contexto, "O celular está sem internet agora.", "The phone has no internet right now."))
      } finally {
        // This runs after the return value is built and before the method returns.
        conexao?.disconnect()
      }
    }

    /** Sem resposta do servidor: libera só se a última resposta guardada liberava. */
    private fun fallbackFromCache(context: Context, prefs: RelogioPrefs, motivo: String): JSONObject {
      // A saved answer that cannot be parsed counts as no saved answer, so the watch is refused.
      val guardada = prefs.cachedAnswer()?.let { runCatching { JSONObject(it) }.getOrNull() }
      // Both branches use codigo "sem_internet", so the watch tells them apart only by pode. Each
      // branch appends its own sentence to the given reason.
      return if (guardada != null && guardada.optBoolean("pode")) {
        JSONObject().put("pode", true).put("codigo", "sem_internet")
            .put(
                "texto",
                motivo + LocaleManager.text(
                    context,
                    " A atividade vai para o Nimbra quando a internet voltar.",
                    " The activity goes to Nimbra when the internet is back."))
      } else {
        JSONObject().put("pode", false).put("codigo", "sem_internet")
            .put(
                "texto",
                motivo + LocaleManager.text(context, " Tente de novo com internet.", " Try again with internet."))
      }
    }

    /**
     * Used both when no credentials are stored and after a 401 clears the token.
     */
    private fun semChave(context: Context): JSONObject =
        JSONObject().put("pode", false).put("codigo", "relogio_sem_chave")
            .put(
                "texto",
                LocaleManager.text(
                    context,
                    "Ligue o relógio no celular: Nimbra › Walks › Relógio (Wear OS) › Ligar o relógio.",
                    "Connect the watch on your phone: Nimbra › Walks › Watch (Wear OS) › Connect the watch."))
  }
}
