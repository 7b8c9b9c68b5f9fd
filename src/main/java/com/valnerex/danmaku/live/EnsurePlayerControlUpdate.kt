/*
 * Builds the snapshot update applied when an item starts playing. It marks audio as playing and
 * not paused, resets the position to 0 and takes the duration from the item. Item text and index
 * come from the service. Product fields fall back to the previous snapshot when there is no
 * product context, and queue counts fall back when there is no queue snapshot.
 */
package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.PlayItem
import com.valnerex.danmaku.player.PlaybackQueueSnapshot

internal class EnsurePlayerControlUpdate(
    private val service: LiveRuntimeService,
    private val item: PlayItem,
    private val queueSnapshot: PlaybackQueueSnapshot?,
    private val productContext: LiveProductContext?,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    /**
     * When a context is present, productId and goodsIndex are copied even if they are null.
     * showProductId, playId and startedAt instead keep their old values whenever the context's
     * field is null.
     */
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot = it.copy(
                    currentItemText = service.controlText(item),
                    isAudioPlaying = true,
                    isAudioPaused = false,
                    currentShowProductId = productContext?.showProductId ?: it.currentShowProductId,
                    currentProductId = if (productContext != null) productContext.productId else it.currentProductId,
                    currentGoodsIndex = if (productContext != null) productContext.goodsIndex else it.currentGoodsIndex,
                    currentPlayId = productContext?.playId ?: it.currentPlayId,
                    productContextStartedAt = productContext?.startedAt ?: it.productContextStartedAt,
                    currentItemIndex = service.mainIndex(item, queueSnapshot),
                    currentItemTotal = queueSnapshot?.mainCount ?: it.currentItemTotal,
                    audioPositionMs = 0L,
                    audioDurationMs = item.audio.durationMs,
                    pendingTempCount = queueSnapshot?.pendingTempCount ?: it.pendingTempCount,
                )
}
