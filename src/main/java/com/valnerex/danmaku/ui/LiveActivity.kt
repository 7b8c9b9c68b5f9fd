/*
 * Shows the status and capture preview of one live runtime and offers the actions that steer it.
 * onCreate fixes the runtime id from the intent or the current LiveControlState snapshot and
 * starts collecting LiveControlState.flow. onStart binds LiveRuntimeService, whose CaptureBinder
 * then hosts the preview in previewContainer, and onStop detaches the preview and unbinds. Flow
 * updates and menu actions first check isTargetRuntime, so the preview and runtime actions work
 * only while the shared snapshot still names this runtime and is LIVE. Playback and stop requests
 * reach the service as foreground-service intents, not through the binder.
 */
package com.valnerex.danmaku.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.valnerex.danmaku.R
import com.valnerex.danmaku.live.LiveControlSnapshot
import com.valnerex.danmaku.live.LiveControlState
import com.valnerex.danmaku.live.LiveFloatWindowPolicy
import com.valnerex.danmaku.live.LiveRuntimeService
import com.valnerex.danmaku.live.LiveStage
import com.valnerex.danmaku.sls.SlsLogger
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Full-page monitor for one live runtime.
 */
class LiveActivity : AppCompatActivity() {

    companion object {
        private const val MENU_STOP = 1
        private const val MENU_OPEN_OVERLAY = 2
        private const val MENU_INTERJECT = 3
        private const val MENU_SHOW_CONSOLE = 4
        private const val MENU_PAUSE_RESUME = 5
        private const val MENU_RECONNECT = 6

        /**
         * The runtime id is read from the snapshot when the intent is built and may be null;
         * onCreate then falls back to the snapshot again.
         */
        fun openIntent(context: Context): Intent =
            Intent(context, LiveActivity::class.java)
                .putExtra("runtime_id", LiveControlState.snapshot().runtimeId)
    }

    private lateinit var tvStatus: TextView
    private lateinit var previewContainer: FrameLayout
    private var runtimeId: String? = null
    /**
     * Set only between onServiceConnected and a disconnect or onStop. The as? cast leaves it null
     * for any other binder type, which turns the preview and reconnect calls into no-ops.
     */
    private var captureBinder: LiveRuntimeService.CaptureBinder? = null
    /**
     * Records whether bindService returned true, so unbindService is called only for a binding
     * that actually succeeded.
     */
    private var bound = false
    /**
     * Lets attachPreview run only between onStart and onStop, so a flow emission or a late
     * connection while stopped does not attach the preview.
     */
    private var previewStarted = false
    private var stateJob: Job? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            captureBinder = service as? LiveRuntimeService.CaptureBinder
            // Needed because the flow may already have emitted a LIVE snapshot before the binder
            // arrived, and that attach attempt found no binder.
            attachPreview()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            captureBinder = null
            // This text lasts only until the next flow emission overwrites it.
            tvStatus.text = "采集服务已断开，请返回控制台重新接管"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        // The intent extra wins over the snapshot. If both are null, isTargetRuntime is always
        // false, so runtime menu items never appear and the preview never attaches.
        runtimeId = intent.getStringExtra("runtime_id") ?: LiveControlState.snapshot().runtimeId
        tvStatus = findViewById(R.id.tv_status)
        previewContainer = findViewById(R.id.capture_preview)

        // Collapse the floating window while the full-page monitor is shown.
        LiveFloatWindow.collapseForMonitor()

        findViewById<FloatingActionButton>(R.id.fab_menu).setOnClickListener { view ->
            showFabMenu(view)
        }

