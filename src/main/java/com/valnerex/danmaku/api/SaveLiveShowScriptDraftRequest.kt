/*
 * Request body for saving a live show script draft: the lines to save plus an expected_updated_at
 * string.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class SaveLiveShowScriptDraftRequest(
    @SerializedName("script_lines")
    val scriptLines: List<String>,
    @SerializedName("expected_updated_at")
    val expectedUpdatedAt: String,
)
