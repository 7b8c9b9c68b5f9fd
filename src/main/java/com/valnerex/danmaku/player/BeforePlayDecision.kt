/*
 * Names the three outcomes a check made before playing an item can return.
 */
package com.valnerex.danmaku.player

enum class BeforePlayDecision {
    PLAY,
    DROP,
    RETRY,
}
