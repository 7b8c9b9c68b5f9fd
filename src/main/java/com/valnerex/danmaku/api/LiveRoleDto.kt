/*
 * Describes one role read from JSON; tts_style and is_default map to camelCase fields with
 * defaults.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class LiveRoleDto(
    @SerializedName("tts_style") val ttsStyle: String = "natural",
    val id: String,
    val name: String,
    val description: String? = null,
    @SerializedName("is_default") val isDefault: Boolean = false
)
