package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.PlayItem
import com.valnerex.danmaku.player.BeforePlayDecision

/**
 * Returns a suspend lambda that defers to runtimeService on each call, so the player calls back
 * into the service.
 */
@Suppress("FunctionName")
private fun EnsurePlayerBeforePlayRef(runtimeService: LiveRuntimeService): suspend (PlayItem) -> BeforePlayDecision =
    { item: PlayItem -> runtimeService.beforePlayItem(item) }
