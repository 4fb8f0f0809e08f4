package com.pelmedor.health.prato

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Como o widget diz quando a ultima foto foi enviada: "agora" no primeiro minuto, em minutos
 * ("ha 5 min") na primeira hora, so a hora no mesmo dia, e data e hora nos outros dias.
 */
object SentTimeLabel {
    sealed class Label {
        /** Texto pronto, como "agora". */
        class Plain(val text: String) : Label()

        /** Quanto tempo faz, como "5 min", para o widget pôr em "ha %s". */
        class Relative(val value: String) : Label()

        /** Hora (mesmo dia) ou data e hora. */
        class Absolute(val text: String) : Label()
    }

    fun label(timeMillis: Long, now: Long, zone: ZoneId, locale: Locale): Label {
        val passado = now - timeMillis
        // A relogio adiantado (foto "no futuro") tambem vale agora.
        if (passado < 60_000L) {
            return Label.Plain(if (locale.language == "en") "just now" else "agora")
        }
        if (passado < 3_600_000L) {
            return Label.Relative("${passado / 60_000L} min")
        }
        val quando = Instant.ofEpochMilli(timeMillis).atZone(zone)
        val formato = if (quando.toLocalDate().isEqual(Instant.ofEpochMilli(now).atZone(zone).toLocalDate())) {
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        } else {
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
        }
        return Label.Absolute(formato.withLocale(locale).format(quando))
    }
}
