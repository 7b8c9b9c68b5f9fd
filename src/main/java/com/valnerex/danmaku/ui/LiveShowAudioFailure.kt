/*
 * Builds one newline-separated failure message from a show's audio: the show-wide error, then per
 * product its own error and its failed segments' errors, each trimmed, skipped when blank, and
 * labelled by product title or, lacking one, productId.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowAudio

object LiveShowAudioFailure {
    fun reasonText(audio: LiveShowAudio, productTitles: Map<String, String>): String {
        val lines = mutableListOf<String>()
        audio.lastError?.trim()?.takeIf { it.isNotEmpty() }?.let { lines += "整体：$it" }
        audio.products.forEach { product ->
            val productTitle = productTitles[product.showProductId] ?: product.productId
            product.audioError?.trim()?.takeIf { it.isNotEmpty() }?.let {
                lines += "商品「$productTitle」：$it"
            }
            product.segments.filter { it.status == "failed" }.forEach { segment ->
                segment.error?.trim()?.takeIf { it.isNotEmpty() }?.let { error ->
                    lines += "商品「$productTitle」第 ${segment.sequence} 段：$error"
                }
            }
        }
        // Repeated lines are kept once.
        return lines.distinct().joinToString(separator = "\n")
    }
}
