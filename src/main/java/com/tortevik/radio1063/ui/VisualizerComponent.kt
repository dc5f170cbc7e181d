/*
 * Draws a live spectrum as 32 rounded bars rising from the bottom of a 100dp-high canvas, fed by
 * the FFT bytes that VisualizerManager publishes. Each new fftData value is turned once into a
 * magnitude per frequency bin, and the remembered result is reused across redraws until the bytes
 * change. The Canvas then splits those magnitudes into equal groups, averages each group and
 * scales it against a fixed ceiling to get a bar height.
 */
package com.tortevik.radio1063.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.tortevik.radio1063.VisualizerManager

import kotlin.math.abs
import kotlin.math.hypot

@Composable
fun VisualizerComponent(
    visualizerManager: VisualizerManager,
    modifier: Modifier = Modifier,
    barColor: Color = Color.Cyan
) {
    val fftData by visualizerManager.fftData.collectAsState()

    // Visualizer byte array: [Rfk, Ifk, Rfk, Ifk, ...]
    // Real and Imaginary are bytes from -128 to 127
    val magnitudes = remember(fftData) {
        val data = fftData
        if (data.isEmpty()) return@remember FloatArray(0)
        val n = data.size
        // n bytes hold n/2 complex pairs plus the packed DC and Nyquist values, so there are n/2+1
        // bins; for example, 1024 bytes give 513 magnitudes.
        val result = FloatArray(n / 2 + 1)
        
        // DC component (0 Hz)
        result[0] = abs(data[0].toFloat())
        
        // Nyquist component (at index n/2)
        result[n / 2] = abs(data[1].toFloat())
        
        // Other frequency components
        for (k in 1 until n / 2) {
            val real = data[2 * k].toFloat()
            val imaginary = data[2 * k + 1].toFloat()
            // This is the length of the complex value, sqrt(real² + imaginary²); for example, real
            // 3 and imaginary -4 give 5.
            result[k] = hypot(real, imaginary)
        }
        result
    }

    // How many bars we want to display in the UI
    val displayBars = 32
    
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(100.dp) 
    ) {
        if (magnitudes.isEmpty()) return@Canvas

        val width = size.width
        val height = size.height
        
        // Each bar takes one unit and each gap half a unit, so 32 bars need 48 units; for example,
        // a width of 480 gives a bar width of 10 and a gap of 5.
        val barWidth = width / (displayBars * 1.5f) 
        val gap = barWidth * 0.5f
        
        val MAX_MAG = 128f // Typical max magnitude for Android Visualizer
        
        // Integer division drops the leftover bins; for example, 513/32 gives 16, so only indices
        // 0 to 511 are averaged. With fewer than 32 magnitudes this is 0, and every bar gets zero
        // height.
        val itemsPerBar = magnitudes.size / displayBars
        
        for (i in 0 until displayBars) {
            var sum = 0f
            for (j in 0 until itemsPerBar) {
                val idx = i * itemsPerBar + j
                if (idx < magnitudes.size) sum += magnitudes[idx]
            }
            val avgMag = if (itemsPerBar > 0) sum / itemsPerBar else 0f
            
            // Normalize and scale
            val normalizedHeight = (avgMag / MAX_MAG).coerceIn(0f, 1f)
            val barHeight = normalizedHeight * height
            
            val left = i * (barWidth + gap)
            // Canvas y grows downward, so subtracting the bar height anchors each bar to the
            // bottom edge.
            val top = height - barHeight
            
            drawRoundRect(
                color = barColor,
                topLeft = Offset(left, top),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2, barWidth / 2)
            )
        }
    }
}
