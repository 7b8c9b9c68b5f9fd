/*
 * Reloads a show after its runtime stops, and applies the result only when the show id and the
 * show data revision still match the activity. A failed request or a response with no data is
 * dropped.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.dataOrNull

internal class RefreshShowAfterRuntimeStopTask(
    private val id: String,
    private val activity: ShowConsoleActivity,
    private val revision: Int
) {
    suspend operator fun invoke() {
        val refreshed = runCatching {
            ApiClient.get().liveShow(id).dataOrNull()
        }.getOrNull()
        if (
            refreshed != null &&
            id == activity.showId &&
            revision == activity.showDataRevision
        ) {
            activity.applyShow(refreshed)
        }
        // Cleared whether or not the result was applied, so a later refresh can start.
        activity.runtimeStopRefreshInFlight = false
    }
}
