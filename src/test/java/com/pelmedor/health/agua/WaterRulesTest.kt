/*
 * Checks the water rules without the server. TimeFormatter and RouteAvailabilityTimer supply the
 * remaining amount, goal state, ring level, undo window and recommended amount. WaterNotifier is
 * the local store of entries and totals.
 */
package com.pelmedor.health.agua

import com.pelmedor.health.appContext
import com.pelmedor.health.agua.WaterNotifier.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaterRulesTest {
    private val ctx = appContext()

    @Test
    fun remainingCountsPendingAndNeedsAKnownTotalAndPositiveGoal() {
        // Remaining is goal minus total minus pending: 2000 − 300 − 250 = 1450, and 1900 + 250
        // passes 2000, so the result is clamped to 0. An unknown total or a zero or null goal
        // gives null.
        assertEquals(1450, TimeFormatter.remaining(300, 250, 2000))
        assertEquals(0, TimeFormatter.remaining(1900, 250, 2000))
        assertNull(TimeFormatter.remaining(null, 250, 2000))
        assertNull(TimeFormatter.remaining(300, 0, 0))
        assertNull(TimeFormatter.remaining(300, 0, null))
        assertTrue(TimeFormatter.isGoalReached(0))
        assertFalse(TimeFormatter.isGoalReached(null))
        // Ring level: null maps to 0, a positive remainder such as 10 maps to 1, and a reached
        // goal of 0 maps to 2.
        assertEquals(listOf(0, 1, 2), listOf(null, 10, 0).map { TimeFormatter.ringLevel(it) })
    }

    @Test
    fun undoOnlyWhileWaitingAndWithinTheCoolDown() {
        val t = 1_000_000L
        // Undo is allowed 4 s after the tap but not at exactly COOLDOWN_MS; a SENDING entry or a
        // true last argument blocks it as well.
        assertTrue(TimeFormatter.canUndo(t, t + 4_000, State.PENDING, false))
        assertFalse(TimeFormatter.canUndo(t, t + RouteAvailabilityTimer.COOLDOWN_MS, State.PENDING, false))
        assertFalse(TimeFormatter.canUndo(t, t + 1_000, State.SENDING, false))
        assertFalse(TimeFormatter.canUndo(t, t + 1_000, State.PENDING, true))
        // Two seconds into the window 3 000 ms remain; a start time later than now returns the
        // full COOLDOWN_MS.
        assertEquals(3_000L, RouteAvailabilityTimer.remainingMs(t, t + 2_000))
        assertEquals(RouteAvailabilityTimer.COOLDOWN_MS, RouteAvailabilityTimer.remainingMs(t + 60_000, t))
    }

    @Test
    fun recommendedIsTheLastAmountOfferedElse250ElseTheFirst() {
        // The last amount is recommended when it is on offer (500). An amount of 350 is not on
        // offer, so 250 is chosen. With no last amount and no 250 on offer, the first offer, 100,
        // is chosen.
        assertEquals(500, TimeFormatter.recommendedAmount(500, listOf(250, 500)))
        assertEquals(250, TimeFormatter.recommendedAmount(350, listOf(250, 500)))
        assertEquals(100, TimeFormatter.recommendedAmount(null, listOf(100, 150)))
    }

    @Test
    fun anEntryCanBeUndoneOnlyBeforeItsSendStarts() {
        // a and b are pending for 750 ml, with b the newest. Once a's send begins, a can no longer
        // be removed; removing b stops its send from beginning. Promoting a marks it DONE, records
        // 250 as the last amount and leaves no last entry.
        val store = WaterNotifier(ctx)
        store.addPending("a", 250, 1L)
        store.addPending("b", 500, 2L)
        assertEquals(750, store.pendingMl)
        assertEquals("b", store.lastEntry!!.id)
        assertTrue(store.beginSend("a"))
        assertFalse(store.remove("a"))
        assertTrue(store.remove("b"))
        assertFalse(store.beginSend("b"))
        store.promoteToResult("a", 250)
        assertEquals(State.DONE, store.entryState("a"))
        assertEquals(250, store.lastMl)
        assertNull(store.lastEntry)
    }

    @Test
    fun theTotalIsTodaysOnly() {
        val store = WaterNotifier(ctx)
        // A total stamped with another day is dropped, while a null date is taken as current, so
        // 800 and the 2000 goal are kept.
        store.update(800, null, "2020-01-01")
        assertNull(store.totalMl)
        store.update(800, 2000, null)
        assertEquals(800, store.totalMl)
        assertEquals(2000, store.goalMl)
    }
}
