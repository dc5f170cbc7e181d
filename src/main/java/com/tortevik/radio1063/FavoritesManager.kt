/*
 * Keeps favourite station ids in shared preferences and mirrors them in a StateFlow, so observers
 * see each toggle at once while the disk write runs in the background.
 */
package com.tortevik.radio1063

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FavoritesManager(context: Context) {
    private val prefs = context.getSharedPreferences("radio_favorites", Context.MODE_PRIVATE)
    private val _favorites = MutableStateFlow(getFavoritesFromPrefs())
    val favorites: StateFlow<Set<String>> = _favorites.asStateFlow()

    private fun getFavoritesFromPrefs(): Set<String> {
        // Copied so the flow holds its own set.
        return prefs.getStringSet("favorite_stations", emptySet())?.toSet() ?: emptySet()
    }

    fun isFavorite(stationId: String): Boolean {
        return _favorites.value.contains(stationId)
    }

    fun toggleFavorite(stationId: String) {
        // A fresh set is built so the StateFlow sees a new value and emits it.
        val current = _favorites.value.toMutableSet()
        if (current.contains(stationId)) {
            current.remove(stationId)
        } else {
            current.add(stationId)
        }
        _favorites.value = current
        prefs.edit().putStringSet("favorite_stations", current).apply()
    }
}
