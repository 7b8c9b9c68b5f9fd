/*
 * Reply to a product context update, giving a runtime id and an accepted flag.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class RuntimeProductContextResult(
    @SerializedName("runtime_id")
    val runtimeId: String,
    val accepted: Boolean,
)
