/*
 * Starts script generation for one product.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowProduct

internal class ShowProductSelectAction(
    private val activity: ShowConsoleActivity,
    private val item: LiveShowProduct
) : () -> Unit {
    override fun invoke() {
        val current = activity.currentShow
        // The product is looked up again by id in the current show, so generation uses fresh data.
        // If the product was removed, nothing happens.
        val product = current.products.firstOrNull { it.id == item.id } ?: return
        activity.generateScript(product)
    }
}
