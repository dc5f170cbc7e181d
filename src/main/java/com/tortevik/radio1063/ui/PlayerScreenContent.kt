package com.tortevik.radio1063.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.tortevik.radio1063.PlaybackStatus
import com.tortevik.radio1063.PlayerViewModel
import com.tortevik.radio1063.Station
import com.tortevik.radio1063.VisualizerManager

/** Body of [PlayerScreen]: header, cover and controls, and the station carousel. */
internal class PlayerScreenContent(
    private val model: PlayerViewModel,
    private val stationState: State<Station>,
    private val statusState: State<PlaybackStatus>,
    private val aboutState: MutableState<Boolean>,
    private val settingsState: MutableState<Boolean>,
    private val logosState: State<Map<String, Bitmap>>,
    private val nowPlayingState: State<String>,
    private val needsRetryState: State<Boolean>,
    private val stationsState: State<List<Station>>,
    private val managingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val maxWidth = scope.maxWidth
        val maxHeight = scope.maxHeight
        // Landscape needs both a wider-than-tall box and at least 640dp of width, so a narrow
        // phone turned sideways keeps the vertical layout.
        val landscape = maxWidth > maxHeight && maxWidth >= 640.dp
        val shortSide = if (landscape) maxHeight else maxWidth
        // Sizes follow the short side so they stay the same when rotating. For example, 360dp
        // portrait width gives unit 15dp, gutter 21dp and gap 10.5dp.
        val unit = shortSide / 24f                 // base spacing unit
        val gutter = unit * 1.4f
        val gap = unit * 0.7f
        // This is the carousel card size, not the cover size.
        val artSize = if (landscape) unit * 4.0f else unit * 3.4f

        // Shrink the cover as the OS font scale grows (scale clamped to 1.0..1.5).
        val density = LocalDensity.current
        // Example: font scale 1.3 gives about 0.77, and any scale above 1.5 stays at about 0.67.
        val tight = 1f / density.fontScale.coerceIn(1.0f, 1.5f)

        // weight(1f) on the scrolling child takes only the space left after the header and
        // carousel, so those stay fixed while the middle scrolls.
        Column(modifier = Modifier.fillMaxSize()) {
            val station = stationState.value
            val playing = statusState.value == PlaybackStatus.PLAYING
            Header(station, playing, model, { aboutState.value = true }, { settingsState.value = true },
                modifier = Modifier.padding(horizontal = gutter, vertical = 4.dp))

            if (landscape) {
                // Horizontal distribution: logo column | action column. Scrolls if content
                // overflows (e.g. large OS font) instead of overlapping.
                Row(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = gutter),
                    horizontalArrangement = Arrangement.spacedBy(gutter),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Cover(
                        station = stationState.value,
                        bitmap = logosState.value[stationState.value.id],
                        maxLogo = minOf(maxHeight * 0.56f * tight, maxWidth * 0.34f),
                        status = statusState.value,
                    )
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(gap)) {
                        Controls(model, stationState.value, statusState.value, nowPlayingState.value, needsRetryState.value, unit, Alignment.Start, landscape)
                    }
                }
            } else {
                // Vertical flow: logo + visualizer + controls, centered. Scrolls
                // when the stack overflows (short phones / large OS font scale).
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                        .padding(horizontal = gutter, vertical = unit * 0.4f),
                    verticalArrangement = Arrangement.spacedBy(unit * 0.6f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The cover is capped at the width inside both gutters, so it never exceeds
                    // the padded column on narrow screens.
                    Cover(stationState.value, logosState.value[stationState.value.id], minOf(maxHeight * 0.30f * tight, maxWidth - gutter * 2), statusState.value)
                    // Spectrum only while playing.
                    if (statusState.value == PlaybackStatus.PLAYING) {
                        VisualizerComponent(VisualizerManager, Modifier.height(60.dp).padding(horizontal = gutter), Theme.ink)
                    }
                    Controls(model, stationState.value, statusState.value, nowPlayingState.value, needsRetryState.value, unit, Alignment.CenterHorizontally, landscape)
                }
            }

            // Saved-stations carousel below a hairline, shown only with more than one station.
            if (stationsState.value.size > 1) {
                // Carousel cards are sized from artSize, which follows the short side, so cards
                // keep the same size across rotation.
                HorizontalDivider(modifier = Modifier.padding(horizontal = gutter), color = Theme.hairline)
                StationCarousel(
                    stations = stationsState.value,
                    current = stationState.value,
                    playing = statusState.value == PlaybackStatus.PLAYING,
                    logos = logosState.value,
                    cardSize = artSize,
                    pad = gutter,
                    onSelect = model::select,
                    onManage = { managingState.value = true },
                )
            }
        }
    }
}
