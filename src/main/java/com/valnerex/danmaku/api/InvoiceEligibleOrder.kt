package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

// =========== 发票 ===========
data class InvoiceEligibleOrder(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("package_name") val packageName: String,
    @SerializedName("amount_fen") val amountFen: Int,
    @SerializedName("paid_at") val paidAt: String?,
    @SerializedName("created_at") val createdAt: String,
)
