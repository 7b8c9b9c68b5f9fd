/*
 * Describes one billable operation with its credit figures, read by Gson from snake_case JSON.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class BillingOperation(
    val operation: String,
    val quantity: Int,
    @SerializedName("base_credits") val baseCredits: Int,
    @SerializedName("multiplier_bps") val multiplierBps: Int,
    @SerializedName("expected_credits") val expectedCredits: Int,
    @SerializedName("price_version") val priceVersion: String,
    @SerializedName("group_id") val groupId: String? = null,
    @SerializedName("group_name") val groupName: String? = null,
    val label: String
)
