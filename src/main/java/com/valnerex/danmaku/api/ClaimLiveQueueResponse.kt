/*
 * Claim reply: item is null when nothing is returned, alongside two capture-enable flags.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class ClaimLiveQueueResponse(
    val item: LiveQueueItem?,
    @SerializedName("mobile_interaction_capture_enabled") val mobileInteractionCaptureEnabled: Boolean = false,
    @SerializedName("local_greet_capture_enabled") val localGreetCaptureEnabled: Boolean,
)
