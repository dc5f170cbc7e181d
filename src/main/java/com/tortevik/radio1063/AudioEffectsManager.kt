/*
 * Holds one process-wide equalizer and bass boost attached to a player's audio session.
 * initEffects replaces any earlier pair and releaseEffects frees it, so the getters return null
 * before initialisation, after release, or when initialisation fails.
 */
package com.tortevik.radio1063

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.util.Log

object AudioEffectsManager {
    
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null

    fun getEqualizer(): Equalizer? = equalizer
    fun getBassBoost(): BassBoost? = bassBoost

    fun initEffects(audioSessionId: Int) {
        // Session id 0 is rejected, and any existing effects are left untouched.
        if (audioSessionId == 0) return
        // Earlier effects are released first, so only one pair exists per session change.
        releaseEffects()

        try {
            equalizer = Equalizer(0, audioSessionId).apply {
                enabled = true
            }

            bassBoost = BassBoost(0, audioSessionId).apply {
                enabled = true
            }

            Log.d("AudioEffectsManager", "Audio effects initialized successfully for session: $audioSessionId")
        } catch (e: Exception) {
            Log.e("AudioEffectsManager", "Error initializing effects", e)
        }
    }

    fun releaseEffects() {
        try {
            equalizer?.release()
            bassBoost?.release()
        } catch (e: Exception) {
            Log.e("AudioEffectsManager", "Error releasing effects", e)
        } finally {
            equalizer = null
            bassBoost = null
        }
    }
}
