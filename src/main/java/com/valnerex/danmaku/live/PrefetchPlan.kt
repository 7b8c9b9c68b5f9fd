/*
 * Fetches the play plan for one cycle and stores it as the service's prefetched cycle.
 */
package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.ApiClient

import java.util.concurrent.CancellationException

internal suspend fun prefetchCycle(service: LiveRuntimeService, runtimeId: String, cycle: Long) {
    try {
        val response = ApiClient.get().runtimePlayPlan(
            id = runtimeId,
            cycleIndex = cycle,
        )
        val next = response.body()?.data
        // Drops the result if the runtime changed during the request, the cycle index differs, or
        // the protocol version is not 2.
        if (service.currentRuntimeId == runtimeId &&
            next != null &&
            next.cycleIndex == cycle &&
            next.protocolVersion == 2
        ) {
            service.prefetchedCycle = next
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation still stops the coroutine.
        throw e
    } catch (e: Exception) {
        // Prefetching is best effort; failures are ignored.
    }
}
