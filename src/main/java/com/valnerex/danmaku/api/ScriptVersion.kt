/*
 * Gson-mapped model of one script version, holding its snake_case JSON fields for script lines,
 * approval time, audio and generation status and errors, revision, update time and active flag,
 * plus its ScriptVersionAudio segments.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ScriptVersion(
    val id: String?,
    @SerializedName("version_index") val versionIndex: Int,
    @SerializedName("script_lines") val scriptLines: List<String> = emptyList(),
    @SerializedName("script_approved_at") val scriptApprovedAt: String?,
    @SerializedName("audio_status") val audioStatus: String,
    @SerializedName("audio_error") val audioError: String?,
    @SerializedName("generation_error") val generationError: String?,
    val revision: Int,
    @SerializedName("updated_at") val updatedAt: String?,
    val active: Boolean,
    @SerializedName("audio_segments") val audioSegments: List<ScriptVersionAudio> = emptyList()
)
