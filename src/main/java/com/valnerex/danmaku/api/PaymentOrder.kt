/*
 * Describes one payment order for a credit package, mapped from snake_case JSON by Gson; paid
 * time, ledger id, creation time and pay link may be null.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class PaymentOrder(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("package_id") val packageId: String,
    @SerializedName("package_name") val packageName: String,
    @SerializedName("package_version") val packageVersion: Int,
    @SerializedName("amount_fen") val amountFen: Int,
    val credits: Int,
    @SerializedName("payment_status") val paymentStatus: String,
    @SerializedName("credit_status") val creditStatus: String,
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("paid_at") val paidAt: String?,
    @SerializedName("ledger_id") val ledgerId: String?,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("pay_url") val payUrl: String? = null
)
