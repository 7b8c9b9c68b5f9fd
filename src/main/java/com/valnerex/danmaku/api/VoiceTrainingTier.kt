package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * One training tier offered for voice cloning; billingOperation is what its quote is asked for.
 */
data class VoiceTrainingTier(
    val code: String,
    val name: String,
    val description: String,
    val enabled: Boolean,
    val available: Boolean,
    @SerializedName("unavailable_reason") val unavailableReason: String? = null,
    @SerializedName("billing_operation") val billingOperation: String,
    @SerializedName("mapping_version") val mappingVersion: Int,
)

data class VoiceTrainingTierCatalog(
    val items: List<VoiceTrainingTier>,
)
