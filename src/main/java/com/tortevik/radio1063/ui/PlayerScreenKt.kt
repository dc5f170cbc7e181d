package com.tortevik.radio1063.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import com.tortevik.radio1063.FavoritesManager
import com.tortevik.radio1063.PlaybackStatus
import com.tortevik.radio1063.Station

private fun headerTag(tag: State<String>) = tag.value

private fun headerSleep(sleep: State<Int?>) = sleep.value

private fun headerMenuOpen(menu: MutableState<Boolean>) = menu.value

private fun setHeaderMenuOpen(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}

private fun headerSleepMenu(sleepMenu: MutableState<Boolean>) = sleepMenu.value

private fun setHeaderSleepMenu(sleepMenu: MutableState<Boolean>, value: Boolean) {
    sleepMenu.value = value
}

private fun headerFavorites(favorites: State<Set<String>>) = favorites.value

/**
 * Favorites are keyed by station id, so stations sharing an id toggle together.
 */
private fun toggleFavoriteStation(favoritesManager: FavoritesManager, station: Station) {
    favoritesManager.toggleFavorite(station.id)
}

private fun headerEqualizerMenu(equalizerMenu: MutableState<Boolean>) = equalizerMenu.value

private fun setHeaderEqualizerMenu(equalizerMenu: MutableState<Boolean>, value: Boolean) {
    equalizerMenu.value = value
}

// Station cover, dimmed while playback is not running.
@Composable
private fun Cover(station: Station, logo: Bitmap?, side: Dp, status: PlaybackStatus) {
    // Any status other than PLAYING targets 0.55, so the cover fades over the default animation
    // spec instead of snapping when playback starts or stops.
    val dim by animateFloatAsState(
        targetValue = if (status == PlaybackStatus.PLAYING) 1f else 0.55f,
        label = "cover"
    )
    val coverRadius = Theme.coverRadius
    // Alpha goes on through the modifier, so the logo and its rounded frame fade together.
    StationCover(station, logo, side, Modifier.alpha(dim), coverRadius)
}
