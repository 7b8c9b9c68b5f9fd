package com.valnerex.danmaku.live

import com.valnerex.danmaku.player.LivePlayerProgress

/**
 * Forwards every progress report to the service, which the player holds as its callback.
 */
private fun playbackProgressCallback(runtimeService: LiveRuntimeService) =
    { progress: LivePlayerProgress -> runtimeService.onPlaybackProgress(progress) }
