/*
 * Helpers that turn API codes into Chinese display labels, pick a default voice training tier,
 * turn a product into an editable draft, and add only changed fields to partial-update JSON.
 */
package com.valnerex.danmaku.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonNull
import com.google.gson.JsonObject

/**
 * Null serialization is on, so the JsonNull entries written by addChangedNullable reach the output
 * instead of being dropped.
 */
internal val PRODUCT_UPDATE_GSON: Gson = GsonBuilder().serializeNulls().create()

fun businessIdentityLabel(identity: String?): String {
    return when (identity) {
        "personal_streamer" -> "个人主播"
        "ecommerce_seller" -> "电商卖家"
        "physical_store_owner" -> "实体店主"
        "other" -> "其他"
        null -> "未设置"
        else -> identity
    }
}

/** 优先用 retryTier 指定的档位，否则 Standard 可用则主动选中，Plus 不默认选中。 */
fun initialVoiceTrainingTier(
    tiers: List<VoiceTrainingTier>,
    retryTier: String? = null
): String? {
    // A retry tier is returned as is, even if it is missing from tiers or disabled.
    if (retryTier != null) return retryTier
    return tiers.firstOrNull { it.code == "standard" && it.enabled && it.available }?.code
}

internal fun JsonObject.addChangedNullable(
    key: String,
    value: String?,
    current: String?
) {
    // An unchanged value adds nothing; a change to null writes an explicit JSON null instead of
    // leaving the key out.
    if (value == current) return
    if (value == null) add(key, JsonNull.INSTANCE)
    else addProperty(key, value)
}

fun Product.toDraft(): ProductDraft = ProductDraft(
    replyCategory = replyCategory ?: "",
    title = title,
    sellingPoints = sellingPoints ?: "",
    priceText = priceText ?: "",
    imageUrl = imageUrl ?: "",
    productUrl = productUrl ?: ""
)

fun productSourceLabel(source: String): String = when (source) {
    "manual" -> "手动维护"
    "platform_sync" -> "平台同步"
    else -> source.ifBlank { "未知来源" }
}
