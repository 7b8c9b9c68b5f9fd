/*
 * A shared no-op lambda, and invoking it does nothing.
 */
package com.valnerex.danmaku.ui

internal val startLiveEmptyCallback: () -> Unit = {}
