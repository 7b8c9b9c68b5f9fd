/*
 * Resolves a room link by delegating directly to LiveRoomResolver.
 */
package com.valnerex.danmaku.ui

internal suspend fun resolveRoomLink(link: String): RoomResolution =
    LiveRoomResolver.resolve(link)
