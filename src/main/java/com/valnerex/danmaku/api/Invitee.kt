/*
 * Models one invited user as read by Gson, with snake_case JSON keys mapped through
 * SerializedName; only id has no default.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class Invitee(
    val id: String,
    val nickname: String? = null,
    val mobile: String = "",
    @SerializedName("business_identity")
    val businessIdentity: String? = null,
    val status: String = "",
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("inviter_nickname")
    val inviterNickname: String? = null,
)
