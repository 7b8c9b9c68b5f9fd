/*
 * Orders audio segments by ascending sequence using compareValues.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowAudioSegment

private class SegmentSequenceComparator : Comparator<LiveShowAudioSegment> {
    override fun compare(a: LiveShowAudioSegment, b: LiveShowAudioSegment): Int =
        compareValues(a.sequence, b.sequence)
}
