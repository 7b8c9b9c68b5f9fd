/*
 * Generic response envelope; dataOrNull treats code 0 as success, and details stays raw JSON.
 */
package com.valnerex.danmaku.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T?,
    @SerializedName("request_id") val requestId: String?,
    val details: JsonElement? = null
)
