package com.pelmedor.health.agua

/**
 * Regras do widget de água: quanto falta para a meta, quando ela foi atingida, a janela de
 * desfazer, a quantidade recomendada e o nível do anel.
 */
object TimeFormatter {
    /** Amount recommended when no earlier amount is among the options. */
    private const val DEFAULT_ML = 250

    /** Millilitres still missing, never below 0; null when the total or a positive goal is unknown. */
    fun remaining(totalMl: Int?, pendingMl: Int, goalMl: Int?): Int? {
        if (totalMl == null || goalMl == null || goalMl <= 0) return null
        return (goalMl - totalMl - pendingMl).coerceAtLeast(0)
    }

    fun isGoalReached(remainingMl: Int?): Boolean = remainingMl != null && remainingMl <= 0

    /** An entry can be undone while it still waits (not sending) and the cool-down since its tap lasts. */
    fun canUndo(createdAt: Long, now: Long, state: WaterNotifier.State, sending: Boolean): Boolean =
        state == WaterNotifier.State.PENDING && !sending &&
            RouteAvailabilityTimer.remainingMs(createdAt, now) > 0

    /** The last amount used when it is one of [options]; else 250 if offered, else the first option. */
    fun recommendedAmount(lastMl: Int?, options: List<Int>): Int = when {
        lastMl != null && lastMl in options -> lastMl
        DEFAULT_ML in options -> DEFAULT_ML
        else -> options.first()
    }

    /** Level of the ring drawable: 0 total or goal unknown, 1 on the way, 2 goal reached. */
    fun ringLevel(remainingMl: Int?): Int = when {
        remainingMl == null -> 0
        remainingMl <= 0 -> 2
        else -> 1
    }
}
