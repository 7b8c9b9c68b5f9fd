/*
 * Runs a startup update check before the app proceeds. checkForUpdate fetches release metadata on
 * the IO dispatcher and either continues at once or asks the user to update. Accepting downloads
 * the APK, verifies its size and SHA-256, then hands it to the system installer. Flags shared
 * between install and onResume carry the flow across the trip to system settings or the installer,
 * so the host activity must forward its onResume here. Every exit path ends in continueApp, which
 * calls onContinue at most once.
 */
package com.valnerex.danmaku.update

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StartupUpdateManager(
    private val activity: AppCompatActivity,
    private val onContinue: () -> Unit
) {
    /**
     * Views of the single loading dialog; hideLoading clears all three together, so progress
     * posted after a hide finds null and does nothing.
     */
    private var loadingDialog: AlertDialog? = null
    private var loadingBar: ProgressBar? = null
    private var loadingDetail: TextView? = null
    /**
     * APK kept while the user is sent to the unknown-sources settings screen, so onResume can
     * retry the install.
     */
    private var pendingApk: File? = null
    /**
     * Set only when the user taps the settings button; onResume reads it to tell a return from
     * settings apart from any other resume.
     */
    private var waitingForInstallPermission = false
    private var waitingForInstaller = false
    /**
     * Guards onContinue so that dismissing, failing and resuming paths cannot start the app twice.
     */
    private var continued = false

    fun checkForUpdate() {
        showLoading("正在检查更新…")
        activity.lifecycleScope.launch {
            // Any failure, including a non-200/404 status, is logged and treated like "no update",
            // so the app still opens.
            val update = try {
                withContext(Dispatchers.IO) { fetchAvailableUpdate() }
            } catch (exception: Exception) {
                Log.w(TAG, "update check failed", exception)
                null
            }
            // The loading dialog is dismissed before either branch, because promptForUpdate and
            // continueApp do not dismiss it themselves.
            hideLoading()
            if (update == null) continueApp() else promptForUpdate(update)
        }
    }

    /**
     * Must be called from the host activity's onResume; it is a no-op unless a settings or
     * installer trip is pending.
     */
    fun onResume() {
        if (waitingForInstallPermission) {
            waitingForInstallPermission = false
            val apk = pendingApk
            pendingApk = null
            // Permission is re-checked here because the user may come back without granting it; a
            // missing file or denied permission simply continues.
            if (apk != null && apk.isFile && canRequestPackageInstalls()) install(apk) else continueApp()
        } else if (waitingForInstaller) {
            // Coming back from the installer means it was closed without replacing the app, so
            // startup resumes.
            waitingForInstaller = false
            continueApp()
        }
    }

    /**
     * Cache is disabled and no-cache headers are sent so a stale copy of the metadata cannot hide
     * a new release.
     */
    private suspend fun fetchAvailableUpdate(): UpdateInfo? {
        val connection = URL(UpdateChannel.metadataUrl("prd")).openConnection() as HttpURLConnection
        connection.apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            requestMethod = "GET"
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            setRequestProperty("Pragma", "no-cache")
        }
        return try {
            when (connection.responseCode) {
                // A 404 means no metadata is published and is not treated as an error.
                HttpURLConnection.HTTP_NOT_FOUND -> null
                HttpURLConnection.HTTP_OK -> connection.inputStream.bufferedReader().use {
                    // The installed version code and the path prefix go to the parser, which
                    // decides whether the metadata describes a newer build.
                    UpdateMetadata.parse(it.readText(), currentVersionCode(), UpdateChannel.pathPrefix("prd"))
                }
                else -> throw IllegalArgumentException("metadata HTTP ${connection.responseCode}")
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun promptForUpdate(update: UpdateInfo) {
        if (activity.isFinishing) return
        MaterialAlertDialogBuilder(activity)
            .setTitle("发现新版本")
            .setMessage("检测到新版本，是否现在更新？")
            .setPositiveButton("立即更新") { _, _ -> downloadAndInstall(update) }
            .setNegativeButton("暂不更新") { _, _ -> continueApp() }
            .setOnCancelListener { continueApp() }
            .show()
    }

    private fun downloadAndInstall(update: UpdateInfo) {
        showLoading("正在下载更新…", determinate = true)
        activity.lifecycleScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) { download(update) }
                hideLoading()
                // install runs after the dispatcher switches back to the main thread, since it
                // starts activities and shows dialogs.
                install(apk)
            } catch (exception: Exception) {
                hideLoading()
                Log.w(TAG, "update download failed", exception)
                Toast.makeText(activity, "更新下载失败，继续打开应用", Toast.LENGTH_LONG).show()
                continueApp()
            }
        }
    }

    private fun download(update: UpdateInfo): File {
        val directory = File(activity.cacheDir, "updates")
        if (!directory.exists() && !directory.mkdirs()) throw IllegalArgumentException("cannot create update directory")
        // The file is named by version code, so a newer release never collides with an older
        // download.
        val destination = File(directory, "giraffe-update-v${update.versionCode}.apk")
        val temporary = File(directory, "${destination.name}.part")
        // Removes a partial file left by an interrupted earlier attempt.
        temporary.delete()

        val connection = URL(update.apkUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.requestMethod = "GET"
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("APK HTTP ${connection.responseCode}")
            val totalBytes = connection.contentLengthLong
            // contentLengthLong is -1 when the server sends no length, so the range
            // 1..MAX_APK_BYTES rejects unknown and empty bodies along with anything over
            // 104,857,600 bytes.
            if (totalBytes !in 1..MAX_APK_BYTES) throw IllegalArgumentException("APK exceeds size limit")
            val digest = MessageDigest.getInstance("SHA-256")
            var totalRead = 0L
            var lastReportedPercent = -1
            // Publishes progress only when the whole percentage changes.
            fun reportProgress() {
                val percent = UpdateDownloadProgress.percent(totalRead, totalBytes)
                if (percent == lastReportedPercent) return
                lastReportedPercent = percent
                publishDownloadProgress(totalRead, totalBytes)
            }
            // Shows 0% before the first read.
            reportProgress()
            connection.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        totalRead += read
                        // Checked again while streaming in case the body is longer than the
                        // declared length.
                        if (totalRead > MAX_APK_BYTES) throw IllegalArgumentException("APK exceeds size limit")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        reportProgress()
                    }
                }
            }
            if (totalRead <= 0) throw IllegalArgumentException("empty APK")
            val actualSha256 = digest.digest().toHex()
            if (actualSha256 != update.sha256) throw IllegalArgumentException("APK checksum mismatch")
            // The final name appears only after the hash matches, so a destination file always
            // holds verified bytes.
            if (!temporary.renameTo(destination)) throw IllegalArgumentException("cannot finalize update APK")
            destination
        } finally {
            connection.disconnect()
            // After a successful rename the part file is gone; on any failure this removes the
            // partial or unverified data.
            if (temporary.exists()) temporary.delete()
        }
    }

    private fun install(apk: File) {
        // On Android O and later, installing needs the per-app unknown-sources permission; without
        // it the user is first sent to settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canRequestPackageInstalls()) {
            pendingApk = apk
            MaterialAlertDialogBuilder(activity)
                .setTitle("允许安装更新")
                .setMessage("请允许安装未知应用后返回，系统将继续安装新版本。")
                .setPositiveButton("去设置") { _, _ ->
                    waitingForInstallPermission = true
                    activity.startActivity(Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    ))
                }
                .setNegativeButton("暂不更新") { _, _ -> continueApp() }
                .setOnCancelListener { continueApp() }
                .show()
            return
        }
        try {
            // getUriForFile throws when no provider matches this authority or the file lies
            // outside its paths; the catch below handles that.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
            // Set before startActivity so that the resume after the installer closes reaches
            // continueApp; reset in the catch if the launch fails.
            waitingForInstaller = true
            activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME_TYPE)
                // Grants the installer temporary read access to the content URI, since it cannot
                // open the app's cache directory itself.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
        } catch (exception: Exception) {
            waitingForInstaller = false
            Log.w(TAG, "update install failed", exception)
            Toast.makeText(activity, "无法打开系统安装器，继续打开应用", Toast.LENGTH_LONG).show()
            continueApp()
        }
    }

    /**
     * Below Android O no runtime check exists, so this is always true there.
     */
    private fun canRequestPackageInstalls(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()

    private fun currentVersionCode(): Long {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // longVersionCode also carries the major version bits, so the long form is used wherever
        // it exists.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
        else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
    }

    private fun continueApp() {
        hideLoading()
        // When the activity is already finishing, onContinue is skipped.
        if (!continued && !activity.isFinishing) {
            continued = true
            onContinue()
        }
    }

    private fun publishDownloadProgress(downloadedBytes: Long, totalBytes: Long) {
        activity.runOnUiThread {
            // Skips updates that arrive after the activity has begun finishing.
            if (activity.isFinishing) return@runOnUiThread
            loadingBar?.apply {
                isIndeterminate = false
                max = 100
                progress = UpdateDownloadProgress.percent(downloadedBytes, totalBytes)
            }
            loadingDetail?.text = UpdateDownloadProgress.label(downloadedBytes, totalBytes)
        }
    }

    private fun showLoading(message: String, determinate: Boolean = false) {
        if (activity.isFinishing) return
        // Replaces any dialog already showing, so at most one loading dialog exists.
        hideLoading()
        // 24dp in pixels, for example 66 px at a density of 2.75.
        val padding = (24 * activity.resources.displayMetrics.density).toInt()
        val progressBar = if (determinate) {
            ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                isIndeterminate = false
                max = 100
                progress = 0
            }
        } else {
            ProgressBar(activity).apply { isIndeterminate = true }
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Only the download dialog has a byte-count label, so it starts from label(0, 0) until the
        // first progress post.
        val detailView = if (determinate) TextView(activity).apply {
            gravity = Gravity.CENTER
            textSize = 13f
            text = UpdateDownloadProgress.label(0, 0)
            setPadding(0, (8 * activity.resources.displayMetrics.density).toInt(), 0, 0)
        } else {
            null
        }
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(progressBar)
            detailView?.let(::addView)
        }
        loadingBar = progressBar
        loadingDetail = detailView
        loadingDialog = MaterialAlertDialogBuilder(activity)
            .setTitle(message)
            .setView(container)
            .setCancelable(false)
            .create()
            .apply { show() }
    }

    private fun hideLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
        loadingBar = null
        loadingDetail = null
    }

    companion object {
        private const val TAG = "StartupUpdate"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val BUFFER_SIZE = 8 * 1024
        private const val MAX_APK_BYTES = 100L * 1024L * 1024L

        /**
         * Each byte becomes two lowercase hex digits with negative bytes as their unsigned value
         * (-1 becomes "ff"), giving 64 characters for a SHA-256 digest to compare with
         * update.sha256.
         */
        private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }
    }
}
