/*
 * Sends the update body for the activity's current show id and returns the API call's result.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.UpdateLiveShowRequest

internal suspend fun ShowConsoleActivity.updateLiveShowRemote(
    body: UpdateLiveShowRequest,
) = ApiClient.get().updateLiveShow(currentShow.id, body)
