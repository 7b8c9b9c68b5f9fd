/*
 * Result of going live with a show: a required runtime id and an optional show.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class GoLiveShowResult(
    val show: LiveShowDto? = null,
    @SerializedName("runtime_id") val runtimeId: String,
)
