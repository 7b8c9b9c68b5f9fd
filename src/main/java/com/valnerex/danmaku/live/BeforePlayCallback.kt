package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.PlayItem
import com.valnerex.danmaku.player.BeforePlayDecision

/**
 * Returns a suspend lambda that defers to runtimeService on each call, so the player calls back
 * into the service.
 */
private fun beforePlayCallback(runtimeService: LiveRuntimeService): suspend (PlayItem) -> BeforePlayDecision =
    { item: PlayItem -> runtimeService.beforePlayItem(item) }
