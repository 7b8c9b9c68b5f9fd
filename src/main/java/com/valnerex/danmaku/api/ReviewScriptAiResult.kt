/*
 * Holds the review report for the given script lines, with the mode and provider; model may be
 * null.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ReviewScriptAiResult(
    val mode: String,
    @SerializedName("script_lines") val scriptLines: List<String>,
    val review: ScriptReviewReport,
    val provider: String,
    val model: String? = null
)
