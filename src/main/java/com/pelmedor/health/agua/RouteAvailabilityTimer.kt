package com.pelmedor.health.agua

/**
 * O intervalo depois do toque em que o registro ainda pode ser desfeito: o envio espera ele
 * acabar antes de mandar.
 */
object RouteAvailabilityTimer {
    const val COOLDOWN_MS = 5_000L

    /** What is left of the cool-down at [now] for a tap at [tappedAt]; never below 0 nor above the cool-down. */
    fun remainingMs(tappedAt: Long, now: Long): Long =
        (COOLDOWN_MS - (now - tappedAt)).coerceIn(0L, COOLDOWN_MS)
}
