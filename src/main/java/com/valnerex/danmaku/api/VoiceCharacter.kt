/*
 * Describes one voice character as deserialized by Gson, with snake_case JSON keys mapped through
 * SerializedName and the rarer fields defaulting to null. From these fields it works out whether
 * the voice can be used, whether a migration is under way, and whether callers should keep
 * polling. It also builds display labels. isReady feeds both label builders, and hasFreeRecovery
 * decides whether a failed clone may be retried.
 */
package com.valnerex.danmaku.api

import com.google.gson.annotations.SerializedName

data class VoiceCharacter(
    val id: String,
    val name: String,
    val provider: String?,
    val speaker: String?,
    @SerializedName("resource_id") val resourceId: String?,
    @SerializedName("avatar_url") val avatarUrl: String?,
    @SerializedName("demo_url") val demoUrl: String?,
    @SerializedName("system_code") val systemCode: String? = null,
    val description: String? = null,
    val gender: String? = null,
    val tags: List<String>? = null,
    @SerializedName("ref_text") val refText: String? = null,
    @SerializedName("clone_status") val cloneStatus: String? = null,
    @SerializedName("clone_error") val cloneError: String? = null,
    @SerializedName("is_system") val isSystem: Boolean,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("is_selectable") val isSelectable: Boolean? = null,
    @SerializedName("is_default") val isDefault: Boolean? = null,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("supports_emotion") val supportsEmotion: Boolean? = null,
    @SerializedName("training_tier") val trainingTier: String? = null,
    @SerializedName("training_tier_name") val trainingTierName: String? = null,
    @SerializedName("migration_status") val migrationStatus: String? = null,
    @SerializedName("dialect_options") val dialectOptions: List<VoiceDialectOption>? = null,
    @SerializedName("migration_error") val migrationError: String? = null,
) {
    val isClone: Boolean get() = !isSystem
    // An inactive voice is never ready. Clones also need a non-blank speaker and a cloneStatus of
    // "success" or "active", so a clone still "training" gives false.
    val isReady: Boolean
        get() = when {
            !isActive -> false
            // A null isSelectable counts as selectable. A system voice with systemCode blank but
            // speaker "x" is still ready.
            isSystem -> isSelectable != false && (!systemCode.isNullOrBlank() || !speaker.isNullOrBlank())
            else -> isSelectable != false && !speaker.isNullOrBlank() && (cloneStatus == "success" || cloneStatus == "active")
        }

    // A null or empty migrationStatus means no recovery. Values such as "failed" or "queued" count
    // as pending recovery.
    fun hasFreeRecovery(): Boolean =
        !migrationStatus.isNullOrEmpty() && migrationStatus !in listOf("succeeded", "superseded")

    // A failed clone can be retried only when no recovery is pending, so migrationStatus "failed"
    // blocks a retry.
    fun canRetryClone(): Boolean = !isSystem && cloneStatus == "failed" && !hasFreeRecovery()

    // Returns true while clone training or migration is in a non-terminal state. "failed" and
    // "succeeded" end polling.
    fun needsPolling(): Boolean =
        cloneStatus == "training" || migrationStatus in listOf("queued", "submitting", "training", "verifying", "uncertain")

    fun migrationLabel(): String? {
        // The same migration status shows a different suffix depending on isReady.
        val availability = if (isReady) "原声音仍可使用" else "维护中，暂不可使用"
        // Returns null for "superseded" or for no status, so callers can hide the label.
        return when (migrationStatus) {
            "queued", "submitting", "training", "verifying" -> "系统免费升级中 · $availability"
            "uncertain" -> "系统免费升级待确认 · $availability"
            "failed" -> "系统免费升级未完成 · $availability"
            "succeeded" -> "系统免费升级已完成"
            else -> null
        }
    }

    // "success" and "active" still depend on isReady, so an inactive voice shows the maintenance
    // text. A null or unrecognised status falls back according to isSystem.
    fun cloneStatusLabel(): String =
        when (cloneStatus) {
            "training" -> "训练中"
            "success", "active" -> if (isReady) "已就绪" else "维护中"
            "failed" -> "失败"
            "archived" -> "已删除"
            else -> if (isSystem) "系统音色" else "未知"
        }
}
