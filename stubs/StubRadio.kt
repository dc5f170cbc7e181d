package com.tortevik.radio1063.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the outside radio servers: the stations' stream servers (endless silent MP3 with
 * icy-* headers and ICY metadata, a homepage with an icon link, a PNG logo) on a plain HTTP port
 * (a socket server, so header names go out in lower case as stream servers send them),
 * and the lineup server behind StationManifest.REMOTE (`https://radio.example/stations.json`,
 * with ETag / If-None-Match) on an HTTPS port using [keystore] (PKCS12, password "stubstub").
 */
class StubRadio(private val keystore: File, private val lineupPort: Int = 443) : AutoCloseable {

    private class Stub(val id: String, val name: String, val mark: String, val subtitle: String, val accent: Int)

    private val stations = listOf(
        Stub("stub-one", "Stub One", "S1", "Silence, all day", 0xD9480F),
        Stub("stub-two", "Stub Two", "S2", "More silence", 0x1971C2),
        Stub("stub-three", "Stub Three", "S3", "Quiet hits", 0x2F9E44),
    )
    private val log = Collections.synchronizedList(mutableListOf<String>())
    private val executor: ExecutorService =
        Executors.newCachedThreadPool { Thread(it, "stub-radio").apply { isDaemon = true } }
    private val started = System.nanoTime()
    private lateinit var streamServer: ServerSocket
    private lateinit var lineupServer: HttpsServer

    /** When set, served as the lineup body instead of the generated one (may be malformed on purpose). */
    @Volatile var lineupBody: String? = null

    /** While true, the stream server answers everything with 404, as a station whose server is down. */
    @Volatile var down = false

    /** "METHOD path" for every request served so far, by either server. */
    val requests: List<String> get() = synchronized(log) { log.toList() }

    val streamPort: Int get() = streamServer.localPort

    fun streamURL(id: String, low: Boolean = false): String =
        "http://127.0.0.1:$streamPort/$id/${if (low) "low" else "live"}.mp3"

