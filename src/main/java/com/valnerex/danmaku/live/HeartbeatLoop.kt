/*
 * Sends a heartbeat for one live runtime in a loop until the scope is cancelled, an authentication
 * failure stops the service, or a network error ends it while BillingV2 is off. With BillingV2 on,
 * each round is first gated by the billing lease. If play is not allowed, the loop tries to
 * recover the lease and resumes the player on the main thread. Otherwise it waits for the lease's
 * heartbeat time. A successful heartbeat also reports the product context; rounds are 1 s apart
 * with BillingV2 on and 30 s with it off.
 */
package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.HeartbeatRequest
import com.valnerex.danmaku.auth.TokenManager
import com.valnerex.danmaku.billing.BillingV2
import com.valnerex.danmaku.billing.LiveBillingLease

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runHeartbeatLoop(
    runtimeId: String,
    service: LiveRuntimeService
) {
    while (isActive) {
        if (BillingV2.enabled) {
            if (!LiveBillingLease.canPlay(runtimeId)) {
                // Lease not playable: try to recover it and resume the player if that worked.
                if (!service.stopping && !LiveBillingLease.terminal(runtimeId)) {
                    // A throwing recover counts as not recovered, so the loop keeps retrying.
                    val recovered = runCatching { LiveBillingLease.recover(runtimeId) }
                        .getOrDefault(false)
                    if (recovered) {
                        launch(Dispatchers.Main.immediate) {
                            // Rechecked on the main thread because the service may have begun
                            // stopping or been paused by hand since recovery.
                            if (!service.stopping && !service.manuallyPaused) {
                                service.livePlayer?.resume()
                            }
                        }
                    }
                }
                // Waits 5 s whether or not recovery worked; the next round checks canPlay again.
                delay(5_000L)
                continue
            }
            val waitMs = LiveBillingLease.waitForHeartbeat(runtimeId)
            if (waitMs > 0L) {
                // Capped so the lease and isActive are checked at least once a second; a wait of
                // 3500 ms sleeps 1000 ms and then asks again.
                delay(minOf(waitMs, 1_000L))
                continue
            }
        }
        try {
            val response = ApiClient.get().runtimeHeartbeat(
                runtimeId,
                HeartbeatRequest(TokenManager(service).deviceId)
            )
            if (service.shouldStopForAuthFailure(response.code())) {
                service.stopForAuthenticationFailure()
                return
            }
            service.reportCurrentProductContextNow(runtimeId)
        } catch (e: CancellationException) {
            // Rethrown so the generic catch below does not swallow coroutine cancellation.
            throw e
        } catch (e: Exception) {
            // With BillingV2 on, the error is ignored and the heartbeat is retried after 1 s.
            if (!BillingV2.enabled) {
                service.detachForFailure(
                    RuntimeFailure.NETWORK,
                    "网络连接已断开，可恢复网络后重新接管"
                )
                service.stopSelf()
                return
            }
        }
        delay(if (BillingV2.enabled) 1_000L else 30_000L)
    }
}
