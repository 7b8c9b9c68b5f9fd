/*
 * Orders audio by sequence ascending; compareValues treats a null as smaller than any value.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ScriptVersionAudio

class SequenceComparator : Comparator<ScriptVersionAudio> {
    override fun compare(
        a: ScriptVersionAudio,
        b: ScriptVersionAudio,
    ): Int =
        compareValues(a.sequence, b.sequence)
}
