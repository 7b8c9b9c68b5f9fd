/*
 * Describes an account with status, health and sync fields, read by Gson from snake_case keys.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class BuyinAccount(
    val id: String,
    @SerializedName("display_name") val displayName: String?,
    val status: String? = null,
    @SerializedName("author_id") val authorId: String? = null,
    @SerializedName("is_healthy") val isHealthy: Boolean = false,
    @SerializedName("health_message") val healthMessage: String? = null,
    @SerializedName("last_synced_at") val lastSyncedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
