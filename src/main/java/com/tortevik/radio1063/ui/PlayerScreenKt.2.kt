package com.tortevik.radio1063.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tortevik.radio1063.NetworkStatus
import com.tortevik.radio1063.PlaybackStatus
import com.tortevik.radio1063.PlayerViewModel
import com.tortevik.radio1063.R
import com.tortevik.radio1063.RadioState
import com.tortevik.radio1063.Station

// Now-playing title and status line, the mute and volume row, and the transport and notice rows.
@Composable
private fun Controls(
    vm: PlayerViewModel,
    station: Station,
    status: PlaybackStatus,
    nowPlaying: String?,
    needsRetry: Boolean,
    unit: Dp,
    align: Alignment.Horizontal,
    wide: Boolean,
) {
    // Volume comes from the view model, but mute is read from the shared RadioState, so the icon
    // follows mute changes made elsewhere.
    val volume by vm.volume.collectAsStateWithLifecycle()
    val muted by RadioState.muted.collectAsStateWithLifecycle()
    val saving by vm.saving.collectAsStateWithLifecycle()
    val online by NetworkStatus.isOnline().collectAsStateWithLifecycle()
    val metered by NetworkStatus.isMetered().collectAsStateWithLifecycle()
    val playing = status == PlaybackStatus.PLAYING
    // Only an exact CenterHorizontally counts as centred; any other alignment gives start-aligned
    // title text and notices.
    val centred = align == Alignment.CenterHorizontally

    // Row spacing scales with unit, e.g. 40dp gives 18dp between rows.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = align, verticalArrangement = Arrangement.spacedBy(unit * 0.45f)) {
        val track = nowPlaying ?: station.subtitle.ifEmpty { station.name }
        // Line height is 1.1×unit clamped to 22–40, while font size is 0.9×unit clamped to 18–34.
        // For example, unit 30 gives 27sp text on 33sp lines, and unit 50 hits both caps at 34/40.
        val trackPx = (unit.value * 1.1f).coerceIn(22f, 40f)
        Text(
            text = track,
            color = Theme.ink,
            fontSize = (unit.value * 0.9f).coerceIn(18f, 34f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = trackPx.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            textAlign = if (centred) TextAlign.Center else TextAlign.Start,
            modifier = Modifier.fillMaxWidth(),
        )

        // Status line - a live dot plus the state word.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (playing) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(Theme.live))
            }
            // Any status other than PLAYING or BUFFERING is labelled as paused.
            val statusLabel = when (status) {
                PlaybackStatus.PLAYING -> R.string.on_air
                PlaybackStatus.BUFFERING -> R.string.connecting
                else -> R.string.paused
            }
            // The start gap exists only when the live dot is drawn, so the label stays flush
            // otherwise.
            Text(
                text = stringResource(statusLabel).uppercase(),
                color = Theme.inkSoft,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.4.sp,
                modifier = Modifier.padding(start = if (playing) 7.dp else 0.dp),
            )
        }

        // Mute button + volume slider, side by side beneath the title.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            val muteIcon = if (muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp
            val muteDesc = stringResource(if (muted) R.string.a11y_unmute else R.string.a11y_mute)
            // Padding sits inside the clickable, so the touch target is 56dp when wide (14+28+14)
            // and 38dp otherwise. Clipping first keeps the ripple circular.
            Icon(
                imageVector = muteIcon,
                contentDescription = muteDesc,
                tint = if (muted) Theme.live else Theme.inkSoft,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = vm::toggleMute)
                    .padding(if (wide) 14.dp else 9.dp)
                    .size(if (wide) 28.dp else 20.dp),
            )
            // The Slider's default range is 0..1, so volume is expected in that range.
            Slider(
                value = volume,
                onValueChange = vm::setVolume,
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                colors = SliderDefaults.colors(thumbColor = Theme.control, activeTrackColor = Theme.control),
            )
        }

        // Transport.
        TransportRow(vm, playing, unit, wide)

        // Saving, connectivity and retry notices.
        Notices(station, saving, online, metered, playing, needsRetry, vm::retry, centred)
    }
}
