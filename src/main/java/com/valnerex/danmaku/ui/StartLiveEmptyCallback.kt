package com.valnerex.danmaku.ui

/**
 * Shared no-op for callers needing no action once going live starts.
 */
private val startLiveEmptyCallback: () -> Unit = {}
