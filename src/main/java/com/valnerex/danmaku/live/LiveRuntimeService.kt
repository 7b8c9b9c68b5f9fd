/*
 * Runs a foreground service that takes control of one live runtime on this device. It fetches the
 * runtime's play plan, drives a LivePlayer through it, and keeps heartbeat, queue-claim,
 * interaction-flush, lease-watchdog and web-capture work running in one coroutine scope. Commands
 * arrive as start intents in onStartCommand, and status leaves only through LiveControlState
 * updates and transitions, from which the notification text is rebuilt. Attaching goes from
 * startAttach to activateRuntime. Stopping takes one of two paths: a local detach that leaves the
 * backend session alone, or requestImmediateStop followed by finishBackendStop, which confirms the
 * stop with the backend before the service ends. The fields currentRuntimeId, stopping and
 * stopFinalizing are the shared guards that loops and callbacks recheck before acting.
 */
package com.valnerex.danmaku.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.view.ViewGroup
import androidx.core.app.NotificationCompat
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.AckLiveQueueRequest
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.ClaimLiveQueueRequest
import com.valnerex.danmaku.api.PlayItem
import com.valnerex.danmaku.api.PlayPlan
import com.valnerex.danmaku.api.PlaybackJitter
import com.valnerex.danmaku.api.RuntimeProductContextRequest
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.auth.AuthenticatedLoopPolicy
import com.valnerex.danmaku.billing.BillingV2
import com.valnerex.danmaku.billing.LiveBillingLease
import com.valnerex.danmaku.player.BeforePlayDecision
import com.valnerex.danmaku.player.LivePlayer
import com.valnerex.danmaku.player.LivePlayerProgress
import com.valnerex.danmaku.player.PlaybackQueueSnapshot
import com.valnerex.danmaku.sls.SlsLogger
import com.valnerex.danmaku.ui.LiveRoomUrl
import com.valnerex.danmaku.ui.MainActivityNew
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Besides start intents, UI can bind to the service through CaptureBinder to show, hide or
 * reconnect the capture preview of the runtime in control.
 */
class LiveRuntimeService : Service() {

    companion object {
        /**
         * Actions handled by onStartCommand; each one is built by the matching factory function
         * below.
         */
        const val ACTION_ATTACH_RUNTIME = "com.valnerex.danmaku.action.ATTACH_LIVE_RUNTIME"
        const val ACTION_STOP = "com.valnerex.danmaku.action.STOP_LIVE_CONTROL"
        const val ACTION_PAUSE = "com.valnerex.danmaku.action.PAUSE_LIVE_PLAYBACK"
        const val ACTION_RESUME = "com.valnerex.danmaku.action.RESUME_LIVE_PLAYBACK"
        const val ACTION_SET_PLAYBACK_SPEED = "com.valnerex.danmaku.action.SET_LIVE_PLAYBACK_SPEED"
        const val ACTION_DETACH = "com.valnerex.danmaku.action.DETACH_LIVE_RUNTIME"

        /**
         * Extra keys are private, so intents must come from the factory functions to be read
         * correctly.
         */
        private const val EXTRA_RUNTIME_ID = "runtime_id"
        private const val EXTRA_SHOW_ID = "show_id"
        private const val EXTRA_PLATFORM = "platform"
        private const val EXTRA_ROOM_URL = "room_url"
        private const val EXTRA_PLAYBACK_SPEED = "playback_speed"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "live-runtime"
        /**
         * Body code from the queue-claim endpoint that makes queue polling detach locally and end
         * the service.
         */
        private const val RUNTIME_INVALID_CODE = 2005
        /**
         * Upper bound on how long finishBackendStop waits for outstanding queue acknowledgements
         * before it asks the backend whether the stop took effect.
         */
        private const val PENDING_ACK_DRAIN_TIMEOUT_MS = 3_000L
        /**
         * 4 × 60 × 60 × 1000 = 14,400,000 ms, four hours; the wake lock is acquired with this
         * timeout, so it lapses on its own if it is never released.
         */
        private const val MAX_WAKE_LOCK_MS = 4L * 60L * 60L * 1000L
        /**
         * 120,000 ms, two minutes: without billing, how long the current item may keep playing
         * after a stop request before playback is forced to end.
         */
        private const val GRACEFUL_STOP_TIMEOUT_MS = 120_000L

        /**
         * A missing runtime id is read back as an empty string, which startAttach rejects. Show,
         * platform and room URL may be null.
         */
        fun attachIntent(
            context: Context,
            runtimeId: String,
            showId: String?,
            platformCode: String?,
            roomUrl: String?,
        ): Intent = Intent(context, LiveRuntimeService::class.java).apply {
            action = ACTION_ATTACH_RUNTIME
            putExtra(EXTRA_RUNTIME_ID, runtimeId)
            putExtra(EXTRA_SHOW_ID, showId)
            putExtra(EXTRA_PLATFORM, platformCode)
            putExtra(EXTRA_ROOM_URL, roomUrl)
        }

        /**
         * The default id is taken from LiveControlState when the intent is built. onStartCommand
         * ignores a stop whose id matches neither the current nor the pending runtime, so a stale
         * stop cannot end a newer runtime. A null id stops whatever is running.
         */
        fun stopIntent(context: Context, runtimeId: String? = LiveControlState.snapshot().runtimeId): Intent =
            Intent(context, LiveRuntimeService::class.java).apply {
                action = ACTION_STOP
                putExtra(EXTRA_RUNTIME_ID, runtimeId)
            }

        fun pauseIntent(context: Context): Intent = Intent(context, LiveRuntimeService::class.java).apply {
            action = ACTION_PAUSE
        }

        fun resumeIntent(context: Context): Intent = Intent(context, LiveRuntimeService::class.java).apply {
            action = ACTION_RESUME
        }

        /**
         * onStartCommand falls back to a speed of 1f when the extra is absent.
         */
        fun setPlaybackSpeedIntent(context: Context, speed: Float): Intent =
            Intent(context, LiveRuntimeService::class.java).apply {
                action = ACTION_SET_PLAYBACK_SPEED
                putExtra(EXTRA_PLAYBACK_SPEED, speed)
            }

        fun detachIntent(context: Context): Intent = Intent(context, LiveRuntimeService::class.java).apply {
            action = ACTION_DETACH
        }
    }

