/*
 * Checks that UTC server times, with microsecond or millisecond fractions, format in Shanghai
 * time, so 02:03:04Z shows as 10:03:04.
 */
package com.valnerex.danmaku.billing

import org.junit.Assert.assertEquals
import org.junit.Test

class BillingPresentationTest {
    @Test
    fun serverTimesWithMicrosecondsShowInShanghaiTime() {
        assertEquals("10:03:04", BillingPresentation.time("2026-12-16T02:03:04.123456Z"))
        assertEquals("2026-12-16 10:03:04", BillingPresentation.timestamp("2026-12-16T02:03:04.123Z"))
    }
}
