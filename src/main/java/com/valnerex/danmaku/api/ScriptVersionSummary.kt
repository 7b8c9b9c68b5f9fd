/*
 * Counts of targeted, generated, approved and ready script versions, read from snake_case JSON
 * keys; the constructor defaults are a target of one and zero for the other counts.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ScriptVersionSummary(
    @SerializedName("target_count") val targetCount: Int = 1,
    @SerializedName("generated_count") val generatedCount: Int = 0,
    @SerializedName("approved_count") val approvedCount: Int = 0,
    @SerializedName("ready_count") val readyCount: Int = 0
)
