/*
 * Wraps invoice-eligible orders under the JSON key items.
 */
package com.valnerex.danmaku.api

data class InvoiceEligibleOrderList(
    val items: List<InvoiceEligibleOrder> = emptyList(),
)
