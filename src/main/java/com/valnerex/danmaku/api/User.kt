/*
 * Models a user record for Gson, with @SerializedName mapping snake_case keys such as expire_at
 * and created_at onto camelCase properties.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * id, mobile, credits and status are non-null, and credits plus the expiry and creation fields are
 * kept as strings rather than numbers or dates.
 */
data class User(
    val id: String,
    val mobile: String,
    val nickname: String?,
    val credits: String,
    @SerializedName("expire_at") val expireAt: String?,
    @SerializedName("balance_expires_at") val balanceExpiresAt: String? = null,
    val status: String,
    @SerializedName("created_at") val createdAt: String?,
    // 业务身份
    @SerializedName("business_identity") val businessIdentity: String? = null,
    // 邀请码 invite_code
    @SerializedName("invite_code") val inviteCode: String? = null
)
