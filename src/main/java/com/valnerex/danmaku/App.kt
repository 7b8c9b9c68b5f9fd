/*
 * Application startup: forces light mode, starts SlsLogger, and blocks onCreate while remote
 * config is fetched with an 8-second limit, then logs app_start.
 */
package com.valnerex.danmaku

import android.app.Application
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import com.valnerex.danmaku.api.AppRemoteConfig
import com.valnerex.danmaku.sls.SlsLogger
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class App : Application() {
    private companion object {
        const val TAG = "App"
    }

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        SlsLogger.init()
        loadApiConfig()
        SlsLogger.info(
            "app_start",
            mapOf("version" to "20261029.102400")
        )
    }

    // 同步拉取远程配置，最多等待 8 秒；失败时仅记录日志
    private fun loadApiConfig() {
        val executor = Executors.newSingleThreadExecutor()
        try {
            // get waits on the calling main thread and throws TimeoutException after 8 seconds.
            val config = executor.submit(Callable { AppRemoteConfig.fetch() })
                .get(8, TimeUnit.SECONDS)
            // A null config makes !! throw, and the catch handles it like any other failure.
            AppRemoteConfig.initialize(this, config!!, "prd")
        } catch (exception: Exception) {
            Log.e(TAG, "failed to read app config", exception)
            // Failures thrown by fetch arrive wrapped in ExecutionException, so its cause is
            // reported when present.
            SlsLogger.networkError(
                target = "https://config-bucket.example/appconfig.json",
                error = exception.cause ?: exception,
                extra = mapOf("stage" to "app_config")
            )
        } finally {
            // Interrupts a fetch still running after a timeout and frees the worker thread.
            executor.shutdownNow()
        }
    }
}
