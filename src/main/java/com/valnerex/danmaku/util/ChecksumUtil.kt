/*
 * Computes SHA-256 hex digests of strings and files and compares them with an expected value. Each
 * comparison first requires the expected value to be 64 hex characters, so null or malformed input
 * yields false without hashing.
 */
package com.valnerex.danmaku.util

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/** SHA-256 校验工具 */
object ChecksumUtil {

    private val sha256Hex = Regex("[a-fA-F0-9]{64}")

    fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashed = digest.digest(value.toByteArray(Charsets.UTF_8))
        // %02x on each byte gives two lowercase hex digits, so the 32-byte digest becomes 64
        // characters.
        return hashed.joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * Comparison ignores case, so an uppercase expected value also matches.
     */
    fun matches(content: String, checksum: String?): Boolean =
        isValidHex64(checksum) && sha256(content).equals(checksum, ignoreCase = true)

    /** 期望值缺失或格式无效时视为不通过 */
    fun fileMatches(file: File, expected: String?): Boolean {
        if (!isValidHex64(expected)) return false
        val digest = MessageDigest.getInstance("SHA-256")
        // Streams the file in 8 KB chunks so it is hashed without being held in memory whole.
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; a zero count also ends the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        return actual.equals(expected, ignoreCase = true)
    }

    fun isValidHex64(value: String?): Boolean =
        value != null && sha256Hex.matches(value)
}
