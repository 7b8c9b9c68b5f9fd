/*
 * Pure script-review rules: polishing needs an unapproved script with lines, no local edit and no
 * busy state; other helpers flag missing or pending scripts.
 */
package com.valnerex.danmaku.ui

object LiveShowScriptReviewPolicy {
    const val POLISH_INSTRUCTION_MAX_LEN = 500

    fun polishVisible(approved: Boolean, hasLines: Boolean): Boolean = !approved && hasLines

    fun canPolish(approved: Boolean, hasLines: Boolean, hasLocalEdit: Boolean, busy: Boolean): Boolean =
        polishVisible(approved, hasLines) && !hasLocalEdit && !busy

    /**
     * Trims first, then caps at 500 chars, so blank input gives null.
     */
    fun polishInstruction(raw: String): String? {
        return raw.trim().take(POLISH_INSTRUCTION_MAX_LEN).ifEmpty { null }
    }

    /**
     * Appends the retry hint only when the raw error mentions 违禁.
     */
    fun approveFailHint(raw: String): String {
        val base = "确认失败: $raw"
        return if (raw.contains("违禁")) "$base。请点审查文案查看问题并修复后重试。" else base
    }

    fun isMissingScript(enabled: Boolean, lineCount: Int): Boolean =
        enabled && lineCount == 0

    fun isPendingApprove(enabled: Boolean, approved: Boolean, lineCount: Int): Boolean =
        enabled && !approved && lineCount > 0

    /**
     * An out-of-range index gives null; index 1 of [a,b,c] gives [a,c].
     */
    fun removeSegment(lines: List<String>, index: Int): List<String>? {
        if (index !in lines.indices) return null
        return lines.filterIndexed { i, _ -> i != index }
    }
}
