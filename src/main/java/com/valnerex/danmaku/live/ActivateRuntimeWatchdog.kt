package com.valnerex.danmaku.live

import com.valnerex.danmaku.billing.LiveBillingLease
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private class ActivateRuntimeWatchdog(
    private val runtimeId: String,
    private val runtimeService: LiveRuntimeService,
) {
    // Pauses playback as soon as the billing lease no longer allows this runtime to play.
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // Polled every 50 ms, so a pause lags lease expiry by about one tick. The update
            // repeats on every tick while the lease stays unplayable.
            if (!LiveBillingLease.canPlay(runtimeId)) {
                runtimeService.livePlayer?.pause()
                LiveControlState.update(ActivateRuntimeExpiredUpdate)
            }
            delay(50)
        }
    }
}
