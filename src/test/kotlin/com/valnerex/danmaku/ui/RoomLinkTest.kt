/*
 * Checks that LiveRoomResolver turns share text into a live room URL: a short link inside chatter
 * is followed to its room, a room URL passes through unchanged, and text with no link or two links
 * fails with a named error.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.StandInTest
import com.valnerex.danmaku.await
import org.junit.Assert.assertEquals
import org.junit.Test

class RoomLinkTest : StandInTest() {
    @Test
    fun shareTextIsFollowedToItsRoomAndBadInputIsNamed() {
        val shared = "8.99 复制打开抖音，看看【小店】的直播 https://v.douyin.com/AbC123/ 快来"
        // The expected room id is the short code lowercased and read as base 36.
        assertEquals(RoomResolution.Success("https://live.douyin.com/${"abc123".toLong(36)}"), await { LiveRoomResolver.resolve(shared) })
        assertEquals(RoomResolution.Success("https://live.douyin.com/824433"), await { LiveRoomResolver.resolve("https://live.douyin.com/824433") })
        assertEquals(RoomResolution.Failure(RoomResolution.Error.NO_LINK), await { LiveRoomResolver.resolve("今晚八点见") })
        assertEquals(RoomResolution.Failure(RoomResolution.Error.MULTIPLE_LINKS),
            await { LiveRoomResolver.resolve("https://v.douyin.com/AbC123/ https://v.douyin.com/XyZ789/") })
    }
}
