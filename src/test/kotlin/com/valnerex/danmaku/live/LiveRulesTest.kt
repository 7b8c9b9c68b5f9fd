/*
 * Tests the runtime activation decision and how MobileInteractionOutbox handles repeated and old
 * events.
 */
package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.MobileInteractionEvent
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveRulesTest {
    @Test
    fun activationReusesOnlyTheSameActiveRuntime() {
        // No current runtime gives ACTIVATE. The same id gives REUSE with the default third
        // argument and RESTART when that argument is false. A different id gives SWITCH.
        assertEquals(LiveRuntimeActivation.ACTIVATE, LiveRuntimeActivationPolicy.decide(null, "r1", false))
        assertEquals(LiveRuntimeActivation.REUSE, LiveRuntimeActivationPolicy.decide("r1", "r1"))
        assertEquals(LiveRuntimeActivation.RESTART, LiveRuntimeActivationPolicy.decide("r1", "r1", false))
        assertEquals(LiveRuntimeActivation.SWITCH, LiveRuntimeActivationPolicy.decide("r1", "r2"))
    }

    @Test
    fun outboxDropsRepeatsAndExpiredComments() {
        val now = Instant.parse("2026-12-16T12:00:00Z")
        fun event(id: String, at: Instant) = MobileInteractionEvent(id, "comment", "观众$id", "多少钱", "https://live.local/1", at.toString())
        val outbox = MobileInteractionOutbox(RuntimeEnvironment.getApplication(), "r1")
        outbox.add(event("e1", now.minusSeconds(5)))
        // Adding e1 a second time still leaves one e1 in the outbox.
        outbox.add(event("e1", now))
        outbox.add(event("e2", now.minusSeconds(60)))

        // Only e2, 60 s old, is discarded, so the count is 1 and e1 remains.
        assertEquals(1, outbox.discardExpired(now))
        assertEquals(listOf("e1"), outbox.peek().map { it.eventId })
        // remove takes a set of ids, and removing the last one empties the outbox.
        outbox.remove(setOf("e1"))
        assertEquals(0, outbox.size())
    }
}
