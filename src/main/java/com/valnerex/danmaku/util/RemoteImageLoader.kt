/*
 * Loads images from http URLs into ImageViews and caches the downloaded files under the app cache
 * directory, named by ChecksumUtil.sha256 of the trimmed URL. Each load cancels any earlier job
 * for the same view and clears the view. It then decodes the cached file or downloads it on the IO
 * dispatcher, and sets the bitmap back on the main dispatcher. Jobs are kept per view in a map,
 * and a finished job removes its own entry.
 */
package com.valnerex.danmaku.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.valnerex.danmaku.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

object RemoteImageLoader {
    /**
     * SupervisorJob keeps one failed load from cancelling the others, and Main.immediate starts
     * the launch body at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val client: OkHttpClient by lazy { ApiClient.httpClient() }
    /**
     * Weak keys let an entry go once its view is no longer reachable.
     */
    private val jobs = WeakHashMap<ImageView, Job>()
    /**
     * Gives each download a distinct number for its temporary file name.
     */
    private val requestIds = AtomicLong()

    fun load(url: String?, imageView: ImageView) {
        jobs.remove(imageView)?.cancel()
        imageView.setImageDrawable(null)
        val target = url?.trim() ?: return
        // A null or non-http URL leaves the view cleared; "https" also passes this prefix check.
        if (!target.startsWith("http")) return

        val cacheDir = File(imageView.context.cacheDir, "remote-images").apply { mkdirs() }
        val cacheKey = ChecksumUtil.sha256(target)
        val cached = File(cacheDir, cacheKey)
        val job = scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                if (cached.isFile && cached.length() > 0L) {
                    // A cached file that does not decode is removed, so the next load fetches it again.
                    BitmapFactory.decodeFile(cached.absolutePath).also { if (it == null) cached.delete() }
                } else {
                    downloadAndCache(target, cached, requestIds.incrementAndGet())
                }
            }
            if (bitmap != null) imageView.setImageBitmap(bitmap)
        }
        jobs[imageView] = job
        // The handler may run on whichever thread completes the job, so the removal is posted to
        // the main scope. The identity check keeps a newer job for the same view registered.
        job.invokeOnCompletion {
            scope.launch {
                if (jobs[imageView] === job) jobs.remove(imageView)
            }
        }
    }

    fun cancel(imageView: ImageView) {
        jobs.remove(imageView)?.cancel()
    }

    private fun downloadAndCache(url: String, target: File, requestId: Long): Bitmap? {
        // Each request writes to its own temporary file so concurrent downloads of the same URL don't clash.
        val partial = File(target.parentFile, "${target.name}.$requestId.part")
        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body ?: return null
                FileOutputStream(partial).use { out -> body.byteStream().copyTo(out) }
                // If another request already cached this URL, this copy is dropped and the
                // existing file is decoded.
                if (target.isFile && target.length() > 0L) {
                    partial.delete()
                } else if (!partial.renameTo(target)) {
                    // When rename fails, copying with overwrite still puts the content in place.
                    partial.copyTo(target, overwrite = true)
                    partial.delete()
                }
            }
            BitmapFactory.decodeFile(target.absolutePath)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            partial.delete()
            null
        }
    }
}
