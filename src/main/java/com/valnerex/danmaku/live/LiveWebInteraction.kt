/*
 * Decodes a JSON payload from the live room web page into a MobileInteractionEvent, or returns
 * null for anything it rejects. Payloads over 16384 characters, unknown types, blank or oversized
 * names, ids or comment text, and stale timestamps are all dropped, and any parse exception also
 * becomes null.
 */
package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.MobileInteractionEvent
import com.valnerex.danmaku.ui.LiveRoomUrl
import java.time.Instant
import org.json.JSONObject

object LiveWebInteraction {
    fun decode(payload: String, roomUrl: String, now: Instant = Instant.now()): MobileInteractionEvent? = try {
        if (payload.length > 16384) {
            null
        } else {
            val json = JSONObject(payload)
            val type = json.optString("type")
            val taobao = LiveRoomUrl.canonicalizeTaobao(roomUrl) != null
            // When LiveRoomUrl canonicalizes roomUrl to non-null, only comment passes, so
            // enter_room yields null there; other rooms accept both comment and enter_room.
            if (taobao && type != "comment") null else if (type != "comment" && type != "enter_room") null else {
                val name = json.optString("name").trim()
                val eventId = json.optString("event_id")
                // getString and Instant.parse throw on a missing or non-ISO occurred_at, which the
                // outer catch turns into null.
                val occurredAt = Instant.parse(json.getString("occurred_at"))
                // A positive age means the event lies in the past: now 10:00:20 and occurredAt
                // 10:00:00 give 20000 ms, inside the window.
                val age = now.toEpochMilli() - occurredAt.toEpochMilli()
                when {
                    name.isBlank() || name.length > 64 -> null
                    eventId.isBlank() || eventId.length > 256 -> null
                    // Accept events up to 5 s ahead of or 30 s behind the local clock
                    age !in -5_000..30_000 -> null
                    else -> {
                        // Content stays null for enter_room, so only comments carry text.
                        val content = if (type == "comment") json.optString("content").trim() else null
                        if (type == "comment" && (content.isNullOrBlank() || content.length > 1000)) null else MobileInteractionEvent(
                            eventId = eventId,
                            type = type,
                            nickname = name,
                            content = content,
                            roomUrl = roomUrl,
                            occurredAt = occurredAt.toString()
                        )
                    }
                }
            }
        }
    } catch (_: Throwable) {
        null
    }
}
