/*
 * Request body that carries a refresh token, optionally tagged with a device id.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class RefreshRequest(
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("device_id") val deviceId: String? = null
)
