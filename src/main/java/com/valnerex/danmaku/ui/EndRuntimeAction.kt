/*
 * Stops a show runtime on the server and, when the console still shows that same show and runtime,
 * applies the returned show and refreshes audio. Errors become a retry hint, and the ending flag
 * is reset either way.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.StopLiveShowRequest
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.billing.BillingV2
import com.valnerex.danmaku.billing.LiveBillingLease

import java.util.concurrent.CancellationException

internal suspend fun ShowConsoleActivity.endRuntimeAction(targetShowId: String, runtimeId: String) {
    try {
        val response = ApiClient.get().stopLiveShow(targetShowId, StopLiveShowRequest(runtimeId))
        val updated: LiveShowDto = response.dataOrNull() ?: error(response.apiErrorMessage())
        if (BillingV2.enabled) {
            LiveBillingLease.markStopped(runtimeId)
        }
        // Skips the UI update if the user switched show or runtime while the request ran.
        if (showId == targetShowId && currentRuntimeTarget() == runtimeId) {
            applyShow(updated)
            refreshAudio()
            showHint("上次直播已结束")
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a failure.
        throw error
    } catch (error: Exception) {
        showHint("结束失败，可重试：${error.userFacingError()}")
    } finally {
        endingRuntime = false
        updateActionState()
    }
}
