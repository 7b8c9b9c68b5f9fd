/*
 * Request body that carries an account cookie and an optional display_name.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class BuyinAccountRequest(
    val cookie: String,
    @SerializedName("display_name") val displayName: String? = null,
)