    /**
     * SupervisorJob keeps a failing child from cancelling its siblings. Work starts on IO, and
     * anything touching the player or capture switches to Dispatchers.Main.immediate.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Posts the web-capture release to the main thread when stopWebCapture is called from another
     * thread.
     */
    private val captureHandler = Handler(Looper.getMainLooper())
    /**
     * webCapture and captureRuntimeId are changed only on the main thread: in startWebCapture's
     * main-dispatched coroutine and in stopWebCapture's release runnable.
     */
    private var webCapture: LiveWebCaptureSession? = null
    private var captureRuntimeId: String? = null
    private var captureJob: Job? = null
    internal var livePlayer: LivePlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set by requestImmediateStop. Cleared by activateRuntime, by a local detach unless a backend
     * stop is finalising, and by a backend stop that could not be confirmed.
     */
    @Volatile internal var stopping = false
    /**
     * True once finishBackendStop has begun. It blocks a second finalisation and stops onDestroy
     * from recording a service-destroyed failure.
     */
    @Volatile private var stopFinalizing = false
    /**
     * Marks a pause the user asked for, so the lease watchdog leaves that player alone.
     */
    @Volatile internal var manuallyPaused = false
    @Volatile internal var currentRuntimeId: String? = null
    /**
     * Holds the runtime and show while an attach is still fetching its plan, so a stop intent can
     * target it and requestImmediateStop can still find its ids.
     */
    private var pendingRuntimeId: String? = null
    private var pendingShowId: String? = null
    private var pipelineJob: Job? = null
    private var heartbeatJob: Job? = null
    private var queuePollJob: Job? = null
    private var prefetchJob: Job? = null
    private var gracefulStopTimeoutJob: Job? = null
    private var leaseWatchdogJob: Job? = null
    /**
     * Plan for an upcoming cycle. The cycle loader in ensurePlayer uses it only when its
     * cycleIndex equals the requested cycle.
     */
    @Volatile internal var prefetchedCycle: PlayPlan? = null
    /**
     * Reused on every retry until a claim succeeds or the runtime turns invalid, so a repeated
     * claim carries the same request id.
     */
    private var claimRequestId: String? = null
    /**
     * Ids of claimed queue items already handed to the player. An id is removed when the playing
     * acknowledgement gets 404 or 409, and the set is emptied by clearActiveRuntime.
     */
    internal val seenQueueItemIds = mutableSetOf<String>()
    /**
     * In-flight acknowledgement jobs. Each removes itself on completion, and finishBackendStop
     * waits on the set for at most PENDING_ACK_DRAIN_TIMEOUT_MS.
     */
    internal val pendingAckJobs = ConcurrentHashMap.newKeySet<Job>()
    private var interactionFlushJob: Job? = null
    /**
     * Created in onCreate and replaced in activateRuntime with one tied to the runtime, so it
     * always exists before any command touches it.
     */
    private lateinit var interactionOutbox: MobileInteractionOutbox
    private val captureBinder = CaptureBinder()
    /**
     * Stores the resume position under "<user>:<runtime>:cycle" (Long) and
     * "<user>:<runtime>:offset" (Int), so a later attach by the same user continues where playback
     * left off.
     */
    private val cycleProgress by lazy { getSharedPreferences("live_cycle_progress", MODE_PRIVATE) }

