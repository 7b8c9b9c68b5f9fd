/*
 * One flagged script line, giving its line_index, excerpt, level, reason and suggestion.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ScriptContextIssue(
    @SerializedName("line_index")
    val lineIndex: Int,
    val excerpt: String,
    val level: String,
    val reason: String,
    val suggestion: String,
)
