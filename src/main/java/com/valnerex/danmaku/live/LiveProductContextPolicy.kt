/*
 * Builds a product context from a play item and its start time, or returns null when the item has
 * no meta, a blank or missing showProductId, or a slot other than "main".
 */
package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.PlayItem

object LiveProductContextPolicy {
    fun fromStartedItem(item: PlayItem, startedAt: String): LiveProductContext? {
        val meta = item.meta ?: return null
        val showProductId = meta.showProductId?.takeIf { it.isNotBlank() } ?: return null
        if (item.slot != "main") {
            return null
        }
        return LiveProductContext(
            showProductId = showProductId,
            productId = meta.productId,
            goodsIndex = item.playback.goodsIndex,
            playId = item.playId,
            startedAt = startedAt
        )
    }
}
