/*
 * Formats price configurations and scene labels for billing, compares numeric version strings, and
 * produces a stable content digest: canonical renders JSON independent of key order, and hash
 * turns text into a lowercase SHA-256 hex string.
 */
package com.valnerex.danmaku.billing

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest

internal object BillingProtocol {
    fun amount(value: String) = BigDecimal(value).setScale(6).toPlainString()

    fun price(price: JsonObject): String {
        // True when unit_price is absent (null != false) or JSON null. Example: price 0.5 per 1000
        // output_tokens gives "0.500000 算力 / 1000 输出词元".
        if (price.get("unit_price")?.isJsonNull != false) return "价格未配置"
        val value = amount(price.get("unit_price").asString)
        if (BigDecimal(value).signum() == 0) return "免费"
        val size = price.get("unit_size").asString
        val unit = meterLabel(price.get("meter").asString)
        return "$value 算力 / $size $unit"
    }

    fun meterLabel(meter: String) = when (meter) {
        "live_minutes" -> "分钟"
        "output_tokens" -> "输出词元"
        "clone_calls" -> "次复刻"
        "tts_characters" -> "口播字符"
        else -> "单位"
    }

    /**
     * Falls back to the built-in names when the catalog is not loaded, no scene matches, or the
     * matched scene has no label; an empty code means all scenes.
     */
    fun sceneLabel(code: String): String =
        BillingV2.catalog
            ?.getAsJsonArray("scenes")
            ?.firstOrNull { it.asJsonObject["code"].asString == code }
            ?.asJsonObject
            ?.get("label")
            ?.asString
            ?: when (code) {
                "legacy" -> "历史账单"
                "income" -> "收入"
                "promotion" -> "赠送"
                "adjustment" -> "调整"
                "" -> "全部场景"
                else -> "计费操作"
            }

    /**
     * Compares as integers, so "10" is newer than "9", where a string compare would say otherwise;
     * with no previous version, any version counts as newer.
     */
    fun newer(version: String, previous: String?) = previous == null ||
        BigInteger(version) > BigInteger(previous)

    // Serializes JSON with object keys sorted, so equal content always yields the same text.
    fun canonical(value: JsonElement): String = when {
        value.isJsonObject -> value.asJsonObject.entrySet()
            .sortedBy { it.key }
            .joinToString(",", "{", "}") {
                Gson().toJson(it.key) + ":" + canonical(it.value)
            }
        value.isJsonArray -> value.asJsonArray.joinToString(",", "[", "]", transform = ::canonical)
        else -> value.toString()
    }

    /**
     * Hashes the string's UTF-8 bytes; masking with 0xff keeps each negative byte to two hex
     * digits.
     */
    fun hash(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
