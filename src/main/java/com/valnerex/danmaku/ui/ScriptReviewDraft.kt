package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ReviewScriptAiRequest

/** 复核结果修改稿。 */
data class ScriptReviewDraft(
    val showId: String,
    val productId: String,
    val title: String,
    val original: List<String>,
    val entryLines: List<String>,
    val lines: List<String>,
    val version: String,
    val pendingAi: ReviewScriptAiRequest? = null,
    val applying: Boolean = false,
    /** 历史版本序号；null 表示当前版本。 */
    val versionIndex: Int? = null,
)
