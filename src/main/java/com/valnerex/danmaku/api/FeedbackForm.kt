/*
 * Validates feedback input, returning a user-facing error message, or null when acceptable.
 */
package com.valnerex.danmaku.api

object FeedbackForm {
    const val MAX_CONTENT = 2000
    const val MAX_IMAGES = 3
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes, computed as Long.
     */
    const val MAX_IMAGE_BYTES = 5L * 1024 * 1024

    fun contentError(text: String): String? {
        // Trimming first means whitespace-only text fails as empty and surrounding spaces don't
        // count toward 2000.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return "请填写问题描述"
        if (trimmed.length > MAX_CONTENT) return "问题描述最多 2000 字"
        return null
    }

    fun addImageError(currentCount: Int): String? {
        // With 3 images attached, 3 >= 3 blocks a fourth.
        return if (currentCount >= MAX_IMAGES) "最多上传 3 张图片" else null
    }
}
