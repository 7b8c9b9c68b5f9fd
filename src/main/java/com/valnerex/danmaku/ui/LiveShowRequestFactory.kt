package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.CreateLiveShowRequest
import com.valnerex.danmaku.api.LiveShowDto
import com.valnerex.danmaku.api.UpdateLiveShowRequest

/**
 * Pure request builders for live-show settings + the local wizard. No state, no IO.
 * 设置页配置变更用 configChanges（仅变化的字段非 null）；向导首配整串用 wizardConfig。
 */
object LiveShowRequestFactory {

    /**
     * 设置页配置变更：与 show 逐字段比较，仅变化的字段非 null。方言缺省按 "default" 比较
     * （voiceDialect=show.voiceDialect ?: "default"）。title/roomUrl 先 trim 再比较和提交。
     */
    fun configChanges(
        show: LiveShowDto,
        title: String,
        roomUrl: String,
        roleId: String,
        voiceId: String?,
        assistantVoiceId: String?,
        dialect: String,
        assistantDialect: String,
        defaultScriptCount: Int? = null,
    ): UpdateLiveShowRequest = UpdateLiveShowRequest(
        title = title.trim().takeIf { it != show.title.trim() },
        liveRoleId = roleId.takeIf { it != show.liveRoleId },
        voiceCharacterId = voiceId?.takeIf { it != show.voiceCharacterId },
        assistantVoiceCharacterId = assistantVoiceId?.takeIf { it != show.assistantVoiceCharacterId },
        voiceDialect = dialect.takeIf { it != (show.voiceDialect ?: "default") },
        assistantVoiceDialect = assistantDialect.takeIf { it != (show.assistantVoiceDialect ?: "default") },
        roomUrl = roomUrl.trim().takeIf { it != (show.roomUrl ?: "").trim() },
        defaultScriptCount = if (defaultScriptCount != null && defaultScriptCount != show.defaultScriptCount) defaultScriptCount else null,
    )

    /**
     * 向导本地首配：整串 CreateLiveShowRequest（向导一次性提交），title/roomUrl 去除首尾空白。
     */
    fun wizardConfig(
        title: String,
        roomUrl: String,
        liveRoleId: String,
        voiceCharacterId: String,
        assistantVoiceCharacterId: String,
        playMode: String,
        greet: Boolean,
        tellTime: Boolean,
        voiceDialect: String = "default",
        assistantVoiceDialect: String = "default",
        defaultScriptCount: Int? = null,
    ): CreateLiveShowRequest = CreateLiveShowRequest(
        title = title.trim(),
        liveRoleId = liveRoleId,
        voiceCharacterId = voiceCharacterId,
        assistantVoiceCharacterId = assistantVoiceCharacterId,
        voiceDialect = voiceDialect,
        assistantVoiceDialect = assistantVoiceDialect,
        roomUrl = roomUrl.trim(),
        playMode = playMode,
        greetEnabled = greet,
        tellTimeEnabled = tellTime,
        defaultScriptCount = defaultScriptCount,
    )

    /** 普通 settings 保存 配置变更（只改 title/房间地址/播放模式，其余 null=不改）。 */
    fun normalConfig(title: String, roomUrl: String, playMode: String): UpdateLiveShowRequest =
        UpdateLiveShowRequest(title = title.trim(), roomUrl = roomUrl.trim(), playMode = playMode)

    /** 互动开关请求：只改 greet/tellTime。 */
    fun interactions(greet: Boolean, tellTime: Boolean): UpdateLiveShowRequest = UpdateLiveShowRequest(greetEnabled = greet, tellTimeEnabled = tellTime)

    /** 播音员音色保存请求：主播与助播音色一并提交。 */
    fun hostVoice(voiceCharacterId: String, assistantVoiceCharacterId: String): UpdateLiveShowRequest = UpdateLiveShowRequest(voiceCharacterId = voiceCharacterId, assistantVoiceCharacterId = assistantVoiceCharacterId)

    /** 助播音色保存单字段请求。 */
    fun assistantVoice(voiceCharacterId: String): UpdateLiveShowRequest = UpdateLiveShowRequest(assistantVoiceCharacterId = voiceCharacterId)
}
