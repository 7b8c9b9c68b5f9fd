/*
 * Holds the live reply settings, with defaults of 30, 60 and 2 when the JSON omits those keys.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class LiveReplyConfig(
    val enabled: Boolean = false,
    @SerializedName("visitor_cooldown_sec") val visitorCooldownSec: Int = 30,
    @SerializedName("template_window_sec") val templateWindowSec: Int = 60,
    @SerializedName("template_max_count") val templateMaxCount: Int = 2
)
