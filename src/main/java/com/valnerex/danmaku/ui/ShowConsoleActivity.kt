package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveRoleDto
import com.valnerex.danmaku.api.VoiceCharacter

/**
 * A null or blank id reads as unselected. An id missing from the list reads as expired, prompting
 * a new choice.
 */
fun voiceDisplayText(voiceCharacterId: String?, voices: List<VoiceCharacter>) =
    voiceCharacterId?.takeIf { it.isNotBlank() }?.let { selected ->
        voices.find { it.id == selected }?.let { "主播音色：${it.name}" }
            ?: "主播音色：已失效，请重新选择"
    } ?: "主播音色：未选择"

fun assistantVoiceDisplayText(voiceCharacterId: String?, voices: List<VoiceCharacter>) =
    voiceCharacterId?.takeIf { it.isNotBlank() }?.let { selected ->
        voices.find { it.id == selected }?.let { "助播音色：${it.name}" }
            ?: "助播音色：已失效，请重新选择"
    } ?: "助播音色：未选择"

/**
 * A blank or whitespace-only demo URL yields null, so no preview is offered.
 */
fun voicePreviewSource(voice: VoiceCharacter) = voice.demoUrl?.trim()?.takeIf(String::isNotEmpty)

fun liveRoleDisplayText(liveRoleId: String?, roles: List<LiveRoleDto>) =
    roles.find { it.id == liveRoleId }?.let { "角色：${it.name}" } ?: "角色：未选择"

/**
 * Any status other than failed or cancelled is reported as queued.
 */
fun interjectionSubmissionMessage(status: String, error: String?) = when (status) {
    "failed" -> "插话生成失败：${error?.takeIf(String::isNotBlank) ?: "语音合成失败，请重试"}"
    "cancelled" -> "插话已取消"
    else -> "插话已加入队列，不会打断当前音频"
}

/**
 * A null or unknown style falls back to the natural label.
 */
fun liveTtsStyleDisplayText(style: String?) = when (style) {
    "sales" -> "热情销售"
    "gentle" -> "温柔讲解"
    else -> "自然直播"
}

/** Returns a support notice only when the voice catalog proves the item lacks emotion support.
 *  An unknown voice yields no notice. */
internal fun emotionSupportHint(voiceId: String?, voices: List<VoiceCharacter>): String =
    if (voices.find { it.id == voiceId }?.supportsEmotion == false) {
        "\n暂不支持情绪风格，按原音色播报"
    } else {
        ""
    }
