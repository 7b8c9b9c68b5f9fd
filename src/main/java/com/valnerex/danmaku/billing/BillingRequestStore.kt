/*
 * Gives each user, path and semantic triple a stable request id: acquire hashes the triple into a
 * key and returns the stored id or stores a fresh UUID, so retries reuse one id until complete
 * clears it.
 */
package com.valnerex.danmaku.billing

import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.UUID

class BillingRequestStore(
    private val read: (String) -> String?,
    private val write: (String, String?) -> Unit,
) {
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun acquire(user: String, path: String, semantic: String): Pair<String, String> {
        if (user.isBlank()) throw IllegalArgumentException("请重新登录")
        val key = BillingProtocol.hash("$user\n$path\n$semantic")
        val requestId = read(key) ?: UUID.randomUUID().toString().also { write(key, it) }
        return key to requestId
    }

    @Synchronized
    fun complete(key: String, id: String) {
        // Clears only while the entry still holds this id, so an id replaced in the meantime
        // survives.
        if (read(key) == id) write(key, null)
    }
}
