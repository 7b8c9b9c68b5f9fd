package com.valnerex.danmaku.ui

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Turns pasted share text into a live-room URL: a room link is taken as it is, a short share link
 * is followed hop by hop while each hop stays on an allowed host.
 */
object DouyinRoomResolver {
    private const val MAX_HOPS = 5
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    suspend fun resolve(raw: String): RoomResolution {
        val links = LiveRoomUrl.extractDouyinShareLinks(raw)
        if (links.isEmpty()) return RoomResolution.Failure(RoomResolution.Error.NO_LINK)
        if (links.size > 1) return RoomResolution.Failure(RoomResolution.Error.MULTIPLE_LINKS)
        LiveRoomUrl.canonicalize(links.single())?.let { return RoomResolution.Success(it) }
        return withContext(Dispatchers.IO) { follow(links.single()) }
    }

    private fun follow(start: String): RoomResolution = try {
        var url = start
        var result: RoomResolution = RoomResolution.Failure(RoomResolution.Error.UNSUPPORTED_PAGE)
        for (hop in 0 until MAX_HOPS) {
            val room = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isRedirect) {
                    if (!response.isSuccessful) result = RoomResolution.Failure(RoomResolution.Error.UNAVAILABLE)
                    return@use null
                }
                val next = response.header("Location")?.let { response.request.url.resolve(it) }
                if (next == null || !LiveRoomUrl.isAllowedDouyinUrl(next)) return@use null
                next.toString()
            } ?: break
            LiveRoomUrl.canonicalize(room)?.let { return RoomResolution.Success(it) }
            url = room
        }
        result
    } catch (_: SocketTimeoutException) {
        RoomResolution.Failure(RoomResolution.Error.TIMEOUT)
    } catch (_: IOException) {
        RoomResolution.Failure(RoomResolution.Error.NETWORK)
    }
}
