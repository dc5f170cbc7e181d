/*
 * Playback states held in RadioState.status, which starts at IDLE.
 */
package com.tortevik.radio1063

enum class PlaybackStatus { IDLE, BUFFERING, PLAYING, PAUSED, FAILED }
