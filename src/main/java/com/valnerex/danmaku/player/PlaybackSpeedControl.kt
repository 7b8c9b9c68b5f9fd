/*
 * Maps playback speed among a 0.5 to 2.0 range, a 0 to 15 slider progress in 0.1 steps and a text
 * label, and combines user speed with jitter.
 */
package com.valnerex.danmaku.player

import java.util.Locale
import kotlin.math.roundToInt

object PlaybackSpeedControl {
    const val DEFAULT = 1.0f
    const val MIN = 0.5f
    const val MAX = 2.0f
    const val STEP = 0.1f
    const val MAX_PROGRESS = 15

    /**
     * Non-finite input such as NaN falls back to 1.0.
     */
    fun clamp(speed: Float): Float =
        if (speed.isFinite()) speed.coerceIn(MIN, MAX) else DEFAULT

    fun fromProgress(progress: Int): Float =
        clamp(MIN + progress.coerceIn(0, MAX_PROGRESS) * STEP)

    /**
     * For example, speed 1.0 maps to progress 5, and fromProgress(5) gives 1.0 back.
     */
    fun toProgress(speed: Float): Int =
        ((clamp(speed) - MIN) / STEP).roundToInt().coerceIn(0, MAX_PROGRESS)

    fun label(speed: Float): String = String.format(Locale.US, "%.1fx", clamp(speed))

    /**
     * An invalid or non-positive jitter counts as 1.0, and the product is clamped again, so 2.0
     * times 1.5 gives 2.0.
     */
    fun effective(userSpeed: Float, jitterSpeed: Float): Float {
        val validJitter = jitterSpeed.takeIf { it.isFinite() && it > 0f } ?: DEFAULT
        return clamp(clamp(userSpeed) * validJitter)
    }
}
