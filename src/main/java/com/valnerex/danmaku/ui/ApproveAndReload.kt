/*
 * Approves one product, signals a workspace change, then reloads that product's panel; if no panel
 * exists, nothing is reloaded.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowProduct

internal suspend fun approveAndReload(workspace: LiveScriptWorkspace, product: LiveShowProduct) {
    workspace.approveProducts(listOf(product))
    workspace.changed()
    workspace.panels[product.id]?.load()
}
