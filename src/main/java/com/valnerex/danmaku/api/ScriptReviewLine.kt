/*
 * Gson-mapped review result for one script line, with its status, rule hits and optional suggested
 * replacement text.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ScriptReviewLine(
    val index: Int,
    val text: String,
    val status: String,
    val hits: List<ScriptReviewHit>,
    @SerializedName("suggested_text") val suggestedText: String? = null,
)
