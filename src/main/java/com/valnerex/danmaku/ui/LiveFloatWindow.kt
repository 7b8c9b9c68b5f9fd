/*
 * Keeps one overlay view over other apps for the running live session, held in this object's
 * fields between calls. showAttachedRuntime inflates, adds and binds the view on its first call.
 * Later calls reuse the view, update only the subtitle and open the panel. Button taps send
 * intents to LiveRuntimeService as foreground-service starts instead of changing the view
 * directly. A collector of LiveControlState.flow writes each resulting state back into the labels.
 * dismiss cancels that collector, removes the view and clears the fields, and it also runs by
 * itself once a snapshot reports the runtime is no longer running.
 */
package com.valnerex.danmaku.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.valnerex.danmaku.R
import com.valnerex.danmaku.live.LiveControlState
import com.valnerex.danmaku.live.LiveFloatWindowPolicy
import com.valnerex.danmaku.live.LiveRuntimeService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The live control floating over other apps: a bubble that expands to a panel with the runtime's
 * status, pause / resume, stop and the monitor screen.
 */
@SuppressLint("StaticFieldLeak")
object LiveFloatWindow {
    /**
     * Set only after addView succeeds and cleared by dismiss, so showAttachedRuntime and expand
     * use it to decide between reusing the view and doing nothing.
     */
    private var view: View? = null
    private var windowManager: WindowManager? = null
    private var watch: Job? = null
    /**
     * The scope lives as long as the object and is reused by every later bind. SupervisorJob keeps
     * a failed collector from cancelling it, and Main.immediate applies view updates without a
     * re-post when an emission already arrives on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun requestOverlayPermission(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")),
        )
    }

    fun showAttachedRuntime(context: Context, roomUrl: String?) {
        val app = context.applicationContext
        // Returns without showing anything when the policy refuses, which it decides only from
        // whether the overlay permission is granted; requestOverlayPermission opens the settings
        // screen for that grant.
        if (!LiveFloatWindowPolicy.canShowAttachedRuntime(Settings.canDrawOverlays(app))) return
        // The view is built, added and bound only when none is attached, so repeated calls never
        // add a second window or start a second collector.
        val root = view ?: LayoutInflater.from(app).inflate(R.layout.float_live_control, null).also { created ->
            val manager = app.getSystemService(WindowManager::class.java)
            // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and TOP or END pins the
            // window to the top corner on the end side.
            manager.addView(created, WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.END })
            windowManager = manager
            view = created
            bind(app, created)
        }
        // A null room URL shows as empty text rather than the word null.
        root.findViewById<TextView>(R.id.tv_status_subtitle).text = roomUrl.orEmpty()
        expand(true)
    }

    fun collapseForMonitor() = expand(false)

    fun dismiss() {
        watch?.cancel()
        watch = null
        // runCatching keeps a throwing removeView from skipping the field resets below.
        view?.let { runCatching { windowManager?.removeView(it) } }
        view = null
        windowManager = null
    }

    /**
     * Shows either the panel or the bubble, never both, and does nothing once the view is
     * dismissed.
     */
    private fun expand(open: Boolean) {
        val root = view ?: return
        root.findViewById<View>(R.id.panel).visibility = if (open) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.bubble).visibility = if (open) View.GONE else View.VISIBLE
    }

    private fun bind(app: Context, root: View) {
        root.findViewById<View>(R.id.bubble).setOnClickListener { expand(true) }
        root.findViewById<View>(R.id.btn_collapse).setOnClickListener { expand(false) }
        val toggle = root.findViewById<TextView>(R.id.btn_pause_resume)
        toggle.setOnClickListener {
            // The decision uses the live snapshot at tap time, not the button's label, so a paused
            // runtime gets the resume intent and any other state gets pause.
            val paused = LiveControlState.snapshot().isAudioPaused
            ContextCompat.startForegroundService(app,
                if (paused) LiveRuntimeService.resumeIntent(app) else LiveRuntimeService.pauseIntent(app))
        }
        root.findViewById<View>(R.id.btn_stop).setOnClickListener {
            ContextCompat.startForegroundService(app, LiveRuntimeService.stopIntent(app))
        }
        root.findViewById<View>(R.id.btn_enter_live).setOnClickListener {
            app.startActivity(LiveActivity.openIntent(app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // The collector holds this view's root and toggle. dismiss cancels it before the view is
        // dropped. When a snapshot that is not running arrives, dismiss is called from inside the
        // collector and ends the collector's own job.
        watch = scope.launch {
            LiveControlState.flow.collect { snapshot ->
                root.findViewById<TextView>(R.id.tv_status).text = snapshot.message
                toggle.text = if (snapshot.isAudioPaused) "恢复" else "暂停"
                if (!snapshot.isRunning) dismiss()
            }
        }
    }
}
