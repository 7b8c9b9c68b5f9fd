/*
 * Wraps the payment order list; items default to an empty list.
 */
package com.valnerex.danmaku.api

data class PaymentOrderList(
    val items: List<PaymentOrder> = emptyList()
)
