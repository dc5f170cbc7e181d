package com.tortevik.radio1063.stubs

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaFormat
import android.media.audiofx.Equalizer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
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
import java.io.InputStream
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Stand-in for the Android device under Robolectric, for the tests and the start command. It does
 * the device's part and no more: registers a pass-through MP3 decoder (Robolectric has no codecs),
 * gives the music stream a phone's volume and the equalizer a phone's bands, creates and binds
 * PlaybackService and AutoMediaService for controllers, hands started-service intents to the
 * service, applies a changed per-app language by recreating the activity as the system does,
 * places a home-screen widget, shows the media notification, answers permission prompts with Allow
 * as a person would, delivers broadcasts, image-picker answers and speech, and lets the clock run.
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
        // Unlike a real MP3 decoder, this one reads none of the input. Any buffer with bytes left
        // yields exactly 4608 zero bytes and is marked fully consumed, so a buffer holding two
        // frames still gives only one frame's worth of output.
        ShadowMediaCodec.addDecoder("host.audio.mpeg", ShadowMediaCodec.CodecConfig(100_000, 100_000) { input: ByteBuffer, output: ByteBuffer ->
            // Each MP3 frame becomes 1152 stereo 16-bit samples of silence.
            if (input.hasRemaining()) output.put(ByteArray(1152 * 4))
            input.position(input.limit())
        })
        locale = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        val playbackService = Robolectric.buildService(PlaybackService::class.java).create()
        playback = playbackService.get()
        // The device's equalizer: a phone's level range and centre frequencies, its bands flat.
        AudioEffectsManager.getEqualizer()?.let { eq ->
            eq.setParameter(intArrayOf(Equalizer.PARAM_LEVEL_RANGE), shortArrayOf(-1500, 1500))
            listOf(60, 230, 910, 3600, 14000).take(eq.numberOfBands.toInt()).forEachIndexed { band, hz ->
                eq.setParameter(intArrayOf(Equalizer.PARAM_CENTER_FREQ, band), intArrayOf(hz * 1000))
                eq.setBandLevel(band.toShort(), 0)
            }
        }
        // A phone starts with sound: the music stream at half its range.
        app.getSystemService(AudioManager::class.java).apply { setStreamVolume(AudioManager.STREAM_MUSIC, getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0) }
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
        // Unlike the device's clock, time moves here in 10 ms steps and any remainder is dropped.
        // For example, run(25) advances 20 ms and run(5) advances none, though each still delivers
        // and settles once at the end.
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

    private var prompted: Any? = null

    /** A person answers a permission prompt (modal on a phone) at once, with Allow. */
    private fun allowPrompt() = runCatching {
        scenario?.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            if (asked == null || asked === prompted) return@onActivity
            prompted = asked
            // No request is ever denied or left pending here, a choice a real prompt leaves to the
            // person. The same request object is answered only once, tracked by identity in
            // prompted.
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            shadowOf(activity).receiveResult(
                activity.packageManager.buildRequestPermissionsIntent(asked.requestedPermissions), Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }),
            )
        }
    }

    /** Hands every started-service intent on, answers a permission prompt and applies a newly chosen app language. */
    fun deliver() {
        allowPrompt()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Intents for any other service are taken off the queue and dropped, where Android
            // would start that service. Those for PlaybackService all get flags 0 and a startId
            // that keeps counting up across calls.
            if (intent.component?.className == PlaybackService::class.java.name) {
                playback.onStartCommand(intent, 0, ++startId)
            }
        }
        val wanted = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        if (wanted.isNotEmpty() && wanted != locale) {
            locale = wanted
            // Only the language subtag becomes a qualifier, so a tag such as pt-BR selects +pt
            // resources and the region is lost. The system, by contrast, applies the whole locale.
            RuntimeEnvironment.setQualifiers("+" + wanted.substringBefore('-'))
            scenario?.recreate()
        }
    }

    /** The device's network [id]: lost, or back (metered, like mobile data, or not). */
    fun network(online: Boolean, metered: Boolean = false, id: Int = 100) {
        val network = ShadowNetwork.newInstance(id)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { callback ->
            if (!online) return@forEach callback.onLost(network)
            callback.onAvailable(network)
            // These capabilities carry only INTERNET and, when not metered, NOT_METERED. They have
            // no transport such as Wi-Fi or cellular and no validation, both of which a real
            // network reports.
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

    /** The media notification (the one that carries a media session), as the shade shows it. */
    fun mediaNotification(): Notification? = app.getSystemService(NotificationManager::class.java).activeNotifications
        .map { it.notification }.firstOrNull { it.extras.containsKey(Notification.EXTRA_MEDIA_SESSION) }

    fun playbackLine(): String =
        "status=${RadioState.status.value} station=${RadioState.station.value?.name} title=${RadioState.nowPlaying.value}" +
            (mediaNotification()?.extras?.let { " notification=${it.getCharSequence(Notification.EXTRA_TITLE)} / ${it.getCharSequence(Notification.EXTRA_TEXT)}" } ?: "")

    /** A person answering the open image picker with [content]. */
    fun pick(content: InputStream) = checkNotNull(scenario) { "the app is not open" }.onActivity { activity ->
        // Permission prompts are answered as they come; the picker is the other request.
        val request = checkNotNull(generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .firstOrNull { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }) { "no picker is open" }
        val picked = Uri.parse("content://media/picked/${++picks}")
        shadowOf(activity.contentResolver).registerInputStream(picked, content)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
    }

    private var picks = 0

    /** A person speaking [phrase] to voice search: the listening recognizer hears it. */
    fun say(phrase: String) {
        val recognizer = checkNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer()) { "voice search is not listening" }
        // Only onResults reaches the listener, with a single candidate and no confidence scores. A
        // real recognizer also reports readiness and the start and end of speech before the
        // results.
        Shadow.extract<ShadowSpeechRecognizer>(recognizer).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) },
        )
    }

    companion object {
        /** A node that shows [text], or is described by it. */
        fun showing(text: String, substring: Boolean = false) =
            hasText(text, substring) or hasContentDescription(text)

        /**
         * A person's tap on what shows [text] in the topmost window that shows it (the last root
         * with a match), scrolled into view first.
         */
        fun tap(compose: SemanticsNodeInteractionsProvider, text: String, substring: Boolean = false) {
            val matches = compose.onAllNodes(showing(text, substring))
            val nodes = matches.fetchSemanticsNodes()
            if (nodes.isEmpty()) throw AssertionError("nothing shows \"$text\"")
            val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes().map { it.layoutInfo }
            val top = nodes.indices.maxBy { i -> roots.indexOf(generateSequence(nodes[i]) { it.parent }.last().layoutInfo) }
            matches[top].also { runCatching { it.performScrollTo() } }.performClick()
        }

        /** A person moving the [n]-th slider on screen (from 1) to [value], in the slider's own range. */
        fun slide(compose: SemanticsNodeInteractionsProvider, n: Int, value: Float) {
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[n - 1]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        }

        /** A person typing [text] into the field labelled [label]. */
        fun type(compose: SemanticsNodeInteractionsProvider, label: String, text: String) {
            compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)
        }

        /**
         * The text a person sees: every text, field and label of every window, one line a node, with
         * its selected / on / off mark or its slider's value.
         */
        fun screen(compose: SemanticsNodeInteractionsProvider): String = buildString {
            fun walk(node: SemanticsNode, depth: Int) {
                val c = node.config
                val words = listOfNotNull(
                    c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
                    c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
                    c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
                    c.getOrNull(SemanticsProperties.Selected)?.let { if (it) "[selected]" else "[ ]" },
                    c.getOrNull(SemanticsProperties.ToggleableState)?.let { "[${it.name.lowercase()}]" },
                    c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { "[slider ${it.current}]" },
                ).filter { it.isNotBlank() }
                if (words.isNotEmpty()) appendLine("  ".repeat(depth) + words.joinToString(" "))
                node.children.forEach { walk(it, if (words.isEmpty()) depth else depth + 1) }
            }
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, 0) }
        }
    }
}
