/*
 * Maps a token JSON object onto Kotlin fields, renaming snake_case keys such as access_token.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Only user is nullable; expiresIn is an Int taken from expires_in.
 */
data class TokenResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
    @SerializedName("expires_in")
    val expiresIn: Int,
    @SerializedName("token_type")
    val tokenType: String,
    val user: User?,
)
