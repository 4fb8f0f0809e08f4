/*
 * Posts three kinds of notification on one shared channel, and tapping any of them opens
 * PairingActivity. The first is a one-time invite to pair. The other two warn that step permission
 * was lost or that the server refused the device. The invite is guarded by a flag in its own
 * shared preferences and by a credentials check. Each warning keeps its own last-shown timestamp
 * in SyncPreferences and is skipped within 24 hours of that time. Every public method creates the
 * channel before building, and any exception is caught and logged rather than passed to the
 * caller.
 */
package app.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import bilingual.LocaleManager
import app.launcher.LauncherIconSwitcher
import app.res.DrawableIds
import app.res.StringIds
import com.pelmedor.health.sync.HealthStepsSync
import com.pelmedor.health.sync.PairingActivity

/** Notificações de sincronização: convite de primeira execução e avisos de permissão caída e aparelho recusado. */
object SyncNotifier {

    private const val TAG = "StepSync"
    /**
     * Each kind of notification has its own ID, so all three can be shown at once, and a repeat of
     * one kind replaces its earlier copy.
     */
    private const val INVITE_ID = 4711
    private const val REFUSAL_ID = 4713
    private const val PERMISSION_ID = 4712
    private const val CHANNEL_ID = "pelmedor_sync"
    private const val PREFS = "pelmedor_sync_invite"
    private const val KEY_INVITED = "ja_convidou"

    // Avisos: no maximo 1x por dia.
    private const val WARNING_COOLDOWN_MILLIS = 24 * 60 * 60 * 1000L

    /**
     * Returns early once the channel exists, so the localized channel name is read only when the
     * channel is first created.
     */
    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                LocaleManager.text(context, StringIds.syncChannelName),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }

    /** Exibe o convite uma única vez, e só se ainda não houver pareamento nem registro anterior. */
    fun notifyInvite(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The cheap checks come first: the invite is skipped if it was already recorded or if
            // pairing credentials already exist.
            if (prefs.getBoolean(KEY_INVITED, false)) return
            if (SyncPreferences(context).hasCredentials()) return

            // Sem Health Connect o convite nao e exibido; registra que ja convidou
            // para nao tentar de novo.
            if (!HealthStepsSync.isHealthConnectAvailable(context)) {
                Log.i(TAG, "Sem Health Connect neste aparelho — convite nao exibido.")
                // The flag is recorded here even though nothing is shown, so devices without
                // Health Connect are not checked again on every call.
                prefs.edit().putBoolean(KEY_INVITED, true).apply()
                return
            }

            val manager = NotificationManagerCompat.from(context)
            // Returns without setting the flag, so the invite is tried again on a later call once
            // notifications are enabled.
            if (!manager.areNotificationsEnabled()) return

            ensureChannel(context)

            val intent = Intent(context, PairingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 0 here, and 1 and 2 in the warnings, keep the three PendingIntents
            // separate even though they wrap the same intent. Otherwise FLAG_UPDATE_CURRENT would
            // make them share one.
            val pending = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val texto = LocaleManager.text(context, StringIds.inviteText)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(DrawableIds.smallIcon)
                .setContentTitle(LocaleManager.text(context, StringIds.inviteTitle))
                .setContentText(texto)
                // Estilo expandido para mostrar o texto completo ao abrir a notificacao.
                .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                .setColor(LauncherIconSwitcher.savedColorValue(context))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()

            manager.notify(INVITE_ID, notification)
            // The flag is set only after notify succeeds, so an exception thrown earlier leaves
            // the invite eligible on the next call.
            prefs.edit().putBoolean(KEY_INVITED, true).apply()
            Log.i(TAG, "Convite de sincronizacao exibido.")
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao convidar para sincronizar", e)
        }
    }

    /**
     * Avisa que a permissao de passos do Health Connect caiu. No maximo 1x por dia.
     */
    fun notifyPermissionLost(context: Context) {
        try {
            val prefs = SyncPreferences(context)
            val agora = System.currentTimeMillis()
            // The warning is skipped while less than 24 hours have passed since the last one. For
            // example, a call made 23 hours 59 minutes later gives 86,340,000 ms, which is below
            // 86,400,000, so it returns.
            if (agora - prefs.permissionWarningMillis < WARNING_COOLDOWN_MILLIS) return

            ensureChannel(context)

            val intent = Intent(context, PairingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pending = PendingIntent.getActivity(
                context, 1, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val texto = LocaleManager.text(context, StringIds.permissionLostText)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(DrawableIds.smallIcon)
                .setContentTitle(LocaleManager.text(context, StringIds.permissionLostTitle))
                .setContentText(texto)
                .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                .setColor(LauncherIconSwitcher.savedColorValue(context))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()

            NotificationManagerCompat.from(context).notify(PERMISSION_ID, notification)
            // The timestamp is stored only after notify, so a failure while building the
            // notification does not start the 24-hour window.
            prefs.permissionWarningMillis = agora
            Log.i(TAG, "Aviso de permissao caida exibido.")
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao avisar permissao caida", e)
        }
    }

    /**
     * Avisa que o aparelho emparelhado foi recusado pelo servidor. No maximo 1x por dia.
     */
    fun notifyDeviceRefused(context: Context) {
        try {
            val prefs = SyncPreferences(context)
            val agora = System.currentTimeMillis()
            // This check uses its own refusal timestamp, separate from the permission warning, so
            // one warning never suppresses the other.
            if (agora - prefs.refusalWarningMillis < WARNING_COOLDOWN_MILLIS) return

            ensureChannel(context)

            val intent = Intent(context, PairingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pending = PendingIntent.getActivity(
                context, 2, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val texto = LocaleManager.text(context, StringIds.deviceRefusedText)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(DrawableIds.smallIcon)
                .setContentTitle(LocaleManager.text(context, StringIds.deviceRefusedTitle))
                .setContentText(texto)
                .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                .setColor(LauncherIconSwitcher.savedColorValue(context))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()

            NotificationManagerCompat.from(context).notify(REFUSAL_ID, notification)
            // Starts the 24-hour window for refusal warnings, measured from the time this warning
            // was posted.
            prefs.refusalWarningMillis = agora
            Log.i(TAG, "Aviso de aparelho recusado exibido.")
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao avisar aparelho recusado", e)
        }
    }
}
