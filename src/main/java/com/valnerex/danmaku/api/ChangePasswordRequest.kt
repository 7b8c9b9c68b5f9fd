/*
 * Request body carrying the old and new password under snake_case keys.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("old_password") val oldPassword: String,
    @SerializedName("new_password") val newPassword: String,
)
