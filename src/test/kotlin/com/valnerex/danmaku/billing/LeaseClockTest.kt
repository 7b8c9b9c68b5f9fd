/*
 * Checks that LeaseClock derives its times from offsets between server timestamps, applied to the
 * device time passed as now.
 */
package com.valnerex.danmaku.billing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LeaseClockTest {
    @Test
    fun theDeadlineFollowsTheServerOffsetsNotTheDeviceClock() {
        val clock = LeaseClock()
        clock.update("2026-12-16T12:00:00Z", "2026-12-16T12:00:30Z", "2026-12-16T12:01:00Z",
            "2026-12-16T12:00:10Z", now = 1_000L)
        assertEquals(36_000L, clock.deadline)
        // The heartbeat is now plus the 10 s from the first time to the fourth: 1_000 + 10_000 =
        // 11_000.
        assertEquals(11_000L, clock.heartbeatAt)
        // valid holds strictly before the deadline, so 35_999 passes and 36_000 does not.
        assertTrue(clock.valid(35_999L))
        assertFalse(clock.valid(36_000L))

        // With only the first time given, the lease is invalid just after now and no heartbeat is
        // due.
        clock.update("2026-12-16T12:00:00Z", null, null, null, now = 1_000L)
        assertFalse(clock.valid(1_001L))
        assertEquals(Long.MAX_VALUE, clock.heartbeatAt)
    }
}
