/*
 * Gson model with a single runtimeId field, written as runtime_id.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class StopLiveShowRequest(
    @SerializedName("runtime_id")
    val runtimeId: String,
)
