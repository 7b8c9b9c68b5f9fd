/*
 * Gson-mapped record of one rule match within a reviewed script line.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ScriptReviewHit(
    @SerializedName("rule_id") val ruleId: String,
    val matched: String,
    val severity: String,
    val at: Int,
    val reason: String? = null,
)
