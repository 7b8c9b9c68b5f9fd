/*
 * Labels a show product by its catalogue title, falling back to its productId.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowProduct

internal object ProductTitleSelector : (LiveShowProduct) -> CharSequence {
    override fun invoke(product: LiveShowProduct): CharSequence = product.product?.title ?: product.productId
}
