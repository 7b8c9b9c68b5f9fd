/*
 * Holds the cooldown in seconds, read from the JSON key cooldown_sec.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class SmsSendResult(
    @SerializedName("cooldown_sec")
    val cooldownSec: Int,
)
