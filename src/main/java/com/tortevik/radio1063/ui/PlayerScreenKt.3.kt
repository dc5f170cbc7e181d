package com.tortevik.radio1063.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tortevik.radio1063.PlayerViewModel
import com.tortevik.radio1063.R

// The transport controls: the previous, play/pause and next buttons,
// laid out in a row sized from the unit width.

/* ---------------------------------------------------------------- */

/**
 * Prev / play-pause / next row. The centre is a solid circle in the
 * control colour, its glyph in the canvas colour.
 */
@Composable
private fun TransportRow(
    vm: PlayerViewModel,
    playing: Boolean,
    unit: Dp,
    wide: Boolean,
) {
    // Sizes scale with the unit and are clamped at both ends.
    val play = if (wide) (unit * 2.8f).coerceIn(88.dp, 132.dp)
    else (unit * 2.0f).coerceIn(56.dp, 88.dp)
    // Narrow with unit 20.dp: 1.2 × 20 = 24.dp, inside 22..34.
    val side = if (wide) (unit * 1.8f).coerceIn(52.dp, 80.dp)
    else (unit * 1.2f).coerceIn(22.dp, 34.dp)
    val pad = if (wide) 16.dp else 10.dp
    // Unlike the sizes, the gap is not clamped and grows with the unit.
    val gap = if (wide) unit * 0.9f else unit * 0.5f
    // Click handlers are remembered per ViewModel instance.
    val prevClick = remember(vm) { { vm.step(-1) } }
    val playPauseClick = remember(vm) { { vm.toggle() } }
    val nextClick = remember(vm) { { vm.step(1) } }
    Row(
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Modifier order matters: clip, then clickable, then padding, so the circular ripple and
        // touch area include the padding. With narrow unit 20.dp the glyph is 28.dp and the target
        // 48.dp.
        Icon(
            Icons.Filled.SkipPrevious, stringResource(R.string.previous_station),
            modifier = Modifier
                .clip(CircleShape)
                .clickable(onClick = prevClick)
                .padding(pad)
                .size(side + 4.dp),
            tint = Theme.ink,
        )
        // Size comes before clip and background so the fill is exactly the play-sized circle, and
        // clickable after clip keeps the ripple inside it.
        Box(
            modifier = Modifier
                .size(play)
                .clip(CircleShape)
                .background(Theme.control)
                .clickable(onClick = playPauseClick),
            contentAlignment = Alignment.Center,
        ) {
            // Playing only picks the glyph and its label; the click always calls toggle().
            val icon = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow
            // The glyph is half the circle: wide with unit 40.dp gives a 112.dp circle and a 56.dp
            // glyph.
            Icon(
                icon, stringResource(if (playing) R.string.pause else R.string.play),
                modifier = Modifier.size(play * 0.5f),
                tint = Theme.canvas,
            )
        }
        Icon(
            Icons.Filled.SkipNext, stringResource(R.string.next_station),
            modifier = Modifier
                .clip(CircleShape)
                .clickable(onClick = nextClick)
                .padding(pad)
                .size(side + 4.dp),
            tint = Theme.ink,
        )
    }
}

/* ---------------------------------------------------------------- */
