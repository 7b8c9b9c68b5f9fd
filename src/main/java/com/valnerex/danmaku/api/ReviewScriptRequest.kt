/*
 * Wraps the script lines under script_lines, without the mode, id or billing fields of the AI
 * request.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ReviewScriptRequest(
    @SerializedName("script_lines") val scriptLines: List<String>
)
