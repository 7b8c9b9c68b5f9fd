/*
 * Records microphone audio as AAC in an MPEG-4 temp file in the app cache. start creates the file
 * and a running recorder, and stop ends and releases that recorder. stop returns the file only if
 * stopping succeeded.
 */
package com.valnerex.danmaku.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

class VoiceRecorder(context: Context) {
    private val appContext = context.applicationContext
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    @Throws(IOException::class)
    fun start(): File {
        val file = File.createTempFile("voice_clone_", ".m4a", appContext.cacheDir)
        outputFile = file
        // The Context constructor exists from API 31 (S); older versions use the no-argument one.
        recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(appContext) else MediaRecorder()).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(128_000)
            setAudioSamplingRate(44_100)
            setOutputFile(file.absolutePath)
            try {
                prepare()
                start()
            } catch (e: Exception) {
                // The exception leaves the assignment to recorder undone, so isRecording is
                // unchanged.
                release()
                file.delete()
                outputFile = null
                throw e
            }
        }
        return file
    }

    val isRecording: Boolean
        get() = recorder != null

    fun stop(): File? {
        val active = recorder ?: return null
        // Fields are cleared first, so a second stop call returns null.
        recorder = null
        val file = outputFile
        outputFile = null
        val stopped = try {
            active.stop()
            true
        } catch (e: RuntimeException) {
            // A recording that received no audio data fails to stop; its file is not valid.
            false
        }
        active.release()
        if (!stopped) file?.delete()
        return file.takeIf { stopped }
    }
}
