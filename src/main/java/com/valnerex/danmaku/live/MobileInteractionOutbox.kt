/*
 * Persists pending MobileInteractionEvent items as one JSON list in SharedPreferences,
 * deduplicated by eventId and capped at MAX_EVENTS. Callers add events, peek a batch from the
 * front, then remove the ids they handled. Every public method is synchronized and does a full
 * load and save. A runtimeId gives each runtime its own preferences file, and only those outboxes
 * expire old events.
 */
package com.valnerex.danmaku.live

import android.content.Context
import com.valnerex.danmaku.api.MobileInteractionEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.Instant

class MobileInteractionOutbox(context: Context, private val runtimeId: String? = null) {
    private val prefs = context.applicationContext.getSharedPreferences(
        if (runtimeId == null) "giraffe_live_interactions" else "giraffe_live_interactions_$runtimeId",
        Context.MODE_PRIVATE
    )
    private val gson = Gson()
    private val type = object : TypeToken<List<MobileInteractionEvent>>() {}.type

    @Synchronized fun add(event: MobileInteractionEvent) {
        val events = load().toMutableList()
        // A repeated eventId is ignored, so the earlier copy keeps its place.
        if (events.none { it.eventId == event.eventId }) events.add(event)
        // Trims the oldest entries from the front: at 2001 events the first is removed, leaving
        // the newest 2000.
        if (events.size > MAX_EVENTS) events.subList(0, events.size - MAX_EVENTS).clear()
        save(events)
    }

    @Synchronized fun peek(limit: Int = BATCH_SIZE): List<MobileInteractionEvent> = load().take(limit)
    @Synchronized fun remove(eventIds: Set<String>) {
        if (eventIds.isEmpty()) return
        save(load().filterNot { it.eventId in eventIds })
    }
    @Synchronized fun size(): Int = load().size
    @Synchronized fun clear() { prefs.edit().clear().apply() }

    // Only runtime-scoped outboxes drop events that fall outside the accepted age window
    @Synchronized fun discardExpired(now: Instant = Instant.now()): Int {
        if (runtimeId == null) return 0
        val all = load()
        val fresh = all.filter {
            try {
                val age = now.toEpochMilli() - Instant.parse(it.occurredAt).toEpochMilli()
                age in -5_000..30_000
            }
            catch (_: Throwable) { false }
        }
        if (fresh.size != all.size) save(fresh)
        // Returns how many were dropped; entries whose occurredAt fails to parse count as expired.
        return all.size - fresh.size
    }

    private fun load(): List<MobileInteractionEvent> = try {
        // A missing key reads as an empty list, and corrupt JSON or a null result also gives an
        // empty list.
        gson.fromJson<List<MobileInteractionEvent>>(prefs.getString(KEY, "[]"), type) ?: emptyList()
    } catch (_: Throwable) { emptyList() }
    private fun save(events: List<MobileInteractionEvent>) { prefs.edit().putString(KEY, gson.toJson(events, type)).apply() }
    companion object {
        private const val KEY = "outbox"
        const val MAX_EVENTS = 2000
        const val BATCH_SIZE = 100
    }
}
