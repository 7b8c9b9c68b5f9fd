/*
 * Sends an update for the current show that carries only the room URL and returns the raw API
 * result.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.UpdateLiveShowRequest

internal suspend fun ShowConsoleActivity.updateLiveShowRoomUrl(roomUrl: String) =
    ApiClient.get().updateLiveShow(currentShow.id, UpdateLiveShowRequest(roomUrl = roomUrl))
