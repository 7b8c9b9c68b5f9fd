/*
 * Decides whether a show's audio is usable: no jobs queued or running, every enabled script
 * approved, and each enabled product's audio ready, reusing LiveShowAudioPollPolicy and
 * LiveShowAudioQuantity.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowAudio
import com.valnerex.danmaku.api.LiveShowProduct

object LiveShowAudioReadiness {
    fun isReady(products: List<LiveShowProduct>, audio: LiveShowAudio?): Boolean {
        if (audio == null || LiveShowAudioPollPolicy.isRunning(audio) ||
            !LiveShowAudioQuantity.allEnabledScriptsApproved(products)
        ) {
            return false
        }
        val enabledProducts = products.filter { it.enabled }
        return enabledProducts.all { product -> isProductReady(product, audio) }
    }

    private fun isProductReady(product: LiveShowProduct, audio: LiveShowAudio): Boolean {
        // Multi-script products are judged by the script summary counts
        if (product.effectiveScriptCount > 1) {
            val summary = product.scriptSummary
            return summary != null &&
                summary.readyCount == product.effectiveScriptCount &&
                summary.approvedCount == product.effectiveScriptCount
        }
        // Single-script products need a generated entry whose segments, ordered by sequence, match
        // the script lines one to one after trimming, each ready with an audio URL.
        val generated = audio.products.find { it.showProductId == product.id } ?: return false
        val segments = generated.segments ?: return false
        val sortedSegments = segments.sortedBy { it.sequence }
        if (sortedSegments.size != product.scriptLines.size) return false
        // Equal counts are not enough, e.g. script lines ["A","B"] against segment contents
        // ["A","C"] fail here.
        if (sortedSegments.map { it.content.trim() } != product.scriptLines.map { it.trim() }) return false
        return sortedSegments.all { it.status == "ready" && !it.audioUrl.isNullOrBlank() }
    }
}
