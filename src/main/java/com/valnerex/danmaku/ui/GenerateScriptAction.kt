/*
 * Gets a one-unit quote for script generation, optionally clears the approved script first, and
 * then generates with that quote. When this returns, the product's generating marker is removed
 * and the list is redrawn.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.LiveShowProduct

internal suspend fun ShowConsoleActivity.generateScriptAction(
    regeneratingApprovedScript: Boolean,
    product: LiveShowProduct,
) {
    try {
        // Returns early when no quote is obtained; the finally block still runs.
        val quote = requireQuote("product_script_generate", 1) ?: return
        if (regeneratingApprovedScript) {
            runShowRequest(
                message = "正在清除旧脚本...",
                failureMessage = "清除旧脚本失败",
                block = { ApiClient.get().clearLiveShowScript(currentShow.id, product.id) },
                onSuccess = { updatedShow ->
                    clearScriptDraft(product.id)
                    applyShow(updatedShow)
                    generateScriptWithQuote(product, quote)
                },
            )
        } else {
            generateScriptWithQuote(product, quote)
        }
    } finally {
        generatingScriptIds.remove(product.id)
        renderProducts()
    }
}
