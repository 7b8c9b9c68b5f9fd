/*
 * Product details captured from a main-slot play item and its start time.
 */
package com.valnerex.danmaku.live

data class LiveProductContext(
    val showProductId: String,
    val productId: String?,
    val goodsIndex: Int?,
    val playId: String,
    val startedAt: String
)
