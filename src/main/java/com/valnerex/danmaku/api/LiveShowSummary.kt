/*
 * Holds one live show's settings and runtime state as read from JSON, with Gson's SerializedName
 * mapping snake_case keys onto camelCase properties. It turns its raw status into a display label
 * through a shared helper.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Only id, title and status have no defaults. The rest default, for example speedRatio 1.0,
 * playMode normal_loop, both dialects "default" and productCount 0.
 */
data class LiveShowSummary(
    val id: String,
    val title: String,
    val status: String,
    @SerializedName("live_role_id") val liveRoleId: String = "",
    @SerializedName("voice_character_id") val voiceCharacterId: String? = null,
    @SerializedName("assistant_voice_character_id") val assistantVoiceCharacterId: String? = null,
    @SerializedName("voice_dialect") val voiceDialect: String? = "default",
    @SerializedName("assistant_voice_dialect") val assistantVoiceDialect: String? = "default",
    @SerializedName("buyin_account_id") val buyinAccountId: String? = null,
    @SerializedName("buyin_plan_id") val buyinPlanId: String? = null,
    @SerializedName("room_url") val roomUrl: String? = null,
    @SerializedName("speed_ratio") val speedRatio: Double = 1.0,
    @SerializedName("play_mode") val playMode: String = "normal_loop",
    @SerializedName("greet_enabled") val greetEnabled: Boolean = false,
    @SerializedName("tell_time_enabled") val tellTimeEnabled: Boolean = false,
    @SerializedName("runtime_id") val runtimeId: String? = null,
    @SerializedName("last_error") val lastError: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("product_count") val productCount: Int = 0,
) {
    /**
     * Passes the raw status string to showStatusLabel, so the label text for each status comes
     * from that one function.
     */
    fun statusLabel(): String = showStatusLabel(status)
}
