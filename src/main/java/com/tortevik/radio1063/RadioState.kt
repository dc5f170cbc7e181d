package com.tortevik.radio1063

import kotlinx.coroutines.flow.MutableStateFlow

// Process-wide playback state.
object RadioState {
    /**
     * None of this is persisted. Every process starts with IDLE, no station and nothing playing.
     */
    val status = MutableStateFlow(PlaybackStatus.IDLE)
    val isPlaying = MutableStateFlow(false)
    val station = MutableStateFlow<Station?>(null)
    val nowPlaying = MutableStateFlow<String?>(null)
    val needsRetry = MutableStateFlow(false)

    /**
     * Whether the bytes currently arriving are the leaner stream variant.
     */
    val saving = MutableStateFlow(false)

    /**
     * Mute as the app has it.
     */
    val muted = MutableStateFlow(false)
}
