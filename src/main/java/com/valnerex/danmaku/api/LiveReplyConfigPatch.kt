package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/**
 * Partial update of the reply settings, where every field defaults to null; Gson drops nulls by
 * default, so a patch setting only enabled sends just that key.
 */
data class LiveReplyConfigPatch(
    val enabled: Boolean? = null,
    @SerializedName("visitor_cooldown_sec") val visitorCooldownSec: Int? = null,
    @SerializedName("template_window_sec") val templateWindowSec: Int? = null,
    @SerializedName("template_max_count") val templateMaxCount: Int? = null
)
