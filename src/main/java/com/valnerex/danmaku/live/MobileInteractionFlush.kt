package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.MobileInteractionBatch
import com.valnerex.danmaku.sls.SlsLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Periodically uploads buffered Web mobile interactions for one runtime.
 *
 * Every upload failure is swallowed: events stay in the outbox until a
 * successful response with code 0 has been received. The loop waits 2 s
 * while events are pending and 5 s otherwise.
 */
suspend fun CoroutineScope.flushMobileInteractions(
    runtimeId: String,
    outbox: MobileInteractionOutbox
) {
    while (isActive) {
        val state = LiveControlState.snapshot()

        // Both checks run on every tick, so a runtime switch or disabled capture pauses uploads
        // without ending the loop. Expired events are discarded only while uploads are allowed.
        if (state.runtimeId == runtimeId && state.mobileInteractionCaptureEnabled) {
            val discardedCount = outbox.discardExpired()

            if (discardedCount > 0) {
                SlsLogger.info(
                    event = "mobile_events_expired",
                    extra = mapOf(
                        "runtime_id" to runtimeId,
                        "count" to discardedCount.toString()
                    )
                )
            }

            val events = outbox.peek()

            if (events.isNotEmpty()) {
                runCatching {
                    val response = ApiClient.get().uploadRuntimeInteractions(
                        id = runtimeId,
                        body = MobileInteractionBatch(events = events)
                    )

                    // A successful HTTP response with code != 0 is a business
                    // failure, so the events stay queued.
                    if (response.isSuccessful && response.body()?.code == 0) {
                        // Only the ids that were sent are removed, so events added during the
                        // upload stay queued for the next tick.
                        outbox.remove(events.map { it.eventId }.toSet())
                    }
                }
            }
        }

        // Pending events keep the 2 s pace even while uploads are paused.
        delay(if (outbox.size() > 0) 2_000 else 5_000)
    }
}
