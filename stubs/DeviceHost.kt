package com.tortevik.radio1063.stubs

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tortevik.radio1063.AudioEffectsManager
import com.tortevik.radio1063.AutoMediaService
import com.tortevik.radio1063.MainActivity
import com.tortevik.radio1063.PlaybackService
import com.tortevik.radio1063.R
import com.tortevik.radio1063.RadioState
import com.tortevik.radio1063.RadioWidget
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Stand-in for the Android device under Robolectric, for the tests and the start command. It does
 * the device's part and no more: registers a pass-through MP3 decoder (Robolectric has no codecs),
 * creates and binds PlaybackService and AutoMediaService for controllers, hands started-service
 * intents to the service, applies a changed per-app language by recreating the activity as the
 * system does, places a home-screen widget, delivers broadcasts and lets the clock run.
 */
class DeviceHost(val app: Application = ApplicationProvider.getApplicationContext()) {
    lateinit var playback: PlaybackService
    var scenario: ActivityScenario<MainActivity>? = null
    private var startId = 0
    private var locale = ""

    /** Codec and services, as a phone has them before anything binds. */
    fun start(): DeviceHost {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.audio.mpeg")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
            .build())
        ShadowMediaCodec.addDecoder("host.audio.mpeg", ShadowMediaCodec.CodecConfig(100_000, 100_000) { input: ByteBuffer, output: ByteBuffer ->
            // Each MP3 frame becomes 1152 stereo 16-bit samples of silence.
            if (input.hasRemaining()) output.put(ByteArray(1152 * 4))
            input.position(input.limit())
        })
        locale = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        val playbackService = Robolectric.buildService(PlaybackService::class.java).create()
        playback = playbackService.get()
        // The device's equalizer starts flat.
        AudioEffectsManager.getEqualizer()?.let { eq -> repeat(eq.numberOfBands.toInt()) { eq.setBandLevel(it.toShort(), 0) } }
        bind(PlaybackService::class.java, playback.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        val autoService = Robolectric.buildService(AutoMediaService::class.java).create()
        bind(AutoMediaService::class.java, autoService.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
        ending = { scenario?.close(); autoService.destroy(); playbackService.destroy() }
        return this
    }

    private var ending = {}

    /** Closes the activity and ends the services, as when the process goes away. */
    fun stop() {
        ending()
        ShadowMediaCodec.clearCodecs()
        ShadowMediaCodecList.reset()
    }

    private fun bind(type: Class<*>, binder: android.os.IBinder?) =
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, type), binder)

    /** The launcher's intent. */
    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name),
        ).also { scenario = it }

    /** Lets the screen catch up (Compose's test clock draws frames only when asked). */
    var settle: () -> Unit = {}

    /** Lets [ms] of the device's clock pass, at about the speed of the real one. */
    fun run(ms: Long) {
        repeat((ms / 10).toInt()) {
            deliver()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
            if (it % 10 == 9) settle()
        }
        deliver()
        settle()
    }

    /** Runs the clock until [done] holds, at most [ms]; tells whether it held. */
    fun runUntil(ms: Long = 20_000, done: () -> Boolean): Boolean {
        repeat((ms / 50).toInt()) { if (done()) return true; run(50) }
        return done()
    }

    /** Hands every started-service intent on, and applies a newly chosen app language. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == PlaybackService::class.java.name) {
                playback.onStartCommand(intent, 0, ++startId)
            }
        }
        val wanted = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        if (wanted.isNotEmpty() && wanted != locale) {
            locale = wanted
            RuntimeEnvironment.setQualifiers("+" + wanted.substringBefore('-'))
            scenario?.recreate()
        }
    }

    /** The device's network: lost, or back (metered, like mobile data, or not). */
    fun network(online: Boolean, metered: Boolean = false) {
        val network = ShadowNetwork.newInstance(100)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { callback ->
            if (!online) return@forEach callback.onLost(network)
            callback.onAvailable(network)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (!metered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            callback.onCapabilitiesChanged(network, caps)
        }
        run(100)
    }

    fun broadcast(action: String) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        run(100)
    }

    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    /** Places the home-screen widget; its id. */
    fun placeWidget(): Int = widgets.createWidget(RadioWidget::class.java, R.layout.widget_radio)

    fun widgetView(id: Int): View = widgets.getViewFor(id)

    fun widgetText(id: Int): String = widgetView(id).let { v ->
        listOf(R.id.widget_station, R.id.widget_subtitle).joinToString(" | ") { v.findViewById<TextView>(it).text.toString() } +
            " | [" + v.findViewById<View>(R.id.widget_toggle).contentDescription + "]"
    }

    fun playbackLine(): String =
        "status=${RadioState.status.value} station=${RadioState.station.value?.name} title=${RadioState.nowPlaying.value}"

    companion object {
        /** A node that shows [text], or is described by it. */
        fun showing(text: String, substring: Boolean = false) =
            hasText(text, substring) or hasContentDescription(text)

        /** A person's tap on the first node showing [text], scrolled into view first. */
        fun tap(compose: SemanticsNodeInteractionsProvider, text: String, substring: Boolean = false) {
            compose.onAllNodes(showing(text, substring))[0].also { runCatching { it.performScrollTo() } }.performClick()
        }

        /** A person typing [text] into the field labelled [label]. */
        fun type(compose: SemanticsNodeInteractionsProvider, label: String, text: String) {
            compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)
        }

        /** The text a person sees: every text, field and label of every window, one line a node. */
        fun screen(compose: SemanticsNodeInteractionsProvider): String = buildString {
            fun walk(node: SemanticsNode, depth: Int) {
                val c = node.config
                val words = listOfNotNull(
                    c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
                    c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
                    c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
                ).filter { it.isNotBlank() }
                if (words.isNotEmpty()) appendLine("  ".repeat(depth) + words.joinToString(" "))
                node.children.forEach { walk(it, if (words.isEmpty()) depth else depth + 1) }
            }
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, 0) }
        }
    }
}
