/*
 * Resolves pasted text to one live room. Text with no platform room link goes to the Douyin
 * resolver. Otherwise the text needs exactly one distinct room and no Douyin share link.
 */
package com.valnerex.danmaku.ui

object LiveRoomResolver {
    suspend fun resolve(raw: String): RoomResolution {
        val platformRooms = LiveRoomUrl.extractLinks(raw)
            .mapNotNull(LiveRoomUrl::canonicalizeServiceRoom)
            .distinct()
        if (platformRooms.isEmpty()) return DouyinRoomResolver.resolve(raw)
        // Links that canonicalize to the same room were merged by distinct and count as one.
        if (platformRooms.size != 1 || LiveRoomUrl.extractDouyinShareLinks(raw).isNotEmpty()) {
            return RoomResolution.Failure(RoomResolution.Error.MULTIPLE_LINKS)
        }
        return RoomResolution.Success(platformRooms.single())
    }
}
