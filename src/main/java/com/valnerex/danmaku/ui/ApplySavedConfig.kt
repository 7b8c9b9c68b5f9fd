/*
 * Applies a saved configuration: when the role changed, drops all local script drafts first, then
 * applies voice config, shows a hint, and finally calls onSaved.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowDto

internal suspend fun ShowConsoleActivity.applySavedConfig(
    show: LiveShowDto,
    roleChanged: Boolean,
    mainAudioChanged: Boolean,
    onSaved: () -> Unit,
) {
    // 主播变更后，丢弃旧角色的草稿和文本版本。
    if (roleChanged) {
        draftScriptEdits.clear()
        draftScriptVersions.clear()
        scriptWorkspace.discardDrafts()
    }
    applySavedVoiceConfig(show, mainAudioChanged)
    showHint("配置已保存")
    onSaved()
}
