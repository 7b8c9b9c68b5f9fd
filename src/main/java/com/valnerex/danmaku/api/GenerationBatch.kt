/*
 * Status snapshot of one generation batch read from JSON, carrying total, completed and failed
 * counts, an optional error and a recovery flag.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class GenerationBatch(
    val id: String,
    val kind: String,
    val mode: String,
    val status: String,
    @SerializedName("total_count") val totalCount: Int,
    @SerializedName("completed_count") val completedCount: Int,
    @SerializedName("failed_count") val failedCount: Int,
    val error: String?,
    @SerializedName("recovery_required") val recoveryRequired: Boolean = false,
)
