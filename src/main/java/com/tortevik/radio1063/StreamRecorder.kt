/*
 * Copies a live HTTP stream byte for byte into a timestamped file while reporting its progress.
 * startRecording first ends any earlier session, then starts two coroutines on one IO scope. A
 * ticker raises elapsedTime once a second, and a copy job connects, checks the response and writes
 * chunks until it is cancelled or the stream ends. The copy job publishes its connection so that
 * stopRecording, called from another thread, can break a blocked read. Ending normally sets IDLE,
 * a failure sets ERROR, and stopRecording always leaves IDLE.
 */
package com.tortevik.radio1063

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

enum class RecordingState { IDLE, RECORDING, ERROR }

/**
 * Saves the raw bytes of a stream to a file in the app's storage, from [startRecording] until
 * [stopRecording].
 */
class StreamRecorder(context: Context) {

    /**
     * getExternalFilesDir returns null when external storage is unavailable, and then recordings
     * go to internal storage instead.
     */
    private val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "recordings")
    /**
     * The SupervisorJob keeps one failing child from cancelling the scope, so later recordings can
     * still launch. The IO dispatcher carries the blocking network reads and file writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _recordingState = MutableStateFlow(RecordingState.IDLE)
    val recordingState: StateFlow<RecordingState> = _recordingState.asStateFlow()

    private val _elapsedTime = MutableStateFlow(0)

    /** Whole seconds since the recording started. */
    val elapsedTime: StateFlow<Int> = _elapsedTime.asStateFlow()

    private var recordJob: Job? = null
    private var tickJob: Job? = null

    /** Set from the copy coroutine, disconnected from the caller's thread by [stopRecording]. */
    @Volatile
    private var connection: HttpURLConnection? = null

    /**
     * Both counters reset here. The ticker starts before the connection is made, so elapsedTime
     * includes the connect time: a 3 s connect shows 3 before any byte is written.
     */
    fun startRecording(url: String) {
        // Ends any earlier copy, so only one connection is ever open.
        stopRecording()
        _elapsedTime.value = 0
        _recordingState.value = RecordingState.RECORDING

        val tick = scope.launch {
            while (isActive) {
                delay(1_000)
                _elapsedTime.value += 1
            }
        }
        tickJob = tick

        recordJob = scope.launch {
            var conn: HttpURLConnection? = null
            try {
                // The 15 s read timeout also covers a live stream that stalls. No bytes for 15 s
                // makes read throw, and the catch below turns that into ERROR.
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("User-Agent", "Mozilla/5.0")
                }
                // The connection is published before the blocking responseCode call, so a stop
                // during the connect can already disconnect it.
                connection = conn
                // A refused stream fails the same way as a broken one.
                val code = conn.responseCode
                // For example, a 404 throws IOException("HTTP 404"), which the catch reports as
                // ERROR before any file is created.
                if (code !in 200..299) throw IOException("HTTP $code")

                dir.mkdirs()
                // Locale.US keeps the digits ASCII on every device. Names are unique only to the
                // second.
                val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
                val file = File(dir, "recording-$stamp.mp3")
                conn.inputStream.use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(8 * 1024)
                        // isActive is checked only between reads. A read that is blocked does not
                        // see the cancellation, which is why stopRecording also disconnects.
                        while (isActive) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            // Unbuffered, so the file holds everything received so far.
                            output.write(buffer, 0, n)
                        }
                    }
                }
                // The server ended the stream by itself: the recording is over.
                if (isActive) {
                    // This cancels this run's own ticker through the captured tick, not the
                    // tickJob field, which a later start may already have replaced.
                    tick.cancel()
                    _recordingState.value = RecordingState.IDLE
                }
            } catch (e: Exception) {
                // After stopRecording the job is already cancelled, so the failure its disconnect
                // causes is not an error.
                if (isActive) {
                    Log.e("StreamRecorder", "Error recording stream", e)
                    tick.cancel()
                    _recordingState.value = RecordingState.ERROR
                }
            } finally {
                // The connection is closed on every exit path: end of stream, failure, or
                // cancellation.
                conn?.disconnect()
            }
        }
    }

    /**
     * This can be called when nothing is running, since every step is null-guarded. It also clears
     * an ERROR state back to IDLE.
     */
    fun stopRecording() {
        // Cancelled before the disconnect, so the copy sees the read failure as a stop.
        recordJob?.cancel()
        recordJob = null
        // Closing the connection ends a read that is blocked waiting for bytes.
        connection?.disconnect()
        connection = null
        tickJob?.cancel()
        tickJob = null
        _recordingState.value = RecordingState.IDLE
    }
}
