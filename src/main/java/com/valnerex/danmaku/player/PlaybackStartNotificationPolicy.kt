/*
 * Returns true once, on the first started playback after construction or reset, and false
 * afterwards.
 */
package com.valnerex.danmaku.player

class PlaybackStartNotificationPolicy {
    private var notified = false

    fun reset() {
        notified = false
    }

    fun shouldNotify(playbackStarted: Boolean): Boolean {
        if (!playbackStarted || notified) return false
        notified = true
        return true
    }
}
