/*
 * Rules for an edited script: trimming blank paragraphs away, checking size limits, and deciding
 * whether a draft may be applied.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ScriptReviewReport

object ScriptReviewPolicy {
    fun normalize(lines: List<String>) =
        lines.map { it.trim() }.filter(String::isNotEmpty)

    /**
     * Checks run in order and only the first failure is reported; e.g. 501 paragraphs of 50
     * characters fail the count rule, not the total-length rule.
     */
    fun validation(lines: List<String>): String? = when {
        lines.isEmpty() || lines.any(String::isBlank) -> "脚本和段落不能为空"
        lines.size > 500 -> "脚本最多 500 段"
        lines.any { it.length > 2_000 } -> "单段最多 2,000 字"
        lines.sumOf(String::length) > 20_000 -> "脚本总计最多 20,000 字"
        else -> null
    }

    fun canApply(draft: ScriptReviewDraft, report: ScriptReviewReport?) =
        (draft.pendingAi == null || draft.pendingAi.mode == "context") &&
            draft.lines != draft.original &&
            validation(draft.lines) == null
}
