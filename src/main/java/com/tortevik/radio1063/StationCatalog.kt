package com.tortevik.radio1063

import android.content.Context
import org.json.JSONObject

/**
 * The resolved station lineup: a cached manifest if present, otherwise the
 * bundled asset, otherwise a single built-in fallback.
 */
object StationCatalog {

    /** Last resolved bundled/cached catalog. User-added stations are merged in dynamically. */
    @Volatile private var baseCache: List<Station>? = null

    val FALLBACK = Station(
        id = "1063fm",
        name = "106.3 FM",
        mark = "106.3",
        subtitle = "Milli musiqi, Milli radioda",
        audioURL = "https://audiostr.atv.az/106.3fm",
        audioKbps = 192,
        lowURL = null,
        lowKbps = null,
        website = "https://radio.example",
        accent = "#E8443A",
        logoAsset = "logo-1063fm",
        logoURL = null
    )

    /** Drops the resolved base catalog (call after the cached manifest changes). */
    fun invalidate() { baseCache = null }

    /** The full, resolved lineup in the built-in/network catalog's own order, without user customizations. */
    fun all(context: Context): List<Station> =
        baseCache ?: resolve(context).also { baseCache = it }

    /** The resolved lineup: the dynamic catalog plus personal stations, renamed and with the user's reorder applied. */
    fun arranged(context: Context): List<Station> {
        val prefs = Prefs(context)
        val names = names(prefs)
        // User stations go after the catalog, so unranked personal stations land at the end.
        // Custom names override by id.
        val merged = (all(context) + Station.listFromJSON(prefs.userStations))
            .map { station -> names[station.id]?.let { station.copy(name = it) } ?: station }
        // Custom order first, in rank order; any station not yet ranked (e.g. newly
        // added) keeps its original relative position, after the ranked ones.
        val rank = prefs.order.withIndex().associate { (index, id) -> id to index }
        // Unranked stations sort after every ranked one and keep their merged order, since index <
        // size keeps the key below Int.MAX_VALUE. With order ["b"] and merged [a, b, c], keys are
        // b=0, a=MAX-3, c=MAX-1, giving [b, a, c].
        return merged.withIndex()
            .sortedBy { (index, station) -> rank[station.id] ?: (Int.MAX_VALUE - merged.size + index) }
            .map { it.value }
    }

    /** Every custom station name, keyed by station id; empty if none or unreadable. */
    fun names(prefs: Prefs): Map<String, String> = runCatching {
        // A null pref returns from names() directly. Malformed JSON or a non-string value empties
        // the whole map.
        JSONObject(prefs.names ?: return emptyMap()).let { json -> json.keys().asSequence().associateWith { json.getString(it) } }
    }.getOrDefault(emptyMap())

    /** The name a station has before any customization. */
    fun originalName(context: Context, id: String): String? =
        (all(context) + Station.listFromJSON(Prefs(context).userStations))
            .firstOrNull { it.id == id }?.name

    /** First station in the arranged lineup — the default tune target. */
    fun defaultStation(context: Context): Station = arranged(context).firstOrNull() ?: FALLBACK

    /** Resolve a tuned station id against the arranged lineup. */
    fun station(context: Context, id: String?): Station =
        arranged(context).firstOrNull { it.id == id } ?: defaultStation(context)

    /**
     * A missing or unparsable cache falls through to the asset, and then to FALLBACK, so the
     * result is never empty.
     */
    private fun resolve(context: Context): List<Station> =
        StationManifest.cached(context) ?: bundled(context) ?: listOf(FALLBACK)

    /**
     * A missing asset or failed parse yields null rather than throwing.
     */
    private fun bundled(context: Context): List<Station>? =
        runCatching { context.assets.open("stations.json").bufferedReader().use { it.readText() } }
            .getOrNull()
            ?.let { Station.parse(it) }
}
