/*
 * Gson-mapped live plan record, where label builds a display string and resolvedPlanId picks the
 * plan id to use.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class BuyinPlan(
    val id: String,
    @SerializedName("account_id") val accountId: String? = null,
    @SerializedName("plan_id") val planId: String? = null,
    val title: String? = null,
    val status: Int? = null,
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("end_time") val endTime: String? = null,
    @SerializedName("product_count") val productCount: Int? = null,
    @SerializedName("live_room_id") val liveRoomId: String? = null,
    @SerializedName("live_room_url") val liveRoomUrl: String? = null,
    @SerializedName("detail_synced") val detailSynced: Boolean? = null,
    @SerializedName("synced_at") val syncedAt: String? = null,
) {
    /**
     * Joins title, product count and room marker; a blank title, productCount 3 and a set url give
     * 未命名计划 · 3商品 · 有直播间, while a null count and a blank url leave just the title.
     */
    fun label(): String {
        val planTitle = title?.takeIf { it.isNotBlank() } ?: DEFAULT_PLAN_TITLE
        val products = productCount?.let { " · ${it}商品" }.orEmpty()
        val room = if (!liveRoomUrl.isNullOrBlank()) " · 有直播间" else ""
        return "$planTitle$products$room"
    }

    /**
     * Falls back to id when planId is null or blank, so a plan without a plan_id still yields an
     * id.
     */
    fun resolvedPlanId(): String = planId?.takeIf { it.isNotBlank() } ?: id

    private companion object {
        const val DEFAULT_PLAN_TITLE = "未命名计划"
    }
}
