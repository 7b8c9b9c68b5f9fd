/*
 * One purchasable credit package from Gson-mapped snake_case JSON. Its price is held both as an
 * integer in fen and as preformatted text.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class CreditPackageItem(
    val id: String,
    val name: String,
    val credits: Int,
    @SerializedName("price_fen") val priceFen: Int,
    @SerializedName("price_text") val priceText: String,
    @SerializedName("credits_text") val creditsText: String,
    @SerializedName("unit_price_text") val unitPriceText: String,
    val status: String,
    @SerializedName("status_label") val statusLabel: String,
) {
    /**
     * Only the exact lowercase value "enabled" counts; any other status, or different casing,
     * reads as disabled.
     */
    val isEnabled: Boolean get() = status == "enabled"

    fun subtitle(): String = "$creditsText · $unitPriceText"
}
