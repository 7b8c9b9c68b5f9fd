/*
 * Parses update metadata JSON and returns UpdateInfo only for a newer version whose APK URL and
 * checksum pass checks. Missing or mistyped fields throw, and failed checks throw
 * IllegalArgumentException from require.
 */
package com.valnerex.danmaku.update

import com.google.gson.JsonParser
import java.net.URI
import java.util.Locale

object UpdateMetadata {
    private val SHA256_REGEX = Regex("[0-9a-f]{64}")

    fun parse(metadata: String, currentVersionCode: Long, pathPrefix: String): UpdateInfo? {
        val parsed = JsonParser().parse(metadata).asJsonObject
        val versionCode = parsed["versionCode"].asLong
        // Equal or older versions return null before the URL and checksum are inspected.
        if (versionCode <= currentVersionCode) return null
        val apkUrl = parsed["apkUrl"].asString
        val url = URI(apkUrl)
        // The APK must be https on UpdateChannel.HOST under the caller's path prefix; a null path
        // fails the check.
        require(
            url.scheme == "https" &&
                url.host == UpdateChannel.HOST &&
                url.path?.startsWith(pathPrefix) == true,
        ) { "untrusted update URL" }
        // Lowercased first because the regex accepts only lowercase hex.
        val sha256 = parsed["sha256"].asString.lowercase(Locale.ROOT)
        require(SHA256_REGEX.matches(sha256)) { "invalid update checksum" }
        return UpdateInfo(versionCode, apkUrl, sha256)
    }
}
