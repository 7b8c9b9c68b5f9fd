/*
 * Callback that writes a player message into the shared control snapshot.
 */
package com.valnerex.danmaku.live

internal val EnsurePlayerMessageHandler: (String) -> Unit = { message ->
    LiveControlState.update(EnsurePlayerMessageUpdate(message))
}
