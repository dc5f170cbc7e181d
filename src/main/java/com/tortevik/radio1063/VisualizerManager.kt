/*
 * Keeps at most one platform Visualizer attached to an audio session and publishes its FFT
 * captures as a StateFlow. initVisualizer releases any earlier instance, sizes the capture,
 * registers a listener for FFT data only and enables it. releaseVisualizer frees the native object
 * and resets the flow to an empty array, so collectors can tell that no capture is live.
 */
package com.tortevik.radio1063

import android.media.audiofx.Visualizer
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VisualizerManager {

    /**
     * This is shared process-wide because the manager is an object, so a second init for another
     * session replaces the first.
     */
    private var visualizer: Visualizer? = null

    private val _fftData = MutableStateFlow(ByteArray(0))

    /** The latest FFT capture in the Visualizer's byte layout; empty while nothing is captured. */
    val fftData: StateFlow<ByteArray> = _fftData.asStateFlow()

    /**
     * The session id is the player's audio session, and captures come from whatever that session
     * plays.
     */
    fun initVisualizer(audioSessionId: Int) {
        // Only one visualizer ever holds native resources.
        releaseVisualizer()

        try {
            // getCaptureSizeRange returns the minimum and maximum sizes. Index 1 is the maximum.
            visualizer = Visualizer(audioSessionId).apply {
                // The largest capture gives the finest frequency bins (1024 where the range is unknown).
                captureSize = Visualizer.getCaptureSizeRange()?.get(1) ?: 1024
                // The rate is in milliHertz, and half the maximum rate is requested here. Waveform
                // capture is off, so only onFftDataCapture fires.
                setDataCaptureListener(
                    object : Visualizer.OnDataCaptureListener {
                        override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {}

                        override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                            // The platform reuses its buffer, so a copy is published to give
                            // collectors a new value each time.
                            if (fft != null) _fftData.value = fft.copyOf()
                        }
                    },
                    Visualizer.getMaxCaptureRate() / 2,
                    /* waveform = */ false,
                    /* fft = */ true,
                )
                // Capture is enabled last, after the size and the listener are set, because the
                // capture size cannot be changed while enabled.
                enabled = true
            }

            Log.d("VisualizerManager", "Visualizer initialized successfully for session: $audioSessionId")
        } catch (e: Exception) {
            // Creating a visualizer throws on devices that refuse it (e.g. without the permission).
            Log.e("VisualizerManager", "Error initializing visualizer", e)
        }
    }

    /**
     * finally clears the field and the data even when release throws, so a later init starts clean
     * and collectors stop drawing stale bars.
     */
    fun releaseVisualizer() {
        try {
            visualizer?.release()
        } catch (e: Exception) {
            Log.e("VisualizerManager", "Error releasing visualizer", e)
        } finally {
            visualizer = null
            _fftData.value = ByteArray(0)
        }
    }
}
