/*
 * Carries four feature flags, each read by Gson from its own snake_case JSON key.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class Capabilities(
    @SerializedName("cap_comment") val capComment: Boolean,
    @SerializedName("cap_action") val capAction: Boolean,
    @SerializedName("cap_send") val capSend: Boolean,
    @SerializedName("cap_click_explain") val capClickExplain: Boolean,
)
