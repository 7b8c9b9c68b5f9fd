/*
 * Summarises one order attached to an invoice application, with amountFen in fen and a paidAt that
 * may be null.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class InvoiceApplicationOrderSummary(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("package_name") val packageName: String,
    @SerializedName("amount_fen") val amountFen: Int,
    @SerializedName("paid_at") val paidAt: String?,
)
