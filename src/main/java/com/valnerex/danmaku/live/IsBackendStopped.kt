/*
 * Asks the backend to stop a show and reports whether it is stopped. The result is true when no
 * call is made or the response succeeds with body code 0. Any thrown error gives false.
 */
package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.StopLiveShowRequest

internal suspend fun isBackendStopped(showId: String?, runtimeId: String?): Boolean {
    return runCatching {
        val response = if (RuntimeStopPolicy.shouldCallBackend(true) && !showId.isNullOrBlank()) {
            // requireNotNull throws on a null runtimeId, and runCatching turns that into false.
            ApiClient.get().stopLiveShow(
                showId,
                StopLiveShowRequest(requireNotNull(runtimeId)),
            )
        } else {
            null
        }
        // Without a backend call there is nothing left to stop.
        response == null || (response.isSuccessful && response.body()?.code == 0)
    }.getOrDefault(false)
}
