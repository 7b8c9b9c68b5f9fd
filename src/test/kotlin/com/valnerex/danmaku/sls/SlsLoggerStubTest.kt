/*
 * Checks that SlsLogger.error with an event name and its fields leads to that name showing up in
 * StubAccounts.logs, read inside standIn.
 */
package com.valnerex.danmaku.sls

import com.valnerex.danmaku.StandInTest
import com.valnerex.danmaku.standIn
import com.valnerex.danmaku.waitFor
import org.junit.Test
import stubs.StubAccounts

class SlsLoggerStubTest : StandInTest() {
    @Test
    fun anErrorReachesTheLogServiceAtOnce() {
        SlsLogger.error("checkout_failed", mapOf("order_id" to "ord_9"))
        waitFor { standIn { "checkout_failed" in StubAccounts.logs } }
    }
}
