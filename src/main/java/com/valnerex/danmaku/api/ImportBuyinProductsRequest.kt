/*
 * Request body naming the Buyin account and plan whose products are to be imported.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ImportBuyinProductsRequest(
    @SerializedName("buyin_account_id") val buyinAccountId: String,
    @SerializedName("buyin_plan_id") val buyinPlanId: String,
)
