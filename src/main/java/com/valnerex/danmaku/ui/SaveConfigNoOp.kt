package com.valnerex.danmaku.ui

/**
 * Empty lambda of type () -> Unit; calling it does nothing.
 */
private val saveConfigNoOp = {}
