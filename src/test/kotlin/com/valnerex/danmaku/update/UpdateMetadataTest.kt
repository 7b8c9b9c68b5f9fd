/*
 * Checks UpdateMetadata.parse on the prd channel's path prefix: a higher versionCode under that
 * prefix is offered with its sha256 lowercased, an equal versionCode gives null even with a
 * foreign URL, and a newer build outside the prefix throws IllegalArgumentException.
 */
package com.valnerex.danmaku.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class UpdateMetadataTest {
    private val prefix = UpdateChannel.pathPrefix("prd")
    private val sha = "AB".repeat(32)

    private fun json(version: Long, url: String) = """{"versionCode":$version,"apkUrl":"$url","sha256":"$sha"}"""

    @Test
    fun onlyANewerBuildOnTheChannelIsOffered() {
        val info = UpdateMetadata.parse(json(11, "https://updates.example/updates/giraffe/app-11.apk"), 10, prefix)!!
        assertEquals(sha.lowercase(), info.sha256)
        assertNull(UpdateMetadata.parse(json(10, "http://elsewhere/x.apk"), 10, prefix))
        assertThrows(IllegalArgumentException::class.java) {
            UpdateMetadata.parse(json(11, "https://updates.example/other/app.apk"), 10, prefix)
        }
    }
}
