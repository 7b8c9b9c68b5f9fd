/*
 * Describes a purchasable package of credits, read from JSON.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Price arrives both as integer priceFen and as display-ready priceText.
 */
data class PaymentPackage(
    val id: String,
    val name: String,
    val credits: Int,
    @SerializedName("price_fen") val priceFen: Int,
    @SerializedName("price_text") val priceText: String,
    val version: Int,
)
