package com.valnerex.danmaku.live

/** Live room message with sender name, content and type. */
data class LiveMessage(
    val name: String,
    val content: String,
    val type: String
) {
    /** Whether this message represents a viewer entering the room. */
    fun isEnterRoom(): Boolean {
        // Without a sender name nothing counts as entering, not even an action.
        if (name.isBlank()) {
            return false
        }
        if (type == "action") {
            return true
        }
        // Substring match, so any content containing a hint qualifies.
        return ENTER_HINTS.any { content.contains(it) }
    }

    companion object {
        private val ENTER_HINTS = listOf("来了", "进入", "欢迎")
    }
}
