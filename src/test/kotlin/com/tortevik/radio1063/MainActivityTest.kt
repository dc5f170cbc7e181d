/*
 * Drives the player screen the way a person does from the launcher: the first-run language gate,
 * play and pause, station stepping, mute and volume, the sleep timer, favourites, the equalizer,
 * the visualizer, recording and voice search. Most tests begin with open(), act through visible
 * labels and content descriptions, and check the result in RadioState, Prefs, the system
 * AudioManager or files on disk, not only on screen.
 */
package com.tortevik.radio1063

import android.content.res.Configuration
import android.media.audiofx.Visualizer
import com.tortevik.radio1063.stubs.DeviceHost
import java.io.File
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVisualizer
import android.media.AudioManager
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The player screen's jobs, from the launcher as a person uses them. */
class MainActivityTest : AppTest() {

    /**
     * Resolves the string in a copy of the app configuration set to Russian, so the checks follow
     * the translated resources instead of hard-coding their text.
     */
    private fun russian(id: Int): String =
        app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale("ru")) }).getString(id)

    @Test fun languageGateStoresTheChoiceThenShowsThePlayerWithTheFetchedLineup() {
        // A first start: nothing cached, so the app fetches the lineup itself.
        host.start().launch()
        host.run(500)
        waitFor("Continue")
        tap("Русский")
        tap("Continue")
        host.run(1_000)
        assertEquals("ru", Prefs(app).language)
        assertTrue(Prefs(app).languageChosen)
        // The choice must also reach AppCompat's per-app locale, not only the stored preference.
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        waitFor("Stub One")
        // Seeing the translated section title proves the screen itself switched language.
        waitFor(russian(R.string.other_stations))
    }

    @Test fun playShowsOnAirAndTheStreamTitleThenPauses() {
        open()
        waitFor("PAUSED")
        play()
        waitFor("ON AIR")
        waitFor("Stub One — Track")
        tap("Pause")
        // The failure message includes the host's playbackLine, to show what the player was doing.
        assertTrue(host.playbackLine(), host.runUntil { RadioState.status.value == PlaybackStatus.PAUSED })
        waitFor("PAUSED")
    }

    @Test fun previousAndNextStepThroughTheLineupAndWrap() {
        open()
        tap("Next station")
        // From stub-one, Next goes to stub-two. Two presses of Previous then go to stub-one and
        // wrap to stub-three, the last station in the lineup.
        assertTrue(host.runUntil { RadioState.station.value?.id == "stub-two" })
        waitFor("Stub Two")
        tap("Previous station")
        tap("Previous station")
        assertTrue(host.runUntil { RadioState.station.value?.id == "stub-three" })
        // The selection is persisted, so a restart resumes on that station.
        assertEquals("stub-three", Prefs(app).stationID)
    }

    @Test fun muteAndVolumeDriveTheMusicStream() {
        open()
        val audio = app.getSystemService(AudioManager::class.java)
        tap("Mute")
        // Mute acts on the system music stream, which is checked through AudioManager, and is also
        // mirrored in RadioState.muted.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertTrue(RadioState.muted.value)
        tap("Unmute")
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        DeviceHost.slide(compose, 1, 0.2f)
        // Setting slider 1 to 0.2 must give a fifth of the maximum by integer division; for
        // example, a maximum of 15 gives 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun sleepTimerCountsDownInTheHeaderAndPausesAtZero() {
        open()
        play()
        tap("Sleep timer")
        tap("15 min")
        // Right after the 15-minute timer starts, the header shows 14:5x, which the substring
        // match accepts.
        waitFor("14:5")
        // Jumping 880000 ms, which is 14 min 40 s, leaves under 20 s, so the header reads 0:1x.
        jump(880_000)
        waitFor("0:1")
        assertTrue(host.runUntil(25_000) { RadioState.status.value == PlaybackStatus.PAUSED })
        // After the pause the countdown is gone rather than left showing 0:0x.
        assertFalse(shown("0:0"))
    }

    @Test fun headerLanguageMenuSwitchesTheApp() {
        open()
        // The header's language button is labelled with the current code.
        tap("EN")
        tap("Русский")
        assertEquals("ru", Prefs(app).language)
        waitFor(russian(R.string.other_stations))
    }

    @Test fun favouriteToggleIsStoredPerStation() {
        open()
        tap("Favorite")
        // The favourite is stored by station id, and a second tap removes it.
        assertTrue(FavoritesManager(app).isFavorite("stub-one"))
        tap("Favorite")
        assertFalse(FavoritesManager(app).isFavorite("stub-one"))
    }

    @Test fun equalizerDialogSetsABand() {
        open()
        tap("Equalizer")
        waitFor("14000Hz")
        DeviceHost.slide(compose, 3, 600f)
        // Setting the fourth slider to 600 must land as exactly 600 on equalizer band 1, so slider
        // values go straight through as band levels.
        assertEquals(600.toShort(), AudioEffectsManager.getEqualizer()!!.getBandLevel(1))
    }

    @Test fun visualizerTakesFftDataWhilePlaying() {
        open()
        play()
        // The private Visualizer is read by reflection so that Robolectric's shadow can feed it
        // data.
        val visualizer = VisualizerManager::class.java.getDeclaredField("visualizer").apply { isAccessible = true }
            .get(VisualizerManager) as Visualizer
        val shadow = Shadow.extract<ShadowVisualizer>(visualizer)
        shadow.setSource(object : ShadowVisualizer.VisualizerSource {
            // Filling every FFT byte with 90 lets the check tell fed data from an empty or stale
            // array.
            override fun getFft(fft: ByteArray): Int { fft.fill(90); return Visualizer.SUCCESS }
        })
        shadow.triggerDataCapture()
        host.run(200)
        assertTrue(VisualizerManager.fftData.value.isNotEmpty() && VisualizerManager.fftData.value.all { it == 90.toByte() })
    }

    @Test fun carouselSelectsAStationAndOpensTheStationsSheet() {
        open()
        tap("Stub Three")
        assertTrue(host.runUntil { RadioState.station.value?.id == "stub-three" })
        tap("Manage")
        waitFor("Stations")
        waitFor("Add station")
    }

    @Test fun recordWritesTheStreamUntilStopped() {
        open()
        tap("Record Stream")
        waitFor("Stop Recording")
        // Once the elapsed time reads 00:02, the only file in recordings must be over 16000 bytes.
        assertTrue(host.runUntil { shown("00:02") })
        val file = File(app.getExternalFilesDir(null), "recordings").listFiles()!!.single()
        assertTrue(file.length() > 16_000)
        tap("Stop Recording")
        waitFor("Record Stream")
        assertStopsGrowing(file)
        // A language switch recreates the screen: the recording ends with it.
        host.run(1_000)
        tap("Record Stream")
        waitFor("Stop Recording")
        tap("EN")
        tap("Русский")
        waitFor(russian(R.string.other_stations))
        // The second recording is picked out as the file with the largest name.
        assertStopsGrowing(File(app.getExternalFilesDir(null), "recordings").listFiles()!!.maxBy { it.name })
    }

    private fun assertStopsGrowing(file: File) {
        val size = file.length()
        host.run(1_500)
        assertEquals(size, file.length())
    }

    @Test fun spokenStationNameSelectsIt() {
        open()
        tap("Start Voice Search")
        // The spoken phrase is lowercase with no hyphen, yet it still selects the station with the
        // id stub-two.
        host.say("stub two")
        assertTrue(host.runUntil { RadioState.station.value?.id == "stub-two" })
    }
}
