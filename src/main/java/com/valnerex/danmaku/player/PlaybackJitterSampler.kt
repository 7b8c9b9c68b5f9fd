/*
 * Turns an optional jitter description into one random variation of speed, linear gain and gap.
 * Each range is checked against fixed bounds, and a malformed one leaves its property at the
 * neutral value: speed 1, gain 1 or gap 0. Each valid range uses its own draw from random.
 */
package com.valnerex.danmaku.player

import com.valnerex.danmaku.api.PlaybackJitter
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.ranges.coerceIn

object PlaybackJitterSampler {
    fun sample(
        jitter: PlaybackJitter?,
        random: () -> Double = { Math.random() },
    ): PlaybackVariation {
        // A missing jitter yields the default variation without calling random.
        if (jitter == null) return PlaybackVariation()

        val speedRange = validDoubleRange(jitter.speedRange, minimum = 0.5, maximum = 2.0)
        val volumeRange = validDoubleRange(jitter.volumeDbRange, minimum = -24.0, maximum = 6.0)
        val gapRange = validLongRange(jitter.gapMsRange, minimum = 0L, maximum = 10_000L)

        // Draws happen in speed, volume, gap order and only for valid ranges; for example, speed
        // [0.8, 1.2] with a draw of 0.5 gives 1.0.
        val speed = speedRange?.let { interpolate(it.first, it.second, random()) }?.toFloat() ?: 1f
        // Decibels are converted to a linear gain, never amplifying above 1.0.
        val gain = volumeRange
            ?.let { interpolate(it.first, it.second, random()) }
            ?.let { decibels -> 10.0.pow(decibels / 20.0).coerceIn(0.0, 1.0).toFloat() } ?: 1f
        // The gap is interpolated as a double and then rounded, so [100, 300] with a draw of 0.25
        // gives 150 ms.
        val gap = gapRange
            ?.let { interpolate(it.first.toDouble(), it.second.toDouble(), random()).roundToLong() } ?: 0L
        return PlaybackVariation(speed = speed, volume = gain, gapMs = gap)
    }

    private fun validDoubleRange(
        values: List<Double>?,
        minimum: Double,
        maximum: Double,
    ): Pair<Double, Double>? {
        if (values == null || values.size != 2) return null
        val low = values[0]
        val high = values[1]
        // Rejects non-finite values, reversed bounds and any endpoint outside the limits; a
        // single-point range is still accepted.
        if (!low.isFinite() || !high.isFinite() || low > high || low < minimum || high > maximum) return null
        return low to high
    }

    private fun validLongRange(
        values: List<Long>?,
        minimum: Long,
        maximum: Long,
    ): Pair<Long, Long>? {
        if (values == null || values.size != 2) return null
        val low = values[0]
        val high = values[1]
        if (low > high || low < minimum || high > maximum) return null
        return low to high
    }

    /**
     * Draws outside 0..1 are clamped, so the result stays within [low, high].
     */
    private fun interpolate(low: Double, high: Double, sample: Double): Double =
        low + (high - low) * sample.coerceIn(0.0, 1.0)
}
