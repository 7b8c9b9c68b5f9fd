/*
 * Gson-mapped live room state for an account, holding the live flag, room and plan ids, and the
 * result of a settings check.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class BuyinLiveRoom(
    @SerializedName("account_id") val accountId: String? = null,
    @SerializedName("is_onliving") val isOnliving: Boolean = false,
    @SerializedName("room_id") val roomId: String? = null,
    val url: String? = null,
    @SerializedName("plan_id") val planId: String? = null,
    @SerializedName("settings_ok") val settingsOk: Boolean = false,
    @SerializedName("settings_msg") val settingsMsg: String? = null,
) {
    /**
     * Treats a blank url like a missing one, so callers get null in both cases.
     */
    fun resolvedUrl(): String? = url?.takeIf { it.isNotBlank() }
}
