package com.tortevik.radio1063.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortevik.radio1063.Station

// Station card: a cover, the station name and a play or now-playing icon.
@Composable
private fun StationCard(
    station: Station,
    side: Dp,
    logo: Bitmap?,
    isCurrent: Boolean,
    playing: Boolean,
    onClick: () -> Unit
) {
    // The 8.dp padding on each side takes 16.dp back, so the inner width equals side. For example,
    // a side of 120.dp gives a 136.dp card.
    val card = side + 16.dp
    // Clip comes before background and clickable, so the tint and the touch ripple stay inside the
    // rounded corners. Padding comes last, so the padded edge is tinted and clickable too.
    Column(
        modifier = Modifier
            .width(card)
            .clip(RoundedCornerShape(18.dp))
            .background(
                if (isCurrent) accentColor(station.accent).copy(alpha = 0.10f)
                else Theme.controlSoft.copy(alpha = 0.5f)
            )
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        StationCover(station, logo, side, rounded = 14.dp)
        Row(
            modifier = Modifier.width(side).padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight gives the name only the width the icon leaves. A long name is cut to one line
            // instead of pushing the icon out.
            Text(
                station.name,
                color = Theme.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            // A current station that is paused keeps the play icon, drawn in its accent colour.
            Icon(
                if (isCurrent && playing) Icons.Filled.GraphicEq else Icons.Filled.PlayCircleFilled,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (isCurrent) accentColor(station.accent) else Theme.inkSoft
            )
        }
    }
}
