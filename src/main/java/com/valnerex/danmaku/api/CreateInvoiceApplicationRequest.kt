package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/** 申请开票请求 */
data class CreateInvoiceApplicationRequest(
    @SerializedName("order_ids") val orderIds: List<String>,
    @SerializedName("title_type") val titleType: String,
    val title: String,
    @SerializedName("tax_number") val taxNumber: String?,
    @SerializedName("recipient_email") val recipientEmail: String
)
