/*
 * Carries the body of a live-show update as a Gson-mapped data class, where @SerializedName ties
 * each camelCase property to its snake_case JSON key and the unannotated title keeps its own name.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a caller can set any subset by named
 * arguments; speedRatio is the only Double and defaultScriptCount the only Int, the rest being
 * strings or booleans.
 */
data class UpdateLiveShowRequest(
    val title: String? = null,
    @SerializedName("live_role_id") val liveRoleId: String? = null,
    @SerializedName("voice_character_id") val voiceCharacterId: String? = null,
    @SerializedName("assistant_voice_character_id") val assistantVoiceCharacterId: String? = null,
    @SerializedName("voice_dialect") val voiceDialect: String? = null,
    @SerializedName("assistant_voice_dialect") val assistantVoiceDialect: String? = null,
    @SerializedName("buyin_account_id") val buyinAccountId: String? = null,
    @SerializedName("buyin_plan_id") val buyinPlanId: String? = null,
    @SerializedName("room_url") val roomUrl: String? = null,
    @SerializedName("speed_ratio") val speedRatio: Double? = null,
    @SerializedName("play_mode") val playMode: String? = null,
    @SerializedName("greet_enabled") val greetEnabled: Boolean? = null,
    @SerializedName("tell_time_enabled") val tellTimeEnabled: Boolean? = null,
    @SerializedName("confirm_clear_unapproved_scripts") val confirmClearUnapprovedScripts: Boolean? = null,
    @SerializedName("default_script_count") val defaultScriptCount: Int? = null
)
