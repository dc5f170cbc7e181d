package com.tortevik.radio1063.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp

/**
 * The three-band flag with its needle.
 *
 * Two facts drive the geometry:
 *   - the needle is TALLER than the flag (it pokes above and below it);
 *   - the knob straddles the needle's TOP.
 *
 * Call it with the size you want and it keeps every ratio for you.
 *
 *   - band thickness  ≈ 10.1% of the width
 *   - inter-band gap  ≈  4.1% of the width
 *   - needle height   ≈ 49%   of the width
 *   - needle width    ≈ 10.4% of the width
 *   - the knob        ≈ 21.7% of the width
 */
@Composable
fun BrandMark(width: Dp, modifier: Modifier = Modifier) {
    val bandThickness = width * 0.101f
    val gap = width * 0.041f
    // Three bands and two gaps fill the width exactly: at 100dp, 4.1dp gaps and 30.6dp bands.
    val bandWidth = (width - gap * 2) / 3
    val needleWidth = width * 0.104f
    val needleHeight = width * 0.49f
    val knobDiameter = width * 0.217f

    // Everything is centred in a box 0.62 of the width tall, so the 0.49 needle fits.
    Box(
        modifier.width(width).height(width * 0.62f),
        contentAlignment = Alignment.Center,
    ) {
        // the flag, three bands side by side
        Row(
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(flagBlue, flagRed, flagGreen).forEach { colour ->
                Box(
                    Modifier
                        .width(bandWidth)
                        .height(bandThickness)
                        .clip(RoundedCornerShape(50))
                        .background(colour),
                )
            }
        }

        // the needle, then the knob straddling the needle's TOP
        Box(
            Modifier
                .width(needleWidth)
                .height(needleHeight)
                .clip(RoundedCornerShape(50))
                .background(Theme.ink),
        )

        // The knob's lower edge sits 0.4 of its diameter below the needle top. At 100dp: needle
        // top 24.5dp above centre, this value 15.8dp.
        val knobTop = needleHeight / 2 - knobDiameter * 0.4f // needle top, less the part sunk inside the needle
        // At 100dp this is 26.7dp, putting the knob's centre above the needle top.
        val knobCentre = knobTop + knobDiameter / 2           // down to the knob's centre
        // Offset shifts drawing only; for layout the knob stays centred.
        Box(
            Modifier
                .offset(y = -knobCentre)   // lifts it up from the centre
                .size(knobDiameter)
                .clip(CircleShape)
                .background(Theme.ink),
        )
    }
}
