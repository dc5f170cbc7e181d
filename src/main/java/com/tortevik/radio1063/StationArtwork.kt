package com.tortevik.radio1063

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Resolves, caches and (de)selects station artwork, including the custom local-file and
 * arbitrary-URL overrides.
 */
object StationArtwork {

    // Decoded images per station id (null = not found, so cached() doesn't look again).
    private val memory = LinkedHashMap<String, Bitmap?>()

    private fun cacheFile(context: Context, station: Station): File {
        val dir = File(context.cacheDir, "logos").apply { mkdirs() }
        return File(dir, station.id)
    }

    /**
     * Kept under filesDir rather than cacheDir, so an imported logo survives system cache
     * clearing, unlike downloads.
     */
    private fun customFile(context: Context, station: Station): File {
        val dir = File(context.filesDir, "logos-custom").apply { mkdirs() }
        return File(dir, "${station.id}.png")
    }

    /** Per-station custom override: a URL string, or the sentinel "local" for an imported file. */
    private fun overrides(context: Context): Map<String, String> {
        // Missing or unparsable JSON counts as no overrides at all.
        return runCatching {
            val raw = Prefs(context).artwork ?: return emptyMap()
            val obj = JSONObject(raw)
            obj.keys().asSequence().associateWith { obj.getString(it) }
        }.getOrDefault(emptyMap())
    }

    private fun setOverride(context: Context, station: Station, value: String?) {
        val map = overrides(context).toMutableMap()
        if (value == null) map.remove(station.id) else map[station.id] = value
        Prefs(context).artwork = JSONObject(map).toString()
        // Drops the memoised bitmap, including a remembered failure, so the next lookup resolves
        // the new source.
        memory.remove(station.id)
    }

    fun isCustom(context: Context, station: Station): Boolean = overrides(context).containsKey(station.id)

    /** Save a picked image (any format) as the station logo, downscaled + PNG-compressed. */
    fun useLocal(context: Context, station: Station, uri: Uri): Boolean {
        val bmp = runCatching {
            // A null stream throws on !! and ends up as false, like a failed decode.
            context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        }.getOrNull() ?: return false
        return runCatching {
            FileOutputStream(customFile(context, station))
                .use { downscale(bmp).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The override is recorded only after the PNG was written; any failure returns false
            // and leaves the previous selection in place.
            setOverride(context, station, "local")
            true
        }.getOrDefault(false)
    }

    /** Use a custom image URL (saved to JSON); this replaces any local override so the URL is what's shown. */
    fun useURL(context: Context, station: Station, url: String) {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return
        // cached() reads this same file for URL overrides, so an earlier download must go or it
        // would show under the new URL.
        cacheFile(context, station).delete()
        setOverride(context, station, if (trimmed.contains("://")) trimmed else "https://$trimmed")
    }

    /** Back to the station's built-in art: drop any custom override. */
    fun reset(context: Context, station: Station) {
        customFile(context, station).delete()
        cacheFile(context, station).delete()
        setOverride(context, station, null)
    }

    private const val MAX_EDGE = 512
    private fun downscale(bmp: Bitmap): Bitmap {
        val longest = maxOf(bmp.width, bmp.height)
        if (longest <= MAX_EDGE) return bmp
        // Example: 2048×1024 gives scale 0.25 and so 512×256; coerceAtLeast keeps a 4000×3 strip
        // at least 1 px tall.
        val scale = MAX_EDGE.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bmp, (bmp.width * scale).toInt().coerceAtLeast(1), (bmp.height * scale).toInt().coerceAtLeast(1), true
        )
    }

    /** The effective source for a station: an imported file ("local") or URL, else its built-in logo URL. */
    private fun source(context: Context, station: Station): String? =
        overrides(context)[station.id] ?: station.logoURL

    /** Cached / bundled image only — returns null if we'd need a network fetch. */
    fun cached(context: Context, station: Station): Bitmap? {
        memory[station.id]?.let { return it }
        if (memory.containsKey(station.id)) return null // previously attempted and failed
        val override = overrides(context)[station.id]
        val result: Bitmap? = when {
            // A custom pick: only the imported local file (no fetch), else rely on the network.
            override == "local" -> customFile(context, station).takeIf { it.exists() }
                ?.let { BitmapFactory.decodeFile(it.path) }
            override != null -> cacheFile(context, station).takeIf { it.exists() }
                ?.let { BitmapFactory.decodeFile(it.path) }
            station.logoAsset != null -> runCatching {
                context.assets.open("logos/${station.logoAsset}.png").use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            station.logoURL != null -> cacheFile(context, station).takeIf { it.exists() }
                ?.let { BitmapFactory.decodeFile(it.path) }
            else -> null
        }
        // Null is stored too, so later calls return without touching disk or assets until
        // invalidate().
        memory[station.id] = result
        return result
    }

    /** Download artwork if not already cached. */
    fun fetch(context: Context, station: Station): Bitmap? {
        val url = source(context, station) ?: return null
        if (url == "local") return null // a picked file is never fetched
        // Only a decoded image short-cuts: cached() records its misses as null too.
        memory[station.id]?.let { return it }
        val file = cacheFile(context, station)
        val result = runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 12000
            conn.readTimeout = 12000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            try {
                conn.inputStream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
            } finally {
                conn.disconnect()
            }
            BitmapFactory.decodeFile(file.path)
        }.getOrNull()
        memory[station.id] = result
        return result
    }

    fun invalidate(station: Station? = null) {
        if (station == null) memory.clear() else memory.remove(station.id)
    }

    /**
     * The image's own backdrop colour, sampled from the top-left pixel. Returns null when that
     * pixel isn't (nearly) opaque or can't be read.
     */
    fun backdrop(bitmap: Bitmap): Int? {
        val px = runCatching { bitmap.getPixel(0, 0) }.getOrNull() ?: return null
        // The top byte of the ARGB int is alpha; above 230 of 255 counts as opaque.
        val alpha = (px ushr 24) and 0xFF
        return if (alpha > 230) px else null
    }

}
