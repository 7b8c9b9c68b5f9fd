package com.valnerex.danmaku.api

// ─── Live Show Queue ────────────────────────────────────────────────────────

data class LiveShowQueueList(val items: List<LiveQueueItem>)
