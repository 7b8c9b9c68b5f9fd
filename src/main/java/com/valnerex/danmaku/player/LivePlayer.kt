/*
 * Plays a queue of PlayItem audio clips one at a time through a single MediaPlayer, first
 * downloading each clip into a checksum-verified cache. Control enters through start, replaceMain,
 * offerTemp and resume into playNext. playNext takes an item from PlaybackQueue, downloads it in a
 * coroutine, asks beforeItemStart whether to play, drop or retry it, and passes the file to
 * preparePlayer. The completion and error listeners then call scheduleNext, which leads back into
 * playNext. When the queue is empty and a cycle index is known, playNext polls nextCycle every two
 * seconds. The flags started, paused and preparing, together with mediaPlayer, gate each entry
 * into playNext, so a new item is chosen only when none is loading or loaded.
 */
package com.valnerex.danmaku.player

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import com.valnerex.danmaku.api.PlayItem
import com.valnerex.danmaku.api.PlayPlan
import com.valnerex.danmaku.api.PlaybackJitter
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.util.ChecksumUtil
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each callback is optional and defaults to a no-op. playbackAllowed is checked before each item
 * and on each start or resume of the player, and a false result pauses playback instead of
 * playing.
 */
class LivePlayer(
    context: Context,
    private val onStatus: (String) -> Unit,
    private val playbackAllowed: () -> Boolean = { true },
    private val beforeItemStart: suspend (PlayItem) -> BeforePlayDecision = { BeforePlayDecision.PLAY },
    private val nextCycle: suspend (nextIndex: Long) -> PlayPlan? = { null },
    // Fired right before a main-slot item starts downloading and preparing.
    private val onMainSelected: (cycleIndex: Long, mainIndex: Int) -> Unit = { _, _ -> },
    private val onItemStarted: (PlayItem) -> Unit = {},
    private val onItemCompleted: (PlayItem) -> Unit = {},
    private val onItemFailed: (PlayItem, String) -> Unit = { _, _ -> },
    private val onProgress: (LivePlayerProgress) -> Unit = {},
    // Downloads time out after a few seconds; an item whose download fails is skipped.
    private val downloadClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .build(),
) {
    private val appContext = context.applicationContext
    private val queue = PlaybackQueue()
    // SupervisorJob keeps one failed coroutine from cancelling the others. After forceStop cancels
    // this scope, coroutines launched on it never run their bodies, so the instance cannot drive
    // playback again.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // The policy is reset for each prepared item and on forceStop. startCurrentPlayer asks it
    // before calling onItemStarted.
    private val startNotification = PlaybackStartNotificationPolicy()

    private var jitter: PlaybackJitter? = null
    private var mediaPlayer: MediaPlayer? = null
    private var progressJob: Job? = null
    private var nextJob: Job? = null
    private var started = false
    private var paused = false
    // True while a download-and-decide job or a next-cycle poll is in flight. It blocks playNext
    // just as a loaded mediaPlayer does.
    private var preparing = false
    private var currentItem: PlayItem? = null
    private var playbackSpeed = PlaybackSpeedControl.DEFAULT
    // Holds the speed sampled for the current item, so a later setPlaybackSpeed call combines the
    // new user speed with the same jitter.
    private var lastJitterSpeed = 1f
    // Non-null only between requestStopAfterCurrent and notifyDrained or forceStop. It also keeps
    // a second stop request from replacing the first.
    private var onDrained: (() -> Unit)? = null
    private val drainController = PlaybackDrainController()

    fun updateJitter(value: PlaybackJitter?) {
        jitter = value
    }

    val currentPlaybackSpeed: Float
        get() = playbackSpeed

    // Returns the clamped value, so the caller can show the speed actually used. preparePlayer
    // also reads playbackSpeed, so the value carries over to later items.
    fun setPlaybackSpeed(speed: Float): Float {
        playbackSpeed = PlaybackSpeedControl.clamp(speed)
        applyCurrentPlaybackSpeed()
        return playbackSpeed
    }

    // Replaces the main-slot queue and starts playback if the player is idle.
    // Returns whether the queue was updated.
    fun replaceMain(items: List<PlayItem>, cycle: Long? = null, offset: Int = 0): Boolean {
        if (!drainController.acceptsNewItems) return false
        val replaced = queue.replaceMain(items, cycle, offset)
        if (!replaced) return false
        emitProgress()
        // Playback is kicked only when the player is started and idle. Otherwise the new queue is
        // used when the current item ends.
        if (started && mediaPlayer == null && !preparing) {
            playNext()
        }
        return true
    }

    fun offerTemp(item: PlayItem) {
        if (!drainController.acceptsNewItems) return
        if (queue.offerTemp(item)) {
            emitProgress()
            if (started && mediaPlayer == null && !preparing) {
                playNext()
            }
        }
    }

    fun start() {
        if (started || !drainController.acceptsNewItems) return
        started = true
        playNext()
    }

    fun pause(): Boolean {
        // There is nothing to pause if playback never started and nothing is loaded. A repeated
        // pause returns false, so callers can tell that nothing changed.
        if (!started && mediaPlayer == null && currentItem == null) return false
        if (paused) return false
        paused = true
        // runCatching covers MediaPlayer states in which isPlaying or pause throws. If the player
        // is still preparing, the prepared listener sees paused and does not start it.
        mediaPlayer?.runCatching {
            if (isPlaying) pause()
        }
        emitProgress()
        onStatus(if (currentItem == null) "播放已暂停，等待音频" else "播放已暂停")
        return true
    }

    fun resume(): Boolean {
        if (!paused) return false
        // While playback is disallowed, paused stays true and nothing changes.
        if (!playbackAllowed()) return false
        paused = false
        mediaPlayer?.runCatching {
            // startCurrentPlayer checks playbackAllowed again and may pause the player once more.
            currentItem?.let { startCurrentPlayer(this, it) }
        }
        emitProgress()
        // This covers a pause taken while idle, or one forced by playNext, when no player exists
        // and the play chain has to be restarted.
        if (started && mediaPlayer == null && !preparing) {
            playNext()
        }
        onStatus("播放已恢复")
        return true
    }

    val isPaused: Boolean
        get() = paused

    fun playbackStarted(): Boolean = started

    val isPlaying: Boolean
        get() = mediaPlayer?.runCatching { this.isPlaying }?.getOrDefault(false) ?: false

    fun queueSnapshot(): PlaybackQueueSnapshot = queue.snapshot()

    // Stops scheduling new items and clears the queue, lets the current item
    // finish, then invokes onDrained.
    fun requestStopAfterCurrent(onDrained: () -> Unit) {
        // Only the first drain request counts until it completes or forceStop clears it.
        if (this.onDrained != null) return
        this.onDrained = onDrained
        // With started false, playNext and the poll loop stop picking items, and the download job
        // quits when it resumes.
        started = false
        preparing = false
        paused = false
        // A paused current item is started again so it can reach its completion listener, which
        // finishes the drain.
        mediaPlayer?.runCatching {
            currentItem?.let { startCurrentPlayer(this, it) }
        }
        nextJob?.cancel()
        nextJob = null
        queue.clear()
        // requestStop is told whether a player is loaded. If it returns true, the drain ends at
        // once. Otherwise a listener ends it later through currentItemFinished.
        if (drainController.requestStop(mediaPlayer != null)) {
            notifyDrained()
        }
    }

    fun forceStop() {
        // Cleared first so that a pending drain callback never fires after a forced stop.
        onDrained = null
        drainController.forceStop()
        started = false
        preparing = false
        nextJob?.cancel()
        nextJob = null
        progressJob?.cancel()
        progressJob = null
        paused = false
        currentItem = null
        playbackSpeed = PlaybackSpeedControl.DEFAULT
        lastJitterSpeed = 1f
        startNotification.reset()
        // An empty progress report is sent before the player is released, so observers reset
        // immediately.
        onProgress(LivePlayerProgress(null, 0L, null, false, false))
        // stop can throw in some MediaPlayer states, and release runs either way.
        mediaPlayer?.runCatching { stop() }
        mediaPlayer?.release()
        mediaPlayer = null
        queue.clear()
        // The scope is cancelled last, after every job and the player have been cleaned up.
        scope.cancel()
    }

    fun stop() {
        forceStop()
    }

    private fun playNext(forceMain: Boolean = false) {
        if (!started) return
        if (paused || preparing || mediaPlayer != null) return
        // pause sets paused, so later playNext calls return early until resume succeeds.
        if (!playbackAllowed()) {
            pause()
            return
        }
        // With forceMain, the main queue is tried first, falling back to queue.next() when it has
        // no main item.
        val item = (if (forceMain) queue.nextMain() else null) ?: queue.next()
        if (item == null) {
            // Queue is empty: poll for the next cycle's plan until a usable one arrives.
            val currentCycle = queue.snapshot().cycleIndex
            // Without a cycle index there is nothing to poll for, and the player waits for
            // replaceMain or offerTemp to call playNext.
            if (currentCycle != null) {
                preparing = true
                nextJob = scope.launch {
                    // The loop ends when started becomes false. Cancelling nextJob ends it at the
                    // delay.
                    while (isActive && started) {
                        // A temp item queued during the poll is played first.
                        if (queue.snapshot().pendingTempCount > 0) {
                            preparing = false
                            playNext()
                            return@launch
                        }
                        // Only cancellation is rethrown. Any other failure counts as having no
                        // plan, and the loop retries.
                        val plan = try {
                            nextCycle(currentCycle + 1L)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            null
                        }
                        // For example, if the current cycle is 7, only a protocol-2 plan for cycle
                        // 8 is accepted, with a non-empty main playlist in which every audio is
                        // ready and has a URL. Anything else waits two seconds and retries.
                        if (plan != null &&
                            plan.protocolVersion == 2 &&
                            plan.cycleIndex == currentCycle + 1L &&
                            plan.mainPlaylist.isNotEmpty() &&
                            plan.mainPlaylist.all { it.audio.status == "ready" && !it.audio.url.isNullOrBlank() }
                        ) {
                            queue.replaceMain(plan.mainPlaylist, plan.cycleIndex)
                            preparing = false
                            playNext()
                            return@launch
                        }
                        onStatus("等待下一轮播放计划，正在重试…")
                        delay(2_000)
                    }
                    // This is reached only when started turned false mid-poll.
                    preparing = false
                }
            } else {
                onStatus("播放列表暂无可用音频")
            }
            return
        }
        val snapshot = queue.snapshot()
        // Reports the cycle and the currentMainIndex from the snapshot taken after the item was
        // dequeued, using 0 when the index is null.
        if (item.slot == "main") {
            snapshot.cycleIndex?.let { cycle ->
                onMainSelected(cycle, snapshot.currentMainIndex ?: 0)
            }
        }
        preparing = true
        nextJob = scope.launch {
            val file = download(item)
            // A stop during the download leaves preparing as it is, because
            // requestStopAfterCurrent and forceStop reset it themselves.
            if (!started) return@launch
            // A failed download moves on at once, with no delay.
            if (file == null) {
                preparing = false
                onStatus("音频下载失败，已跳过：${item.text.take(24)}")
                onItemFailed(item, "audio_download_failed")
                playNext()
                return@launch
            }
            // An exception from the hook is treated as RETRY.
            val decision = try {
                beforeItemStart(item)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                BeforePlayDecision.RETRY
            }
            when (decision) {
                BeforePlayDecision.DROP -> {
                    preparing = false
                    playNext()
                }
                // The item goes back into the temp queue. If a main item is waiting it plays next,
                // otherwise the player tries again after one second.
                BeforePlayDecision.RETRY -> {
                    preparing = false
                    queue.deferTemp(item)
                    if (queue.hasMain()) playNext(forceMain = true) else scheduleNext(1.0)
                }
                BeforePlayDecision.PLAY -> {
                    preparing = false
                    // A new variation is sampled for each item from the current jitter setting.
                    preparePlayer(item, file, PlaybackJitterSampler.sample(jitter))
                }
            }
        }
    }

    private fun preparePlayer(item: PlayItem, file: File, variation: PlaybackVariation) {
        val player = MediaPlayer()
        // Assigned before preparation, so playNext stays blocked while the player prepares.
        mediaPlayer = player
        currentItem = item
        startNotification.reset()
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        // Stored before the listeners run, so applyCurrentPlaybackSpeed can reuse it.
        lastJitterSpeed = variation.speed
        player.setOnPreparedListener { mp ->
            mp.playbackParams = PlaybackParams()
                .setSpeed(PlaybackSpeedControl.effective(playbackSpeed, lastJitterSpeed))
            mp.setVolume(variation.volume, variation.volume)
            emitProgress(mp, item, isPlaying = false)

            if (paused) {
                // A nonzero speed starts a prepared player, so it is paused again.
                if (mp.isPlaying) mp.pause()
                onStatus("已暂停：${item.text.take(32)}")
            } else {
                startCurrentPlayer(mp, item)
                emitProgress(mp, item, isPlaying = true, isPaused = false)
                onStatus("正在播放：${item.text.take(32)}")
            }
            // Polling starts whether or not the item begins paused.
            startProgressPolling()
        }
        // The gap after an item is delaySecAfter plus the sampled gapMs. For example, 1.5 s and
        // 300 ms give an 1800 ms wait before playNext.
        player.setOnCompletionListener { mp ->
            progressJob?.cancel()
            progressJob = null
            releaseCurrentPlayer(mp)
            currentItem = null
            onProgress(LivePlayerProgress(null, 0L, null, false, paused))
            onItemCompleted(item)
            if (drainController.currentItemFinished()) {
                notifyDrained()
            } else {
                scheduleNext(
                    delaySeconds = item.playback.delaySecAfter,
                    extraDelayMs = variation.gapMs,
                )
            }
        }
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not called as well. The next item follows with no delay.
        player.setOnErrorListener { mp, _, _ ->
            progressJob?.cancel()
            progressJob = null
            releaseCurrentPlayer(mp)
            currentItem = null
            onProgress(LivePlayerProgress(null, 0L, null, false, paused))
            onStatus("音频播放失败，已跳过")
            onItemFailed(item, "media_player_error")
            if (drainController.currentItemFinished()) {
                notifyDrained()
            } else {
                scheduleNext(0.0)
            }
            true
        }
        // Synchronous failures of setDataSource or prepareAsync are cleaned up the same way as an
        // error-listener failure.
        try {
            player.setDataSource(file.absolutePath)
            player.prepareAsync()
        } catch (error: Exception) {
            progressJob?.cancel()
            progressJob = null
            releaseCurrentPlayer(player)
            currentItem = null
            onProgress(LivePlayerProgress(null, 0L, null, false, paused))
            onStatus("音频准备失败：${error.userFacingError()}")
            onItemFailed(item, "media_prepare_failed")
            if (drainController.currentItemFinished()) {
                notifyDrained()
            } else {
                scheduleNext(0.0)
            }
        }
    }

    // When playback is disallowed, the player is paused and marked paused, so only resume can
    // restart it. Otherwise start is called only if the player is not already playing.
    private fun startCurrentPlayer(player: MediaPlayer, item: PlayItem) {
        if (!playbackAllowed()) {
            if (player.isPlaying) player.pause()
            paused = true
            onStatus("计费租约已到期，请恢复直播")
            return
        }
        if (!player.isPlaying) {
            player.start()
        }
        if (startNotification.shouldNotify(true)) {
            onItemStarted(item)
        }
    }

    // Setting playbackParams can start a prepared player, so it is paused again if the user had
    // paused. Failures, such as a player still preparing, are ignored because the prepared
    // listener applies the speed itself.
    private fun applyCurrentPlaybackSpeed() {
        val player = mediaPlayer ?: return
        val shouldStayPaused = paused
        runCatching {
            player.playbackParams = PlaybackParams()
                .setSpeed(PlaybackSpeedControl.effective(playbackSpeed, lastJitterSpeed))
            if (shouldStayPaused && player.isPlaying) {
                player.pause()
            }
        }
    }

    private fun notifyDrained() {
        // The callback is cleared before it is invoked, so it runs at most once even if it calls
        // back into the player.
        val callback = onDrained ?: return
        onDrained = null
        callback()
    }

    private fun releaseCurrentPlayer(player: MediaPlayer) {
        // The identity check keeps the release of an old player from clearing a newer one.
        if (mediaPlayer === player) mediaPlayer = null
        player.release()
    }

    private fun startProgressPolling() {
        progressJob?.cancel()
        progressJob = scope.launch {
            // Emits every PROGRESS_INTERVAL_MS until the player is released or the item is
            // cleared.
            while (isActive && mediaPlayer != null && currentItem != null) {
                emitProgress()
                delay(PROGRESS_INTERVAL_MS)
            }
        }
    }

    // Arguments default to the live state. A null isPlaying means the player itself is asked.
    private fun emitProgress(
        player: MediaPlayer? = mediaPlayer,
        item: PlayItem? = currentItem,
        isPlaying: Boolean? = null,
        isPaused: Boolean = paused,
    ) {
        val positionMs = player?.runCatching { currentPosition.toLong() }?.getOrDefault(0L) ?: 0L
        // A non-positive duration is reported as null, meaning unknown.
        val durationMs = player?.runCatching { duration.toLong().takeIf { it > 0L } }?.getOrNull()
        val playing = isPlaying ?: player?.runCatching { this.isPlaying }?.getOrDefault(false) ?: false
        onProgress(
            LivePlayerProgress(
                item,
                positionMs,
                durationMs,
                playing,
                isPaused,
            ),
        )
    }

    // Cancelling the previous job leaves only one pending next step. Negative inputs are clamped,
    // so delaySeconds -2 with extraDelayMs 300 waits 300 ms.
    private fun scheduleNext(delaySeconds: Double, extraDelayMs: Long = 0L) {
        nextJob?.cancel()
        nextJob = scope.launch {
            val delayMs = (delaySeconds.coerceAtLeast(0.0) * 1000).toLong() +
                extraDelayMs.coerceAtLeast(0L)
            if (delayMs > 0) delay(delayMs)
            playNext()
        }
    }

    // Returns a non-empty file that passes the checksum check, or null. All file and network work
    // runs on the IO dispatcher.
    private suspend fun download(item: PlayItem): File? = withContext(Dispatchers.IO) {
        val url = item.audio.url ?: return@withContext null
        val cacheDir = File(appContext.cacheDir, "live-audio").apply { mkdirs() }
        val suffix = when {
            item.audio.mime?.contains("wav", ignoreCase = true) == true -> ".wav"
            item.audio.mime?.contains("mp4", ignoreCase = true) == true -> ".m4a"
            else -> ".mp3"
        }
        // A valid 64-hex checksum becomes the lowercase file name. Otherwise the SHA-256 of the
        // URL is used, so the same URL maps to the same cache file.
        val cacheKey = item.audio.checksum?.takeIf(ChecksumUtil::isValidHex64)?.lowercase()
            ?: ChecksumUtil.sha256(url)
        val target = File(cacheDir, cacheKey + suffix)
        // A cached copy is reused only when it is non-empty and passes fileMatches.
        if (target.isFile && target.length() > 0 && ChecksumUtil.fileMatches(target, item.audio.checksum)) {
            return@withContext target
        }
        if (target.exists()) target.delete()
        trimCache(cacheDir)
        // Data is written to a .part file and moved into place only after verification, so target
        // never holds a partial or mismatched file.
        val temporary = File(cacheDir, cacheKey + ".part")
        runCatching {
            val request = Request.Builder().url(url).build()
            downloadClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful || response.body == null) return@runCatching
                temporary.outputStream().use { output ->
                    response.body!!.byteStream().copyTo(output)
                }
                if (!ChecksumUtil.fileMatches(temporary, item.audio.checksum)) {
                    temporary.delete()
                    return@runCatching
                }
                if (target.exists()) target.delete()
                // If renaming fails, the file is copied instead and the .part file is removed.
                if (!temporary.renameTo(target)) {
                    temporary.copyTo(target, overwrite = true)
                    temporary.delete()
                }
            }
        }.onFailure {
            temporary.delete()
        }
        // Every path ends with the same check, and a target that fails it is deleted.
        target.takeIf { it.isFile && it.length() > 0 && ChecksumUtil.fileMatches(it, item.audio.checksum) }
            ?: run {
                target.delete()
                null
            }
    }

    // Keeps the MAX_CACHED_FILES newest finished files by modification time, so 53 files lose the
    // 3 oldest. Trimming runs before each download, so one more file can exist afterwards.
    private fun trimCache(cacheDir: File) {
        cacheDir.listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".part") }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(MAX_CACHED_FILES)
            ?.forEach(File::delete)
    }

    companion object {
        private const val MAX_CACHED_FILES = 50
        private const val PROGRESS_INTERVAL_MS = 500L
    }
}
