/*
 * Hands out increasing request numbers; cancel or a newer begin makes earlier numbers stale.
 */
package com.valnerex.danmaku.ui

class VoicePreviewRequestGuard {
    private var sequence = 0L

    fun begin(): Long {
        sequence += 1L
        return sequence
    }

    fun cancel() {
        sequence += 1L
    }

    fun isCurrent(request: Long): Boolean = request == sequence
}
