/*
 * Draws a rounded square station tile at a given size. StationCover gets its fill from
 * coverBackground. It then shows the logo fitted inside, or falls back to GeneratedCover when
 * there is no logo. GeneratedCover stacks a mark, the station's short text and, on larger tiles,
 * its subtitle. Every padding and font size scales from the single side value, so one composable
 * serves all tile sizes.
 */
package com.tortevik.radio1063.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortevik.radio1063.Station
import com.tortevik.radio1063.StationArtwork

/**
 * The station badge. If a logo is available, it is drawn on a backdrop sampled
 * from it; otherwise the station gets a generated monogram badge.
 */
@Composable
fun StationCover(
    station: Station,
    logo: Bitmap?,
    side: Dp,
    modifier: Modifier = Modifier,
    corner: Dp = side / 7,
) {
    // The clip comes before the background so the fill follows the rounded corners, and the border
    // reuses the same shape to line up with the clip.
    Box(
        modifier = modifier
            .size(side)
            .clip(RoundedCornerShape(corner))
            .background(coverBackground(station, logo))
            .border(0.5.dp, Theme.hairline, RoundedCornerShape(corner)),
        contentAlignment = Alignment.Center,
    ) {
        if (logo != null) {
            // The padding takes 18% of the side on each edge, so a 100dp tile leaves a 64dp square
            // for the logo, and Fit keeps the logo's aspect ratio inside it.
            Image(
                bitmap = logo.asImageBitmap(),
                contentDescription = station.name,
                modifier = Modifier.fillMaxSize().padding(side * 0.18f),
                contentScale = ContentScale.Fit,
            )
        } else {
            GeneratedCover(station = station, side = side)
        }
    }
}

/**
 * Builds the fallback badge, inset by 10% of the side on every edge.
 */
@Composable
private fun GeneratedCover(station: Station, side: Dp) {
    Column(
        modifier = Modifier.padding(side * 0.1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StationMark(
            false,
            side * 0.045f,
            side * 0.2f,
        )
        // The font size treats the dp value as sp, so a 100dp tile gets 19sp text.
        Text(
            text = station.mark,
            modifier = Modifier.padding(top = side * 0.06f),
            color = Theme.ink,
            fontSize = (side.value * 0.19f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // The small label is shown only at the larger tile sizes.
        if (station.subtitle.isNotEmpty() && side > 90.dp) {
            // At 120dp this label is about 5.4sp, upper-cased and allowed two centered lines.
            Text(
                text = station.subtitle.uppercase(),
                color = Theme.inkSoft,
                fontSize = (side.value * 0.045f).sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (side.value * 0.006f).sp,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}

@Composable
fun coverBackground(
    station: Station,
    logo: Bitmap?,
): Color {
    // Yields null when there is no logo or when the backdrop call itself returns null.
    val sampledBackdrop = logo?.let(StationArtwork::backdrop)
    // Without a sampled colour, the accent is used at 10% opacity as a faint tint.
    return if (sampledBackdrop != null) Color(sampledBackdrop) else accentColor(station.accent).copy(alpha = 0.10f)
}
