/*
 * Holds one live show as read from JSON, with Gson's SerializedName mapping the snake_case keys
 * onto Kotlin properties, and statusLabel turns the raw status code into display text through the
 * shared showStatusLabel mapping.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Only id, title and status have no default, so building one in code needs just those three; both
 * voice dialects start as "default", speedRatio as 1.0, playMode as normal_loop and products as an
 * empty list.
 */
data class LiveShowDto(
    val id: String,
    val title: String,
    val status: String,
    @SerializedName("live_role_id") val liveRoleId: String = "",
    @SerializedName("voice_character_id") val voiceCharacterId: String? = null,
    @SerializedName("assistant_voice_character_id")
    val assistantVoiceCharacterId: String? = null,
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
    val products: List<LiveShowProduct> = emptyList(),
    @SerializedName("default_script_count") val defaultScriptCount: Int = 1,
    @SerializedName("multi_product_scripts_enabled") val multiProductScriptsEnabled: Boolean = false,
) {
    /**
     * Codes that showStatusLabel does not know come back unchanged, so "paused" yields "paused".
     */
    fun statusLabel(): String = showStatusLabel(status)
}
