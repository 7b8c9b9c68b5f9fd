/*
 * Holds a drain flag that, once set, is never cleared, and each method reports whether the player
 * should stop now.
 */
package com.valnerex.danmaku.player

class PlaybackDrainController {
    private var draining = false

    val acceptsNewItems: Boolean
        get() = !draining

    /**
     * Returns true only when nothing is playing, so the stop can happen at once.
     */
    fun requestStop(hasCurrentItem: Boolean): Boolean {
        draining = true
        return !hasCurrentItem
    }

    fun currentItemFinished(): Boolean = draining

    fun forceStop(): Boolean {
        draining = true
        return true
    }
}
