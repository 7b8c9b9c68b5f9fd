/*
 * Turns an API failure into an exception with a code, a message and optional JSON details.
 */
package com.valnerex.danmaku.api

import com.google.gson.Gson
import com.google.gson.JsonElement

data class ScriptApiError(
    val code: Int,
    override val message: String,
    val details: JsonElement? = null,
) : Exception(message) {
    /**
     * Returns a report only when details is an object holding a verdict and a lines array, and
     * Gson parses it into a report with verdict pass, needs_fix or blocked.
     */
    fun review(): ScriptReviewReport? {
        val element = details?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        if (!element.has("verdict")) return null
        // get returns null for an absent key, so the null check runs before isJsonArray.
        if (element.get("lines") == null || !element.get("lines").isJsonArray) return null
        return runCatching {
            Gson().fromJson(element, ScriptReviewReport::class.java)
        }.getOrNull()?.takeIf { it.verdict in setOf("pass", "needs_fix", "blocked") }
    }
}
