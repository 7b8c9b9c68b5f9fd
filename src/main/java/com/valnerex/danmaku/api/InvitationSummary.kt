/*
 * Invitation summary from JSON: invite code, number of successful invites and reward credits
 * earned.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class InvitationSummary(
    @SerializedName("invite_code") val inviteCode: String,
    @SerializedName("successful_invites") val successfulInvites: Int,
    @SerializedName("reward_credits") val rewardCredits: Int,
)
