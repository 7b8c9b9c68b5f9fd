package com.valnerex.danmaku.player

/**
 * Per-playback variation offsets. The defaults are neutral.
 */
data class PlaybackVariation(
    /** Playback speed multiplier. */
    val speed: Float = 1.0f,
    /** Volume multiplier. */
    val volume: Float = 1.0f,
    /** Gap in milliseconds. */
    val gapMs: Long = 0L,
)
