package com.valnerex.danmaku

import android.os.Looper
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

/**
 * Runs a suspend call the way a screen's coroutine would, letting the main looper deliver
 * Retrofit's callbacks while the test waits (at most 20 s).
 */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
fun <T> await(block: suspend () -> T): T {
    val deferred = GlobalScope.async(Dispatchers.IO) { block() }
    val deadline = System.currentTimeMillis() + 20_000
    while (!deferred.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return deferred.getCompleted()
}

/** Idles the main looper until [done] holds (at most 20 s), as the screens' coroutines run. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
