/*
 * Result of a context check: the request id, the script lines, a summary and the issues found.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ScriptContextReport(
    @SerializedName("request_id")
    val requestId: String,
    @SerializedName("script_lines")
    val scriptLines: List<String>,
    val summary: String,
    val issues: List<ScriptContextIssue>,
)
