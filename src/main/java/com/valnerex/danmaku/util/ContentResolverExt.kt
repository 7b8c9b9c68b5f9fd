/*
 * Extension functions read a content URI's display name and its full bytes, folding failures into
 * null. readBytesWithLimit reads the whole stream, checks emptiness and the size limit, then fills
 * in MIME type and file name from the resolver with fallbacks.
 */
package com.valnerex.danmaku.util

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

fun ContentResolver.queryDisplayName(uri: Uri): String? =
    runCatching {
        query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
        }
    }.getOrNull()

/** 读取整个内容；为空、超出 maxBytes 或读取失败时返回 null */
fun ContentResolver.readBytesWithLimit(
    uri: Uri,
    maxBytes: Long,
    defaultMime: String,
): UriBytes? {
    val bytes = runCatching {
        openInputStream(uri)?.use { input -> input.readBytes() }
    }.getOrNull()
    // The limit is checked after reading, so oversize content is fully loaded before it is
    // rejected.
    if (bytes == null || bytes.isEmpty() || bytes.size > maxBytes) return null
    return UriBytes(
        bytes = bytes,
        mime = getType(uri) ?: defaultMime,
        fileName = queryDisplayName(uri) ?: "upload",
    )
}
