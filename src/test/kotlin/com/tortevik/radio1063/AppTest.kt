/*
 * Base for the Robolectric tests that start the real app: before each test it resets the
 * process-wide singletons, the shared stub server and the network flags, so every test begins like
 * a newly installed app. After each test it stops the DeviceHost and forgets the network callback.
 * Subclasses call device() or open() first, then act through tap, type and play, each of which
 * runs the host's clock afterwards so effects land before the next assertion. jump and fastForward
 * move the main looper's clock for timers that would otherwise take minutes.
 */
package com.tortevik.radio1063

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.tortevik.radio1063.stubs.DeviceHost
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test is a fresh device: the process-wide objects start as in a new process, the lineup comes
 * from the stub servers, and [host] does the device's part.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * An empty rule starts no activity; the host launches one later, so service-only tests can run
     * without a screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var host: DeviceHost
    val app get() = host.app
    val radio get() = Stubs.radio

    @Before fun freshProcess() {
        // The stub server is shared by every test, so an outage or a lineup override from an
        // earlier test has to be cleared here.
        radio.lineupBody = null
        radio.down = false
        // These objects live as long as the JVM, so without invalidating them a cached lineup and
        // cached artwork would carry over from the previous test.
        StationCatalog.invalidate()
        StationArtwork.invalidate()
        RadioState.apply {
            status.value = PlaybackStatus.IDLE; isPlaying.value = false; station.value = null
            nowPlaying.value = null; needsRetry.value = false; saving.value = false; muted.value = false
        }
        // A new process has no view-model factory bound to an earlier test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        NetworkStatus.isOnline.value = true
        NetworkStatus.isMetered.value = false
        host = DeviceHost()
        // settle only waits for Compose once an activity scenario exists; before launch there is
        // no UI to idle.
        host.settle = { if (host.scenario != null) compose.waitForIdle() }
    }

    @After fun endProcess() {
        host.stop()
        processEnds()
    }

    companion object {
        /** The process goes: the next test's Application registers its own network callback, knowing no network yet. */
        fun processEnds() {
            // started is reset to false so the next Application registers its callback again, and
            // the networks set is cleared in place through the reference held by the field.
            NetworkStatus::class.java.getDeclaredField("started").apply { isAccessible = true }.set(NetworkStatus, false)
            (NetworkStatus::class.java.getDeclaredField("networks").apply { isAccessible = true }.get(NetworkStatus) as MutableSet<*>).clear()
        }
    }

    /** The lineup as the app's first refresh stores it, then the services. */
    fun device(): DeviceHost {
        // Every test starts with nothing cached, so this first refresh has to report new data; a
        // false here means the stub lineup did not load.
        assertTrue(StationManifest.refresh(app))
        return host.start()
    }

    /** The app opened from the launcher after English was chosen before. */
    fun open(): DeviceHost {
        // Storing the choice and applying the locale before launch skips the language gate that a
        // first start would show.
        Prefs(app).apply { language = "en"; languageChosen = true }
        AppLanguage.apply("en")
        device().launch()
        host.run(1_000)
        return host
    }

    fun tap(text: String) {
        // With substring matching, tests can pass just part of a longer label.
        DeviceHost.tap(compose, text, substring = true)
        host.run(300)
    }

    fun type(label: String, text: String) {
        DeviceHost.type(compose, label, text)
        host.run(200)
    }

    fun shown(text: String) = compose.onAllNodes(DeviceHost.showing(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * On timeout the failure message carries a dump of the screen.
     */
    fun waitFor(text: String, ms: Long = 15_000) =
        assertTrue("'$text' not shown:\n" + DeviceHost.screen(compose), host.runUntil(ms) { shown(text) })

    fun play() {
        tap("Play")
        // Waits on the shared playback state rather than the button, since the button changing
        // does not prove that the stream answered.
        assertTrue(host.runUntil { RadioState.status.value == PlaybackStatus.PLAYING })
    }

    /** Jumps the device's clock without real time passing. */
    fun jump(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Jumps the clock [step] at a time, giving the player's threads a moment after each, until
     * [done] holds or [ms] have passed; the device time that took.
     */
    fun fastForward(ms: Long, step: Long = 1_000, done: () -> Boolean = { false }): Long {
        var waited = 0L
        // deliver runs before each jump so pending work is handled first. The return value counts
        // only jumped time and is always a multiple of step: for example, ms = 120000 with step =
        // 250 allows at most 480 jumps, and the 10 ms sleeps are not counted.
        while (!done() && waited < ms) { host.deliver(); jump(step); Thread.sleep(10); waited += step }
        return waited
    }
}
