package com.tortevik.radio1063

import android.content.Context
import org.json.JSONObject

/**
 * The one place station choices are read and changed.
 *
 * The station arrangement (order + the current selection) is stored in [Prefs].
 */
object StationStore {
    /** All stations in the user's chosen order. */
    fun all(context: Context): List<Station> = StationCatalog.arranged(context)

    /** The current station; the catalog always resolves one. */
    fun current(context: Context): Station = StationCatalog.station(context, Prefs(context).stationID)

    /** Make [station] current. */
    fun select(context: Context, station: Station) {
        Prefs(context).stationID = station.id
    }

    /** Whether [station] was added by the user (removable) rather than built in. */
    fun isUserAdded(context: Context, station: Station): Boolean =
        userStations(context).any { it.id == station.id }

    /** User-added stations, stored as JSON in [Prefs]. */
    private fun userStations(context: Context): List<Station> = Station.listFromJSON(Prefs(context).userStations)

    /** Add a user station; one whose id already exists is ignored. */
    fun add(context: Context, station: Station) {
        // Checks built-in ids too, so a user station can never share an id with one.
        if (all(context).any { it.id == station.id }) return
        val prefs = Prefs(context)
        // Must be saved before the order is rewritten, since all() reads these stations.
        prefs.userStations = Station.listToJSON(userStations(context) + station)
        // Save the arrangement now that it includes the new station.
        prefs.order = all(context).map { it.id }
    }

    /** Remove a user station, never a built-in one. Selection falls back if it was the current. */
    fun remove(context: Context, station: Station) {
        if (!isUserAdded(context, station)) return
        val prefs = Prefs(context)
        prefs.userStations = Station.listToJSON(userStations(context).filter { it.id != station.id })
        // Read after the removal so the saved order and the fallback exclude the removed station;
        // with none left the selection becomes null.
        val remaining = all(context)
        prefs.order = remaining.map { it.id }
        if (prefs.stationID == station.id) {
            prefs.stationID = remaining.firstOrNull()?.id
        }
    }

    /** Give any station a custom name; blank or the original name clears it. */
    fun rename(context: Context, station: Station, name: String) {
        val prefs = Prefs(context)
        val trimmed = name.trim()
        val original = StationCatalog.originalName(context, station.id)
        val names = StationCatalog.names(prefs).toMutableMap()
        // Only names that differ from the original are stored.
        if (trimmed.isEmpty() || trimmed == original) names.remove(station.id) else names[station.id] = trimmed
        prefs.names = JSONObject(names).toString()
    }

    /** The station [delta] places from [from] in the arranged order, wrapping. */
    fun step(context: Context, from: Station, delta: Int): Station? {
        val list = all(context)
        if (list.size < 2) return null
        // An unknown station steps from the first one.
        val index = list.indexOfFirst { it.id == from.id }.takeIf { it >= 0 } ?: 0
        // Kotlin's % keeps the sign of the left side, so the second modulo wraps negatives: index
        // 0, delta -1, size 3 gives 2.
        return list[((index + delta) % list.size + list.size) % list.size]
    }

    /** Move [station] by [by] places in the arrangement, clamped to the list. */
    fun move(context: Context, station: Station, by: Int) {
        val list = all(context).toMutableList()
        val index = list.indexOfFirst { it.id == station.id }
        if (index < 0) return
        // Moving past either end stops there; at the edge this is a no-op.
        val target = (index + by).coerceIn(0, list.size - 1)
        if (target == index) return
        list.add(target, list.removeAt(index))
        val prefs = Prefs(context)
        prefs.order = list.map { it.id }
    }
}