    /**
     * Builds the outbox before any command can use it. The channel is created only on O and later,
     * because channels do not exist on earlier versions.
     */
    override fun onCreate() {
        super.onCreate()
        interactionOutbox = MobileInteractionOutbox(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service with a
     * null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                ACTION_ATTACH_RUNTIME -> {
                    val runtimeId = intent.getStringExtra(EXTRA_RUNTIME_ID).orEmpty()
                    val showId = intent.getStringExtra(EXTRA_SHOW_ID)
                    val platform = intent.getStringExtra(EXTRA_PLATFORM)
                    val roomUrl = intent.getStringExtra(EXTRA_ROOM_URL)
                    // Only attach enters the foreground, and it does so before any asynchronous
                    // work so the notification is up while the plan is fetched.
                    startForeground(NOTIFICATION_ID, buildNotification("正在接管直播运行实例…"))
                    acquireWakeLock()
                    startAttach(runtimeId, showId, platform, roomUrl)
                    return START_NOT_STICKY
                }
                ACTION_STOP -> {
                    val requestedRuntimeId = intent.getStringExtra(EXTRA_RUNTIME_ID)
                    // With current "A" and no pending runtime, a stop for "B" is ignored, while a
                    // stop for "A" or with no id goes on to requestImmediateStop.
                    if (requestedRuntimeId != null &&
                        requestedRuntimeId != currentRuntimeId &&
                        requestedRuntimeId != pendingRuntimeId
                    ) {
                        return START_NOT_STICKY
                    }
                    requestImmediateStop()
                    return START_NOT_STICKY
                }
                ACTION_PAUSE -> {
                    pausePlayback()
                    return START_NOT_STICKY
                }
                ACTION_RESUME -> {
                    resumePlayback()
                    return START_NOT_STICKY
                }
                ACTION_SET_PLAYBACK_SPEED -> {
                    setPlaybackSpeed(intent.getFloatExtra(EXTRA_PLAYBACK_SPEED, 1f))
                    return START_NOT_STICKY
                }
                ACTION_DETACH -> {
                    // Detach tears down only local playback and capture; the backend runtime is
                    // left as it is.
                    detachLocalRuntime("本机播放已断开，可重新接管")
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
        }
        // Reached for a null intent or an unrecognised action; the service ends only if no runtime
        // is in control.
        if (currentRuntimeId == null) stopSelf()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = captureBinder

    /**
     * If the service dies while the stage is LIVE and no backend stop is finalising, the state is
     * moved out of LIVE as a service-destroyed failure. Then all local work is released.
     */
    override fun onDestroy() {
        if (!stopFinalizing && LiveControlState.snapshot().stage == LiveStage.LIVE) {
            detachForFailure(RuntimeFailure.SERVICE_DESTROYED, "本机播放服务已停止，可重新接管")
        }
        heartbeatJob?.cancel()
        leaseWatchdogJob?.cancel()
        pipelineJob?.cancel()
        queuePollJob?.cancel()
        interactionFlushJob?.cancel()
        gracefulStopTimeoutJob?.cancel()
        livePlayer?.forceStop()
        livePlayer = null
        LiveControlState.setAudioPlaying(false)
        // Cancelling the scope also ends children not cancelled above, such as prefetch,
        // capture-start and acknowledgement jobs.
        scope.cancel()
        // Released only while still held, because the lock may already have lapsed on its
        // MAX_WAKE_LOCK_MS timeout.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        stopWebCapture()
        super.onDestroy()
    }

    /**
     * Validates the request and marks it pending. It then either reuses the live runtime or
     * fetches a plan on IO and hands it to activateRuntime.
     */
    private fun startAttach(
        runtimeId: String,
        showId: String?,
        platform: String?,
        roomUrl: String?,
    ) {
        // While a stop is in progress or pending, an attach only records that in the state and
        // refreshes the notification; no runtime changes.
        if (!LiveRuntimeCommandPolicy.canActivate(stopping) ||
            LiveControlState.snapshot().stopPending
        ) {
            LiveControlState.update(StartAttachStoppingUpdate)
            updateNotification()
            return
        }
        if (runtimeId.isBlank()) {
            failAttach("缺少直播运行实例 ID，无法接管")
            return
        }
        // Marked pending before the reuse decision, so a stop arriving during the plan fetch can
        // still reach this runtime.
        pendingRuntimeId = runtimeId
        pendingShowId = showId
        // REUSE, decided by the policy from the current id and hasReusableRuntime, keeps the
        // player and loops and only refreshes snapshot fields. startWebCapture returns early if
        // capture for this runtime is already active.
        if (
            LiveRuntimeActivationPolicy.decide(
                currentRuntimeId,
                runtimeId,
                hasReusableRuntime(runtimeId),
            ) == LiveRuntimeActivation.REUSE
        ) {
            pendingRuntimeId = null
            pendingShowId = null
            LiveControlState.update(
                StartAttachSnapshotUpdate(showId, platform, roomUrl),
            )
            startWebCapture(runtimeId, roomUrl ?: LiveControlState.snapshot().roomUrl)
            updateNotification()
            return
        }
        // A newer attach cancels an in-flight fetch; the cancelled coroutine rethrows
        // CancellationException instead of reporting a failure.
        pipelineJob?.cancel()
        pipelineJob = scope.launch {
            try {
                // Defaults to cycle 0 when this user has no saved progress for the runtime.
                val saved = cycleProgress.getLong("${progressKey(runtimeId)}:cycle", 0L)
                val response = ApiClient.get().runtimePlayPlan(runtimeId, cycleIndex = saved)
                val plan = response.body()?.data
                // Success needs an HTTP success, body code 0 and a non-null plan; anything else
                // fails the attach with the API's error message.
                if (!response.isSuccessful || response.body()?.code != 0 || plan == null) {
                    failAttach("接管失败: ${apiErrorMessage(response)}")
                    return@launch
                }
                // With billing on, the control lease must be recovered before activation, or the
                // attach fails.
                if (BillingV2.enabled &&
                    !LiveBillingLease.recover(runtimeId)
                ) {
                    failAttach("本机没有有效控制租约，或直播已停止；请在开播设备恢复")
                    return@launch
                }
                activateRuntime(runtimeId, showId, platform, roomUrl, plan)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failAttach("接管失败：${e.userFacingError()}")
            }
        }
    }

    /**
     * Clears the pending runtime, then asks AttachFailurePolicy, given whether a runtime is still
     * active, whether the service should end. If it ends and the stage is not IDLE, a STOP
     * transition records the message; otherwise only the message changes.
     */
    private fun failAttach(message: String) {
        pendingRuntimeId = null
        pendingShowId = null
        val stopService = AttachFailurePolicy.shouldStopService(hasActiveRuntime())
        if (stopService && LiveControlState.snapshot().stage != LiveStage.IDLE) {
            LiveControlState.transition(LiveEvent.STOP, FailAttachStoppedUpdate(message))
        } else {
            LiveControlState.update(FailAttachMessageUpdate(message))
        }
        if (stopService) stopSelf() else updateNotification()
    }

    /**
     * Asks for the activation decision again because the live runtime may have changed while the
     * plan was being fetched.
     */
    private fun activateRuntime(
        runtimeId: String,
        showId: String?,
        platform: String?,
        roomUrl: String?,
        plan: PlayPlan,
    ) {
        when (
            LiveRuntimeActivationPolicy.decide(
                currentRuntimeId,
                runtimeId,
                hasReusableRuntime(runtimeId),
            )
        ) {
            LiveRuntimeActivation.REUSE -> {
                LiveControlState.update(
                    ActivateRuntimeOverrides(showId, platform, roomUrl),
                )
                updateNotification()
                return
            }
            // RESTART and SWITCH tear down the old runtime first; any other result starts fresh
            // without teardown.
            LiveRuntimeActivation.RESTART, LiveRuntimeActivation.SWITCH -> clearActiveRuntime()
            else -> Unit
        }
        // The flags are reset before currentRuntimeId is set, so the watchdog and loops started
        // below see the new runtime as not stopping.
        stopping = false
        manuallyPaused = false
        stopFinalizing = false
        currentRuntimeId = runtimeId
        leaseWatchdogJob?.cancel()
        // Runs once a second on the main thread until the runtime changes or a stop begins. When
        // the lease no longer allows play and the user did not pause, it pauses the player and
        // shows the lease-expired message.
        leaseWatchdogJob = scope.launch(Dispatchers.Main.immediate) {
            while (isActive && currentRuntimeId == runtimeId && !stopping) {
                if (livePlayer?.playbackStarted() == true &&
                    !livePlayer!!.isPlaying &&
                    !manuallyPaused &&
                    !LiveBillingLease.canPlay(runtimeId)
                ) {
                    livePlayer!!.pause()
                    LiveControlState.setAudioPlaying(false)
                    LiveControlState.update(
                        EnsurePlayerMessageUpdate(
                            message = BillingV2.CONTROL_LEASE_EXPIRED_MESSAGE,
                        ),
                    )
                }
                delay(1_000)
            }
        }
        pendingRuntimeId = null
        pendingShowId = null
        val player = ensurePlayer()
        // The smart_speed play mode gets a jitter built from 0.97 and 1.03; every other mode
        // passes null.
        player.updateJitter(
            if (plan.playMode == "smart_speed") {
                PlaybackJitter(listOf(0.97, 1.03), null, null)
            } else null,
        )
        // Only protocol version 2 resumes inside a cycle from the saved offset and passes a cycle
        // index; other versions start at 0 with a null index.
        val startOffset = if (plan.protocolVersion == 2) {
            cycleProgress.getInt("${progressKey(runtimeId)}:offset", 0)
        } else 0
        val playable = player.replaceMain(
            plan.mainPlaylist,
            plan.cycleIndex.takeIf { plan.protocolVersion == 2 },
            startOffset,
        )
        // For a version-2 plan at cycle 3, cycle 4 is prefetched right away.
        if (plan.protocolVersion == 2) prefetchCycle(runtimeId, plan.cycleIndex + 1)
        val snapshot = player.queueSnapshot()
        // The ATTACH transition records the playable result and queue snapshot before the player
        // starts.
        LiveControlState.transition(
            LiveEvent.ATTACH,
            ActivateRuntimeSummary(
                platform,
                roomUrl,
                playable,
                plan,
                snapshot,
                player,
                showId,
                runtimeId,
            ),
        )
        // The new outbox is tied to the runtime only when the room URL canonicalises. It is
        // replaced before capture and the flush loop start, and both of those take this outbox.
        val captureRoom = LiveRoomUrl.canonicalize(roomUrl.orEmpty())
        interactionOutbox =
            MobileInteractionOutbox(this, runtimeId.takeIf { captureRoom != null })
        startWebCapture(runtimeId, roomUrl)
        // The player starts before the heartbeat, queue-polling and flush loops are launched.
        player.start()
        startHeartbeat(runtimeId)
        startQueuePolling(runtimeId)
        startMobileInteractionFlush(runtimeId)
        updateNotification()
    }

    /**
     * A runtime counts as active only while it has a current id and a running heartbeat job.
     */
    private fun hasActiveRuntime(): Boolean =
        currentRuntimeId != null && heartbeatJob?.isActive == true

    /**
     * Reuse requires the same id, stage LIVE, a running heartbeat and an existing player.
     */
    private fun hasReusableRuntime(runtimeId: String): Boolean =
        currentRuntimeId == runtimeId &&
            LiveControlState.snapshot().stage == LiveStage.LIVE &&
            heartbeatJob?.isActive == true &&
            livePlayer != null

    /**
     * Tears down runtime-bound work but leaves currentRuntimeId and pipelineJob alone;
     * activateRuntime, which calls this, runs inside pipelineJob. The lease watchdog is replaced
     * by the caller.
     */
    private fun clearActiveRuntime() {
        prefetchJob?.cancel()
        prefetchedCycle = null
        stopWebCapture()
        // The outbox is cleared only when the previous room URL canonicalises, the same condition
        // under which it was tied to a runtime.
        if (LiveRoomUrl.canonicalize(
                LiveControlState.snapshot().roomUrl.orEmpty(),
            ) != null
        ) {
            interactionOutbox.clear()
        }
        heartbeatJob?.cancel()
        queuePollJob?.cancel()
        interactionFlushJob?.cancel()
        gracefulStopTimeoutJob?.cancel()
        gracefulStopTimeoutJob = null
        livePlayer?.forceStop()
        livePlayer = null
        LiveControlState.setAudioPlaying(false)
        // Reset so the next runtime's first claim gets a fresh request id.
        claimRequestId = null
        seenQueueItemIds.clear()
    }

    /**
     * Scopes progress by user and runtime; user "u1" and runtime "r9" give the prefix "u1:r9".
     */
    private fun progressKey(runtime: String) = "${BillingV2.currentUser()}:$runtime"

    /**
     * Replaces any earlier prefetch; the launched job calls the two-argument prefetchCycle with
     * this service.
     */
    private fun prefetchCycle(runtime: String, cycle: Long) {
        prefetchJob?.cancel()
        prefetchJob = scope.launch {
            prefetchCycle(this@LiveRuntimeService, runtime, cycle)
        }
    }

    /**
     * Returns the existing player, or builds one and stores it. Its callbacks are, in order:
     * message handler, lease check, pre-play gate, cycle loader, progress saver, item started,
     * item finished, item failed and progress.
     */
    private fun ensurePlayer(): LivePlayer {
        livePlayer?.let { return it }
        return LivePlayer(
            this,
            EnsurePlayerMessageHandler,
            { LiveBillingLease.canPlay(currentRuntimeId) },
            ::beforePlayItem,
            { cycle ->
                currentRuntimeId?.let { runtime ->
                    val plan = prefetchedCycle?.takeIf { it.cycleIndex == cycle }
                        ?: ApiClient.get().runtimePlayPlan(
                            runtime,
                            cycleIndex = cycle,
                        ).body()?.data
                    // A freshly served cycle triggers prefetching of the next one.
                    if (plan?.runtimeId == runtime && plan.cycleIndex == cycle &&
                        plan.protocolVersion == 2
                    ) {
                        // Only a version-2 plan for this runtime and cycle clears the prefetch and
                        // starts the next one; serving cycle 5 prefetches cycle 6. Other plans are
                        // returned as they are.
                        prefetchedCycle = null
                        prefetchCycle(runtime, cycle + 1)
                    }
                    plan
                }
            },
            { cycle, offset ->
                currentRuntimeId?.let { runtime ->
                    cycleProgress.edit()
                        .putLong("${progressKey(runtime)}:cycle", cycle)
                        .putInt("${progressKey(runtime)}:offset", offset)
                        .commit()
                }
            },
            { item ->
                val snapshot = livePlayer?.queueSnapshot()
                // Instant.toString gives an ISO-8601 UTC timestamp for when the product context
                // began.
                val startedAt = Instant.now().toString()
                val productContext = LiveProductContextPolicy.fromStartedItem(item, startedAt)
                LiveControlState.update(
                    EnsurePlayerControlUpdate(this@LiveRuntimeService, item, snapshot, productContext),
                )
                // The backend is told only when the policy produced a product context for this
                // item.
                if (productContext != null) reportCurrentProductContext()
            },
            { item ->
                if (item.slot == "main") {
                    val snapshot = livePlayer?.queueSnapshot()
                    val cycle = snapshot?.cycleIndex
                    if (snapshot != null && cycle != null) {
                        currentRuntimeId?.let { runtime ->
                            cycleProgress.edit()
                                .putLong("${progressKey(runtime)}:cycle", cycle)
                                .putInt("${progressKey(runtime)}:offset", snapshot.nextMainIndex)
                                .commit()
                        }
                    }
                }
                LiveControlState.update(
                    EnsurePlayerPendingUpdate(this@LiveRuntimeService),
                )
                // Items without a queueItemId are not acknowledged; ackQueueItemEventually returns
                // early for them.
                ackQueueItemEventually(item, "played", null)
            },
            { item, error ->
                LiveControlState.update(
                    EnsurePlayerPendingUpdate(this@LiveRuntimeService),
                )
                ackQueueItemEventually(item, "failed", error)
            },
            ::onPlaybackProgress,
        ).also { livePlayer = it }
    }

    /**
     * Percent is position × 100 / duration, with position clamped to [0, duration]. For example,
     * 45,000 of 180,000 ms gives 25. A null or zero duration leaves the percent null.
     */
    internal fun onPlaybackProgress(progress: LivePlayerProgress) {
        val item = progress.item
        val snapshot = livePlayer?.queueSnapshot()
        val duration = progress.durationMs ?: item?.audio?.durationMs
        val percent = duration
            ?.takeIf { it > 0L }
            ?.let { (progress.positionMs.coerceIn(0L, it) * 100L / it).toInt().coerceIn(0, 100) }
        LiveControlState.update(
            PlaybackProgressUpdate(progress, item, this, snapshot, percent, duration),
        )
    }

    /**
     * When the item has a script version index, its text is prefixed with a line showing version
     * and segment counters from the meta; otherwise the text is returned alone.
     */
    internal fun controlText(item: PlayItem): String =
        item.meta?.scriptVersionIndex?.let { version ->
            "第$version/${item.meta.scriptVersionCount}版 · 第${item.meta.scriptSegmentIndex}/${item.meta.scriptSegmentCount}段\n${item.text}"
        } ?: item.text

    /**
     * Gives a one-based position for main-slot items, so currentMainIndex 0 gives 1. It is null
     * for other slots or without a snapshot.
     */
    internal fun mainIndex(item: PlayItem, snapshot: PlaybackQueueSnapshot?): Int? =
        snapshot?.currentMainIndex?.takeIf { item.slot == "main" }?.plus(1)

    /**
     * Ignored without a player, during a stop, or outside LIVE. manuallyPaused is set before
     * pausing, and the state changes only if the player reports the pause happened.
     */
    private fun pausePlayback() {
        val player = livePlayer ?: return
        if (stopping ||
            LiveControlState.snapshot().stopPending ||
            LiveControlState.snapshot().stage != LiveStage.LIVE
        ) {
            return
        }
        manuallyPaused = true
        if (player.pause()) {
            LiveControlState.update(PausePlaybackUpdate)
            updateNotification()
        }
    }

    /**
     * manuallyPaused is cleared before any check. Resume is then refused without a player, during
     * a stop, or outside LIVE.
     */
    private fun resumePlayback() {
        manuallyPaused = false
        val player = livePlayer ?: return
        if (stopping ||
            LiveControlState.snapshot().stopPending ||
            LiveControlState.snapshot().stage != LiveStage.LIVE
        ) {
            return
        }
        // The lease is recovered off the main thread and the result is handled on it. With billing
        // on, a failed or thrown recovery shows the lease-expired message and leaves playback
        // paused; with billing off, the recovery result is ignored.
        scope.launch {
            val recovered = runCatching {
                currentRuntimeId?.let { LiveBillingLease.recover(it) } == true
            }.getOrElse { false }
            launch(Dispatchers.Main.immediate) {
                if (BillingV2.enabled && !recovered) {
                    LiveControlState.update(
                        EnsurePlayerMessageUpdate(
                            message = BillingV2.CONTROL_LEASE_EXPIRED_MESSAGE,
                        ),
                    )
                    updateNotification()
                    return@launch
                }
                if (player.resume()) {
                    LiveControlState.update(ResumePlaybackSuccessUpdate)
                    updateNotification()
                }
            }
        }
    }

    /**
     * The player decides whether the speed is accepted, and that result is written to the state
     * either way.
     */
    private fun setPlaybackSpeed(speed: Float) {
        val player = livePlayer ?: return
        if (stopping ||
            LiveControlState.snapshot().stopPending ||
            LiveControlState.snapshot().stage != LiveStage.LIVE
        ) {
            return
        }
        val accepted = player.setPlaybackSpeed(speed)
        LiveControlState.update(
            SetPlaybackSpeedUpdate(accepted),
        )
    }

    /**
     * Gates each item before it plays. No lease gives RETRY, an item without a queue id gives
     * PLAY, and no runtime in the state gives DROP. Otherwise the queue item is acknowledged as
     * playing and the response is mapped to a decision.
     */
    internal suspend fun beforePlayItem(item: PlayItem): BeforePlayDecision {
        if (!LiveBillingLease.canPlay(currentRuntimeId)) {
            return BeforePlayDecision.RETRY
        }
        val queueItemId = item.meta?.queueItemId ?: return BeforePlayDecision.PLAY
        val runtimeId = LiveControlState.snapshot().runtimeId ?: return BeforePlayDecision.DROP
        val response = try {
            ApiClient.get().ackLiveQueueItem(
                runtimeId,
                queueItemId,
                AckLiveQueueRequest("playing"),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return BeforePlayDecision.RETRY
        }
        return try {
            if (shouldStopForAuthFailure(response.code())) {
                stopForAuthenticationFailure()
                return BeforePlayDecision.DROP
            }
            val body = response.body()
            if (response.isSuccessful && body?.code == 0) {
                // HTTP success with code 0 plays the item only if the backend echoes status
                // "playing"; any other status retries.
                return if (body.data?.status == "playing") {
                    BeforePlayDecision.PLAY
                } else {
                    BeforePlayDecision.RETRY
                }
            }
            when (response.code()) {
                // 404 or 409 drops the item and forgets its id, so a later claim returning the
                // same id is queued again.
                404, 409 -> {
                    seenQueueItemIds.remove(queueItemId)
                    BeforePlayDecision.DROP
                }
                else -> BeforePlayDecision.RETRY
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            BeforePlayDecision.RETRY
        }
    }

    /**
     * Launches a tracked acknowledgement job. If the job is already done when invokeOnCompletion
     * is registered, the handler runs at once, so the set never keeps a finished job.
     */
    private fun ackQueueItemEventually(item: PlayItem, status: String, error: String?) {
        val queueItemId = item.meta?.queueItemId ?: return
        val runtimeId = LiveControlState.snapshot().runtimeId ?: return
        val job =
            scope.launch {
                AckQueueItemEventuallyJob(runtimeId, queueItemId, status, error, this@LiveRuntimeService).run(this)
            }
        pendingAckJobs += job
        job.invokeOnCompletion { pendingAckJobs.remove(job) }
    }

    /**
     * Only one polling loop runs at a time. Each second it claims at most one queue item and
     * queues newly seen items on the player.
     */
    private fun startQueuePolling(runtimeId: String) {
        if (queuePollJob?.isActive == true) return
        queuePollJob = scope.launch {
            while (isActive) {
                val allowed = try {
                    val requestId =
                        claimRequestId ?: UUID.randomUUID().toString().also { claimRequestId = it }
                    val response = ApiClient.get()
                        .claimLiveQueueItem(runtimeId, ClaimLiveQueueRequest(requestId))
                    if (shouldStopForAuthFailure(response.code())) {
                        stopForAuthenticationFailure()
                        return@launch
                    }
                    val body = response.body()
                    val payload = body?.data
                    if (response.isSuccessful && body?.code == 0 && payload != null) {
                        claimRequestId = null
                        LiveControlState.update(
                            QueuePollingSnapshotUpdate(payload),
                        )
                        val queueItem = payload.item
                        val item = queueItem?.playItem
                        // seenQueueItemIds stops an item that is claimed twice from being queued
                        // twice. The player is handed the item on the main thread, where its own
                        // transitions run, so an item ending meanwhile cannot cancel this one.
                        if (queueItem != null && item != null && seenQueueItemIds.add(queueItem.id)) {
                            withContext(Dispatchers.Main.immediate) { livePlayer?.offerTemp(item) }
                        }
                    } else if (body?.code == RUNTIME_INVALID_CODE) {
                        claimRequestId = null
                        detachLocalRuntime("运行实例已结束，可返回场次重新开播")
                        stopSelf()
                        return@launch
                    }
                    true
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    false
                }
                // With billing off, a single thrown claim detaches as a network failure; with
                // billing on, polling keeps retrying every second.
                if (!allowed && !BillingV2.enabled) {
                    detachForFailure(RuntimeFailure.NETWORK, "网络连接已断开，可恢复网络后重新接管")
                    stopSelf()
                    return@launch
                }
                delay(1_000)
            }
        }
    }

    /**
     * Takes the outbox when launched, so a later replacement does not redirect this flush loop.
     */
    private fun startMobileInteractionFlush(runtimeId: String) {
        interactionFlushJob?.cancel()
        val outbox = interactionOutbox
        interactionFlushJob =
            scope.launch {
                flushMobileInteractions(runtimeId, outbox)
            }
    }

    /**
     * Does nothing unless the room URL canonicalises. On the main thread it skips work if the
     * runtime changed, a stop began, or capture for this runtime is already active. The check runs
     * again after the platform script loads.
     */
    private fun startWebCapture(runtimeId: String, roomUrl: String?) {
        val normalizedRoom = LiveRoomUrl.canonicalize(roomUrl.orEmpty()) ?: return
        captureJob?.cancel()
        captureJob =
            scope.launch(Dispatchers.Main.immediate) {
                if (currentRuntimeId != runtimeId || stopping) return@launch
                if (captureRuntimeId == runtimeId && webCapture?.isActive == true) return@launch
                webCapture?.close()
                captureRuntimeId = runtimeId
                val script =
                    PlatformScriptLoader.load(
                        this@LiveRuntimeService,
                        LiveRoomUrl.platformCode(normalizedRoom).orEmpty(),
                    )
                if (currentRuntimeId != runtimeId || stopping) return@launch
                val outbox = interactionOutbox
                val session =
                    LiveWebCaptureSession(
                        this@LiveRuntimeService,
                        normalizedRoom,
                        WebCaptureEventHandler(this@LiveRuntimeService, runtimeId, normalizedRoom, outbox),
                        WebCaptureStatusHandler(runtimeId),
                    )
                webCapture = session
                session.start(script)
            }
    }

    /**
     * Cancels any pending capture start, then closes the session on the main thread: at once if
     * already there, otherwise posted through captureHandler.
     */
    private fun stopWebCapture() {
        captureJob?.cancel()
        captureJob = null
        val release =
            Runnable {
                webCapture?.close()
                webCapture = null
                captureRuntimeId = null
                LiveControlState.update(StopWebCaptureClose)
            }
        if (Looper.myLooper() == Looper.getMainLooper()) release.run() else captureHandler.post(release)
    }

    /**
     * Replaces any earlier heartbeat loop with one for the given runtime.
     */
    private fun startHeartbeat(runtimeId: String) {
        heartbeatJob?.cancel()
        heartbeatJob =
            scope.launch {
                runHeartbeatLoop(runtimeId, this@LiveRuntimeService)
            }
    }

    private fun reportCurrentProductContext() {
        val runtimeId = currentRuntimeId ?: return
        scope.launch { reportCurrentProductContextNow(runtimeId) }
    }

    /**
     * Sends the context only if the state still belongs to this runtime and has a show product id,
     * a play id and a start time; product id and goods index may be null. runCatching swallows any
     * request error.
     */
    internal suspend fun reportCurrentProductContextNow(runtimeId: String) {
        val control = LiveControlState.snapshot()
        if (control.runtimeId != runtimeId) return
        val showProductId = control.currentShowProductId ?: return
        val playId = control.currentPlayId ?: return
        val startedAt = control.productContextStartedAt ?: return
        runCatching {
            ApiClient.get().updateRuntimeContext(
                runtimeId,
                RuntimeProductContextRequest(
                    showProductId,
                    control.currentProductId,
                    playId,
                    control.currentGoodsIndex,
                    startedAt,
                ),
            )
        }
    }

    internal fun shouldStopForAuthFailure(httpCode: Int): Boolean =
        AuthenticatedLoopPolicy.shouldStop(httpCode)

    /**
     * Cancels the network loops first, then detaches locally as an auth failure and ends the
     * service.
     */
    internal fun stopForAuthenticationFailure() {
        pipelineJob?.cancel()
        heartbeatJob?.cancel()
        queuePollJob?.cancel()
        interactionFlushJob?.cancel()
        detachForFailure(RuntimeFailure.AUTH, "登录已失效，请重新登录后接管")
        stopSelf()
    }

    /**
     * check throws IllegalStateException when the policy says this failure must stop the backend,
     * so only failures that leave the backend running can take this path.
     */
    internal fun detachForFailure(failure: RuntimeFailure, message: String) {
        check(!RuntimeFailurePolicy.shouldStopBackend(failure)) { "运行故障不能代替用户停止后端场次" }
        detachLocalRuntime(message)
    }

    /**
     * Tears down all local work and records a STOP transition, but never stops the backend. The
     * lease watchdog exits on its own because currentRuntimeId becomes null.
     */
    private fun detachLocalRuntime(message: String) {
        stopWebCapture()
        if (LiveRoomUrl.canonicalize(
                LiveControlState.snapshot().roomUrl.orEmpty(),
            ) != null
        ) {
            interactionOutbox.clear()
        }
        pipelineJob?.cancel()
        heartbeatJob?.cancel()
        queuePollJob?.cancel()
        interactionFlushJob?.cancel()
        gracefulStopTimeoutJob?.cancel()
        gracefulStopTimeoutJob = null
        livePlayer?.forceStop()
        livePlayer = null
        currentRuntimeId = null
        pendingRuntimeId = null
        pendingShowId = null
        // If a backend stop is finalising, stopping stays true so nothing restarts during it.
        if (!stopFinalizing) stopping = false
        LiveControlState.transition(
            LiveEvent.STOP,
            DetachLocalRuntimeUpdate(message),
        )
    }

    /**
     * Runs once per stop because of the stopping flag. The runtime id comes from the state, then
     * currentRuntimeId, then pendingRuntimeId, so a stop during an attach still names the runtime.
     */
    private fun requestImmediateStop() {
        if (stopping) return
        stopping = true
        stopWebCapture()
        val snapshot = LiveControlState.snapshot()
        val runtimeId = snapshot.runtimeId ?: currentRuntimeId ?: pendingRuntimeId
        val showId = snapshot.showId ?: pendingShowId
        pipelineJob?.cancel()
        queuePollJob?.cancel()
        interactionFlushJob?.cancel()
        heartbeatJob?.cancel()
        LiveControlState.update(RequestImmediateStopUpdate)
        updateNotification()
        val player = livePlayer
        // With billing on, the lease is marked stopping and playback ends at once before the
        // backend is asked to stop.
        if (BillingV2.enabled) {
            runtimeId?.let { LiveBillingLease.markStopping(it) }
            player?.forceStop()
            livePlayer = null
            LiveControlState.setAudioPlaying(false)
            finishBackendStop(showId, runtimeId)
            return
        }
        // Without billing, the current item may finish first, and a two-minute timeout forces the
        // stop if it does not.
        if (player == null) {
            finishBackendStop(showId, runtimeId)
        } else {
            gracefulStopTimeoutJob?.cancel()
            gracefulStopTimeoutJob =
                scope.launch {
                    delay(GRACEFUL_STOP_TIMEOUT_MS)
                    // Acts only if the same stop is still in effect; after a runtime switch or a
                    // new player, the timeout does nothing.
                    if (stopping && currentRuntimeId == runtimeId && livePlayer === player) {
                        player.forceStop()
                        livePlayer = null
                        LiveControlState.setAudioPlaying(false)
                        finishBackendStop(showId, runtimeId)
                    }
                }
            // Called when the current item finishes; it cancels the timeout and finalises under
            // the same guard.
            player.requestStopAfterCurrent {
                gracefulStopTimeoutJob?.cancel()
                gracefulStopTimeoutJob = null
                if (stopping && currentRuntimeId == runtimeId && livePlayer === player) {
                    finishBackendStop(showId, runtimeId)
                }
            }
        }
    }

    /**
     * Synchronized with stopFinalizing, so only one finalisation starts. It waits up to 3 s for
     * acknowledgements and up to 5 s for backend confirmation before ending the service.
     */
    @Synchronized
    private fun finishBackendStop(showId: String?, runtimeId: String?) {
        if (stopFinalizing) return
        stopFinalizing = true
        scope.launch {
            withTimeoutOrNull(PENDING_ACK_DRAIN_TIMEOUT_MS) {
                joinPendingAckJobs()
            }
            val stopped = withTimeoutOrNull(5_000L) { isBackendStopped(showId, runtimeId) }
            // Both false and a timed-out null count as unconfirmed; the flags are reset so a later
            // stop request can run again, and the state shows a retry message.
            if (stopped != true) {
                gracefulStopTimeoutJob?.cancel()
                gracefulStopTimeoutJob = null
                stopping = false
                stopFinalizing = false
                LiveControlState.update(
                    FinishBackendStopRetryUpdate,
                )
                updateNotification()
                return@launch
            }
            if (BillingV2.enabled && runtimeId != null) {
                LiveBillingLease.markStopped(runtimeId)
            }
            if (LiveRoomUrl.canonicalize(
                    LiveControlState.snapshot().roomUrl.orEmpty(),
                ) != null
            ) {
                interactionOutbox.clear()
            }
            LiveControlState.transition(
                LiveEvent.STOP,
                FinishBackendStopStoppedUpdate,
            )
            // Logs an empty runtime id when none was known.
            SlsLogger.info("live_control_stopped", mapOf("runtime_id" to (runtimeId ?: "")))
            currentRuntimeId = null
            pendingRuntimeId = null
            pendingShowId = null
            gracefulStopTimeoutJob?.cancel()
            gracefulStopTimeoutJob = null
            livePlayer?.forceStop()
            livePlayer = null
            stopSelf()
        }
    }

    /**
     * Does nothing while the lock is held. Without reference counting, one release frees it, and
     * the timeout bounds how long it can be held.
     */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock =
            powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "giraffe-ai:live-runtime",
            ).apply {
                setReferenceCounted(false)
                acquire(MAX_WAKE_LOCK_MS)
            }
    }

    /**
     * Shows the state message when it is not blank, otherwise the stage label, under the same id
     * so it replaces the previous notification.
     */
    internal fun updateNotification() {
        val snapshot = LiveControlState.snapshot()
        getSystemService(NotificationManager::class.java).notify(
            NOTIFICATION_ID,
            buildNotification(snapshot.message?.takeIf { it.isNotBlank() } ?: snapshot.stage.label()),
        )
    }

    /**
     * Tapping opens MainActivityNew. FLAG_IMMUTABLE is required for PendingIntents on recent
     * Android versions.
     */
    private fun buildNotification(text: String): Notification =
        NotificationCompat
            .Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("${getString(R.string.app_name)} 正在场控")
            .setContentText(text)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivityNew::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    /**
     * IMPORTANCE_LOW shows the ongoing notification without sound.
     */
    private fun createNotificationChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "直播场控", NotificationManager.IMPORTANCE_LOW),
        )
    }

    /**
     * Every public method checks that it is called on the main thread and throws otherwise,
     * matching where webCapture is changed.
     */
    inner class CaptureBinder : Binder() {
        /**
         * The runtime id must agree in the service and in the state, the stage must be LIVE, and
         * no stop may be in progress.
         */
        private fun matches(runtimeId: String): Boolean =
            currentRuntimeId == runtimeId &&
                LiveControlState.snapshot().runtimeId == runtimeId &&
                LiveControlState.snapshot().stage == LiveStage.LIVE &&
                !stopping

        /**
         * Returns true only when the capture session belongs to this runtime and accepted the
         * container.
         */
        fun attachPreview(runtimeId: String, container: ViewGroup): Boolean {
            check(Looper.myLooper() == Looper.getMainLooper())
            return matches(runtimeId) &&
                captureRuntimeId == runtimeId &&
                webCapture?.attachPreview(container) == true
        }

        /**
         * Does not require a match, so a preview can still be removed while a stop is in progress.
         */
        fun detachPreview(runtimeId: String, container: ViewGroup) {
            check(Looper.myLooper() == Looper.getMainLooper())
            if (captureRuntimeId == runtimeId) webCapture?.detachPreview(container)
        }

        /**
         * Reloads an active session for this runtime, otherwise starts capture anew from the
         * state's room URL. It returns false only when the runtime does not match.
         */
        fun reconnect(runtimeId: String): Boolean {
            check(Looper.myLooper() == Looper.getMainLooper())
            if (!matches(runtimeId)) return false
            if (captureRuntimeId == runtimeId && webCapture?.isActive == true) {
                webCapture?.reload()
            } else {
                startWebCapture(runtimeId, LiveControlState.snapshot().roomUrl)
            }
            return true
        }
    }
}
