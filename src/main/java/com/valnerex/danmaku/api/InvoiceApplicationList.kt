/*
 * Wraps invoice applications under the JSON key items.
 */
package com.valnerex.danmaku.api

data class InvoiceApplicationList(
    val items: List<InvoiceApplication> = emptyList(),
)
