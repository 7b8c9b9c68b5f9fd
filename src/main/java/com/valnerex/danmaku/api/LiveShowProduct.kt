package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

/** Show-scoped approved product + per-show copy overrides */
data class LiveShowProduct(
    val id: String,
    @SerializedName("show_id") val showId: String,
    @SerializedName("product_id") val productId: String,
    @SerializedName("sort_order") val sortOrder: Int,
    val enabled: Boolean = true,
    @SerializedName("price_text") val priceText: String? = null,
    @SerializedName("promotion_text") val promotionText: String? = null,
    @SerializedName("stock_hint") val stockHint: String? = null,
    @SerializedName("extra_requirements") val extraRequirements: String? = null,
    @SerializedName("script_lines") val scriptLines: List<String> = emptyList(),
    @SerializedName("script_approved_at") val scriptApprovedAt: String? = null,
    @SerializedName("audio_status") val audioStatus: String = "none",
    @SerializedName("audio_error") val audioError: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    // Nested product + script summary
    val product: LiveShowProductSource? = null,
    @SerializedName("script_count_override") val scriptCountOverride: Int? = null,
    @SerializedName("effective_script_count") val effectiveScriptCount: Int = 1,
    @SerializedName("script_version_summary") val scriptSummary: ScriptVersionSummary? = null,
) {
    /** Display label for the audio status; unknown statuses count as no audio. */
    fun audioStatusLabel(): String = when (audioStatus) {
        "failed" -> "音频失败"
        "ready" -> "音频就绪"
        "generating" -> "音频生成中"
        else -> "无音频"
    }
}
