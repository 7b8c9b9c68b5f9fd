/*
 * Holds a main playlist and a queue of one-off temp items, and hands out the next item to play,
 * serving temps first. Only items whose audio status is ready and whose URL is not blank enter
 * either list. Main items either loop forever, rotating through each item's playable alternates on
 * successive passes, or, when a cycle value is set, play once in order with no rotation. Every
 * public method synchronizes on the queue, and snapshot exposes its position.
 */
package com.valnerex.danmaku.player

import com.valnerex.danmaku.api.PlayAlternate
import com.valnerex.danmaku.api.PlayItem
import java.util.ArrayDeque

class PlaybackQueue {
    private var mainItems: List<PlayItem> = emptyList()
    /**
     * Null means the main list loops with variant rotation, and non-null means one ordered pass.
     */
    private var cycleIndex: Long? = null
    private var mainIndex = 0
    private var currentMainIndex: Int? = null
    /**
     * One play counter per main slot, which picks the variant to hand out next.
     */
    private var mainPlayCounts = IntArray(0)
    private val pendingTemps = ArrayDeque<PlayItem>()

    /**
     * Fails on an empty playable list, and in cycle mode fails if any item was unplayable; the
     * offset is clamped to 0..size.
     */
    @Synchronized
    fun replaceMain(items: List<PlayItem>, cycle: Long? = null, offset: Int = 0): Boolean {
        val playable = items.filter(::isPlayable)
        if (playable.isEmpty() || (cycle != null && playable.size != items.size)) return false
        mainItems = playable
        mainIndex = offset.coerceIn(0, playable.size)
        cycleIndex = cycle
        currentMainIndex = null
        mainPlayCounts = IntArray(playable.size)
        return true
    }

    @Synchronized
    fun offerTemp(item: PlayItem): Boolean {
        // Rejects unplayable items and any playId already waiting.
        if (!isPlayable(item) || pendingTemps.any { it.playId == item.playId }) return false
        pendingTemps.addLast(item)
        return true
    }

    @Synchronized
    fun deferTemp(item: PlayItem) {
        // Puts the item at the head so it plays before older temps, and silently ignores
        // duplicates or unplayable items.
        if (!isPlayable(item) || pendingTemps.any { it.playId == item.playId }) return
        pendingTemps.addFirst(item)
    }

    @Synchronized
    fun next(): PlayItem? = pendingTemps.pollFirst() ?: nextMain()

    @Synchronized
    fun nextMain(): PlayItem? {
        if (mainItems.isEmpty() || mainIndex >= mainItems.size) return null
        val sourceIndex = mainIndex
        currentMainIndex = sourceIndex
        val selected = if (cycleIndex == null) {
            resolveMainVariant(mainItems[sourceIndex], mainPlayCounts[sourceIndex])
        } else {
            mainItems[sourceIndex]
        }
        // Loop mode wraps the index, while cycle mode runs past the end so later calls return
        // null.
        mainPlayCounts[sourceIndex]++
        mainIndex = if (cycleIndex == null) (mainIndex + 1) % mainItems.size else mainIndex + 1
        return selected
    }

    @Synchronized
    fun hasMain(): Boolean = mainItems.isNotEmpty()

    @Synchronized
    fun snapshot(): PlaybackQueueSnapshot =
        PlaybackQueueSnapshot(mainItems.size, currentMainIndex, pendingTemps.size, cycleIndex, mainIndex)

    @Synchronized
    fun clear() {
        mainItems = emptyList()
        cycleIndex = null
        mainIndex = 0
        currentMainIndex = null
        mainPlayCounts = IntArray(0)
        pendingTemps.clear()
    }

    private fun resolveMainVariant(item: PlayItem, playCount: Int): PlayItem {
        val candidates = buildList {
            if (isPlayable(item)) add(PlayAlternate(item.text, item.audio, item.variantIndex ?: 0))
            item.alternates.orEmpty().filter(::isPlayable).forEach(::add)
        }
        if (candidates.isEmpty()) return item

        // With the item plus two playable alternates, plays 0, 1, 2, 3 pick candidates 0, 1, 2, 0.
        val selected = candidates[playCount % candidates.size]
        return item.copy(
            text = selected.text,
            audio = selected.audio,
            variantIndex = selected.variantIndex,
            alternates = emptyList(),
        )
    }

    private fun isPlayable(item: PlayItem): Boolean =
        item.audio.status == "ready" && !item.audio.url.isNullOrBlank()

    private fun isPlayable(item: PlayAlternate): Boolean =
        item.audio.status == "ready" && !item.audio.url.isNullOrBlank()
}
