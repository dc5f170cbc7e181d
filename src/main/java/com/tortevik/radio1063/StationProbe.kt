package com.tortevik.radio1063

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID

/**
 * Inspects a typed address for the add-station flow. The response decides whether it is
 * playable (audio or playlist), supplies the icy-* headers, and an advertised homepage
 * is used to look up the station's logo.
 */
object StationProbe {
    /** What the connection advertised via its icy-* headers. */
    data class Info(
        /** icy-name; null when missing. */
        val name: String?,
        /** icy-br; null when missing or not a number. */
        val kbps: Int?,
        /** mpegurl content-type or .m3u8 extension. */
        val isPlaylist: Boolean,
        /** icy-url; the station homepage, if advertised. */
        val site: String?,
        /** Logo found on the homepage, if one could be found. */
        val logo: String?,
    )

    /** A playable stream: the URL after redirects, and its icy-* info. */
    data class Result(
        val url: String,
        val info: Info,
    )

    fun probe(raw: String): Result? {
        val trimmed = raw.trim()
        val normalized = if (trimmed.contains("://")) trimmed else "https://$trimmed"

        val resolved = runCatching { URL(normalized) }.getOrNull() ?: return null
        /**
         * A URL can parse with an empty host, and then there is nothing to connect to.
         */
        if (resolved.host.isNullOrEmpty()) return null

        val connection = runCatching {
            (resolved.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 15000
                instanceFollowRedirects = true
                setRequestProperty("Icy-MetaData", "1")
                // Asks for only the first two bytes so a live stream is not downloaded; a 206
                // reply still passes the 2xx check.
                setRequestProperty("Range", "bytes=0-1")
                setRequestProperty("User-Agent", USER_AGENT)
            }
        }.getOrNull() ?: return null

        return try {
            val code = connection.responseCode
            // Returning inside try still runs the finally block, so the connection is always
            // disconnected.
            if (code !in 200..299) return null

            val contentType = (connection.contentType ?: "").lowercase()
            // The extension is read from the typed URL, not the redirected one.
            val isPlaylist = contentType.contains("mpegurl") || resolved.path.endsWith(".m3u8")
            val isPlayable = contentType.startsWith("audio/") || contentType.contains("ogg") || isPlaylist

            if (!isPlayable) return null

            // A homepage advertised without a scheme, such as "station.example", is given https.
            val site = connection.getHeaderField("icy-url")?.trim()?.takeIf { it.isNotEmpty() }?.let {
                if (it.startsWith("http")) it else "https://$it"
            }

            // Report the URL after redirects, falling back to what was typed.
            val streamURL = connection.url?.toString() ?: normalized

            val info = Info(
                name = connection.getHeaderField("icy-name")?.trim()?.takeIf { it.isNotEmpty() },
                kbps = connection.getHeaderField("icy-br")?.trim()?.toIntOrNull(),
                isPlaylist = isPlaylist,
                site = site,
                logo = site?.let { discoverLogo(it) },
            )
            Result(streamURL, info)
        } catch (e: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /** The station's logo URL, read from its homepage - Open Graph, apple-touch, or icon. */
    fun discoverLogo(site: String): String? {
        val html = runCatching {
            (URL(site).openConnection() as HttpURLConnection).run {
                connectTimeout = 12000
                readTimeout = 12000
                setRequestProperty("User-Agent", USER_AGENT)
                // At most 200,000 characters of the page are kept for the pattern search.
                try {
                    inputStream.bufferedReader().use { it.readText() }.take(200_000)
                } finally {
                    disconnect()
                }
            }
        }.getOrNull() ?: return null

        for (pattern in PATTERNS) {
            // Patterns run in priority order; the first that matches and resolves wins.
            val raw = pattern.find(html)?.groupValues?.getOrNull(1) ?: continue
            val resolved = runCatching { URI(site).resolve(raw).toString() }.getOrNull()
            if (resolved != null) return resolved
        }
        return null
    }

    // Open Graph image, apple-touch icon, or an icon link - meta tag in either attribute order.
    private val PATTERNS = listOf(
        Regex("""<meta[^>]+property=["']og:image["'][^>]+content=["']([^"']+)["']""", RegexOption.IGNORE_CASE),
        Regex("""<meta[^>]+content=["']([^"']+)["'][^>]+property=["']og:image["']""", RegexOption.IGNORE_CASE),
        Regex("""<link[^>]+rel=["']apple-touch-icon["'][^>]+href=["']([^"']+)["']""", RegexOption.IGNORE_CASE),
        Regex("""<link[^>]+rel=["'][^"']*icon[^"']*["'][^>]+href=["']([^"']+)["']""", RegexOption.IGNORE_CASE),
    )

    private const val USER_AGENT = "Mozilla/5.0"

    /** A random id for a station the user adds themselves. */
    fun newID(): String = "user-${UUID.randomUUID().toString().take(8)}"
}
