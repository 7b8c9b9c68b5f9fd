/*
 * Carries login credentials; deviceId is optional and serialized under the key device_id.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val mobile: String,
    val password: String,
    @SerializedName("device_id") val deviceId: String? = null,
)
