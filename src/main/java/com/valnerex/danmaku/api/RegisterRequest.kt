/*
 * Sign-up payload that pairs a mobile number with its SMS code and password.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Nickname, business identity, invite code and device id all default to null when the caller
 * leaves them out.
 */
data class RegisterRequest(
    val mobile: String,
    @SerializedName("sms_code") val smsCode: String,
    val password: String,
    val nickname: String? = null,
    @SerializedName("business_identity") val businessIdentity: String? = null,
    @SerializedName("invite_code") val inviteCode: String? = null,
    @SerializedName("device_id") val deviceId: String? = null
)
