/*
 * Maps a script line index to the product's audio segment at that position in sequence order, or
 * null when audio, product or index is absent.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowAudio
import com.valnerex.danmaku.api.LiveShowAudioSegment

object LiveShowAudioSegmentMapping {
    fun forScriptIndex(
        audio: LiveShowAudio?,
        showProductId: String,
        scriptIndex: Int,
    ): LiveShowAudioSegment? {
        if (scriptIndex < 0) return null
        return audio?.products
            ?.firstOrNull { it.showProductId == showProductId }
            ?.segments
            ?.sortedBy { it.sequence }
            ?.getOrNull(scriptIndex)
    }
}