        observeControlState()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Leaving the monitor is allowed; stopping live must be explicit.
                finish()
            }
        })

        SlsLogger.info(
            "live_monitor_open",
            mapOf("runtime_id" to (runtimeId ?: ""))
        )
    }

    override fun onStart() {
        super.onStart()
        // Set before binding so the attachPreview call in onServiceConnected passes its gate.
        previewStarted = true
        // Flag 0 omits BIND_AUTO_CREATE, so this binding does not create the service itself.
        bound = bindService(
            Intent(this, LiveRuntimeService::class.java), connection, 0
        )
        if (!bound) {
            tvStatus.text = "采集服务不可用，请返回控制台重新接管"
        }
    }

    override fun onStop() {
        previewStarted = false
        // Detach runs first, while captureBinder is still set.
        detachPreview()
        if (bound) {
            unbindService(connection)
        }
        bound = false
        // Cleared by hand because unbindService does not trigger onServiceDisconnected.
        captureBinder = null
        super.onStop()
    }

    /**
     * All three must hold: a non-blank own id, an equal snapshot id and the LIVE stage. For
     * example, own id "a" with snapshot id "b" gives false.
     */
    private fun isTargetRuntime(snapshot: LiveControlSnapshot): Boolean =
        runtimeId.isNullOrBlank().not() &&
            snapshot.runtimeId == runtimeId &&
            snapshot.stage == LiveStage.LIVE

    private fun attachPreview() {
        if (!previewStarted) return
        if (!isTargetRuntime(LiveControlState.snapshot())) return
        // runtimeId cannot be blank here, because isTargetRuntime already rejected that case.
        captureBinder?.attachPreview(runtimeId.orEmpty(), previewContainer)
    }

    private fun detachPreview() {
        // No target check, so the preview is also released after the runtime changes or stops.
        captureBinder?.detachPreview(runtimeId.orEmpty(), previewContainer)
    }

    private fun showFabMenu(anchor: View) {
        val snapshot = LiveControlState.snapshot()
        val popup = PopupMenu(this, anchor)

        if (isTargetRuntime(snapshot)) {
            popup.menu.add(0, MENU_RECONNECT, 0, "重新连接")
            popup.menu.add(0, MENU_INTERJECT, 1, "插话")
            popup.menu.add(
                0,
                MENU_PAUSE_RESUME,
                1,
                if (snapshot.isAudioPaused) "恢复播放" else "暂停播放"
            )
            popup.menu.add(0, MENU_OPEN_OVERLAY, 2, "打开场控")
            popup.menu.add(0, MENU_STOP, 3, "停止本轮直播")
        }
        // Console navigation is offered whenever a show is known, even if this
        // Activity no longer owns the live runtime.
        if (!snapshot.showId.isNullOrBlank()) {
            popup.menu.add(0, MENU_SHOW_CONSOLE, 3, "返回场次控制台")
        }

        // The runtime is rechecked against a fresh snapshot at click time because state can change
        // while the menu is open. The menu-time snapshot is still used below for the pause state
        // and roomUrl.
        popup.setOnMenuItemClickListener { item ->
            // Runtime actions are only allowed while this Activity's runtime is
            // live; console navigation is always allowed.
            if (item.itemId == MENU_SHOW_CONSOLE || isTargetRuntime(LiveControlState.snapshot())) {
                when (item.itemId) {
                    MENU_RECONNECT -> {
                        // Comparing with true counts a null binder as a failed reconnect.
                        val success = captureBinder?.reconnect(runtimeId.orEmpty()) == true
                        if (!success) {
                            Toast.makeText(this, "采集服务不可用，请返回控制台重新接管", Toast.LENGTH_SHORT).show()
                        } else {
                            attachPreview()
                        }
                    }

                    MENU_PAUSE_RESUME -> {
                        togglePlayback(snapshot)
                    }

                    MENU_OPEN_OVERLAY -> {
                        if (LiveFloatWindowPolicy.needsPermissionRequest(Settings.canDrawOverlays(this))) {
                            LiveFloatWindow.requestOverlayPermission(this)
                            Toast.makeText(this, "请先授予悬浮窗权限", Toast.LENGTH_SHORT).show()
                        } else {
                            LiveFloatWindow.showAttachedRuntime(this, snapshot.roomUrl)
                        }
                    }

                    MENU_INTERJECT -> openShowConsole(openInterject = true)
                    MENU_STOP -> confirmStopLive()
                    MENU_SHOW_CONSOLE -> openShowConsole(openInterject = false)
                }
            }
            // The click is always consumed, even when the target check skipped the action.
            true
        }
        popup.show()
    }

    private fun togglePlayback(current: LiveControlSnapshot) {
        // Also refuses when the message equals the same literal stopLive writes to the status
        // view.
        if (current.stage != LiveStage.LIVE || current.message == "正在停止直播...") return
        val intent = if (current.isAudioPaused) {
            LiveRuntimeService.resumeIntent(this)
        } else {
            LiveRuntimeService.pauseIntent(this)
        }
        ContextCompat.startForegroundService(this, intent)
    }

    private fun openShowConsole(openInterject: Boolean) {
        val showId = LiveControlState.snapshot().showId
        if (showId.isNullOrBlank()) {
            Toast.makeText(this, "缺少场次信息，请返回场次列表", Toast.LENGTH_SHORT).show()
            return
        }
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing console instance in the task is reused and any
        // activities above it are finished.
        startActivity(
            ShowConsoleActivity.openIntent(this, showId, openInterject)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
    }

    private fun observeControlState() {
        stateJob = lifecycleScope.launch {
            // Collection runs until stateJob is cancelled, including while stopped; previewStarted
            // keeps those emissions from attaching the preview.
            LiveControlState.flow.collect { snapshot ->
                if (!isTargetRuntime(snapshot)) {
                    detachPreview()
                    tvStatus.text = "直播已停止或场次已变化，请返回场次控制台"
                } else {
                    tvStatus.text = runtimeStatusText(snapshot)
                    attachPreview()
                }
            }
        }
    }

    private fun runtimeStatusText(snapshot: LiveControlSnapshot): String {
        // A non-blank message replaces the stage label.
        val baseStatus = snapshot.message.ifBlank { snapshot.stage.label() }
        // Index 2 with total 5 gives "2/5". A total without an index gives a count, and no total
        // gives the empty-list text.
        val queue = when {
            snapshot.currentItemIndex != null && snapshot.currentItemTotal != null ->
                "主列表 ${snapshot.currentItemIndex}/${snapshot.currentItemTotal}"
            snapshot.currentItemTotal != null -> "主列表 ${snapshot.currentItemTotal} 条"
            else -> "主列表暂无音频"
        }
        // Timing appears only when the duration is positive. For example, position 65000 with
        // duration 180000 gives "1:05/3:00".
        val timing = snapshot.audioDurationMs
            ?.takeIf { it > 0L }
            ?.let { "${formatPlaybackTime(snapshot.audioPositionMs)}/${formatPlaybackTime(it)}" }
            .orEmpty()
        val playback = when {
            snapshot.isAudioPaused -> "已暂停"
            snapshot.isAudioPlaying -> "播放中"
            else -> "空闲"
        }
        val current = snapshot.currentItemText?.takeIf(String::isNotBlank)
            ?.let { "\n$it" }
            .orEmpty()
        val temp = if (snapshot.pendingTempCount > 0) " · 插播排队 ${snapshot.pendingTempCount}" else ""
        // Blank parts are dropped, so an empty captureStatus leaves two lines instead of three.
        return listOf(
            baseStatus,
            snapshot.captureStatus,
            "$playback · $queue${if (timing.isBlank()) "" else " · $timing"}$temp$current"
        ).filter(String::isNotBlank).joinToString("\n")
    }

    private fun formatPlaybackTime(milliseconds: Long): String {
        // Negative values clamp to 0 and sub-second remainders truncate. Minutes do not wrap into
        // hours, so 3,725,000 ms gives "62:05".
        val seconds = milliseconds.coerceAtLeast(0L) / 1000L
        return String.format("%d:%02d", seconds / 60L, seconds % 60L)
    }

    private fun confirmStopLive() {
        MaterialAlertDialogBuilder(this)
            .setTitle("停止本轮直播？")
            .setMessage("停止后场次会回到“已准备”，下次开播会从第一条音频重新播放。这不是暂停操作。")
            .setPositiveButton("停止直播") { _, _ -> stopLive() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun stopLive() {
        // Rechecked because the dialog may be confirmed after the runtime has already changed or
        // stopped.
        if (!isTargetRuntime(LiveControlState.snapshot())) return
        // This status is only provisional; the next flow emission replaces it.
        tvStatus.text = "正在停止直播..."
        SlsLogger.info("live_monitor_stop", mapOf("runtime_id" to (runtimeId ?: "")))
        ContextCompat.startForegroundService(this, LiveRuntimeService.stopIntent(this, runtimeId))
    }

    override fun onDestroy() {
        // lifecycleScope would also cancel the job at destroy, so this explicit cancel is
        // redundant.
        stateJob?.cancel()
        super.onDestroy()
    }
}
