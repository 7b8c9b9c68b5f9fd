/*
 * Holds raw bytes together with their MIME type and file name.
 */
package com.valnerex.danmaku.util

data class UriBytes(val bytes: ByteArray, val mime: String, val fileName: String)
