/*
 * Holds one invoice application as Gson reads it from snake_case JSON keys, with the amount as an
 * integer in fen and timestamps kept as strings.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Only taxNumber and rejectionReason are declared nullable; orders defaults to an empty list.
 */
data class InvoiceApplication(
    val id: String,
    @SerializedName("title_type") val titleType: String,
    val title: String,
    @SerializedName("tax_number") val taxNumber: String?,
    @SerializedName("recipient_email") val recipientEmail: String,
    @SerializedName("amount_fen") val amountFen: Int,
    val status: String,
    @SerializedName("rejection_reason") val rejectionReason: String?,
    @SerializedName("created_at") val createdAt: String,
    val orders: List<InvoiceApplicationOrderSummary> = emptyList(),
)
