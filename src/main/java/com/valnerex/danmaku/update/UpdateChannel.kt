/*
 * Maps an environment name to its update path prefix and builds that channel's metadata URL; any
 * other name throws IllegalStateException.
 */
package com.valnerex.danmaku.update

object UpdateChannel {
    const val HOST = "updates.example"

    fun pathPrefix(env: String): String = when (env) {
        "uat" -> "/updates/giraffe-uat/"
        "prd" -> "/updates/giraffe/"
        else -> error("unknown giraffe env: $env")
    }

    fun metadataUrl(env: String): String =
        "https://$HOST${pathPrefix(env)}latest.json"
}
