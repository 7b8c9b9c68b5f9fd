/*
 * Applies the updated show, then requests going live for roomUrl, passing onStarted through.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowDto

internal suspend fun ShowConsoleActivity.applyUpdatedShowAndGoLive(
    updatedShow: LiveShowDto,
    roomUrl: String,
    onStarted: () -> Unit,
) {
    applyShow(updatedShow)
    requestGoLive(roomUrl, onStarted)
}
