/*
 * Persists review drafts as JSON, one AtomicFile per show, product and optional history version,
 * inside a per-user folder under noBackupFilesDir. Folder and file names are SHA-256 hex digests
 * of the identifiers. read checks that the stored identifiers match the ones requested.
 */
package com.valnerex.danmaku.ui

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** noBackupFilesDir 下按用户分目录的修改稿存储。 */
class ScriptReviewDraftStore(context: Context, userId: String) {
    /**
     * Any userId becomes a 64-character hex folder name, so the raw id never appears in the path.
     */
    private val directory = File(context.noBackupFilesDir, "script-review/${key(userId)}")

    private fun file(show: String, product: String, versionIndex: Int? = null): AtomicFile {
        // A null versionIndex hashes "show/product", while index 2 hashes
        // "show/product/version/2", so each version gets its own file.
        val suffix = (versionIndex?.let { "/version/$it" } ?: "")
        return AtomicFile(File(directory, "${key("$show/$product$suffix")}.json"))
    }

    @Throws(IOException::class)
    fun read(show: String, product: String, versionIndex: Int? = null): ScriptReviewDraft? {
        val atomic = file(show, product, versionIndex)
        // A leftover .bak file still counts, since AtomicFile's openRead recovers from it.
        if (!atomic.baseFile.exists() && !File(atomic.baseFile.path + ".bak").exists()) {
            return null
        }
        val draft = atomic.openRead().bufferedReader(Charsets.UTF_8).use {
            Gson().fromJson(it, ScriptReviewDraft::class.java)
        }
        // 防止键碰撞读到其他场景的修改稿。
        require(draft.showId == show && draft.productId == product && draft.versionIndex == versionIndex) { "修改稿标识不匹配" }
        return draft
    }

    @Throws(IOException::class)
    fun write(draft: ScriptReviewDraft) {
        // Throws IllegalStateException if the directory is missing and cannot be created.
        check(directory.isDirectory || directory.mkdirs()) { "无法创建修改稿目录" }
        val atomic = file(draft.showId, draft.productId, draft.versionIndex)
        val stream = atomic.startWrite()
        try {
            stream.write(Gson().toJson(draft).toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            atomic.failWrite(stream)
            throw error
        }
    }

    fun remove(show: String, product: String, versionIndex: Int? = null) {
        file(show, product, versionIndex).delete()
    }

    /** 清空该用户的全部修改稿。 */
    fun clear() {
        // This also removes all history versions; a later write recreates the directory.
        directory.deleteRecursively()
    }

    companion object {
        private fun key(value: String) = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
