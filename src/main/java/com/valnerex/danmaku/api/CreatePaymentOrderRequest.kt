package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/** 创建订单请求 */
data class CreatePaymentOrderRequest(
    @SerializedName("package_id") val packageId: String,
    @SerializedName("package_version") val packageVersion: Int,
    @SerializedName("request_id") val requestId: String
)
