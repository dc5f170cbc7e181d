/*
 * A streamed audio station with full and optional low-bitrate URLs, picking between them when
 * saving is on, and converting to and from JSON. `from` reads one object and fills in defaults,
 * and `toJSON` writes one back. `parse` reads an array wrapped in a "stations" object, while
 * `listToJSON` and `listFromJSON` write and read a bare array, so the two list formats are not
 * interchangeable.
 */
package com.tortevik.radio1063

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Station(
    val id: String,
    val name: String,
    val mark: String,
    val subtitle: String,
    val audioURL: String,
    val audioKbps: Int,
    val lowURL: String?,
    val lowKbps: Int?,
    val website: String?,
    val accent: String, // hex color
    val logoAsset: String?, // bundled asset filename
    val logoURL: String?
) {
    /**
     * Low mode applies only when lowURL exists, and a missing lowKbps falls back to audioKbps;
     * with saving on, lowURL set and lowKbps null, a 128 station still reports 128.
     */
    fun kbps(saving: Boolean): Int = if (saving && lowURL != null) (lowKbps ?: audioKbps) else audioKbps

    fun url(saving: Boolean): String = if (saving && lowURL != null) lowURL else audioURL

    /** Approximate MB consumed per hour at the given quality. */
    fun megabytesPerHour(saving: Boolean = false): Int = (kbps(saving) * 3600L / 8L / 1000L).toInt()

    val hasLowBitrate: Boolean get() = lowURL != null

    /** Bare host of the station site. */
    val websiteLabel: String?
        get() = website?.substringAfter("://")?.substringBefore('/')?.removePrefix("www.")

    /**
     * Null optional fields are left out, and `from` reads an absent key back as null.
     */
    fun toJSON(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("mark", mark)
        put("subtitle", subtitle)
        put("audioURL", audioURL)
        put("audioKbps", audioKbps)
        lowURL?.let { put("lowURL", it) }
        lowKbps?.let { put("lowKbps", it) }
        website?.let { put("website", it) }
        put("accent", accent)
        logoAsset?.let { put("logoAsset", it) }
        logoURL?.let { put("logoURL", it) }
    }

    companion object {
        /**
         * Throws if id, name or audioURL is missing; mark defaults to name, audioKbps to 128, and
         * a lowKbps of zero or less becomes null.
         */
        @Throws(JSONException::class)
        fun from(o: JSONObject) = Station(
            id = o.getString("id"),
            name = o.getString("name"),
            mark = o.optString("mark").ifEmpty { o.getString("name") },
            subtitle = o.optString("subtitle"),
            audioURL = o.getString("audioURL"),
            audioKbps = o.optInt("audioKbps", 128),
            lowURL = o.optString("lowURL").ifEmpty { null },
            lowKbps = o.optInt("lowKbps").takeIf { it > 0 },
            website = o.optString("website").ifEmpty { null },
            accent = o.optString("accent").ifEmpty { "#8E8E93" },
            logoAsset = o.optString("logoAsset").ifEmpty { null },
            logoURL = o.optString("logoURL").ifEmpty { null },
        )

        /** Parse a body of the form `{ "stations": [ ... ] }`. Null if malformed/empty. */
        fun parse(text: String): List<Station>? = runCatching {
            // A bad entry or an empty array gives null, never a partial list.
            val arr = JSONObject(text).getJSONArray("stations")
            (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }.getOrNull()?.takeIf { it.isNotEmpty() }

        fun listToJSON(stations: List<Station>): String {
            val arr = JSONArray()
            stations.forEach { arr.put(it.toJSON()) }
            return arr.toString()
        }

        fun listFromJSON(text: String?): List<Station> {
            if (text == null) return emptyList()
            // Unlike `parse`, null text, malformed text or any bad entry gives an empty list.
            return runCatching {
                val arr = JSONArray(text)
                (0 until arr.length()).map { from(arr.getJSONObject(it)) }
            }.getOrDefault(emptyList())
        }
    }
}
