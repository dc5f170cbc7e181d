package com.tortevik.radio1063

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the live station lineup from [REMOTE] and caches the result so a cold
 * start/offline has something to show. [StationCatalog] uses this cache ahead of
 * the bundled asset.
 */
object StationManifest {

    const val REMOTE = "https://radio.example/stations.json"

    /**
     * Device-protected storage (`createDeviceProtectedStorageContext`) so the cached
     * catalog stays readable under direct boot, before first unlock.
     */
    private fun cacheFile(context: Context): File =
        File(context.createDeviceProtectedStorageContext().filesDir, "stations.json")

    /**
     * Tries to refresh the cached catalog from [REMOTE], using an `ETag`
     * conditional request when a cached file exists. Returns true only when a
     * new catalog was actually downloaded and stored. Exceptions are swallowed
     * and reported as false.
     */
    fun refresh(context: Context): Boolean {
        val file = cacheFile(context)
        val prefs = Prefs(context)
        val connection = runCatching {
            (URL(REMOTE).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                // This keeps the platform HTTP cache from answering. Revalidation relies only on
                // the manual If-None-Match.
                useCaches = false
                // Only send a conditional request if the cached file itself still exists,
                // not just its ETag — a stale ETag alone (e.g. manually wiped
                // files/stations.json) would otherwise risk a 304 with nothing to serve.
                prefs.manifestETag?.let { if (file.exists()) setRequestProperty("If-None-Match", it) }
            }
        }.getOrNull() ?: return false

        return try {
            // A 304 Not Modified lands here too, so false means no change and the existing cache
            // stays in use.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // Never overwrite a good cache with garbage — validate before writing.
            val stations = Station.parse(body) ?: return false
            // The file is written before the ETag is stored. If the write throws, the old ETag is
            // kept and keeps matching the old file.
            file.writeText(body)
            // This is null when the server sends no ETag, so the next request is unconditional.
            prefs.manifestETag = connection.getHeaderField("ETag")
            StationCatalog.invalidate()            // next lookup re-reads the fresh catalog
            android.util.Log.i(TAG, "manifest updated — ${stations.size} stations")
            true
        } catch (_: Exception) {
            false
        } finally {
            // This runs on the early returns as well as after exceptions.
            connection.disconnect()
        }
    }

    /** The last successfully fetched catalog, or null if none cached yet. */
    fun cached(context: Context): List<Station>? {
        val file = cacheFile(context)
        if (!file.exists()) return null
        // An unreadable or invalid file gives null, so the catalog falls back to the bundled
        // asset.
        return runCatching { Station.parse(file.readText()) }.getOrNull()
    }

    private const val TAG = "StationManifest"
}
