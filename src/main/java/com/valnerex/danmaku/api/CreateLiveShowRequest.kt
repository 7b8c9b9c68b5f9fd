package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * 创建直播间请求
 */
data class CreateLiveShowRequest(
    val title: String,
    @SerializedName("live_role_id") val liveRoleId: String? = null,
    @SerializedName("voice_character_id") val voiceCharacterId: String? = null,
    @SerializedName("assistant_voice_character_id") val assistantVoiceCharacterId: String? = null,
    @SerializedName("voice_dialect") val voiceDialect: String? = "default",
    @SerializedName("assistant_voice_dialect") val assistantVoiceDialect: String? = "default",
    @SerializedName("buyin_account_id") val buyinAccountId: String? = null,
    @SerializedName("buyin_plan_id") val buyinPlanId: String? = null,
    @SerializedName("room_url") val roomUrl: String? = null,
    @SerializedName("speed_ratio") val speedRatio: Double? = null,       // 语速
    @SerializedName("play_mode") val playMode: String? = null,           // 播放模式
    @SerializedName("greet_enabled") val greetEnabled: Boolean? = null,  // 进场欢迎
    @SerializedName("tell_time_enabled") val tellTimeEnabled: Boolean? = null, // 报时
    @SerializedName("default_script_count") val defaultScriptCount: Int? = null // 默认台词数量
)
