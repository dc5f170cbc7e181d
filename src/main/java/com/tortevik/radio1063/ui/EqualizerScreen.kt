/*
 * Renders controls for an Android Equalizer. With no equalizer it shows only a centered message;
 * otherwise it reads the band count and level range once and draws one labeled slider per band.
 * Each slider starts at the band's current level and writes every change straight back to the
 * equalizer.
 */
package com.tortevik.radio1063.ui

import android.media.audiofx.Equalizer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun EqualizerScreen(
    equalizer: Equalizer?,
    modifier: Modifier = Modifier
) {
    // Returning early keeps all later calls off a null equalizer.
    if (equalizer == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Equalizer not available")
        }
        return
    }
    val numBands = equalizer.numberOfBands
    // Index 0 is the lowest and index 1 the highest band level accepted, and together they bound
    // every slider.
    val minEQLevel = equalizer.bandLevelRange[0]
    val maxEQLevel = equalizer.bandLevelRange[1]
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Equalizer", modifier = Modifier.padding(bottom = 24.dp), style = MaterialTheme.typography.headlineMedium)
        for (band in 0 until numBands) {
            // Band indices are passed as Short, and the frequency below uses integer division, so
            // 60000 mHz shows as 60Hz.
            val bandIdx = band.toShort()
            // Center frequency is reported in milliHertz
            val freqHz = equalizer.getCenterFreq(bandIdx) / 1000
            // The remembered state is tied to its place in the loop, so each band keeps its own
            // value, read once and not refreshed from the equalizer afterward.
            var sliderValue by remember {
                mutableFloatStateOf(equalizer.getBandLevel(bandIdx).toFloat())
            }
            Row(Modifier.fillMaxWidth().padding(vertical=8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("${freqHz}Hz", modifier = Modifier.width(60.dp), style = MaterialTheme.typography.bodyMedium)
                // The float is truncated toward zero before narrowing, so -150.7 is sent as -150;
                // exceptions from setBandLevel are ignored.
                Slider(
                    value = sliderValue,
                    onValueChange = {
                        sliderValue = it
                        val v = it.toInt().toShort()
                        try { equalizer.setBandLevel(bandIdx, v) } catch(_:Exception){}
                    },
                    modifier = Modifier.weight(1f).padding(horizontal=8.dp),
                    valueRange = minEQLevel.toFloat()..maxEQLevel.toFloat()
                )
            }
        }
    }
}
