/*
 * Sends one status acknowledgement for a live queue item and repeats it until a final answer
 * arrives. Success, 404 or 409 each remove the item from the service's seenQueueItemIds, and an
 * authentication rejection stops the runtime instead.
 */
package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.AckLiveQueueRequest
import com.valnerex.danmaku.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

internal class AckQueueItemEventuallyJob(
    private val runtimeId: String,
    private val queueItemId: String,
    private val statusValue: String,
    private val errorMessage: String?,
    private val runtimeService: LiveRuntimeService,
) {
    // Retries the acknowledgement every second until the server accepts it or the item no longer exists.
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            try {
                val ackResponse = ApiClient.get().ackLiveQueueItem(
                    runtimeId,
                    queueItemId,
                    AckLiveQueueRequest(statusValue, errorMessage),
                )
                val payload = ackResponse.body()
                // This is checked before success, so an auth rejection stops the runtime and
                // leaves the id in seenQueueItemIds.
                if (runtimeService.shouldStopForAuthFailure(ackResponse.code())) {
                    runtimeService.stopForAuthenticationFailure()
                    break
                }
                // Both an HTTP success status and a body code of 0 are needed; a 200 with a
                // missing body or another code is retried.
                if (ackResponse.isSuccessful && payload?.code == 0) {
                    runtimeService.seenQueueItemIds.remove(queueItemId)
                    break
                }
                if (ackResponse.code() == 404 || ackResponse.code() == 409) {
                    runtimeService.seenQueueItemIds.remove(queueItemId)
                    break
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the loop ends with its coroutine; any other
                // exception is swallowed and retried after the delay.
                throw error
            } catch (_: Exception) {
            }
            delay(1_000)
        }
    }
}
