/*
 * Pairs a failing draft field with its user-facing validation message.
 */
package com.valnerex.danmaku.api

data class ProductDraftError(
    val field: ProductDraftField,
    val message: String,
)
