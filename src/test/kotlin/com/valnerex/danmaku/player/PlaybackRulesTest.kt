/*
 * Tests PlaybackQueue ordering, the all-or-nothing rule for cycled plans and the
 * PlaybackSpeedControl arithmetic, using items built by audio() and item().
 */
package com.valnerex.danmaku.player

import com.valnerex.danmaku.api.PlayAlternate
import com.valnerex.danmaku.api.PlayAudio
import com.valnerex.danmaku.api.PlayItem
import com.valnerex.danmaku.api.PlayPlayback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
    private fun audio(url: String?, status: String = "ready") = PlayAudio(status, url, null, "audio/mpeg", 1000)

    /**
     * item() accepts a null url to build an item whose audio has no URL, which the cycled-plan
     * test relies on.
     */
    private fun item(id: String, url: String? = "https://a/$id.mp3", alternates: List<PlayAlternate>? = null) =
        PlayItem(id, "script", "main", "text $id", audio(url), PlayPlayback(0, "none", 0.0, null), null, 0, alternates)

    @Test
    fun queuePlaysTempsFirstAndRotatesVariantsWithoutACycle() {
        val queue = PlaybackQueue()
        val alt = PlayAlternate("alt", audio("https://a/alt.mp3"), 1)
        assertTrue(queue.replaceMain(listOf(item("m1", alternates = listOf(alt)), item("m2"))))
        // A temp item whose id was already offered is refused.
        assertTrue(queue.offerTemp(item("t1")))
        assertFalse(queue.offerTemp(item("t1")))

        // The temp item plays before the main ones. Then m1 and m2 play, and the next turn of m1
        // plays its alternate, whose text is alt.
        assertEquals("t1", queue.next()!!.playId)
        assertEquals("text m1", queue.next()!!.text)
        assertEquals("m2", queue.next()!!.playId)
        assertEquals("alt", queue.next()!!.text)
    }

    @Test
    fun aCycledPlanIsAllOrNothingAndRunsOut() {
        val queue = PlaybackQueue()
        // With cycle set, one item without an audio URL rejects the whole plan and leaves no main
        // plan.
        assertFalse(queue.replaceMain(listOf(item("m1"), item("m2", url = null)), cycle = 3))
        assertFalse(queue.hasMain())
        // offset 1 starts at m2, and after m2 next returns null instead of wrapping to m1.
        assertTrue(queue.replaceMain(listOf(item("m1"), item("m2")), cycle = 3, offset = 1))
        assertEquals("m2", queue.next()!!.playId)
        assertNull(queue.next())
    }

    @Test
    fun speedIsClampedAndJitterMultipliesIt() {
        // effective multiplies speed by jitter and clamps the product, so 1.5 × 1.5 = 2.25 becomes
        // 2.0. NaN clamps to 1.0, progress -3 gives 0.5, and progress 7 labels as 1.2x.
        assertEquals(2.0f, PlaybackSpeedControl.effective(1.5f, 1.5f))
        assertEquals(1.0f, PlaybackSpeedControl.clamp(Float.NaN))
        assertEquals(0.5f, PlaybackSpeedControl.fromProgress(-3))
        assertEquals("1.2x", PlaybackSpeedControl.label(PlaybackSpeedControl.fromProgress(7)))
    }
}
