/*
 * Calls refresh every 2.5 seconds while the scope is active, skipping ticks while busy.
 */
package com.valnerex.danmaku.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun ScriptVersionsActivity.keepRefreshing(scope: CoroutineScope) {
    while (scope.isActive) {
        delay(2_500)
        if (!busy) refresh()
    }
}
