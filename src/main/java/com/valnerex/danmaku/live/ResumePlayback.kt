/*
 * Resumes the player only when allowed and the service is not stopping, then records the outcome
 * and refreshes the notification.
 */
package com.valnerex.danmaku.live

import com.valnerex.danmaku.player.LivePlayer

internal suspend fun resumePlayback(
    allowed: Boolean,
    service: LiveRuntimeService,
    player: LivePlayer
) {
    // Short-circuits, so player.resume() is never called when not allowed or stopping.
    val restored = allowed && !service.stopping && player.resume()
    if (restored) LiveControlState.update(ResumePlaybackSuccessUpdate)
    else LiveControlState.update(ResumePlaybackFailureUpdate)
    service.updateNotification()
}
