package com.tortevik.radio1063.ui

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortevik.radio1063.R
import com.tortevik.radio1063.Station
import java.util.Locale

// Header row with a manage button above a horizontally scrolling list of stations.
@Composable
private fun StationCarousel(
    stations: List<Station>,
    current: Station,
    playing: Boolean,
    logos: Map<String, Bitmap>,
    side: Dp,
    pad: Dp,
    select: (Station) -> Unit,
    manage: () -> Unit
) {
    Column(Modifier.padding(top = 14.dp, bottom = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = pad), verticalAlignment = Alignment.Bottom) {
            // The weight gives the titles the leftover width, so the manage button keeps its full
            // size.
            Column(Modifier.weight(1f)) {
                // Locale.ROOT keeps the uppercasing the same on every device locale.
                Text(stringResource(R.string.discover).uppercase(Locale.ROOT), color = Theme.inkSoft,
                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
                Text(stringResource(R.string.other_stations), color = Theme.ink,
                    fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            // Clip comes before clickable so the ripple stays inside the rounded corners. Padding
            // comes after it so the padding is part of the touch area.
            Row(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = manage)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Tune, null, Modifier.size(15.dp), tint = Theme.brand)
                Text(stringResource(R.string.manage_stations), modifier = Modifier.padding(start = 5.dp),
                    color = Theme.brand, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Content padding lets cards scroll to the screen edge while the first card still lines up
        // with the header.
        LazyRow(
            contentPadding = PaddingValues(horizontal = pad),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keys must be unique, so duplicate station ids make Compose throw. Keys keep each
            // card's state with its station when the list changes. A station without a logo gets
            // null, and the current station is matched by id.
            items(stations, key = { it.id }) { st ->
                StationCard(st, logos[st.id], st.id == current.id, playing, side,
                    onClick = { select(st) })
            }
        }
    }
}
