package com.tortevik.radio1063

import android.content.res.Configuration
import android.Manifest
import android.media.audiofx.Visualizer
import android.os.Bundle
import android.speech.SpeechRecognizer
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowVisualizer
import android.media.AudioManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The player screen's jobs, from the launcher as a person uses them. */
class MainActivityTest : AppTest() {

    private fun russian(id: Int): String =
        app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale("ru")) }).getString(id)

    @Test fun languageGateStoresTheChoiceThenShowsThePlayer() {
        device().launch()
        host.run(500)
        waitFor("Continue")
        tap("Русский")
        tap("Continue")
        host.run(1_000)
        assertEquals("ru", Prefs(app).language)
        assertTrue(Prefs(app).languageChosen)
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        waitFor("Stub One")
        waitFor(russian(R.string.other_stations))
    }

    @Test fun playShowsOnAirAndTheStreamTitleThenPauses() {
        open()
        waitFor("PAUSED")
        play()
        waitFor("ON AIR")
        waitFor("Stub One — Track")
        tap("Pause")
        assertTrue(host.playbackLine(), host.runUntil { RadioState.status.value == PlaybackStatus.PAUSED })
        waitFor("PAUSED")
    }

    @Test fun previousAndNextStepThroughTheLineupAndWrap() {
        open()
        tap("Next station")
        assertTrue(host.runUntil { RadioState.station.value?.id == "stub-two" })
        waitFor("Stub Two")
        tap("Previous station")
        tap("Previous station")
        assertTrue(host.runUntil { RadioState.station.value?.id == "stub-three" })
        assertEquals("stub-three", Prefs(app).stationID)
    }

    @Test fun muteAndVolumeDriveTheMusicStream() {
        open()
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        host.broadcast("android.media.VOLUME_CHANGED_ACTION")
        tap("Mute")
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertTrue(RadioState.muted.value)
        tap("Unmute")
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun sleepTimerCountsDownInTheHeaderAndPausesAtZero() {
        open()
        play()
        tap("Sleep timer")
        tap("15 min")
        waitFor("14:5")
        jump(880_000)
        waitFor("0:1")
        assertTrue(host.runUntil(25_000) { RadioState.status.value == PlaybackStatus.PAUSED })
        assertFalse(shown("0:0"))
    }

    @Test fun headerLanguageMenuSwitchesTheApp() {
        open()
        tap("EN")
        tap("Русский")
        assertEquals("ru", Prefs(app).language)
        waitFor(russian(R.string.other_stations))
    }

    @Test fun favouriteToggleIsStoredPerStation() {
        open()
        tap("Favorite")
        assertTrue(FavoritesManager(app).isFavorite("stub-one"))
        tap("Favorite")
        assertFalse(FavoritesManager(app).isFavorite("stub-one"))
    }

    @Test fun equalizerDialogSetsABand() {
        open()
        tap("Equalizer")
        waitFor("Hz")
        val eq = AudioEffectsManager.getEqualizer()!!
        val top = eq.bandLevelRange[1]
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(top.toFloat()) }
        assertEquals(top, eq.getBandLevel(0))
    }

    @Test fun visualizerTakesFftDataWhilePlaying() {
        open()
        play()
        val visualizer = VisualizerManager::class.java.getDeclaredField("visualizer").apply { isAccessible = true }
            .get(VisualizerManager) as Visualizer
        val shadow = Shadow.extract<ShadowVisualizer>(visualizer)
        shadow.setSource(object : ShadowVisualizer.VisualizerSource {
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
        host.runUntil { shown("00:02") }
        val file = File(app.getExternalFilesDir(null), "recordings").listFiles()!!.single()
        assertTrue(file.length() > 16_000)
        tap("Stop Recording")
        waitFor("Record Stream")
        val size = file.length()
        host.run(1_500)
        assertEquals(size, file.length())
    }

    @Test fun spokenStationNameSelectsIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        tap("Start Voice Search")
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        Shadow.extract<ShadowSpeechRecognizer>(recognizer).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("stub two")) },
        )
        assertTrue(host.runUntil { RadioState.station.value?.id == "stub-two" })
    }
}
