package com.tortevik.radio1063.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortevik.radio1063.R
import com.tortevik.radio1063.Station

// Notices picks the message shown for connection, metered-data and
// stream-error states; Notice draws one icon with its text.

@Composable
private fun Notices(
    station: Station,
    saving: Boolean,
    online: Boolean,
    metered: Boolean,
    playing: Boolean,
    needsRetry: Boolean,
    retry: () -> Unit,
    centred: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = if (centred) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        // Offline wins over the cost notice, so at most one of the two shows, and the cost notice
        // needs both a metered connection and active playback.
        when {
            !online -> Notice(Icons.Filled.WifiOff, Theme.live, stringResource(R.string.offline))
            metered && playing -> Notice(
                Icons.Filled.SignalCellularAlt,
                Theme.inkSoft,
                stringResource(R.string.cellular_cost, station.megabytesPerHour(saving)),
            )
        }
        // This sits outside the when, so the retry row can appear alongside the offline notice.
        if (needsRetry) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Notice(Icons.Filled.WifiOff, Theme.live, stringResource(R.string.error_stream))
                TextButton(onClick = retry) { Text(stringResource(R.string.retry)) }
            }
        }
    }
}

@Composable
private fun Notice(icon: ImageVector, tint: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null description leaves the icon to screen readers as decoration; the text carries the
        // meaning.
        Icon(icon, null, modifier = Modifier.size(13.dp), tint = tint)
        // Only the icon takes the tint; the text always uses inkSoft, and longer messages stop at
        // two lines.
        Text(
            text = text,
            modifier = Modifier.padding(start = 7.dp),
            color = Theme.inkSoft,
            fontSize = 12.sp,
            maxLines = 2,
        )
    }
}