    fun start(): StubRadio {
        val host = InetAddress.getByName("127.0.0.1")
        streamServer = ServerSocket(0, 50, host)
        executor.execute {
            while (true) {
                val socket = runCatching { streamServer.accept() }.getOrNull() ?: break
                executor.execute { socket.use { plain(it) } }
            }
        }
        val password = "stubstub".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        lineupServer = HttpsServer.create(InetSocketAddress(host, lineupPort), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex -> serve(ex) { lineup(ex) } }
            executor = this@StubRadio.executor
            start()
        }
        return this
    }

    override fun close() {
        if (::lineupServer.isInitialized) lineupServer.stop(0)
        if (::streamServer.isInitialized) streamServer.close()
        executor.shutdownNow()
    }

    private fun serve(ex: HttpExchange, handler: () -> Unit) {
        log += "${ex.requestMethod} ${ex.requestURI.path}"
        try {
            handler()
        } catch (_: IOException) {
            // The client went away (the usual end of a stream).
        } finally {
            ex.close()
        }
    }

    /** One plain HTTP request: method, path and headers (names in lower case). */
    private class Plain(val method: String, val path: String, val headers: Map<String, String>, val out: OutputStream) {
        fun head(code: Int, vararg fields: Pair<String, String>) {
            val text = fields.joinToString("") { "${it.first}: ${it.second}\r\n" }
            out.write("HTTP/1.0 $code ${if (code == 200) "OK" else "Not Found"}\r\n${text}Connection: close\r\n\r\n".toByteArray())
        }

        fun send(code: Int, type: String, body: ByteArray) {
            head(code, "Content-Type" to type, "Content-Length" to body.size.toString())
            if (method != "HEAD") out.write(body)
        }
    }

    private fun plain(socket: Socket) {
        val input = socket.getInputStream()
        val lines = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.toList()
        val request = lines.firstOrNull()?.split(' ') ?: return
        val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        log += "${request[0]} ${request.getOrElse(1) { "/" }}"
        try {
            station(Plain(request[0], request.getOrElse(1) { "/" }, headers, socket.getOutputStream()))
        } catch (_: IOException) {
            // The client went away (the usual end of a stream).
        }
    }

    /** One header line without its line end; "" at the blank line or the end of input. */
    private fun line(input: InputStream): String {
        val bytes = generateSequence { input.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }.toList()
        return String(bytes.map { it.toByte() }.toByteArray()).trimEnd('\r')
    }

    private fun send(ex: HttpExchange, code: Int, type: String?, body: ByteArray = ByteArray(0)) {
        type?.let { ex.responseHeaders.set("Content-Type", it) }
        val head = ex.requestMethod == "HEAD" || code == 304
        ex.sendResponseHeaders(code, if (head || body.isEmpty()) -1 else body.size.toLong())
        if (!head && body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun notFound(ex: HttpExchange) = send(ex, 404, "text/plain", "not found\n".toByteArray())

    private fun lineup(ex: HttpExchange) {
        if (ex.requestURI.path != "/stations.json") return notFound(ex)
        val body = (lineupBody ?: lineupJSON()).toByteArray()
        val hash = MessageDigest.getInstance("SHA-1").digest(body).joinToString("") { "%02x".format(it) }
        val etag = "\"$hash\""
        ex.responseHeaders.set("ETag", etag)
        val match = ex.requestHeaders.getFirst("If-None-Match")?.split(',')?.map { it.trim() }
        if (match != null && (etag in match || "*" in match)) return send(ex, 304, null)
        send(ex, 200, "application/json", body)
    }

    private fun lineupJSON(): String = stations.joinToString(",\n", "{\"stations\":[\n", "\n]}\n") { s ->
        val site = "http://127.0.0.1:$streamPort/${s.id}/"
        """{"id":"${s.id}","name":"${s.name}","mark":"${s.mark}","subtitle":"${s.subtitle}",""" +
            """"audioURL":"${streamURL(s.id)}","audioKbps":128,"lowURL":"${streamURL(s.id, low = true)}","lowKbps":64,""" +
            """"website":"$site","accent":"${"#%06X".format(s.accent)}","logoURL":"${site}logo.png"}"""
    }

    private fun station(ex: Plain) {
        val missing = "not found\n".toByteArray()
        // A server that is down refuses the connection. This one still accepts it and answers 404,
        // so the app sees an HTTP error rather than a failure to connect.
        if (down) return ex.send(404, "text/plain", missing)
        val (id, rest) = Regex("^/([^/]+)/(.*)$").find(ex.path)?.destructured ?: return ex.send(404, "text/plain", missing)
        val s = stations.find { it.id == id } ?: return ex.send(404, "text/plain", missing)
        when (rest) {
            "" -> ex.send(200, "text/html; charset=utf-8", homepage(s).toByteArray())
            "logo.png" -> ex.send(200, "image/png", logos.getValue(s.id))
            "live.mp3" -> stream(ex, s, 128)
            "low.mp3" -> stream(ex, s, 64)
            else -> ex.send(404, "text/plain", missing)
        }
    }

    private fun homepage(s: Stub) = """<!doctype html>
        |<html><head><meta charset="utf-8"><title>${s.name}</title><link rel="icon" href="logo.png"></head>
        |<body><h1>${s.name}</h1><p>${s.subtitle}</p><p><a href="live.mp3">Listen</a></p></body></html>
        |""".trimMargin()

    /** A 64x64 accent-coloured square with a white disc, encoded once per station. */
    private val logos: Map<String, ByteArray> by lazy {
        stations.associate { s ->
            val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 64) for (y in 0 until 64) {
                val inside = (x - 31.5) * (x - 31.5) + (y - 31.5) * (y - 31.5) < 18.0 * 18.0
                img.setRGB(x, y, if (inside) 0xFFFFFF else s.accent)
            }
            s.id to ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }

    /**
     * Endless silent MPEG-1 Layer III at 44.1 kHz: about [BURST_SECONDS] of audio at once, then
     * paced at twice real time, as servers send ahead of the player. With `Icy-MetaData: 1`, a
     * StreamTitle block follows every [META_INT] audio bytes.
     */
    private fun stream(ex: Plain, s: Stub, kbps: Int) {
        val icy = ex.headers["icy-metadata"] == "1"
        ex.head(
            200, "content-type" to "audio/mpeg", "icy-name" to s.name, "icy-br" to kbps.toString(),
            "icy-url" to "http://127.0.0.1:$streamPort/${s.id}/", *(if (icy) arrayOf("icy-metaint" to META_INT.toString()) else arrayOf()),
        )
        if (ex.method == "HEAD") return
        // 144 * bitrate / sample rate bytes per frame without padding: 417 at 128k, 208 at 64k.
        val frame = ByteArray(144 * kbps * 1000 / 44_100).apply {
            this[0] = 0xFF.toByte()
            this[1] = 0xFB.toByte() // MPEG-1 Layer III, no CRC
            this[2] = (if (kbps == 128) 0x90 else 0x50).toByte() // bitrate index 9 or 5, 44.1 kHz, no padding
            this[3] = 0x64 // joint stereo
        }
        val out = ex.out
        var untilMeta = META_INT
        val begin = System.nanoTime()
        var frames = 0L
        while (true) {
            var off = 0
            while (off < frame.size) {
                val n = if (icy) minOf(untilMeta, frame.size - off) else frame.size - off
                out.write(frame, off, n)
                off += n
                untilMeta -= n
                if (icy && untilMeta == 0) {
                    // A real ICY server sends a single zero length byte when the title is
                    // unchanged; this one repeats the full StreamTitle block every 16000 bytes.
                    // The track number is shared by all stations and connections and rises every
                    // 20 s after this StubRadio was built.
                    out.write(metadata("${s.name} — Track ${1 + (System.nanoTime() - started) / TRACK_NANOS}"))
                    untilMeta = META_INT
                }
            }
            frames++
            val ahead = (frames - BURST_FRAMES) * FRAME_NANOS / 2 - (System.nanoTime() - begin)
            // BURST_FRAMES is 76 (2 s divided by about 26.12 ms a frame). After the burst, frame n
            // is due at (n − 76) × 13.06 ms, so 176 frames are out by about 1.31 s. A live server
            // sends at the stream's own rate once its burst is out, but this one stays at twice
            // that rate.
            if (ahead > 0) {
                out.flush()
                try {
                    Thread.sleep(ahead / 1_000_000 + 1)
                } catch (_: InterruptedException) {
                    return // close() is shutting the server down
                }
            }
        }
    }

    /** One ICY metadata block: a length byte N, then N*16 bytes of `StreamTitle='…';` zero-padded. */
    private fun metadata(title: String): ByteArray {
        val text = "StreamTitle='${title.replace("'", "’")}';".toByteArray().take(255 * 16)
        val blocks = (text.size + 15) / 16
        return ByteArray(1 + blocks * 16).also { b ->
            b[0] = blocks.toByte()
            text.forEachIndexed { i, c -> b[1 + i] = c }
        }
    }

    private companion object {
        const val META_INT = 16_000
        const val FRAME_NANOS = 1_152L * 1_000_000_000L / 44_100 // 1152 samples a frame: ~26.1 ms
        const val BURST_SECONDS = 2
        const val BURST_FRAMES = BURST_SECONDS * 1_000_000_000L / FRAME_NANOS
        const val TRACK_NANOS = 20_000_000_000L
    }
}
