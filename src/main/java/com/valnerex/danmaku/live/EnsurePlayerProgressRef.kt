package com.valnerex.danmaku.live

import com.valnerex.danmaku.player.LivePlayerProgress

/**
 * Forwards every progress report to the service, which the player holds as its callback.
 */
@Suppress("FunctionName")
private fun EnsurePlayerProgressRef(runtimeService: LiveRuntimeService) =
    { progress: LivePlayerProgress -> runtimeService.onPlaybackProgress(progress) }
