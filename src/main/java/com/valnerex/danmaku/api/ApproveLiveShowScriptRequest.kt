/*
 * Request body whose approved script lines Gson sends as script_lines.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ApproveLiveShowScriptRequest(
    @SerializedName("script_lines") val scriptLines: List<String>,
)
