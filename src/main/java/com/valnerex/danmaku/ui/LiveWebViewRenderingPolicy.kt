/*
 * Flags emulator-like devices for software rendering by case-insensitive substring matches on the
 * fingerprint or model strings.
 */
package com.valnerex.danmaku.ui

object LiveWebViewRenderingPolicy {
    fun shouldUseSoftwareRendering(fingerprint: String, model: String): Boolean {
        val fp = fingerprint.lowercase()
        val mo = model.lowercase()
        return fp.contains("generic") ||
            fp.contains("emulator") ||
            mo.contains("sdk_gphone") ||
            mo.contains("emulator") ||
            mo.contains("android sdk built for")
    }
}
