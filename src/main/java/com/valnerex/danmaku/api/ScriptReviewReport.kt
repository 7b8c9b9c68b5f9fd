/*
 * Gson-mapped script review summary with per-line results and a check against given script lines.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ScriptReviewReport(
    val verdict: String,
    @SerializedName("total_lines") val totalLines: Int,
    @SerializedName("passed_lines") val passedLines: Int,
    @SerializedName("issue_lines") val issueLines: Int,
    @SerializedName("soft_hit_count") val softHitCount: Int,
    @SerializedName("hard_hit_count") val hardHitCount: Int,
    val lines: List<ScriptReviewLine>,
    @SerializedName("check_error") val checkError: String? = null,
) {
    /**
     * Needs equal counts and each line's index and text to match its position: for ["a","b"],
     * lines need indices 0 and 1 with texts "a" and "b".
     */
    fun matches(text: List<String>): Boolean =
        lines.size == text.size && lines.withIndex().all { (index, line) -> line.index == index && line.text == text[index] }
}
