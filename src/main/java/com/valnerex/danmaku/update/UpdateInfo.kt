/*
 * Carries the version code, APK download URL and SHA-256 hex accepted for an update.
 */
package com.valnerex.danmaku.update

data class UpdateInfo(val versionCode: Long, val apkUrl: String, val sha256: String)
